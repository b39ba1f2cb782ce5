/*
 * Builds the controller once from the base URLs and file extension. Each call to init then runs it
 * on a new daemon thread.
 */
package com.android.gsl_map_lib.xyz.osm;

public class OSMTileSource extends A_OSMTileSource {

	public String[] urls;
	public String tileFileExtension;

	public OSMTileSource(String[] urls, String tileFileExtension) {
		this.urls = urls;
		this.tileFileExtension = tileFileExtension;
	}

	@Override
	public void init() {
		if (controller == null) {
			controller = new R_OSMController(urls, tileFileExtension);
		}
		Thread controllerThread = new Thread(controller);
		controllerThread.setDaemon(true);
		controllerThread.start();
	}
}
