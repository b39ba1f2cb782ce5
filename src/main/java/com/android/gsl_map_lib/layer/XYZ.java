/*
 * Shows a map layer whose grid tiles come from an I_XYZTileSource: the constructor sets projection
 * and max extent, then initialises the source, and createTile makes an XYZTile for each grid cell.
 * Before the grid is rebuilt or moved, the source's tiles are reset, and lifecycle calls and
 * visibility changes are passed on to the source.
 */
package com.android.gsl_map_lib.layer;

import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Pixel;
import com.android.gsl_map_lib.Tile;
import com.android.gsl_map_lib.tile.XYZTile;
import com.android.gsl_map_lib.xyz.I_XYZTileSource;

public class XYZ extends Grid {
	public I_XYZTileSource xyzTileSource;
	
	/**
	 * A null source fails here, because init() is called on it straight away.
	 */
	public XYZ(String name, String projection, Extent maxExtent, I_XYZTileSource xyzTileSource) {
		super (name, false);
		changeProjection(projection);
		setMaxExtent (maxExtent);
		this.xyzTileSource = xyzTileSource;
		xyzTileSource.init();
	}
	@Override
	public Tile createTile(int col, int row, Pixel pixel) {
		Tile tile = new XYZTile(col, row, pixel, this);
		return tile;
	}
	public I_XYZTileSource getXYZTileSource() {
		return xyzTileSource;
	}
	@Override
	public void initTileMatrix() {
		if (xyzTileSource != null) {
			xyzTileSource.resetTiles();
		}
		xyzTileSource.resetTiles();
		super.initTileMatrix();
	}
	@Override
	public void moveGriddedTiles(Extent extent) {
		if (xyzTileSource != null) {
			xyzTileSource.resetTiles();
		}
		super.moveGriddedTiles(extent);
	}
	@Override
	public void onDestroy() {
		// The source is destroyed and released before the grid's own teardown runs.
		xyzTileSource.onDestroy();
		xyzTileSource = null;
		super.onDestroy();
	}
	@Override
	public void onPause() {
		super.onPause();
		xyzTileSource.onPause();
	}
	@Override
	public void onRestart() {
		super.onRestart();
		xyzTileSource.onRestart();
	}
	@Override
	public void onResume() {
		super.onResume();
		xyzTileSource.onResume();
	}
	@Override
	public void onStart() {
		super.onStart();
		xyzTileSource.onStart();
	}
	@Override
	public void onStop() {
		super.onStop();
		xyzTileSource.onStop();
	}
	//Sobrecarga------------------------------------------------------------------------------------
	@Override
	public void setVisibility(boolean visibility) {
		// Acts only on a real change: hiding stops the source before the grid hides, showing
		// restarts it after the grid is visible, and repeating the current value only reaches the
		// grid.
		boolean changeVisibility = false;
		if (_visibility != visibility) {
			changeVisibility = true;
		}
		if (!visibility && changeVisibility) {
			if (xyzTileSource != null) {
				xyzTileSource.onStop();
			}
		}
		super.setVisibility(visibility);
		if (visibility && changeVisibility) {
			if (xyzTileSource != null) {
				xyzTileSource.onRestart();
			}
		}
	}
}
