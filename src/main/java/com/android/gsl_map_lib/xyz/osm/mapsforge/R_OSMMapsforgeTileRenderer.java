/*
 * Renders one map tile on a worker thread. The constructor captures the tile, its x, y and zoom,
 * and the shared objects from the controller. run() builds a job, allocates an RGB_565 bitmap of
 * the tile's size, passes both to databaseRenderer, swaps the result into the tile and recycles
 * the tile's previous bitmap. cancelledRequest is checked before each stage so a cancelled request
 * stops early. run() then ends by calling destroy(), so an instance is meant to run once.
 */
package com.android.gsl_map_lib.xyz.osm.mapsforge;

import android.graphics.Bitmap;

import com.android.gsl_map_lib.tile.XYZTile;
import com.android.gsl_map_lib.xyz.osm.A_XYZRunnableRequest;

import g.b.a.b.a_2;
import g.b.a.b.l.e_2;
import g.b.a.b.l.j;
import g.b.a.b.l.m.c_2;
import g.b.b.h;

import java.io.File;

/**
 * R_OSMMapsforgeTileRenderer
 * 
 * Renders a single tile from the mapsforge map file into a bitmap.
 * 
 * */

public class R_OSMMapsforgeTileRenderer extends A_XYZRunnableRequest {
    
    public XYZTile tile;
    public int[] xyz;

    
    public c_2 databaseRenderer;
    public h tileCoordinates;
    public File mapFile;

    public e_2 jobParameters;
    public a_2 debugSettings;

    public R_OSMMapsforgeTileRenderer(XYZTile iTile, int[] iXYZ, 
					c_2 iDatabaseRenderer, File iMapFile,
					e_2 iJobParameters, a_2 iDebugSettings){
        
        super();
        
        this.databaseRenderer = iDatabaseRenderer;
        this.mapFile = iMapFile;
        
        this.jobParameters = iJobParameters;
        this.debugSettings = iDebugSettings;
        
        this.tile = iTile;
        this.xyz = iXYZ;
        
        // xyz must hold at least three values. The zoom is narrowed to a byte, so zoom 18 stays 18
        // but values above 127 would wrap to negative numbers.
        this.tileCoordinates = new h(xyz[0], xyz[1], (byte)xyz[2]);
        
    }
    
    
    
    @Override
    public void destroy(){
        
    	// Drops every reference so the tile and the shared objects are no longer held by this
    	// request. The object is unusable afterwards, which is why run() calls this only as its
    	// last step.
    	tile = null;
    	xyz = null;
    	
        databaseRenderer = null;
        
        tileCoordinates = null;

        mapFile = null;

        jobParameters = null;
        debugSettings = null;
        
        super.destroy();
        
    }
    
	
	
    @Override
	public void run() {

		j jobRequest;
        Bitmap bitmap;
		Bitmap aux;

		if (!cancelledRequest){
			
		    jobRequest = new j(tileCoordinates, mapFile, jobParameters, debugSettings);
	
			if (!cancelledRequest){
		
				// RGB_565 uses two bytes per pixel, so a 256 by 256 tile needs 131072 bytes. An
				// allocation failure is caught here rather than ending the worker thread.
				try {
					
				    	// Create empty bitmap
				    	bitmap = Bitmap.createBitmap(tile.getWidth(), tile.getHeight(), Bitmap.Config.RGB_565);
				    	
				    	
				} catch (OutOfMemoryError e) {
					
	                    // The tile reports failure only when getRenderRetries() is zero and
	                    // reports success otherwise. bitmap stays null, which sends the later
	                    // branch to clear the tile's graphic.
	                    bitmap = null;

					// Show exception and try again!
					e.printStackTrace();

					// Clean as far as possible
					System.gc();

					// Fail manager
					if (tile.getRenderRetries() == 0){
					    tile.onRenderFail();
					}else{ 
					    tile.onRenderSuccess();
					}
				}
				
				
				if (!cancelledRequest){
				    
	                if (bitmap!=null)
	                {

	                    // Success is reported only after databaseRenderer returns. An
	                    // OutOfMemoryError drops the bitmap, so the tile is cleared below instead
	                    // of receiving a half-filled image.
	                    try {
	                        
	                        // Execute the job
	                        this.databaseRenderer.a(jobRequest, bitmap);

	                        // Success manager
	                        tile.onRenderSuccess();

	                    } 
	                    catch (OutOfMemoryError e) 
	                    {
		
	                        bitmap = null;

	                        // Show exception and try again!
	                        e.printStackTrace();

	                        // Clean as far as possible
	                        System.gc();
		
	                        // Fail manager
	                        if (tile.getRenderRetries() == 0){
	                            tile.onRenderFail();
	                        }else{ 
	                            tile.onRenderSuccess();
	                        }
		
	                    }
	                    
	                    
	                    if (!cancelledRequest){
			
	                        // Get old bitmap
	                        aux = null;
	                        // The old bitmap is read before the swap and recycled only after the
	                        // tile points at its replacement, so the tile never holds a recycled
	                        // bitmap.
	                        if (tile.getGraphicObject()!=null)
	                            aux = tile.getGraphicObject().getGraphic();

	                        // Set new bitmap
	                        if (bitmap!=null){
	                            tile.setGraphicObject(bitmap, xyz);
	                        }else{
	                            tile.setGraphicObject(null);
	                        }

	                        // Destroy old bitmap object
	                        if (aux!=null){
	                            aux.recycle();
	                        }
				    
	                    }
	                }
	                else
	                {

	                    // Get old bitmap
	                    aux = null;
	                    // Reached when allocation failed: the tile is emptied and its former
	                    // bitmap is freed.
	                    if (tile.getGraphicObject()!=null)
	                        aux = tile.getGraphicObject().getGraphic();

	                    // Set new bitmap
	                    tile.setGraphicObject(null);
	                    
	                    // Destroy old bitmap object
	                    if (aux!=null){
	                        aux.recycle();
	                    }

	                }
				    
				}
				
		    }
		    
		}

		// Success manager for cancelled requests
		if (cancelledRequest){
		    // A cancelled request, at whatever stage it stopped, still reports success to the tile
		    // rather than failure.
		    tile.onRenderSuccess();
		}
		
		// Destroy process
	        destroy();

	    }


	
	
}
