package com.android.gsl_map_lib.geometry;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Geometry;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.graphicobject.Marker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Another class representing a MultiPoint object. This is a polyline, rendered with a line (but each component point can be rendered too), if the rendering
 * mode is set with the _drawSegments properties (default code).
 */

public class Curve extends MultiPoint {
	/**
	 * The array list of line sorted segments.
	 */
	public ArrayList<ArrayList<com.android.gsl_map_lib.geometry.Point>> _sortedSegments;
	
	/**
	 * An empty constructor.
	 */
	public Curve() {
		super();
		init();
	}
	
	/**
	 * Another constructor providing real coordinates projection.
	 * @param crs The coordinates projection.
	 */
	public Curve(String crs) {
		super(crs);
		init();
	}
	
	/**
	 * Another constructor providing real coordinates projection and the _drawSegments properties.
	 * @param crs The coordinates projection.
	 * @param drawSegments A boolean to set the _drawSegments properties.
	 */
	public Curve(String crs, boolean drawSegments) {
		super(crs);
		// _drawSegments is assigned after super, so it overrides any value set while the parent
		// was being built.
		_drawSegments = drawSegments;
		init();
	}
	
	/**
	 * This constructor allows to clone another Curve object.
	 * @param components An array of Point objects.
	 * @param crs The coordinates projection.
	 * @param drawSegments A boolean to set the Base._drawSegments properties.
	 * @param segmentStyle A style value for the segment rendering mode.
	 */
	public Curve(ArrayList<Geometry> components, String crs, boolean drawSegments, Geometry.GeometrySegmentStyle segmentStyle) {
		super(components, crs);
		_drawSegments = drawSegments;
		// Both rendering flags are carried over so a clone draws the same way as its source.
		_drawSegmentStyle = segmentStyle;
		init();
	}
	
	/**
	 * Create a Curve from the Components array. 
	 * The new geometry contains references on the current components array.
	 * @param components An array of Point objects.
	 */
	public Curve(ArrayList<Geometry> components) {
		super(components);
		init();
	}
	
	/**
	 * Create a Curve from the Components array and a specified coordinates projection.
	 * The new geometry contains references on the current components array.
	 * @param components An array of Point objects.
	 * @param crs The projection.
	 */
	public Curve(ArrayList<Geometry> components, String crs) {
		super(components, crs);
		init();
	}
	
	/**
	 * Create a Curve from the Components array, the coordinates projection and a true/false value for the _drawSegments properties. 
	 * The new geometry contains references on the current components array.
	 * @param components An array of Point objects.
	 * @param crs The projection.
	 * @param drawSegments Set the _drawSegments properties to true or false. A true value renders each segment as a separate line
	 * between two consecutive components.
	 */
	public Curve(ArrayList<Geometry> components, String crs, boolean drawSegments) {
		super(components, crs);
		_drawSegments = drawSegments;
		init();
	}
	
	/**
	 * Another constructor providing the _drawSegments properties.
	 * @param components An array with the geometry components.
	 * @param drawSegments A boolean to activate the segment rendering.
	 */
	public Curve(ArrayList<Geometry> components, boolean drawSegments) {
		super(components);
		_drawSegments = drawSegments;
		init();
	}
	
	/**
	 * Another empty constructor with the possibility for the user to choose the _drawSegments properties.
	 * @param drawSegments The _drawSegments properties. True value means that polyline segment are drawed too, false means no line, and a simple polyline drawing.
	 */
	public Curve(boolean drawSegments) {super();
		_drawSegments = drawSegments;
		init();
	}
	
	/**
	 * This method, called by the different constructors, marks the geometry as resizable and of line type.
	 */
	@Override
	public void init() {
		// Every constructor calls this last, so these flags are set whatever the arguments were.
		this.resizable = true;
		this._lineType = true;
	}
	
	/**
	 * A method to draw a line between two points in the same group, and with virtual alignment.
	 * @param canvas The graphic device to draw the polyline on.
	 * @param ptA A first first point to render.
	 * @param ptB A second point to render.
	 * @param paint The rendering properties.
	 * @param map The map where is displayed the geometry.
	 * @param xDecal, yDecal: The offsets on the current canvas.
	 * @param cached True to clear the cached pixels before rendering.
	 */
	public void _drawLine(Canvas canvas, com.android.gsl_map_lib.geometry.Point ptA, com.android.gsl_map_lib.geometry.Point ptB, Paint paint, Map map, int xDecal, int yDecal, boolean cached) {
		// The map's current extent is used when none is given.
		_drawLine(canvas, ptA, ptB, paint, map, map.getExtent(), xDecal, yDecal, cached);
	}
		
	/**
	 * A method to draw a line between two points in the same group, and with virtual alignment.
	 * @param canvas The graphic device to draw the polyline on.
	 * @param ptA A first first point to render.
	 * @param ptB A second point to render.
	 * @param paint The rendering properties.
	 * @param map The map where is displayed the geometry.
	 * @param matrix The transformation matrix to apply to the line.
	 * @param cached True to clear the cached pixels before rendering.
	 */
	public void _drawLine(Canvas canvas, com.android.gsl_map_lib.geometry.Point ptA, com.android.gsl_map_lib.geometry.Point ptB, Paint paint, Map map, Matrix matrix, boolean cached) {
		_drawLine(canvas, ptA, ptB, paint, map, map.getExtent(), matrix, cached);
	}
	
	/**
	 * A method to draw a line between two points in the same group, and with virtual alignment.
	 * @param canvas The graphic device to draw the polyline on.
	 * @param ptA A first first point to render.
	 * @param ptB A second point to render.
	 * @param paint The rendering properties.
	 * @param map The map where is displayed the geometry.
	 * @param extent The extent of the current map view.
	 * @param xDecal, yDecal: The offsets on the current canvas.
	 */
	public void _drawLine(Canvas canvas, com.android.gsl_map_lib.geometry.Point ptA, com.android.gsl_map_lib.geometry.Point ptB, Paint paint, Map map, Extent extent, int xDecal, int yDecal) {
		// Without a cached flag, existing pixels are reused.
		_drawLine(canvas, ptA, ptB, paint, map, extent, xDecal, yDecal, false);
	}
	
	/**
	 * A method to draw a line between two points in the same group, and with virtual alignment.
	 * @param canvas The graphic device to draw the polyline on.
	 * @param ptA A first first point to render.
	 * @param ptB A second point to render.
	 * @param paint The rendering properties.
	 * @param map The map where is displayed the geometry.
	 * @param extent The extent of the current map view.
	 * @param xDecal, yDecal: The offsets on the current canvas.
	 * @param cached True to clear the cached pixels before rendering.
	 */
	public void _drawLine(Canvas canvas, com.android.gsl_map_lib.geometry.Point ptA, com.android.gsl_map_lib.geometry.Point ptB, Paint paint, Map map, Extent extent, int xDecal, int yDecal, boolean cached) {
		// A non-null cached pixel is reused as is and already includes the offsets applied when it
		// was stored.
		int[] b1 = ptA.getPixel();
		int[] b2 = ptB.getPixel();
		
		// Clearing both the computed and the plain pixel forces the recompute below, so a view
		// change is picked up.
		if(cached) {
			b1 = null;
			b2 = null;
			ptA.clearComputedPixel();
			ptB.clearComputedPixel();
			ptA.clearPixel();
			ptB.clearPixel();
		}
		
		// A null canvas always recomputes, so a call without a canvas refreshes the pixel cache
		// and draws nothing.
		if(b1 == null || b2 == null || canvas == null) {
			// _computing stays true only while pixels are being stored; the draw below is skipped
			// while it is set.
			_computing = true;
			b1 = ptA.getPixelArray(map, extent);
			// The offsets are added before setPixel, so the stored pixel is in canvas space, e.g.
			// pixel (10,20) with offsets (5,-3) is stored as (15,17).
			b1[0] = b1[0] + xDecal;
			b1[1] = b1[1] + yDecal;
			ptA.setPixel(b1[0], b1[1]);
			b2 = ptB.getPixelArray(map, extent);
			b2[0] = b2[0] + xDecal;
			b2[1] = b2[1] + yDecal;
			ptB.setPixel(b2[0], b2[1]);
			_computing = false;
		}
					
		if(canvas != null && !_computing) {
			canvas.drawLine((float)b1[0], (float)b1[1], (float)b2[0], (float)b2[1], paint);
			// The plain pixel is dropped after drawing so the next frame recomputes it from the
			// map and extent.
			ptA.clearPixel();
			ptB.clearPixel();
		}
	}
	
	/**
	 * A method to draw a line between two points in the same group, and with virtual alignment.
	 * @param canvas The graphic device to draw the polyline on.
	 * @param ptA A first first point to render.
	 * @param ptB A second point to render.
	 * @param paint The rendering properties.
	 * @param map The map where is displayed the geometry.
	 * @param extent The extent of the current map view.
	 * @param matrix The transformation matrix to apply to the line.
	 */
	public void _drawLine(Canvas canvas, com.android.gsl_map_lib.geometry.Point ptA, com.android.gsl_map_lib.geometry.Point ptB, Paint paint, Map map, Extent extent, Matrix matrix) {
		_drawLine(canvas, ptA, ptB, paint, map, extent, matrix, false);
	}
	
	/**
	 * A method to draw a line between two points in the same group, and with virtual alignment.
	 * @param canvas The graphic device to draw the polyline on.
	 * @param ptA A first first point to render.
	 * @param ptB A second point to render.
	 * @param paint The rendering properties.
	 * @param map The map where is displayed the geometry.
	 * @param extent The extent of the current map view.
	 * @param matrix The transformation matrix to apply to the line.
	 * @param cached True to clear the cached pixels before rendering.
	 */
	public void _drawLine(Canvas canvas, com.android.gsl_map_lib.geometry.Point ptA, com.android.gsl_map_lib.geometry.Point ptB, Paint paint, Map map, Extent extent, Matrix matrix, boolean cached) {
		// Same cache rules as the offset variant, except that the matrix replaces the offsets.
		int[] b1 = ptA.getPixel();
		int[] b2 = ptB.getPixel();
		
		if(cached) {
			b1 = null;
			b2 = null;
			ptA.clearComputedPixel();
			ptB.clearComputedPixel();
			ptA.clearPixel();
			ptB.clearPixel();
		}
		
		if(b1 == null || b2 == null || canvas == null) {
			_computing = true;
			b1 = ptA.getPixelArray(map, extent);
			b2 = ptB.getPixelArray(map, extent);
			// Both end points go through one mapPoints call, packed as x1,y1,x2,y2, and are
			// rounded back to integer pixels before storing.
			float[] src = new float[] {b1[0], b1[1], b2[0], b2[1]};
			float[] dst = new float[4];
			matrix.mapPoints(dst, src);
			// Math.round rounds to the nearest pixel, e.g. 12.5 becomes 13 and 12.4 becomes 12.
			b1[0] = Math.round(dst[0]);
			b1[1] = Math.round(dst[1]);
			ptA.setPixel(b1[0], b1[1]);
			b2[0] = Math.round(dst[2]);
			b2[1] = Math.round(dst[3]);
			ptB.setPixel(b2[0], b2[1]);
			_computing = false;
		}
					
		if(canvas != null && !_computing) {
			canvas.drawLine((float)b1[0], (float)b1[1], (float)b2[0], (float)b2[1], paint);
			ptA.clearPixel();
			ptB.clearPixel();
		}
	}
	
	/**
	 * Use the drawPath method to trace a geometry line defined by all the components of the current Curve object on a canvas. Compute the pixels
	 * of each geometry point when no pixel is cached.
	 * @param canvas The graphic device. A null value produces a cache update, without rendering the geometry.
	 * @param map The current map.
	 * @param paint The rendering properties.
	 * @param xDecal, yDecal: The offsets on the current canvas.
	 * @param cached True to clear the cached pixels before rendering.
	 */
	public void _drawPath(Canvas canvas, Map map, Paint paint, int xDecal, int yDecal, boolean cached) {
		// The map's current extent is used when none is given.
		_drawPath(canvas, map, map.getExtent(), paint, xDecal, yDecal, cached);
	}
	
	/**
	 * Use the drawPath method to trace a geometry line defined by all the components of the current Curve object on a canvas. Compute the pixels
	 * of each geometry point when no pixel is cached.
	 * @param canvas The graphic device. A null value produces a cache update, without rendering the geometry.
	 * @param map The current map.
	 * @param paint The rendering properties.
	 * @param matrix The transformation matrix to apply to the geometry drawing.
	 * @param cached True to clear the cached pixels before rendering.
	 */
	public void _drawPath(Canvas canvas, Map map, Paint paint, Matrix matrix, boolean cached) {
		_drawPath(canvas, map, map.getExtent(), paint, matrix, cached);
	}
	
	/**
	 * Use the drawPath method to trace a geometry line defined by all the components of the current Curve object on a canvas. Compute the pixels
	 * of each geometry point when no pixel is cached.
	 * @param canvas The graphic device. A null value produces a cache update, without rendering the geometry.
	 * @param map The current map.
	 * @param extent The extent of the current map view.
	 * @param paint The rendering properties.
	 * @param xDecal, yDecal: The offsets on the current canvas.
	 */
	public void _drawPath(Canvas canvas, Map map, Extent extent, Paint paint, int xDecal, int yDecal) {
		_drawPath(canvas, map, extent, paint, xDecal, yDecal, false);
	}

	
	/**
	 * Use the drawPath method to trace a geometry line defined by all the components of the current Curve object on a canvas. Compute the pixels
	 * of each geometry point when no pixel is cached.
	 * @param canvas The graphic device. A null value produces a cache update, without rendering the geometry.
	 * @param map The current map.
	 * @param extent The extent of the current map view.
	 * @param paint The rendering properties.
	 * @param xDecal, yDecal: The offsets on the current canvas.
	 * @param cached True to clear the cached pixels before rendering.
	 */
	public void _drawPath(Canvas canvas, Map map, Extent extent, Paint paint, int xDecal, int yDecal, boolean cached) {
		// The Path is only built when there is a canvas; without one the loop only refreshes each
		// point's pixel cache.
		Path path = null;
		if(canvas != null)
			path = new Path();
		
		_computing = true;
		int numComponents = this._components.size();
		int[] b = null;
		int i = 0;
		boolean errorDetected = false;
		
		for(;i<numComponents;i++) {
			Point compoPoint = (Point)(this._components.get(i));
			
			if(cached) {
				compoPoint.clearComputedPixel();
				compoPoint.clearPixel();
			}
			
			// A pixel is recomputed when none is cached, or always when there is no canvas.
			b = compoPoint.getPixel();
			if(b == null || canvas == null) {
				b = compoPoint.getPixelArray(map, extent);
				// Unlike _drawLine, the stored pixel here has no offsets; they are added only to
				// the path coordinates below.
				compoPoint.setPixel(b[0], b[1]);
			}

			if(path != null) {
				if(i == 0) {
					// The first component starts the subpath; every later one extends it with a
					// straight line, whether inner or last.
					path.moveTo(b[0] + xDecal, b[1] + yDecal);	
				}
				else if(i < numComponents - 1)
					path.lineTo(b[0] + xDecal, b[1] + yDecal);
				else
					path.lineTo(b[0] + xDecal, b[1] + yDecal);
			}
			
			if(canvas != null) {
				// The plain pixel is cleared once it is in the path, so the next draw recomputes
				// it.
				compoPoint.clearPixel();
			}
		}
		
		_computing = false;
		
		if(canvas != null && !errorDetected) {
			// The whole polyline is drawn in one drawPath call, so joins follow the Paint's join
			// style instead of overlapping separate lines.
			canvas.drawPath(path, paint);
		}
	}
	
	/**
	 * Use the drawPath method to trace a geometry line defined by all the components of the current Curve object on a canvas. Compute the pixels
	 * of each geometry point when no pixel is cached.
	 * @param canvas The graphic device. A null value produces a cache update, without rendering the geometry.
	 * @param map The current map.
	 * @param extent The extent of the current map view.
	 * @param paint The rendering properties.
	 * @param matrix The transformation matrix to apply to the geometry drawing.
	 */
	public void _drawPath(Canvas canvas, Map map, Extent extent, Paint paint, Matrix matrix) {
		_drawPath(canvas, map, extent, paint, matrix, false);
	}
	
	/**
	 * Use the drawPath method to trace a geometry line defined by all the components of the current Curve object on a canvas. Compute the pixels
	 * of each geometry point when no pixel is cached.
	 * @param canvas The graphic device. A null value produces a cache update, without rendering the geometry.
	 * @param map The current map.
	 * @param extent The extent of the current map view.
	 * @param paint The rendering properties.
	 * @param matrix The transformation matrix to apply to the geometry drawing.
	 * @param cached True to clear the cached pixels before rendering.
	 */
	public void _drawPath(Canvas canvas, Map map, Extent extent, Paint paint, Matrix matrix, boolean cached) {
		Path path = null;
		if(canvas != null)
			path = new Path();
		
		// In this matrix variant _computing is left false for the whole loop.
		_computing = false;
		int numComponents = this._components.size();
		int[] b = null;
		int i = 0;
		boolean errorDetected = false;
		
		for(;i<numComponents;i++) {
			Point compoPoint = (Point)(this._components.get(i));
			
			if(cached) {
				compoPoint.clearComputedPixel();
				compoPoint.clearPixel();
			}
			
			b = compoPoint.getPixel();
			if(b == null || canvas == null) {
				b = compoPoint.getPixelArray(map, extent);
				compoPoint.setPixel(b[0], b[1]);
			}

			// The path is built in untransformed pixels; the matrix is applied once to the
			// finished path below.
			if(path != null) {
				if(i == 0) {
					path.moveTo((float)b[0], (float)b[1]);	
				}
				else if(i < numComponents - 1) {
					path.lineTo((float)b[0], (float)b[1]);
				}
				else {
					path.lineTo((float)b[0], (float)b[1]);
				}
			}
			
			if(canvas != null) {
				compoPoint.clearPixel();
			}
		}
		
		_computing = false;
		
		if(canvas != null && !errorDetected) {
			// The matrix is applied to the Path, not to the cached pixels, so the cache stays in
			// untransformed pixel space.
			path.transform(matrix);
			canvas.drawPath(path, paint);
		}
	}
	
	/**
	 * A method to clear the sorted segments and the bounds of the geometry.
	 */
	@Override
	public void clearBounds() {
		// Emptying the segment list makes getSortedSegments rebuild it on the next call, which
		// keeps it consistent with the new bounds.
		if(this._sortedSegments != null && !this._sortedSegments.isEmpty()) {
			this._sortedSegments.clear();
		}
		super.clearBounds();
	}
	
	/**
	 * This method creates a copy of the curve with cloned components. Without a projection, EPSG:4326 is used.
	 */
	@Override
	public Curve clone() {
		// A curve with no projection is cloned as EPSG:4326. The components are cloned, so the
		// copy does not share points with this curve.
		String crs = null;
		if(this._projection != null)
			crs = new String(this._projection);
		else
			crs = "EPSG:4326";
		return new Curve(cloneComponents(this._components), crs, this._drawSegments, this._drawSegmentStyle);
	}
	
	/**
	 * This method return true if the current object contains the point/geometry/extent geometry whith the respect of the srp with a null
	 * parrallel/meridian translation parameters. Only for POINT.
	 * @param x The geometry on a real coordinates projection associated to the current geometry, x coordinate.
	 * @param y The geometry on a real coordinates projection associated to the current geometry, y coordinate.
	 * @param srs The coordinates projection.
	 * @param margin A real value to take account of a margin.
	 */
	@Override
	public boolean contains(double x, double y, String srs, double margin) {
		return this.containsPoint(x, y, srs, margin);
	}
	
	/**
	 * This method return true if the current object contains the point/geometry/extent geometry whith the respect of the srp with a null
	 * parrallel/meridian translation parameters. Only for POINT.
	 * @param geom The geometry on a real coordinates projection associated to the current geometry.
	 */
	@Override
	public boolean contains(Geometry geom) {
		boolean inter = false;
		// The test compares the simple class name, so only a geometry whose class is named exactly
		// Point is checked; every other type returns false.
		String geomType = geom.getClass().getSimpleName();
		
		if(geomType.compareTo("Point") == 0) {
			com.android.gsl_map_lib.geometry.Point pt = (com.android.gsl_map_lib.geometry.Point)geom;
			// Reprojection works on a clone so the caller's geometry is not changed.
			if(pt.getProjection() != null && this.getProjection() != null && !pt.getProjection().equals(this.getProjection())) {
				pt = pt.clone();
				pt.changeProjection(this.getProjection());
			}
			// This overload uses a zero margin, so the point must lie on the line.
			inter = containsPoint(pt, 0);
		}
		
		return inter;
	}
	
	/**
	 * This method return true if the current object contains the point/geometry/extent geometry whith the respect of the srp with a null
	 * parrallel/meridian translation parameters. Only for POINT.
	 * @param geom The geometry on a real coordinates projection associated to the current geometry.
	 * @param margin A real value to take account of a margin.
	 */
	@Override
	public boolean contains(Geometry geom, double margin) {
		boolean inter = false;
		String geomType = geom.getClass().getSimpleName();
		
		if(geomType.compareTo("Point") == 0) {
			com.android.gsl_map_lib.geometry.Point pt = (com.android.gsl_map_lib.geometry.Point)geom;
			if(pt.getProjection() != null && this.getProjection() != null && !pt.getProjection().equals(this.getProjection())) {
				pt = pt.clone();
				pt.changeProjection(this.getProjection());
			}
			inter = containsPoint(pt, margin);
		}
		
		return inter;
	}
	
	/**
	 * This method return true if the current Curve object contains a specified point.
	 * @param x The geometry on a real coordinates projection associated to the current geometry, x coordinate.
	 * @param y The geometry on a real coordinates projection associated to the current geometry, y coordinate.
	 */
	public boolean containsPoint(double x, double y) {
		return containsPoint(x, y, this.getProjection(), 0);
	}
	
	/**
	 * This method return true if the current Curve object contains a specified point.
	 * @param x The geometry on a real coordinates projection associated to the current geometry, x coordinate.
	 * @param y The geometry on a real coordinates projection associated to the current geometry, y coordinate.
	 * @param srs The coordinates projection.
	 */
	public boolean containsPoint(double x, double y, String srs) {
		return containsPoint(x, y, srs, 0);
	}
	
	/**
	 * This method return true if the current Curve object contains a specified point. The last parameter, margin, allows an
	 * error bound.
	 * @param x The geometry on a real coordinates projection associated to the current geometry, x coordinate.
	 * @param y The geometry on a real coordinates projection associated to the current geometry, y coordinate.
	 * @param srs The coordinates projection.
	 * @param margin A real value to take account of a margin.
	 */
	public boolean containsPoint(double x, double y, String srs, double margin) {
		// The bounds are cloned so widening them by the margin never changes the geometry's own
		// bounds.
		Extent bnds = this.getBounds().clone();
		
		// Widening the bounds gives a quick reject before the distance test, e.g. bounds 0..10
		// with margin 2 accept x from -2 to 12.
		bnds.setMinX(bnds.getMinX() - margin);
		bnds.setMinY(bnds.getMinY() - margin);
		bnds.setMaxX(bnds.getMaxX() + margin);
		bnds.setMaxY(bnds.getMaxY() + margin);
		
		// The coordinates are moved into this curve's projection only when both projections are
		// known and differ; otherwise they are used as given.
		if(srs != null && this.getProjection() != null && !srs.equals(this.getProjection())) {
			double[] tpt = com.android.gsl_map_lib.Coordinates.changeProjection(x, y, srs, this.getProjection());
			x = tpt[0];
			y = tpt[1];
			if(!bnds.contains(x, y))
				return false;
			// A point is contained when its distance to the line is at most the margin; with a
			// zero margin it must lie exactly on the line.
			if(distanceTo(x, y, this.getProjection()).doubleValue() <= margin)
				return true;
			return false;
		}
		else {
			if(!bnds.contains(x, y))
				return false;
			if(distanceTo(x, y, srs).doubleValue() <= margin)
				return true;
			return false;
		}
	}
	
	/**
	 * This method return true if the current Curve object contains a specified Point whith the respect of the srp with a null
	 * parrallel/meridian translation parameters.
	 * @param pt A point geometry.
	 */
	public boolean containsPoint(Point pt) {	
		// The caller's point is cloned before reprojecting, so its own coordinates and projection
		// are left as they were.
		if(pt.getProjection() != null && this.getProjection() != null && !pt.getProjection().equals(this.getProjection())) {
			pt = pt.clone();
			pt.changeProjection(this.getProjection());
			return containsPoint(pt, 0);
		}
		else {
			return containsPoint(pt, 0);
		}
	}
	
	/**
	 * This method return true if the current Curve object contains a specified Point whith the respect of the srp with a null
	 * parrallel/meridian translation parameters. The second parameter, margin, allows an
	 * error bound.
	 * @param pt A point geometry.
	 * @param margin A real value to take account of a margin.
	 */
	public boolean containsPoint(Point pt, double margin) {
		boolean res = false;
		// A null point returns false.
		if(pt != null) {
			Extent bnds = this.getBounds().clone();
			bnds.setMinX(bnds.getMinX() - margin);
			bnds.setMinY(bnds.getMinY() - margin);
			bnds.setMaxX(bnds.getMaxX() + margin);
			bnds.setMaxY(bnds.getMaxY() + margin);
			
			// Both the bounds check and the distance use the point in this curve's projection.
			if(pt.getProjection() != null && this.getProjection() != null && !pt.getProjection().equals(this.getProjection())) {
				pt = pt.clone();
				pt.changeProjection(this.getProjection());
				if(!bnds.contains(pt)) return res;
				
				Double distance = distanceTo(pt);
				if(distance <= margin) {
					return true;
				}
			}
			else {
				if(!bnds.contains(pt)) return res;
				
				Double distance = distanceTo(pt);
				if(distance <= margin) {
					return true;
				}
			}
		}
		return res;
	}
	
	/**
	 * This method destroy all the object attributes before ask garbage collector to remove the object from memory.
	 */
	@Override
	public void destroy() {
		// The segment list is emptied and released before the parent releases the components it
		// refers to.
		if(this._sortedSegments != null)
			this._sortedSegments.clear();
		this._sortedSegments = null;
		super.destroy();
	}
	
	/**
	 * This method is used by the layer to draw the object on a canvas.  It trace a geometry line definited by all the parts of components of the 
	 * current Curve object on a canvas.
	 * @param canvas The graphic device on which the object will be drawn.
	 * @param map The current map.
	 * @param extent The extent of the current map view.
	 * @param paint The rendering properties.
	 */
	@Override
	@SuppressWarnings("deprecation")
	public void draw(Canvas canvas, Map map, Extent extent, Paint paint) {
		// In segment mode the lines are drawn one by one, interleaved with the points. Otherwise a
		// single path is drawn and no component point is drawn.
		if(this._drawSegments) {
			int numComponents = this._components.size();
			int i = 0;
			for(;i<numComponents;i++) {
				// With ALL every component point is drawn. With JOINTS_ONLY only the inner points
				// are drawn, because the first and last indexes enter this branch and match
				// neither inner test. BEGIN, END and BEGIN_END_ONLY draw only the matching end
				// point(s); any other style draws no point.
				if(this._drawSegmentStyle != GeometrySegmentStyle.ALL && (i == 0 || i == numComponents-1 || this._drawSegmentStyle != GeometrySegmentStyle.JOINTS_ONLY)) {
					if(i == 0 && (this._drawSegmentStyle == GeometrySegmentStyle.BEGIN || this._drawSegmentStyle == GeometrySegmentStyle.BEGIN_END_ONLY))
						(this._components.get(i)).draw(canvas, map, extent, paint);
					else if(i == numComponents-1 && (this._drawSegmentStyle == GeometrySegmentStyle.END || this._drawSegmentStyle == GeometrySegmentStyle.BEGIN_END_ONLY))
						(this._components.get(i)).draw(canvas, map, extent, paint);
				}
				else
					(this._components.get(i)).draw(canvas, map, extent, paint);
				
				// Each segment links component i to i+1, so n components give n-1 lines and the
				// last index draws only its point.
				if(i+1 < numComponents)
					_drawLine(canvas,(Point)this._components.get(i),(Point)this._components.get(i+1), paint, map, extent, 0, 0);
	        }
		}
		else
			_drawPath(canvas, map, extent, paint, 0, 0);
	}
	
	/**
	 * This method is used by the layer to draw the object on a canvas. It trace a geometry line definited by all the parts of components of the 
	 * current Curve object on a canvas.
	 * @param canvas The graphic device on which the object will be drawn.
	 * @param map The current map.
	 * @param extent The extent of the current map view.
	 * @param paint The rendering properties.
	 * @param xDecal, yDecal: The offsets on the current canvas.
	 * @param cached True to clear the cached pixels before rendering.
	 */
	@Override
	@SuppressWarnings("deprecation")
	public void draw(Canvas canvas, Map map, Extent extent, Paint paint, int xDecal, int yDecal, boolean cached) {
		if(this._drawSegments) {
			int numComponents = this._components.size();
			int i = 0;
			for(;i<numComponents;i++) {		
				if(this._drawSegmentStyle != GeometrySegmentStyle.ALL && (i == 0 || i == numComponents-1 || this._drawSegmentStyle != GeometrySegmentStyle.JOINTS_ONLY)) {
					if(i == 0 && (this._drawSegmentStyle == GeometrySegmentStyle.BEGIN || this._drawSegmentStyle == GeometrySegmentStyle.BEGIN_END_ONLY))
						(this._components.get(i)).draw(canvas, map, extent, paint, xDecal, yDecal, cached);
					else if(i == numComponents-1 && (this._drawSegmentStyle == GeometrySegmentStyle.END || this._drawSegmentStyle == GeometrySegmentStyle.BEGIN_END_ONLY))
						(this._components.get(i)).draw(canvas, map, extent, paint, xDecal, yDecal, cached);
				}
				else
					(this._components.get(i)).draw(canvas, map, extent, paint, xDecal, yDecal, cached);
				
				if(i+1 < numComponents)
					this._drawLine(canvas,(Point)this._components.get(i),(Point)this._components.get(i+1), paint, map, extent, xDecal, yDecal, cached);
	        }
		}
		else {
			int numComponents = this._components.size();
			int i = 0;
			for(;i<numComponents;i++) {
				if(this._drawSegmentStyle != GeometrySegmentStyle.ALL && (i == 0 || i == numComponents-1 || this._drawSegmentStyle != GeometrySegmentStyle.JOINTS_ONLY)) {
					if(i == 0 && (this._drawSegmentStyle == GeometrySegmentStyle.BEGIN || this._drawSegmentStyle == GeometrySegmentStyle.BEGIN_END_ONLY))
						(this._components.get(i)).draw(canvas, map, extent, paint, xDecal, yDecal, cached);
					else if(i == numComponents-1 && (this._drawSegmentStyle == GeometrySegmentStyle.END || this._drawSegmentStyle == GeometrySegmentStyle.BEGIN_END_ONLY))
						(this._components.get(i)).draw(canvas, map, extent, paint, xDecal, yDecal, cached);
				}
				else
					(this._components.get(i)).draw(canvas, map, extent, paint, xDecal, yDecal, cached);
	        }
			// The points are drawn before the path, so the line is painted over them.
			_drawPath(canvas, map, extent, paint, xDecal, yDecal, cached);
		}
	}
	
	/**
	 * This method is used by the layer to draw the object on a canvas. It trace a geometry line definited by all the parts of components of the 
	 * current Curve object on a canvas.
	 * @param canvas The graphic device on which the object will be drawn.
	 * @param map The current map.
	 * @param extent The extent of the current map view.
	 * @param paint The rendering properties.
	 * @param matrix The transformation matrix to apply to the geometry drawing.
	 * @param cached True to clear the cached pixels before rendering.
	 */
	@Override
	@SuppressWarnings("deprecation")
	public void draw(Canvas canvas, Map map, Extent extent, Paint paint, Matrix matrix, boolean cached) {
		if(this._drawSegments) {
			int numComponents = this._components.size();
			int i = 0;
			for(;i<numComponents;i++) {
				if(this._drawSegmentStyle != GeometrySegmentStyle.ALL && (i == 0 || i == numComponents-1 || this._drawSegmentStyle != GeometrySegmentStyle.JOINTS_ONLY)) {
					if(i == 0 && (this._drawSegmentStyle == GeometrySegmentStyle.BEGIN || this._drawSegmentStyle == GeometrySegmentStyle.BEGIN_END_ONLY))
						(this._components.get(i)).draw(canvas, map, extent, paint, matrix, cached);
					else if(i == numComponents-1 && (this._drawSegmentStyle == GeometrySegmentStyle.END || this._drawSegmentStyle == GeometrySegmentStyle.BEGIN_END_ONLY))
						(this._components.get(i)).draw(canvas, map, extent, paint, matrix, cached);
				}
				else
					(this._components.get(i)).draw(canvas, map, extent, paint, matrix, cached);
				
				if(i+1 < numComponents)
					this._drawLine(canvas,(Point)this._components.get(i),(Point)this._components.get(i+1),paint,map,extent, matrix, cached);
	        }
		}
		else {
			int numComponents = this._components.size();
			int i = 0;
			for(;i<numComponents;i++) {
				if(this._drawSegmentStyle != GeometrySegmentStyle.ALL && (i == 0 || i == numComponents-1 || this._drawSegmentStyle != GeometrySegmentStyle.JOINTS_ONLY)) {
					if(i == 0 && (this._drawSegmentStyle == GeometrySegmentStyle.BEGIN || this._drawSegmentStyle == GeometrySegmentStyle.BEGIN_END_ONLY))
						(this._components.get(i)).draw(canvas, map, extent, paint, matrix, cached);
					else if(i == numComponents-1 && (this._drawSegmentStyle == GeometrySegmentStyle.END || this._drawSegmentStyle == GeometrySegmentStyle.BEGIN_END_ONLY))
						(this._components.get(i)).draw(canvas, map, extent, paint, matrix, cached);
				}
				else
					(this._components.get(i)).draw(canvas, map, extent, paint, matrix, cached);
	        }
			_drawPath(canvas, map, extent, paint, matrix, cached);
		}
	}
	
	/**
	 * This method is used by the layer to draw the object on a canvas. It trace a geometry line definited by all the parts of components of the 
	 * current Curve object on a canvas.
	 * @param canvas The graphic device on which the object will be drawn.
	 * @param map The current map.
	 * @param extent The extent of the current map view.
	 * @param paint The rendering properties.
	 * @param marker The marker used to render the components.
	 */
	@Override
	public void draw(Canvas canvas, Map map, Extent extent, Paint paint, Marker marker) {
		// With a marker every component is drawn, and the segment style is not consulted.
		if(this._drawSegments) {
			int numComponents = this._components.size();
			int i = 0;
			for(;i<numComponents;i++) {
				(this._components.get(i)).draw(canvas, map, extent, paint, marker);
				
				if(i+1 < numComponents)
					this._drawLine(canvas,(Point)this._components.get(i),(Point)this._components.get(i+1),paint,map,extent, 0, 0);
	        }
		}
		else {
			int numComponents = this._components.size();
			int i = 0;
			for(;i<numComponents;i++) {
				(this._components.get(i)).draw(canvas, map, extent, paint, marker);
	        }
			_drawPath(canvas, map, extent, paint, 0, 0);
		}
	}
	
	/**
	 * This method is used by the layer to draw the object on a canvas. It trace a geometry line definited by all the parts of components of the 
	 * current Curve object on a canvas.
	 * @param canvas The graphic device on which the object will be drawn.
	 * @param map The current map.
	 * @param extent The extent of the current map view.
	 * @param paint The rendering properties.
	 * @param marker The marker used to render the components.
	 * @param xDecal, yDecal: The offsets on the current canvas.
	 * @param cached True to clear the cached pixels before rendering.
	 */
	@Override
	public void draw(Canvas canvas, Map map, Extent extent, Paint paint, Marker marker, int xDecal, int yDecal, boolean cached) {
		if(this._drawSegments) {
			int numComponents = this._components.size();
			int i = 0;
			for(;i<numComponents;i++) {
				(this._components.get(i)).draw(canvas, map, extent, paint, marker, xDecal, yDecal, cached);
				
				if(i+1 < numComponents)
					this._drawLine(canvas,(Point)this._components.get(i),(Point)this._components.get(i+1),paint,map,extent, xDecal, yDecal, cached);
	        }
		}
		else {
			int numComponents = this._components.size();
			int i = 0;
			for(;i<numComponents;i++) {
				(this._components.get(i)).draw(canvas, map, extent, paint, marker, xDecal, yDecal, cached);
	        }
			_drawPath(canvas, map, extent, paint, xDecal, yDecal, cached);
		}
	}

	/**
	 * This method is used by the layer to draw the object on a canvas. It trace a geometry line definited by all the parts of components of the 
	 * current Curve object on a canvas.
	 * @param canvas The graphic device on which the object will be drawn.
	 * @param map The current map.
	 * @param extent The extent of the current map view.
	 * @param paint The rendering properties.
	 * @param marker The marker used to render the components.
	 * @param matrix The transformation matrix to apply to the geometry drawing.
	 * @param cached True to clear the cached pixels before rendering.
	 */
	@Override
	public void draw(Canvas canvas, Map map, Extent extent, Paint paint, Marker marker, Matrix matrix, boolean cached) {
		if(this._drawSegments) {
			int numComponents = this._components.size();
			int i = 0;
			for(;i<numComponents;i++) {
				(this._components.get(i)).draw(canvas, map, extent, paint, marker, matrix, cached);
				
				if(i+1 < numComponents)
					this._drawLine(canvas,(Point)this._components.get(i),(Point)this._components.get(i+1),paint,map,extent, matrix, cached);
	        }
		}
		else {
			int numComponents = this._components.size();
			int i = 0;
			for(;i<numComponents;i++) {
				(this._components.get(i)).draw(canvas, map, extent, paint, marker, matrix, cached);
	        }
			_drawPath(canvas, map, extent, paint, matrix, cached);
		}
	}
	
	/**
	 * This method computes the length of the geometry.
	 * @return The length of the geometry, as the sum of the distances between consecutive components.
	 */
	@Override
	public double getLength() {
		double res = 0;
		
		// With fewer than two components the length is 0. Otherwise it is the sum of the distances
		// between consecutive components, e.g. (0,0),(3,4),(3,10) gives 5 + 6 = 11 with planar
		// distances.
		if(this._components != null && (this._components.size() > 1)) {
			int numComponents = this._components.size();				
			int i = 1;
			for(;i<numComponents;i++) {
				res = res + this._components.get(i-1).distanceTo(this._components.get(i));
			}
		}
		
		return res;
	}
	
	/**
	 * Calculate the center of the components bounding box and return it as a Point Objet.
	 * @return The center of the currently projected geometry, as a Point object, or null with less than two components.
	 */
	@Override
	public com.android.gsl_map_lib.geometry.Point getMiddlePoint() {
		com.android.gsl_map_lib.geometry.Point res = null;
		
		// The center of the bounding box of the components is returned, not a point on the line,
		// e.g. (0,0),(4,2),(2,6) give (2,3).
		if(this._components != null && this._components.size() > 1) {
			int numCompo = this._components.size();
			
			Double minx = null;
			Double miny = null;
			Double maxx = null;
			Double maxy = null;
			
			Point pt;
			
			for(int c=0;c<numCompo;c++) {
				pt = (Point)this._components.get(c);
				if(minx == null || (pt.getX() < minx)) {
					minx = pt.getX();
				}
				
				if(miny == null || (pt.getY() < miny)) {
					miny = pt.getY();
				}
				
				if(maxx == null || (pt.getX() > maxx)) {
					maxx = pt.getX();
				}
				
				if(maxy == null || (pt.getY() > maxy)) {
					maxy = pt.getY();
				}
			}
			
			// Half of each extent is added to the minimum, which gives the center of the box.
			double x1 = (maxx - minx)/2.0;
			double y1 = (maxy - miny)/2.0;
			
			res = new com.android.gsl_map_lib.geometry.Point(minx + x1,miny + y1);
		}
		
		return res;
	}
	
	/**
	 * Calculate the center of the components bounding box and return it as a coordinates array.
	 * @return The center of the currently projected geometry, as a Real array, or null with less than two components.
	 */
	@Override
	public double[] getMiddlePointArray() {
		com.android.gsl_map_lib.geometry.Point pt;
		double[] res = null;
		
		// Same box center as getMiddlePoint, returned as {x, y}, or null with fewer than two
		// components.
		if(this._components != null && this._components.size() > 1) {
			int numCompo = this._components.size();
			
			Double minx = null;
			Double miny = null;
			Double maxx = null;
			Double maxy = null;
			
			for(int c=0;c<numCompo;c++) {
				pt = (com.android.gsl_map_lib.geometry.Point)this._components.get(c);
				if(minx == null || (pt.getX() < minx)) {
					minx = pt.getX();
				}
				
				if(miny == null || (pt.getY() < miny)) {
					miny = pt.getY();
				}
				
				if(maxx == null || (pt.getX() > maxx)) {
					maxx = pt.getX();
				}
				
				if(maxy == null || (pt.getY() > maxy)) {
					maxy = pt.getY();
				}
			}
			
			if(maxx != null) {
				double x1 = (maxx - minx)/2.0;
				double y1 = (maxy - miny)/2.0;
				
				res = new double[2];
				res[0] = minx + x1;
				res[1] = miny + y1;
			}
		}
		
		return res;
	}
	
	/**
	 * A methd to get the polyline sorted segment stored into the current geometry.
	 * @return An array list of polyline segment, a polyline segment is a two elements Point array list.
	 */
	public ArrayList<ArrayList<com.android.gsl_map_lib.geometry.Point>> getSortedSegments() {
		// The list is built lazily and then reused until clearBounds empties it, so it reflects
		// the components as they were at the last build.
		if(this._sortedSegments == null || this._sortedSegments.isEmpty()) {
			// With zero or one component there are no segments, and the field is returned
			// unchanged, possibly null.
			int nbSegments = this._components.size() - 1;
			if(nbSegments > 0) {
				Point pt1, pt2;
				ArrayList<com.android.gsl_map_lib.geometry.Point> seg;
				
				if(this._sortedSegments == null)
					this._sortedSegments = new ArrayList<ArrayList<com.android.gsl_map_lib.geometry.Point>>(nbSegments);
				
				for(int i=0; i<nbSegments;i++) {
					pt1 = (Point)this._components.get(i);
					pt2 = (Point)this._components.get(i+1);
					
					seg = new ArrayList<com.android.gsl_map_lib.geometry.Point>();
					// Each segment is stored left to right: the point with the smaller x comes
					// first. When the x values are equal, the second component comes first.
					if(pt1.getX() < pt2.getX()) {
						seg.add(pt1);
						seg.add(pt2);
					}
					else {
						seg.add(pt2);
						seg.add(pt1);
					}
					this._sortedSegments.add(seg);
				}
				
				// The segments are then ordered by the x of their left point, e.g. segments
				// starting at x=5, 1 and 3 come out as 1, 3, 5.
				Collections.sort(this._sortedSegments, new Comparator<ArrayList<com.android.gsl_map_lib.geometry.Point>>() {
					@Override
					public int compare(ArrayList<Point> lhs, ArrayList<Point> rhs) {
						// Equal left x values compare as equal.
						return Double.compare(lhs.get(0).getX(), rhs.get(0).getX());
					}
					
				});
			}
		}
		
		return this._sortedSegments;
	}
	
	/**
	 * This method allows to find the closest point if the projection of a point on a geographic or virtual transformed figure in the same group.
	 * @param point1 The point geometry to project on the group.
	 * @return The closest point if the projection of a point on a geographic or virtual transformed figure.
	 */
	@Override
	public Point pointGeometryProjection(Point point1) {
		Point res = null;
		
		if(point1 != null) {
			ArrayList<Point> seg = new ArrayList<Point>();
			Double dist = null;
			
			double d;
			Point p;
			int minSegment=-1;
			// n components give n-1 segments to try.
			int numPtInGroup = this.getNumComponents() - 1;
			
			for(int numPt=0;numPt<numPtInGroup;numPt++) {
				seg.clear();
				
				p = (Point)this.getComponents().get(numPt);
				seg.add(p);
				
				p = (Point)this.getComponents().get(numPt + 1);
				seg.add(p);
				
				d = this.distanceToSegment(point1, seg);
				// The strict comparison keeps the first segment when several are equally close.
				if(dist == null || dist > d) {
					dist = d;
					minSegment = numPt;
				}
			}
			
			// After the loop the list holds the last segment; reload it unless the closest one is the last.
			if(minSegment != this.getNumComponents() - 2) {
				seg.clear();
				
				p = (Point)this.getComponents().get(minSegment);
				seg.add(p);
				
				p = (Point)this.getComponents().get(minSegment + 1);
				seg.add(p);
			}
			
			// The result is the projection of the point onto the closest segment, found by
			// pointSegmentProjection.
			res = this.pointSegmentProjection(seg, point1);
			seg.clear();
		}
		
		return res;
	}
	
	/**
	 * This method allows to find the closest point if the projection of a point on a geographic or virtual transformed figure in the same group. Return the geographic
	 * or virtual transformed coordinate on a real array.
	 * @param x The x coordinate of the point geometry to project on the group.
	 * @param y The y coordinate of the point geometry to project on the group.
	 * @param srs The coordinates projection to use, if this parameter is not null.
	 * @return The closest point if the projection of a point on a geographic or virtual transformed figure.
	 */
	@Override
	public double[] pointGeometryProjectionArray(double x, double y, String srs) {
		double[] res = null;
		
		ArrayList<Point> seg = new ArrayList<Point>();
		Point p;		
		Double dist = null;
		
		// The input point is brought into this curve's projection when srs differs from it. The
		// result is in the curve's projection.
		if(srs != null && !srs.equals(this.getProjection())) {
			double[] tmp = com.android.gsl_map_lib.Coordinates.changeProjection(x, y, srs, this.getProjection());
			x = tmp[0];
			y = tmp[1];
		}
		
		double d;
		int minSegment=-1;
		int numPtInGroup = this.getNumComponents() - 1;
		
		for(int numPt=0;numPt<numPtInGroup;numPt++) {
			seg.clear();
			
			p = (Point)this.getComponents().get(numPt);
			seg.add(p);
			
			p = (Point)this.getComponents().get(numPt + 1);
			seg.add(p);
			
			// Distances are measured in the curve's projection, since x and y were converted
			// above.
			d = this.distanceToSegment(x, y, this.getProjection(), seg);
			if(dist == null || dist > d) {
				dist = d;
				minSegment = numPt;
			}
		}
		
		// After the loop the list holds the last segment; reload it unless the closest one is the last.
		if(minSegment != this.getNumComponents() - 2) {
			seg.clear();
			
			p = (Point)this.getComponents().get(minSegment);
			seg.add(p);
			
			p = (Point)this.getComponents().get(minSegment + 1);
			seg.add(p);
		}
		
		// The returned coordinates are in this curve's projection, not in srs.
		res = this.pointSegmentProjectionArray(seg, x, y, this.getProjection());
		seg.clear();
		
		return res;
	}
}
