package map.render;

import android.app.Activity;
import android.content.Context;
import android.view.Display;

public class TileCacheManager implements TileCache {

	/**
	 * CacheType utility enumeration. Supported Cache Types for use in method calls
	 * to getCache.
	 */
	public enum CacheType {
		DB,
		MEMORY,
		ALL
	}  ; // end enum CacheType

	public int capacity = 0;
	public TileCache memoryCache;
	public TileCache diskCache;



	/*
	 * Constructor.  
	 * 
	 * @param context - an Activity whose display size determines the memory cache capacity
	 */
	public TileCacheManager(final Context context) {
		int screenHeight;
		int screenWidth;
		
		// The context must be an Activity or this cast throws ClassCastException.
		Display display = ((Activity)context).getWindowManager().getDefaultDisplay(); 
		screenHeight = display.getHeight();
		screenWidth = display.getWidth();
		
		computeCapacity(screenHeight, screenWidth);
		
		boolean createIfNeeded = true;
		
		this.diskCache = new DiskTileCache(context, createIfNeeded);
	}

	/*
	 * Interface accessor to the individual cache layers
	 * 
	 * @param CacheType - the name of the cache desired as CacheType
	 * @return TileCache object handling that CacheType
	 */
	public TileCache getCache(final CacheType name) {
		
		if (CacheType.DB == name)
			return this.diskCache;
		else if (CacheType.MEMORY == name)
			return this.memoryCache;
		else if (CacheType.ALL == name)
			return this;
		else return null;
	} // end getCache

	/**
	 * Provides the ability to clean up any resources utilized 
	 * by the tile cache
	 */
	@Override
	public void close () {
		
		// get rid of the disk cache
		diskCache.close();
		this.diskCache = null;
		
		// and the memory cache
		memoryCache.close();
		this.memoryCache = null;
	}

	 /*
	  * Compute the capacity for the cache based on display size and
	  * recreate the memory cache when the capacity grows.
	  */
	public void computeCapacity(int screenHeight, int screenWidth) {
		
		// Counts 256-pixel tiles across the screen plus one spare row and column on each side,
		// e.g. 800x480 gives (3+2)*(1+2)=15 tiles.
		int tiles = ((screenHeight / 256) + 2) * ((screenWidth / 256) + 2);
		float scale = 2;
		// Exactly 50 tiles matches neither branch and keeps the scale of 2.
		if (tiles > 25 && tiles < 50)
			scale = (float) 1.5;
		else if(tiles > 50)
			scale = (float) 1.1;
		// For the 15-tile example, capacity becomes 30.
		int newCapacity = (int) (tiles * scale);
		// Capacity never shrinks; the memory cache is only replaced when the new size is larger,
		// and its old contents are dropped.
		if (newCapacity > capacity) {
			synchronized (this) {
				capacity = newCapacity;
				if (memoryCache != null) {
					memoryCache.close();
				}
				memoryCache = new BitmapCache(capacity);
			}
		}
	}

	/**
	 * @param tile
	 * @return true if tile exists in either memory or on disk, false otherwise.
	 */
	@Override
	public boolean contains(final Tile tile) {
		if (getCache(CacheType.MEMORY).contains(tile)) {
			return true;
		} else if (getCache(CacheType.DB).contains(tile)) {
			return true;
		}
		return false;
	}
	
	@Override
	public void remove(Tile tile) {
		getCache(CacheType.MEMORY).remove(tile);
		getCache(CacheType.DB).remove(tile);
		// The bitmap is recycled after removal from both caches, so callers must not draw this
		// tile afterwards.
		if (tile.getBitmap() != null && !tile.getBitmap().isRecycled())
			tile.getBitmap().recycle();
	}

	/**
	 * @param tile - the tile to store in memory and on disk
	 */
	@Override
	public void put(Tile tile) {		
		// Memory first, then disk; get checks them in the same order.
		this.memoryCache.put(tile);
		this.diskCache.put(tile);
	}

	@Override
	public void clear() {
		getCache(CacheType.MEMORY).clear();
		getCache(CacheType.DB).clear();
		
	}

	@Override
	public Tile get(Tile tile) {

		Tile retVal = this.memoryCache.get(tile);
		if (retVal == null) { // Not in mem cache, check disk
			return this.diskCache.get(tile);
		} else { // Found it
			return retVal;
		}
	}


} // end TileCacheManager
