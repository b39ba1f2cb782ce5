/*
 * Describes one map tile by provider, tile type, zoom and grid x/y, together with its pixel
 * position, request url and content as a Bitmap or raw bytes. The constructor joins the identity
 * fields once into cacheKey, and equals and hashCode use only that key, so two tiles with the same
 * key match in a set or map whatever their content. compareTo orders by score instead, independent
 * of the key.
 */
package map.render;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.Date;

public class Tile implements Comparable {
	public long id;
	public final int x;
	public final int y;
	public final int pixelX;
	public final int pixelY;
	public String url;
	public final int zoomLevel;
	public final String provider;
	/**
	 * Not final, but cacheKey is built once in the constructor, so a later change of tileType
	 * leaves the key and equality unchanged.
	 */
	public TileType tileType;
	public Bitmap bitmap;
	public byte[] bytes;
	public int score;
	public Rect rect;
	public String cacheKey;

	/**
	 * Constructor.
	 */
	public Tile(final int x, final int y, final int pixelX, final int pixelY,
			final int zoomLevel, final String provider, final TileType tileType) {
		this.x = x;
		this.y = y;
		this.pixelX = pixelX;
		this.pixelY = pixelY;
		this.zoomLevel = zoomLevel;
		this.provider = provider;
		this.tileType = tileType;
		
		// The cache key joins provider, type, zoom, x and y with underscores, e.g.
		// "osm_map_12_655_1583"; equals and hashCode depend only on it.
		cacheKey = new StringBuilder(24).append(getProvider()).append("_").append(getTileType())
			.append("_").append(getZoomLevel()).append("_").append(getX()).append("_")
			.append(getY()).toString();

	}

	@Override
	public int compareTo(Object another) {
		// An argument that is not a Tile makes the cast throw ClassCastException.
		Tile that = (Tile) another;
		// Ordering is ascending by score.
		return this.score < that.score ? -1 : (this.score == that.score ? 0 : 1);
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Exact class match, so a subclass instance never equals a Tile even with the same key.
		if (Tile.class != obj.getClass()) {
			return false;
		}
		Tile other = (Tile) obj;
		// The constructor never leaves cacheKey null: a null provider or type is appended as the
		// text "null".
		return cacheKey.equals(other.cacheKey);
	}

	@Override
	public int hashCode() {
		return cacheKey.hashCode();
	}

	public boolean hasData() {
		// A recycled bitmap counts as no data; non-empty bytes are enough on their own.
		if (getBitmap() != null && !getBitmap().isRecycled()) {
			return true;
		} else if (getBytes() != null && getBytes().length > 0) {
			return true;
		} else {
			return false;
		}
	}

	public Bitmap getBitmap() {
		return this.bitmap;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public Date getCreatedOn() {
		// Always null; no creation time is kept.
		return null;
	}

	/**
	 * @return tile id
	 */
	public long getId() {
		return id;
	}

	public int getPixelX() {
		return pixelX;
	}

	public int getPixelY() {
		return pixelY;
	}

	public String getProvider() {
		return provider;
	}

	public Rect getRect() {
		return rect;
	}

	public TileType getTileType() {
		return tileType;
	}

	public String getUrl() {
		return url;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getZoomLevel() {
		return zoomLevel;
	}

	@Override
	public String toString() {
		// Provider, tile type and score are not included.
		return new StringBuilder().append("Tile [id=").append(id)
				.append(", pixelX=").append(pixelX).append(", pixelY=")
				.append(pixelY).append(", url=").append(url).append(", x=")
				.append(x).append(", y=").append(y).append(", zoomLevel=")
				.append(zoomLevel).append("]").toString();
	}

} // end Tile
