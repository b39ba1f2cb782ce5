package com.android.gsl_map_lib.xyz.osm.mapsforge;

import com.android.gsl_map_lib.tile.XYZTile;
import com.android.gsl_map_lib.xyz.osm.A_OSMController;
import com.android.gsl_map_lib.xyz.osm.mapsforge.lib.OSMARenderTheme;

import g.b.a.b.a_2;
import g.b.a.b.l.e_2;
import g.b.c.a.c_2;

import java.io.File;

/**
 * R_OSMMapsforgeController
 * 
 * Controller that creates mapsforge render requests for tiles.
 * 
 * */

public class R_OSMMapsforgeController extends A_OSMController {

	public File mapFile;
	
	public c_2 mapDatabase; 
    public g.b.a.b.l.m.c_2 databaseRenderer;
    
	public e_2 jobParameters;
	public a_2 debugSettings;

	public final float DEFAULT_TEXT_SCALE = 1;
	
	public R_OSMMapsforgeController(String mapFilePath){
		
		super();
		
		this.mapFile = new File(mapFilePath);
        this.mapDatabase = new c_2();
        
        this.databaseRenderer = new g.b.a.b.l.m.c_2();
        // The renderer reads map data through this database, which only has a file once
        // initialSetup opens it.
        this.databaseRenderer.g_4 = mapDatabase;
        
        this.jobParameters = new e_2(OSMARenderTheme.OSMARENDER, DEFAULT_TEXT_SCALE);
        this.debugSettings = new a_2(false, false, false);
		
		// Render tiles on a single thread
        this.setThreadPoolSize(1);

	}
	
	
	
	
	/**
	* Creates a render request for the given tile if it lies inside the current zoom level.
	*/
	@Override
	public boolean createNewRequest(XYZTile iTile) {
				
		boolean requestCreated = false;
		
		// Basic checks of the tile 
		if (iTile!=null && iTile.getLayer()!=null && iTile.getLayer().getVisibility()){
			
			// Get tile X Y Z
			int[] xyz = iTile.getXYZForTile();
			
			// Check if tile is valid
			if (xyz!=null){
				
		        // Get number of tiles of the current zoom level
		        int tiles = (int) Math.pow(2, iTile.getLayer().getMap().getZoomLvl());
		        
				// Just implement the request which is inside the bounds of zoom level tiles
				if(xyz[0] >= 0 && xyz[1] >= 0 && xyz[0] < tiles && xyz[1] < tiles){
					
					R_OSMMapsforgeTileRenderer objectData = (R_OSMMapsforgeTileRenderer)iTile.getTileSourceDataObject();
														
					// Cancel last request
					if (objectData!=null) objectData.cancelRequest();
					
					// Create new request
					objectData = new R_OSMMapsforgeTileRenderer( iTile, xyz, 
												databaseRenderer, mapFile, jobParameters, debugSettings );
					
					// Set the new object to the tile
					iTile.setTileSourceDataObject(objectData);

                    // Create thread process
					requestCreated = createRequesterThread(objectData);
					
				}
			}
		}
		
		return requestCreated;
	}



	@Override
	public void controllerEnd(){
	    
		super.controllerEnd();
		
		// The map database is closed after the base controller has stopped.
		mapDatabase.a();
		
	}

	

	
	@Override
	public void initialSetup() {

		super.initialSetup();
		
		// The map file is opened here, after the base setup, not in the constructor.
		mapDatabase.a(mapFile);

	}

	
	

}
