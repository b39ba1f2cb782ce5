/*
 * Models a polyline whose consecutive points are joined by straight segments. Distance to
 * coordinates is the minimum over every segment between neighbouring points, with a single-point
 * line measuring to that point. Distance to another geometry reduces to distances to its vertices.
 * Intersection with another line compares both sorted segment lists pair by pair, and any other
 * geometry is handed its own intersects test with this line as the argument.
 */
package com.android.gsl_map_lib.geometry;

import com.android.gsl_map_lib.Geometry;

import java.util.ArrayList;

/**
 * A Curve whose consecutive points are joined by straight segments. Distances and intersections
 * are measured against those segments.
 */
public class LineString extends Curve {

	public LineString() {
		super();
	}

	public LineString(String projection) {
		super(projection);
	}

	public LineString(ArrayList<Geometry> components) {
		super(components);
	}

	public LineString(ArrayList<Geometry> components, String projection) {
		super(components, projection);
	}

	@Override
	public LineString clone() {
		// The components are cloned and a null projection becomes "EPSG:4326". The segment drawing
		// settings are copied so the clone draws like the original.
		LineString line = new LineString(cloneComponents(_components), _projection != null ? new String(_projection) : "EPSG:4326");
		line._drawSegments = _drawSegments;
		line._drawSegmentStyle = _drawSegmentStyle;
		return line;
	}

	/**
	 * Shortest distance from the coordinates to any segment, in this line's units. A line with a
	 * single point measures to that point; an empty one gives null.
	 */
	@Override
	public Double distanceTo(double x, double y, String projection) {
		int size = _components.size();
		if (size == 0)
			return null;
		// Resolving the projection here means the single-point case and every segment measure use
		// the same projection.
		if (projection == null)
			projection = getProjection();
		if (size == 1)
			return _components.get(0).distanceTo(x, y, projection);
		// Starting at Double.MAX_VALUE lets the first segment always replace it. With two or more
		// points there is at least one segment, so MAX_VALUE is never returned.
		double distance = Double.MAX_VALUE;
		Point p1;
		Point p2;
		for (int i = 0; i < size - 1; i++) {
			// Components must be Points, or the cast throws.
			p1 = (Point) _components.get(i);
			p2 = (Point) _components.get(i + 1);
			// For three points A, B, C the loop measures segments A-B and B-C and keeps the
			// smaller distance.
			distance = Math.min(distance, distanceToSegment(x, y, projection,
					p1.getX(), p1.getY(), p1.getProjection(), p2.getX(), p2.getY(), p2.getProjection()));
		}
		return distance;
	}

	/**
	 * Distance to a point, or the shortest distance to the vertices of another geometry.
	 */
	@Override
	public Double distanceTo(Geometry geometry) {
		if (geometry instanceof Point)
			return distanceTo(((Point) geometry).getX(), ((Point) geometry).getY(), geometry.getProjection());
		Double distance = null;
		ArrayList<Point> vertices = geometry.getVertices(null);
		for (int i = 0, len = vertices.size(); i < len; i++) {
			// Each vertex goes through the Point branch above, so the result is the distance to
			// the nearest vertex; an empty vertex list leaves null.
			Double d = distanceTo(vertices.get(i));
			if (d != null && (distance == null || d < distance))
				distance = d;
		}
		return distance;
	}

	/**
	 * A point intersects when it lies within the tolerance of a segment; another line or ring when
	 * any two segments cross. Other geometries run the test from their side.
	 */
	@Override
	public boolean intersects(Geometry geometry, double tolerance) {
		// A Rectangle that is also a Point is excluded here and runs its own test in the last
		// line.
		if (geometry instanceof Point && !(geometry instanceof Rectangle))
			return containsPoint((Point) geometry, tolerance);
		if (geometry instanceof LineString) {
			ArrayList<ArrayList<Point>> segments = getSortedSegments();
			ArrayList<ArrayList<Point>> others = ((LineString) geometry).getSortedSegments();
			if (segments == null || others == null)
				return false;
			for (int i = 0, len = segments.size(); i < len; i++) {
				for (int j = 0, len2 = others.size(); j < len2; j++) {
					// The first crossing pair ends the search, so the worst case compares every
					// segment with every other.
					if (segmentsIntersect(segments.get(i), others.get(j), tolerance))
						return true;
				}
			}
			return false;
		}
		return geometry.intersects(this, tolerance);
	}
}
