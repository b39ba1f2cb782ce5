package com.android.gsl_map_lib.xyz.osm;

import com.android.gsl_map_lib.tile.XYZTile;
import com.android.gsl_map_lib.xyz.I_XYZTileSource;

public abstract class A_OSMTileSource implements I_XYZTileSource {

	public A_OSMController controller = null;

	@Override
	public void onDestroy() {
	}

	@Override
	public void onPause() {
		// notify wakes a controller already in wait() so the pause is seen at the next check.
		controller.pauseController();
		// se il controller è in wait()
		synchronized (controller) {
			// svegliati
			controller.notify();
		}
	}

	@Override
	public void onRestart() {
		init();
	}

	@Override
	public void onResume() {
		// se il controller è in wait()
		synchronized (controller) {
			// svegliati
			controller.notify();
		}
	}

	@Override
	public void onStart() {
	}

	/**
	 * The stop flag is set while holding the lock, before notify, so a waiting controller sees
	 * finished once it wakes.
	 */
	@Override
	public void onStop() {
		synchronized (controller) {
			controller.stopController();
			// svegliati
			controller.notify();
		}
	}

	@Override
	public void resetTiles() {
		// The counter lock, which update takes before the controller's, so neither waits on the other
		synchronized (controller.mRequestCounter) {
			controller.resetTiles();
		}
	}

	@Override
	public void update(XYZTile tile) {
		controller.update(tile);
		// se il controller è in wait()
		synchronized (controller) {
			// svegliati
			controller.notify();
		}
	}
}
