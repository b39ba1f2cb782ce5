/*
 * Contract between an XYZ layer and its image provider: lifecycle hooks that follow the
 * activity's, resetTiles, and update, which receives each tile the layer wants filled.
 */
package com.android.gsl_map_lib.xyz;

import com.android.gsl_map_lib.tile.XYZTile;

/**
 * Source of the tile images of an XYZ layer. It follows the activity life cycle and loads the
 * tiles the layer asks for.
 */
public interface I_XYZTileSource {
	void init();
	void onDestroy();
	void onPause();
	void onRestart();
	void onResume();
	void onStart();
	void onStop();
	void resetTiles();
	void update(XYZTile tile);
}
