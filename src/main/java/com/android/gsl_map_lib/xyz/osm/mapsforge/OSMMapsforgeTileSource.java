package com.android.gsl_map_lib.xyz.osm.mapsforge;

import com.android.gsl_map_lib.xyz.osm.A_OSMTileSource;

/**
 * Tile source that renders OSM tiles from a local mapsforge map file.
 * 
 * */

public class OSMMapsforgeTileSource extends A_OSMTileSource {

	public String mapFilePath;
	
	public OSMMapsforgeTileSource (String iMapFilePath){
	    
	    mapFilePath = iMapFilePath;
	    
	}
	
	
	
	/**
	* Creates the controller if needed and starts it on a daemon thread.
	*/
	@Override
	public void init () {

	    if (controller==null)
	    	controller = new R_OSMMapsforgeController(mapFilePath);
	    
        // Each call starts a new thread on the same controller, even when the controller already
        // existed, so calling init twice runs the controller twice.
        Thread thread = new Thread(controller);
		// Daemon so the rendering thread never keeps the JVM alive on its own.
		thread.setDaemon(true);
		thread.start();

	}
	
	
	

}
