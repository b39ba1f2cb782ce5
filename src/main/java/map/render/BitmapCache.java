package map.render;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public class BitmapCache implements TileCache {
	
	/**
	 * Access-ordered map that hands its eldest bitmap to the recycler once it
	 * grows beyond its maximum size.
	 */
	public class BitmapLru extends LinkedHashMap<String, Bitmap> {

		public int maxSize = 20;
		
		public BitmapLru(int size) {
			// The third argument true makes iteration order follow access, so the eldest entry is
			// the least recently used one.
			super(size, 0.6f, true);
			maxSize = size;
		}

		@Override
		public boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
			// The check runs after each put, so the map holds at most maxSize entries; the evicted
			// bitmap is queued for recycling rather than recycled at once.
			if(size() > maxSize) {
                recycler.recycle(eldest.getValue());

				return(true);
			}

			return(false);
		}
	}


	/**
	 * Recycles queued bitmaps on the looper it was created with.
	 */
	public class RecycleHandler extends Handler {

		public ConcurrentLinkedQueue<Bitmap> recycleQueue = null;

		public RecycleHandler(int i, Looper looper) {
			super(looper);
			recycleQueue = new ConcurrentLinkedQueue<Bitmap>();
		}

		public void recycle(Bitmap i) {
			if (i != null) {
				recycleQueue.add(i);
				// Each queued bitmap posts a message, but one handleMessage drains the whole
				// queue, so later messages may find it empty.
				this.sendEmptyMessage(0);
			}
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				while(!recycleQueue.isEmpty()){
					Bitmap i = recycleQueue.poll();
					// A bitmap can be queued twice or already recycled by clear(); both cases are
					// skipped.
					if (i != null && !i.isRecycled()) {
						i.recycle();
					}
				}
			}

			super.handleMessage(msg);
		}

	}


	public BitmapLru cache;
    public RecycleHandler recycler = null;
	public boolean grown;

    /**
	 * Create a new bitmap cache.
	 * 
	 * @param cacheSize
	 *            number of tiles to keep in memory
	 */
	public BitmapCache(int cacheSize) {
		super();
		cache = new BitmapLru(cacheSize);
		// The returned wrapper is discarded, so thread safety rests on the synchronized (cache)
		// blocks below.
		Collections.synchronizedMap(cache);
		// Recycling always happens on the main looper, whatever thread evicts or removes a tile.
		recycler = new RecycleHandler(cacheSize, Looper.getMainLooper());
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void close() {
		clear();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void clear() {
		// Bitmaps are recycled directly here, not through the recycler queue, so they are freed
		// before this method returns.
		synchronized (cache) {
			for (Bitmap b : cache.values()) {
				if (b != null) {
					b.recycle();
				}
			}
			cache.clear();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Tile get(Tile tile) {
		if (tile == null) {
			return null;
		}
		String key = tile.cacheKey;
		if (key == null) {
			return null;
		}
		synchronized (cache) {
			Bitmap i = cache.get(key);
			if (i == null) {
				return null;
			}
			tile.bitmap = i;
			return tile;
		}
	}

	/**
	 * Put a new tile into the cache
	 * 
	 * @param tile
	 *            Tile with populated data
	 */
	@Override
	public void put(Tile tile) {
		if (!tile.hasData()) {
			return;
		}

		String key = tile.cacheKey;

		// Quick unlocked check to skip work; the locked check below is the one that counts.
		if (cache.containsKey(key)) {
			return;
		}

		final Bitmap i = tile.getBitmap();

		if (i != null) {
			// don't clobber existing entry in the case of multiple simultaneous
			// requests
			synchronized (cache) {
				// grow the cache once when HYB tiles start being handled
				if (tile.getTileType() == TileType.HYB && !grown) {
					// With a maxSize of 20, the first HYB tile raises it to 40; grown keeps it
					// from doubling again.
					cache.maxSize = 2*cache.maxSize;
					grown = true;
				}
				if (cache.containsKey(key)) {
					return;
				}
				cache.put(key, i);
			}
		}
	}

	/**
	 * Remove a tile from the cache.
	 * 
	 * @param tile
	 *            tile whose record is to be removed
	 */
	@Override
	public void remove(Tile tile) {
		synchronized (cache) {
			Bitmap i = cache.remove(tile.cacheKey);
            if (i != null) {
                recycler.recycle(i);
            }
		}
	}

	/**
	 * Test for the presence of a tile corresponding to the passed tile
	 * 
	 * @param tile
	 *            tile for which to test
	 * @return true if the tile's key exists; false otherwise
	 */
	@Override
	public boolean contains(Tile tile) {
		return cache.containsKey(tile.cacheKey);
	}

}
