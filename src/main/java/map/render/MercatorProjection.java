package map.render;

import android.graphics.Point;

import com.solviren.android.maps.MapView;

public class MercatorProjection implements Projection {

	/** Precalculated resolutions indexed by zoom level (0 to 18). */
	public static final int[] ZOOM_RESOLUTIONS = { 0, 0, 110936008, 55468004,
			27734002, 13867001, 6933500, 3466750, 1733375, 866687, 433343,
			216671, 108335, 54167, 27083, 13541, 6770, 3385, 1692 };

	public MapView mapView;

	/** world pixel x of the last known map center */
	public int originX;
	/** world pixel y of the last known map center */
	public int originY;
	/** last known map zoom */
	public int lastZoom;
	/** last known center point latitude in E6 format */
	public int lastLatitudeE6;
	/** last known center point longitude in E6 format */
	public int lastLongitudeE6;
	
	public MercatorProjection(MapView mapView) {
		this.mapView = mapView;
	}

	/**
	 * Returns the precalculated resolution for a given zoom level.
	 * 
	 * @param zoomLevel
	 *            the zoom level, from 0 to 18.
	 * @return the resolution for that zoom level.
	 */
	@Override
	public int getResolution(int zoomLevel) {
		// Indices 0 and 1 hold 0, and zoom levels outside 0 to 18 throw
		// ArrayIndexOutOfBoundsException.
		return ZOOM_RESOLUTIONS[zoomLevel];
	}

	/**
	 * Returns the zoom level at which the bounding box fits into the map,
	 * reduced by the given width and height.
	 * 
	 * @param rect
	 * @param viewWidth
	 * @param viewHeight
	 * @return the fitting zoom level, or the current one on failure
	 */
	@Override
	public int getZoomLevelFor(BoundingBox rect, int viewWidth, int viewHeight) {
		int newZoom = mapView.getZoomLevel();
		try {
			Point ul = toPixels(rect.topLeft, null);
			Point lr = toPixels(rect.bottomRight, null);
			// Screen pixels at the current zoom, so the span halves with each zoom level down.
			final double dw = Math.abs(ul.x - lr.x);
			final double dh = Math.abs(ul.y - lr.y);
			final double zw = mapView.getMapWidth() - viewWidth;
			final double fw = dw / zw;
			final double zh = mapView.getMapHeight() - viewHeight;
			final double fh = dh / zh;
			final double f = Math.max(fw, fh);
			// Base-2 log of the overflow factor; for example, f = 3 gives l2 ≈ 1.58, rounded up to
			// 1 level... ceil gives 2, so zoom drops by 2.
			final double l2 = Math.log(f) / Math.log(2);
			final int i = (int) Math.ceil(l2);
			newZoom = mapView.getZoomLevel() - i;
		} catch (Exception e) {
			// keep the current zoom level
		}
		return newZoom;
	}

	/**
	 * Converts a geographic point into screen pixels relative to the map view.
	 * 
	 * @param gp
	 * @param reuse point to fill, or null to create a new one
	 * @return the screen point
	 */
	@Override
	public Point toPixels(GeoPoint gp, Point reuse) {
		if (reuse == null) {
			reuse = new Point();
		}
		updateOrigin();
		toWorldPixels(gp, reuse);
		// World width in pixels at this zoom, for example 256 << 2 = 1024.
		int zoom = 256 << mapView.getZoomLevel();	
		int x = reuse.x - originX;
		int y = reuse.y - originY;
		// A point more than half a world away is taken to be closer across the antimeridian, so it
		// is moved by one world width.
		if(Math.abs(x) > (zoom / 2)) {
			// x wrapped around the antimeridian
			if(x < 0){
				// add one world width to compensate
				x += zoom;
			} else {
				// subtract one world width to compensate
				x -= zoom;
			}
		}
		reuse.x = x + (mapView.getMapWidth() / 2);
		reuse.y = y + (mapView.getMapHeight() / 2);
		return reuse;
	}

	/**
	 * Recomputes the world pixel origin when the zoom or the map center changed.
	 */
	public final void updateOrigin() {
		int zoom = mapView.getZoomLevel();
		// The origin is recomputed only when the zoom or the center has changed, which saves a
		// projection on every call.
		boolean v = zoom != lastZoom;
		GeoPoint gl = mapView.l;
		if (gl == null) {
			// map center not known yet
			return;
		}
		int latE6 = gl.getLatitudeE6();
		int lonE6 = gl.getLongitudeE6();
		if (latE6 != lastLatitudeE6) {
			v = true;
		}
		if (lonE6 != lastLongitudeE6) {
			v = true;
		}
		if (v == false) {
			return;
		}
		if (v) {
			synchronized (this) {
				lastZoom = mapView.getZoomLevel();
				lastLatitudeE6 = gl.getLatitudeE6();
				lastLongitudeE6 = gl.getLongitudeE6();
				Point p = new Point();
				toWorldPixels(gl, p);
				originX = p.x;
				originY = p.y;
			}
		}
	}

	/**
	 * Converts a geographic point into world pixels at the current zoom level.
	 * 
	 * @param gp
	 * @param reuse point to fill, or null to create a new one
	 * @return the world point
	 */
	public Point toWorldPixels(GeoPoint gp, Point reuse) {
		if (reuse == null) {
			reuse = new Point();
		}
		int zoom = mapView.getZoomLevel();
		// Get x coordinate
		double n = (MercatorMath.fromE6(gp.getLongitudeE6()) + 180.0) / 360.0;
		double worldSize = 256 << zoom;
		reuse.x = (int) (n * worldSize);
		// Get y coordinate
		double q = Math.sin(Math.toRadians(MercatorMath.fromE6(gp.getLatitudeE6())));
		// Spherical Mercator y, giving 0 at the top edge and worldSize at the bottom edge; for
		// example, latitude 0 maps to n = 0.5.
		n = 0.5 - Math.log((1.0 + q) / (1.0 - q)) / (4.0 * Math.PI);
		reuse.y = (int) (n * worldSize);
		return reuse;
	}

	/**
	 * Converts screen pixels relative to the map view into a geographic point.
	 */
	@Override
	public GeoPoint fromPixels(int x, int y) {
		updateOrigin();
		int ox = originX - (mapView.getMapWidth() >> 1);
		int oy = originY - (mapView.getMapHeight() >> 1);
		x = x + ox;
		y = y + oy;
		int zoom = 256 << mapView.getZoomLevel();
		if (zoom != 0) {
			// Adding one world width before the modulo keeps x nonnegative for a single wrap to
			// the left.
			x = (x + zoom) % zoom;
		} else {
			x = 0;
		}
		double n = 0.5 - (double) y / (double) (zoom);
		double latitude = 90.0 - Math.atan(Math.exp(-n * 2.0 * Math.PI)) * 360.0 / Math.PI;
		// Clamped to the Mercator latitude limit, where the square map ends.
		if (latitude > 85.05112877980659) {
			latitude = 85.05112877980659;
		} else if (latitude < -85.05112877980659) {
			latitude = -85.05112877980659;
		}
		double longitude = ((double) x / (double) (zoom) - 0.5) * 360.0;
		int longitudeE6 = MercatorMath.toE6(longitude);
		int latitudeE6 = MercatorMath.toE6(latitude);
		return new GeoPoint(latitudeE6, longitudeE6);
	}

}
