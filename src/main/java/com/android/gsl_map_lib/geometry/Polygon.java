/*
 * Models a polygon whose components are LinearRings: the first is the outer border and the rest
 * are holes. Every draw overload goes to _drawPath, which uses _buildPath to turn each ring's
 * points into a closed subpath of pixels, caching the pixels on the points themselves; the path is
 * then filled with the even-odd rule so holes stay empty. Containment asks the outer ring and then
 * each hole through containsPointEdge result codes. Intersection combines ring crossings, point
 * containment and, for two polygons, a check of this polygon's outer vertices against the other.
 */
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

/**
 * A polygon made of LinearRings: the first one is the outer border, the others are holes. It is
 * drawn as one even-odd path, so the holes stay unfilled.
 */
public class Polygon extends Collection {

	public Polygon() {
		super();
	}

	public Polygon(String projection) {
		super(projection);
	}

	public Polygon(ArrayList<Geometry> components) {
		super(components);
	}

	public Polygon(ArrayList<Geometry> components, String projection) {
		super(components, projection);
	}

	public Polygon(ArrayList<Geometry> components, ArrayList<String> componentTypes) {
		super(components, componentTypes);
	}

	public Polygon(ArrayList<Geometry> components, ArrayList<String> componentTypes, String projection) {
		super(components, componentTypes, projection);
	}

	/**
	 * Builds the path of all the rings and draws it. Without a canvas only the pixels of the
	 * points are computed.
	 */
	public void _drawPath(Canvas canvas, Map map, Extent extent, Paint paint, int offsetX, int offsetY, boolean createNew) {
		// With a null canvas _buildPath returns null, so only the point pixels are stored and
		// nothing is drawn.
		Path path = _buildPath(canvas, map, extent, offsetX, offsetY, createNew);
		if (path != null)
			canvas.drawPath(path, paint);
	}

	public void _drawPath(Canvas canvas, Map map, Extent extent, Paint paint, Matrix matrix, boolean createNew) {
		// Offsets are zero because the matrix places the path after it is built.
		Path path = _buildPath(canvas, map, extent, 0, 0, createNew);
		if (path != null) {
			path.transform(matrix);
			canvas.drawPath(path, paint);
		}
	}

	// One closed subpath for each ring, in pixels of the extent
	public Path _buildPath(Canvas canvas, Map map, Extent extent, int offsetX, int offsetY, boolean createNew) {
		Path path = canvas != null ? new Path() : null;
		// _computing stays true while the pixels are being worked out and is reset just before
		// returning.
		_computing = true;
		for (int i = 0, len = _components.size(); i < len; i++) {
			// Components must be LinearRings, and their components Points, or the casts throw.
			LinearRing ring = (LinearRing) _components.get(i);
			for (int j = 0, len2 = ring._components.size(); j < len2; j++) {
				Point point = (Point) ring._components.get(j);
				// createNew drops both cached pixels, so every point is projected again for this
				// extent.
				if (createNew) {
					point.clearComputedPixel();
					point.clearPixel();
				}
				int[] pixels = point.getPixel();
				// A cached pixel is reused only when drawing; a pass without a canvas always
				// recomputes and stores it. That stored value is what the next drawing pass picks
				// up.
				if (pixels == null || canvas == null) {
					pixels = point.getPixelArray(map, extent);
					point.setPixel(pixels[0], pixels[1]);
				}
				if (path != null) {
					// The first point of each ring starts a new subpath and the rest extend it;
					// close() then joins the last point back to the first.
					if (j == 0)
						path.moveTo(pixels[0] + offsetX, pixels[1] + offsetY);
					else
						path.lineTo(pixels[0] + offsetX, pixels[1] + offsetY);
				}
				// When drawing, the cache is emptied after use, so each drawing pass consumes one
				// precomputed pixel.
				if (canvas != null)
					point.clearPixel();
			}
			if (path != null)
				path.close();
		}
		if (path != null)
			path.setFillType(Path.FillType.EVEN_ODD);
		_computing = false;
		return path;
	}

	@Override
	public Polygon clone() {
		return new Polygon(cloneComponents(_components), cloneComponentTypes(_componentTypes), _projection != null ? new String(_projection) : "EPSG:4326");
	}

	/**
	 * A point is contained when it is inside or on the outer ring and not strictly inside a hole.
	 */
	@Override
	public boolean contains(double x, double y, String projection, double tolerance) {
		if (_components.size() == 0)
			return false;
		// Only a result of 1 goes on to the holes; 2 counts as contained at once, and any other
		// value means not contained.
		int outer = ((LinearRing) _components.get(0)).containsPointEdge(x, y, projection, tolerance);
		if (outer != 1)
			return outer == 2;
		for (int i = 1, len = _components.size(); i < len; i++) {
			int hole = ((LinearRing) _components.get(i)).containsPointEdge(x, y, projection, tolerance);
			// The first hole that reports a non-zero code decides. 2, on the hole's edge, still
			// counts as contained; any other non-zero code excludes the point.
			if (hole != 0)
				return hole == 2;
		}
		return true;
	}

	@Override
	public void draw(Canvas canvas, Map map, Extent extent, Paint paint) {
		_drawPath(canvas, map, extent, paint, 0, 0, false);
	}

	@Override
	public void draw(Canvas canvas, Map map, Extent extent, Paint paint, int diffX, int diffY, boolean createNew) {
		_drawPath(canvas, map, extent, paint, diffX, diffY, createNew);
	}

	@Override
	public void draw(Canvas canvas, Map map, Extent extent, Paint paint, Matrix matrix, boolean createNew) {
		_drawPath(canvas, map, extent, paint, matrix, createNew);
	}

	@Override
	public void draw(Canvas canvas, Map map, Extent extent, Paint paint, Marker marker) {
		_drawPath(canvas, map, extent, paint, 0, 0, false);
	}

	@Override
	public void draw(Canvas canvas, Map map, Extent extent, Paint paint, Marker marker, int diffX, int diffY, boolean createNew) {
		_drawPath(canvas, map, extent, paint, diffX, diffY, createNew);
	}

	@Override
	public void draw(Canvas canvas, Map map, Extent extent, Paint paint, Marker marker, Matrix matrix, boolean createNew) {
		_drawPath(canvas, map, extent, paint, matrix, createNew);
	}

	/**
	 * Area of the outer ring less the areas of the holes, whatever the winding of the rings.
	 */
	@Override
	public double getArea() {
		double area = 0;
		for (int i = 0, len = _components.size(); i < len; i++) {
			// Taking absolute values makes the ring winding irrelevant. For example, an outer ring
			// of area 100 with one hole of 20 gives 80.
			double ringArea = Math.abs(_components.get(i).getArea());
			area += (i == 0) ? ringArea : -ringArea;
		}
		return area;
	}

	@Override
	public String getType() {
		// Subclasses such as CustomPolygon are still polygons for their callers
		return "Polygon";
	}

	/**
	 * A point intersects when the polygon contains it; a line or ring when it crosses a ring or has
	 * a point inside; another polygon also when this one lies inside it.
	 */
	@Override
	public boolean intersects(Geometry geometry, double tolerance) {
		boolean intersects = false;
		if (geometry instanceof Point && !(geometry instanceof Rectangle)) {
			intersects = contains(((Point) geometry).getX(), ((Point) geometry).getY(), geometry.getProjection(), tolerance);
		} else if (geometry instanceof LineString) {
			// The line tests its segments against each ring in turn, and the loop stops at the
			// first hit.
			for (int i = 0, len = _components.size(); i < len && !intersects; i++)
				intersects = geometry.intersects(_components.get(i), tolerance);
			ArrayList<Geometry> points = ((LineString) geometry)._components;
			// Any line vertex inside the polygon catches a line lying wholly inside, which crosses
			// no ring.
			for (int i = 0, len = points.size(); i < len && !intersects; i++)
				intersects = intersects(points.get(i), tolerance);
		} else if (geometry instanceof Collection) {
			// Another polygon is a Collection too, so each of its rings is tested here part by
			// part.
			ArrayList<Geometry> parts = ((Collection) geometry)._components;
			for (int i = 0, len = parts.size(); i < len && !intersects; i++)
				intersects = intersects(parts.get(i), tolerance);
		} else {
			intersects = geometry.intersects(this, tolerance);
		}
		// When this polygon lies wholly inside the other one, no ring crosses and none of the
		// other's vertices falls inside this one. Testing this outer ring's points against the
		// other polygon catches that case.
		if (!intersects && geometry instanceof Polygon && _components.size() > 0) {
			ArrayList<Geometry> outer = ((LinearRing) _components.get(0))._components;
			for (int i = 0, len = outer.size(); i < len && !intersects; i++)
				intersects = geometry.intersects(outer.get(i), tolerance);
		}
		return intersects;
	}
}
