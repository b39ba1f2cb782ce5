/*
 * Turns a tile into a download task. It checks the tile's indexes against the map zoom, builds the
 * URL, and then submits a downloader to the inherited pool.
 */
package com.android.gsl_map_lib.xyz.osm;

import app.util.StringUtils;

import com.android.gsl_map_lib.tile.XYZTile;

public class R_OSMController extends A_OSMController {
	
	public final double URL_HASH_FACTOR = (Math.sqrt(5) - 1) / 2;
	public String[] urls;
	public String tileFileExtension;
	
	public R_OSMController(String[] url, String tileFileExtension){
		// Without an explicit size, the pool gets 36 threads.
		this(url,tileFileExtension, 36);
	}
	
	public R_OSMController(String[] url, String tileFileExtension, int threadSize) {
		this.urls = url;
		this.tileFileExtension = tileFileExtension;
		this.setThreadPoolSize(threadSize);
	}
	
	@Override
	public boolean createNewRequest(XYZTile tile){
		if(tile != null && tile.getLayer() != null && tile.getLayer().getVisibility()){
			int[] xyz = tile.getXYZForTile();
			if(xyz != null){
				int tilesNumber = (int) Math.pow(2, tile.getLayer().getMap().getZoomLvl());
				// At zoom 3 there are 2^3 = 8 tiles per side, so the valid indexes are 0..7.
				// Returning false here lets run() mark the tile as waiting again.
				if(xyz[0] < 0 || xyz[1] < 0 || xyz[0] >= tilesNumber || xyz[1] >= tilesNumber)
					return false;
				String url = this.getURL(xyz);
				R_OSMTileDownloader worker = new R_OSMTileDownloader(tile, url, xyz);
				tile.setTileSourceDataObject(worker);
				return this.createRequesterThread(worker);
			}
		}
		return false;
	}
	
	public String getURL(int[] xyz){
		// The hash key joins x, y and z with no separators. For x=4, y=2, z=3, the key is "423"
		// and the URL is base + "3/4/2" + extension.
		return StringUtils.newBuilder(selectURL(StringUtils.newBuilder("").append(xyz[0]).append(xyz[1]).append(xyz[2]).toString())).append(xyz[2]).append("/").append(xyz[0]).append("/").append(xyz[1]).append(tileFileExtension).toString();
	}
	
	public String selectURL(String pX_Y_Zoom) {
        final int length = pX_Y_Zoom.length();
        double index = 1;
        // Each character keeps only the fractional part of the product, so index stays in [0,1).
        // The same key always picks the same base URL.
        for (int i = 0; i < length; i ++) {
        	double x = (double) pX_Y_Zoom.charAt(i) * URL_HASH_FACTOR * index;
            index = x - Math.floor(x);
        }
        double urlsLength = (double)urls.length;
		index = index * urlsLength;
		return urls[(int)Math.floor(index)];
    }
}
