/*
 * Models a closed ring of Point components whose last entry repeats the first; addComponent and
 * removeComponent keep it so by taking off the closing entry, editing the list and appending the
 * entry at index 0 again. Drawing turns each vertex into a screen pixel, caches it on the point,
 * and strokes one Path; a null canvas only computes and stores the pixels. Point tests cast a
 * horizontal ray, count edge crossings, and report points within tolerance of an edge separately,
 * after moving the query into the ring's projection. Area and centroid use shoelace sums over
 * consecutive pairs, so they rely on the closing entry being present.
 */
package com.android.gsl_map_lib.geometry;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Geometry;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.graphicobject.Marker;

import java.util.ArrayList;

public class LinearRing extends LineString {

	public LinearRing() {
		super();
		// init runs after super so the diagonal index pairs are computed from whatever components
		// the constructor received; with one or no components the diagonal methods return without
		// storing anything.
		init();
	}

	public LinearRing(String projection) {
		super(projection);
		init();
	}

	public LinearRing(ArrayList<Geometry> components) {
		super(components);
		init();
	}

	public LinearRing(ArrayList<Geometry> components, String projection) {
		super(components, projection);
		init();
	}

	/**
	 * Overloads without an extent draw against the map's current extent.
	 */
	@Override
	public void _drawPath(Canvas canvas, Map map, Paint paint, int dX, int dY, boolean ignoreCache) {
		_drawPath(canvas, map, map.getExtent(), paint, dX, dY, ignoreCache);
	}

	@Override
	public void _drawPath(Canvas canvas, Map map, Paint paint, Matrix matrix, boolean ignoreCache) {
		_drawPath(canvas, map, map.getExtent(), paint, matrix, ignoreCache);
	}

	/**
	 * Builds the outline in screen pixels shifted by dX and dY and strokes it with paint; with a
	 * null canvas it draws nothing and only computes each vertex's pixel and stores it on the
	 * point for a later draw.
	 */
	@Override
	public void _drawPath(Canvas canvas, Map map, Extent extent, Paint paint, int dX, int dY, boolean ignoreCache) {

		Path path = null;

		if (canvas != null) {
			path = new Path();
		}

		_computing = true;
		int i = 0;
		int size = _components.size();
		Point point;
		int[] pixel;

		while (i < size) {
			point = (Point) _components.get(i);
			// Dropping both cached values makes the vertex be projected again below instead of
			// reusing an old pixel.
			if (ignoreCache) {
				point.clearComputedPixel();
				point.clearPixel();
			}

			pixel = point.getPixel();
			// Without a canvas the pixel is always recomputed and stored, so that pass refreshes
			// the cache; with a canvas a stored pixel is used as is.
			if (pixel == null || canvas == null) {
				pixel = point.getPixelArray(map, extent);
				point.setPixel(pixel[0], pixel[1]);
			}

			if (path != null) {
				// The first vertex starts the subpath and every later one, the closing copy of the
				// first included, adds a straight segment, which closes the outline.
				if (i == 0) {
					path.moveTo(pixel[0] + dX, pixel[1] + dY);
				} else {
					path.lineTo(pixel[0] + dX, pixel[1] + dY);
				}
			}

			// Once drawn, the stored pixel is cleared, so each cached pixel serves one draw and
			// the next draw projects again unless a null-canvas pass refills it.
			if (canvas != null) {
				point.clearPixel();
			}

			i++;
		}

		_computing = false;

		if (canvas != null && path != null) {
			canvas.drawPath(path, paint);
		}
	}

	/**
	 * Same as the offset version, but vertices are placed at their raw pixels and the whole path
	 * is then mapped through matrix.
	 */
	@Override
	public void _drawPath(Canvas canvas, Map map, Extent extent, Paint paint, Matrix matrix, boolean ignoreCache) {

		Path path = null;

		if (canvas != null) {
			path = new Path();
		}

		_computing = true;
		int i = 0;
		int size = _components.size();
		Point point;
		int[] pixel;

		while (i < size) {
			point = (Point) _components.get(i);
			if (ignoreCache) {
				point.clearComputedPixel();
				point.clearPixel();
			}

			pixel = point.getPixel();
			if (pixel == null || canvas == null) {
				pixel = point.getPixelArray(map, extent);
				point.setPixel(pixel[0], pixel[1]);
			}

			if (path != null) {
				if (i == 0) {
					path.moveTo(pixel[0], pixel[1]);
				} else {
					path.lineTo(pixel[0], pixel[1]);
				}
			}

			if (canvas != null) {
				point.clearPixel();
			}

			i++;
		}

		// The transform runs after all segments are added so it applies once to the whole outline;
		// the pixels cached on the points stay untransformed.
		if (path != null) {
			path.transform(matrix);
		}

		_computing = false;

		if (canvas != null && path != null) {
			canvas.drawPath(path, paint);
		}
	}

	/**
	 * Keeps the ring closed around an insertion. Example: with A, B, C, A and D at index 3, the
	 * trailing A is removed, D is inserted giving A, B, C, D, and A is appended again, giving A,
	 * B, C, D, A. On an empty ring the added point is also appended as its own closing entry.
	 * Returns whether the component itself was added.
	 */
	@Override
	public boolean addComponent(Geometry component, int index) {

		boolean superAdded = false;

		// The closing point is taken off, the component added and the ring closed again
		Point firstPoint = _components.isEmpty() ? null : (Point) _components.remove(_components.size() - 1);

		// A component equal to the removed closing entry is refused, so the start never gets a
		// second copy; the ring is still closed again and false is returned.
		if (firstPoint == null || !component.equals(firstPoint)) {
			superAdded = super.addComponent(component, index);
		}

		// Re-closing uses whatever sits at index 0 after the insertion, so inserting at index 0
		// makes the new point both the start and the closing entry.
		if (!_components.isEmpty()) {
			super.addComponent((Point) _components.get(0));
		}

		return superAdded;
	}

	/**
	 * Compares every ordered pair of distinct indices, closing entry included, and stores the
	 * index pair of the farthest pair in _maxDiagonal; with one or no components the old value
	 * stays. Cost grows with the square of the entry count.
	 */
	@Override
	public void calculateMaxDiagonal() {

		if (_components == null || _components.size() <= 1) {
			return;
		}

		int i = 0;
		int size = _components.size();

		Point p1;
		Point p2;

		int[] maxDiagonal = { -1, -1 };

		Double distance = null;
		Double maxDistance = null;

		while (i < size) {
			p1 = (Point) _components.get(i);
			int j = 0;
			int size2 = _components.size();
			while (j < size2) {
				if (j != i) {
					p2 = (Point) _components.get(j);
					distance = p1.distanceTo(p2);
					// Strict comparison keeps the first pair found on ties, so (i, j) with the
					// lower i wins over (j, i).
					if (maxDistance == null || maxDistance < distance) {
						maxDiagonal[0] = i;
						maxDiagonal[1] = j;
						maxDistance = distance;
					}
				}
				j++;
			}
			i++;
		}
		_maxDiagonal = maxDiagonal;
	}

	/**
	 * Mirror of calculateMaxDiagonal that stores the index pair with the smallest distance in
	 * _minDiagonal, again keeping the first pair found on ties.
	 */
	@Override
	public void calculateMinDiagonal() {

		if (_components == null || _components.size() <= 1) {
			return;
		}

		int i = 0;
		int size = _components.size();

		Point p1;
		Point p2;

		int[] minDiagonal = { -1, -1 };

		Double distance = null;
		Double minDistance = null;

		while (i < size) {
			p1 = (Point) _components.get(i);
			int j = 0;
			int size2 = _components.size();
			while (j < size2) {
				if (j != i) {
					p2 = (Point) _components.get(j);
					distance = p1.distanceTo(p2);
					if (minDistance == null || minDistance > distance) {
						minDiagonal[0] = i;
						minDiagonal[1] = j;
						minDistance = distance;
					}
				}
				j++;
			}
			i++;
		}
		_minDiagonal = minDiagonal;
	}

	/**
	 * Copies the components via cloneComponents and keeps the projection, giving the copy
	 * EPSG:4326 when none is set.
	 */
	@Override
	public LinearRing clone() {
		return new LinearRing(cloneComponents(_components),
				_projection != null ? new String(_projection) : "EPSG:4326");
	}

	@Override
	public boolean contains(double x, double y, String srcProjCode, double tolerance) {
		return containsPoint(x, y, srcProjCode, tolerance);
	}

	@Override
	public boolean contains(Geometry geometry) {
		return contains(geometry, 0);
	}

	/**
	 * Every vertex of geometry, nodes excluded, must pass containsPoint, which also accepts points
	 * on an edge; the loop stops at the first vertex outside, and a geometry with no vertices
	 * counts as contained.
	 */
	@Override
	public boolean contains(Geometry geometry, double tolerance) {
		boolean contains = true;

		int i = 0;
		ArrayList<Point> vertices = geometry.getVertices(false);
		int size = vertices.size();
		while (contains && i < size) {
			contains = containsPoint(vertices.get(i), tolerance);
			i++;
		}

		return contains;
	}

	public boolean containsEdge(Geometry geometry) {
		return containsEdge(geometry, 0);
	}

	public boolean containsEdge(Geometry geometry, double tolerance) {
		return containsEdge(geometry, tolerance, true);
	}

	/**
	 * With containsEdge true each vertex may be inside or on an edge (result not 0); with false it
	 * must be strictly inside (result 1). The loop stops at the first failing vertex, and no
	 * vertices yields true.
	 */
	public boolean containsEdge(Geometry geometry, double tolerance, boolean containsEdge) {
		boolean contains = true;

		int i = 0;
		ArrayList<Point> vertices = geometry.getVertices(false);
		int size = vertices.size();
		int res = 0;
		while (contains && i < size) {
			res = containsPointEdge(vertices.get(i), tolerance);
			if ((containsEdge && res != 0) || (!containsEdge && res == 1)) {
				contains = true;
			} else {
				contains = false;
			}
			i++;
		}

		return contains;
	}

	public boolean containsEdge(Geometry geometry, boolean containsEdge) {
		return containsEdge(geometry, 0, containsEdge);
	}

	/**
	 * Ray casting: counts edges crossed by a ray from the point toward growing x, and treats a
	 * point within tolerance of an edge as contained. Example with (0,0), (2,0), (2,2), (0,2),
	 * (0,0) and point (1,1), tolerance 0: the edge at x 2 gives xint 2, right of x, with y 1 in
	 * [0, 2), so one crossing; the edge at x 0 gives xint 0, left of x, so it is skipped; both
	 * horizontal edges lie off y 1. One crossing is odd, so inside.
	 */
	@Override
	public boolean containsPoint(double x, double y, String srcProjCode, double tolerance) {
		boolean contains = true;

		ArrayList<Geometry> verticesList = _components;

		int nbVertices = verticesList.size();
		int j = nbVertices - 1;
		int i = 0;
		int crossings = 0;

		// The query is moved into the ring's projection only when both codes are known and differ;
		// otherwise it is read as already in the ring's coordinates.
		if (srcProjCode != null && getProjection() != null && !srcProjCode.equals(getProjection())) {
			double[] pointGeo = Coordinates.changeProjection(x, y, srcProjCode, getProjection());
			x = pointGeo[0];
			y = pointGeo[1];
		}

		boolean edgeThrough = true;
		// Edges run from entry i to i + 1 up to the closing entry, so the ring must be closed for
		// its last side to be tested; the loop ends early once the point is found on an edge.
		while (i < j && edgeThrough) {
			Point previousVertex = (Point) verticesList.get(i);
			double xi = previousVertex.getX();
			double yi = previousVertex.getY();
			Point nextVertex = (Point) verticesList.get(i + 1);
			double xj = nextVertex.getX();
			double yj = nextVertex.getY();
			// A horizontal edge cannot be crossed by a horizontal ray and would divide by zero in
			// xint, so it only tests whether the point lies on it within tolerance.
			if (yi == yj) {
				if (y >= (yi - tolerance) && y <= (yi + tolerance) && ((xi <= xj && x >= (xi - tolerance) && x <= (xj + tolerance))
						|| (xi >= xj && x <= (xi + tolerance) && x >= (xj - tolerance)))) {
					edgeThrough = false;
				}
			} else {
				ArrayList<Point> lineComponents = new ArrayList<Point>();
				Point previousLineVertex = new Point(xi, yi);
				Point nextLineVertex = new Point(xj, yj);
				lineComponents.add(previousLineVertex);
				lineComponents.add(nextLineVertex);

				double minDistance = distanceToSegment(x, y, getProjection(), xi, yi, getProjection(), xj, yj, getProjection());

				lineComponents.clear();

				// xint is the x where the edge's line meets height y; at y equal to yi it reduces
				// to xi and at yj to xj.
				double xint = (xj * yi - xi * yj + (xi - xj) * y) / (yi - yj);

				// On-edge test: xint near x, y inside the edge's y span widened by tolerance, and
				// the point's distance to the segment within tolerance.
				if (xint + tolerance >= x && xint - tolerance <= x
						&& ((yi < yj && y >= (yi - tolerance) && y <= (yj + tolerance)) || (yi > yj && y <= (yi + tolerance) && y >= (yj - tolerance)))
						&& minDistance <= tolerance) {

					edgeThrough = false;

				} else {
					// Meeting points left of the point, beyond tolerance, are not on the ray and
					// count nothing.
					if (!(xint <= (x - tolerance))) {

						// For a slanted edge, an xint outside its x span widened by tolerance is
						// off the segment and counts nothing.
						if (xi != xj && (xint <= (Math.min(xi, xj) - tolerance) || xint >= (Math.max(xi, xj) + tolerance))) {
						} else {
							// The y range includes each edge's lower end and excludes its upper
							// end, so a vertex where the ring passes through height y counts once,
							// while a peak or valley counts zero or two and leaves the parity
							// unchanged.
							if ((yi < yj && y >= yi && y < yj) || (yi > yj && y < yi && y >= yj)) {
								crossings++;
							}
						}
					}
				}
			}
			i++;
		}
		// Outside only when no edge was hit and the crossing count is even; a point on an edge
		// counts as contained.
		if (edgeThrough && crossings % 2 == 0) {
			contains = false;
		}

		return contains;
	}

	@Override
	public boolean containsPoint(Point point) {
		return containsPoint(point, 0);
	}

	/**
	 * Same test as the coordinate version, taking the projection from the point itself instead of
	 * a code argument.
	 */
	@Override
	public boolean containsPoint(Point point, double tolerance) {

		boolean contains = true;

		double x = point.getX();
		double y = point.getY();

		ArrayList<Geometry> verticesList = _components;

		int nbVertices = verticesList.size();
		int j = nbVertices - 1;
		int i = 0;
		int crossings = 0;

		// The reprojection works on a clone, so the argument keeps its own projection.
		Point pointGeo = point;
		if (point.getProjection() != null && getProjection() != null && !point.getProjection().equals(getProjection())) {
			pointGeo = point.clone();
			pointGeo.changeProjection(getProjection());
			x = pointGeo.getX();
			y = pointGeo.getY();
		}

		boolean edgeThrough = true;
		while (i < j && edgeThrough) {
			Point previousVertex = (Point) verticesList.get(i);
			double xi = previousVertex.getX();
			double yi = previousVertex.getY();
			Point nextVertex = (Point) verticesList.get(i + 1);
			double xj = nextVertex.getX();
			double yj = nextVertex.getY();
			if (yi == yj) {
				if (y >= (yi - tolerance) && y <= (yi + tolerance)) {
					if ((xi <= xj && x >= (xi - tolerance) && x <= (xj + tolerance))
							|| (xi >= xj && x <= (xi + tolerance) && x >= (xj - tolerance))) {
						edgeThrough = false;
					}
				}
			} else {
				ArrayList<Point> lineComponents = new ArrayList<Point>();
				Point previousLineVertex = new Point(xi, yi);
				Point nextLineVertex = new Point(xj, yj);
				lineComponents.add(previousLineVertex);
				lineComponents.add(nextLineVertex);

				double minDistance = distanceToSegment(x, y, getProjection(), xi, yi, getProjection(), xj, yj, getProjection());

				lineComponents.clear();

				double xint = (xj * yi - xi * yj + (xi - xj) * y) / (yi - yj);

				if (xint + tolerance >= x && xint - tolerance <= x
						&& ((yi < yj && y >= (yi - tolerance) && y <= (yj + tolerance)) || (yi > yj && y <= (yi + tolerance) && y >= (yj - tolerance)))
						&& minDistance <= tolerance) {

					edgeThrough = false;

				} else {
					if (!(xint <= (x - tolerance))) {

						if (xi != xj && (xint <= (Math.min(xi, xj) - tolerance) || xint >= (Math.max(xi, xj) + tolerance))) {
						} else {
							if ((yi < yj && y >= yi && y < yj) || (yi > yj && y < yi && y >= yj)) {
								crossings++;
							}
						}
					}
				}
			}
			i++;
		}
		if (edgeThrough && crossings % 2 == 0) {
			contains = false;
		}

		return contains;
	}

	public int containsPointEdge(double x, double y, String srcProjCode) {
		return containsPointEdge(x, y, srcProjCode, 0);
	}

	/**
	 * Returns 2 if the point lies on an edge, 1 if it is inside the ring and 0 if it is outside.
	 */
	public int containsPointEdge(double x, double y, String srcProjCode, double tolerance) {
		ArrayList<Geometry> verticesList = _components;

		int nbVertices = verticesList.size();
		int j = nbVertices - 1;
		int i = 0;
		int crossings = 0;

		if (srcProjCode != null && getProjection() != null && !srcProjCode.equals(getProjection())) {
			double[] pointGeo = Coordinates.changeProjection(x, y, srcProjCode, getProjection());
			x = pointGeo[0];
			y = pointGeo[1];
		}

		boolean edgeThrough = true;
		while (i < j && edgeThrough) {
			Point previousVertex = (Point) verticesList.get(i);
			double xi = previousVertex.getX();
			double yi = previousVertex.getY();
			Point nextVertex = (Point) verticesList.get(i + 1);
			double xj = nextVertex.getX();
			double yj = nextVertex.getY();
			if (yi == yj) {
				if (y >= (yi - tolerance) && y <= (yi + tolerance)) {
					if ((xi <= xj && x >= (xi - tolerance) && x <= (xj + tolerance))
							|| (xi >= xj && x <= (xi + tolerance) && x >= (xj - tolerance))) {
						edgeThrough = false;
					}
				}
			} else {
				ArrayList<Point> lineComponents = new ArrayList<Point>();
				Point previousLineVertex = new Point(xi, yi);
				Point nextLineVertex = new Point(xj, yj);
				lineComponents.add(previousLineVertex);
				lineComponents.add(nextLineVertex);

				double minDistance = distanceToSegment(x, y, getProjection(), xi, yi, getProjection(), xj, yj, getProjection());

				lineComponents.clear();

				double xint = (xj * yi - xi * yj + (xi - xj) * y) / (yi - yj);

				if (xint + tolerance >= x && xint - tolerance <= x
						&& ((yi < yj && y >= (yi - tolerance) && y <= (yj + tolerance)) || (yi > yj && y <= (yi + tolerance) && y >= (yj - tolerance)))
						&& minDistance <= tolerance) {

					edgeThrough = false;

				} else {
					if (!(xint <= (x - tolerance))) {

						if (xi != xj && (xint <= (Math.min(xi, xj) - tolerance) || xint >= (Math.max(xi, xj) + tolerance))) {
						} else {
							if ((yi < yj && y >= yi && y < yj) || (yi > yj && y < yi && y >= yj)) {
								crossings++;
							}
						}
					}
				}
			}
			i++;
		}
		// An edge hit takes priority over the crossing count.
		if (!edgeThrough) {
			return 2;
		} else if (crossings % 2 == 0) {
			return 0;
		} else {
			return 1;
		}
	}

	public int containsPointEdge(Point point) {
		return containsPointEdge(point, 0);
	}

	/**
	 * Point form of containsPointEdge with the same 2, 1 and 0 results, reprojecting a clone of
	 * the point when its projection differs from the ring's.
	 */
	public int containsPointEdge(Point point, double tolerance) {
		double x = point.getX();
		double y = point.getY();

		ArrayList<Geometry> verticesList = _components;

		int nbVertices = verticesList.size();
		int j = nbVertices - 1;
		int i = 0;
		int crossings = 0;

		// The empty branch covers missing or matching projections, where the point's own
		// coordinates are used.
		if (point.getProjection() == null || getProjection() == null || point.getProjection().equals(getProjection())) {
		} else {
			Point pointGeo = point.clone();
			pointGeo.changeProjection(getProjection());
			x = pointGeo.getX();
			y = pointGeo.getY();
		}

		boolean edgeThrough = true;
		while (i < j && edgeThrough) {
			Point previousVertex = (Point) verticesList.get(i);
			double xi = previousVertex.getX();
			double yi = previousVertex.getY();
			Point nextVertex = (Point) verticesList.get(i + 1);
			double xj = nextVertex.getX();
			double yj = nextVertex.getY();
			if (yi == yj) {
				if (y >= (yi - tolerance) && y <= (yi + tolerance)) {
					if ((xi <= xj && x >= (xi - tolerance) && x <= (xj + tolerance))
							|| (xi >= xj && x <= (xi + tolerance) && x >= (xj - tolerance))) {
						edgeThrough = false;
					}
				}
			} else {
				ArrayList<Point> lineComponents = new ArrayList<Point>();
				Point previousLineVertex = new Point(xi, yi);
				Point nextLineVertex = new Point(xj, yj);
				lineComponents.add(previousLineVertex);
				lineComponents.add(nextLineVertex);

				// This distance is measured from x and y, the point in the ring's projection.
				double minDistance = distanceToSegment(x, y, getProjection(), xi, yi, getProjection(), xj, yj, getProjection());

				lineComponents.clear();

				double xint = (xj * yi - xi * yj + (xi - xj) * y) / (yi - yj);

				if (xint + tolerance >= x && xint - tolerance <= x
						&& ((yi < yj && y >= (yi - tolerance) && y <= (yj + tolerance)) || (yi > yj && y <= (yi + tolerance) && y >= (yj - tolerance)))
						&& minDistance <= tolerance) {

					edgeThrough = false;

				} else {
					if (!(xint <= (x - tolerance))) {

						if (xi != xj && (xint <= (Math.min(xi, xj) - tolerance) || xint >= (Math.max(xi, xj) + tolerance))) {
						} else {
							if ((yi < yj && y >= yi && y < yj) || (yi > yj && y < yi && y >= yj)) {
								crossings++;
							}
						}
					}
				}
			}
			i++;
		}
		if (!edgeThrough) {
			return 2;
		} else if (crossings % 2 == 0) {
			return 0;
		} else {
			return 1;
		}
	}

	/**
	 * Draw overloads without offsets pass zero for dX and dY.
	 */
	@Override
	public void draw(Canvas canvas, Map map, Extent extent, Paint paint) {
		_drawPath(canvas, map, extent, paint, 0, 0);
	}

	@Override
	public void draw(Canvas canvas, Map map, Extent extent, Paint paint, int dX, int dY, boolean ignoreCache) {
		_drawPath(canvas, map, extent, paint, dX, dY, ignoreCache);
	}

	@Override
	public void draw(Canvas canvas, Map map, Extent extent, Paint paint, Matrix matrix, boolean ignoreCache) {
		_drawPath(canvas, map, extent, paint, matrix, ignoreCache);
	}

	/**
	 * The Marker overloads do not use the marker; the ring is drawn only as its outline path.
	 */
	@Override
	public void draw(Canvas canvas, Map map, Extent extent, Paint paint, Marker marker) {
		_drawPath(canvas, map, extent, paint, 0, 0);
	}

	@Override
	public void draw(Canvas canvas, Map map, Extent extent, Paint paint, Marker marker, int dX, int dY, boolean ignoreCache) {
		_drawPath(canvas, map, extent, paint, dX, dY, ignoreCache);
	}

	@Override
	public void draw(Canvas canvas, Map map, Extent extent, Paint paint, Marker marker, Matrix matrix, boolean ignoreCache) {
		_drawPath(canvas, map, extent, paint, matrix, ignoreCache);
	}

	/**
	 * Shoelace sum over consecutive pairs, the closing pair included through the repeated first
	 * entry, divided by -2, so the result is signed. Example: (0,0), (1,0), (1,1), (0,1), (0,0)
	 * sums 0 + 2 + 0 + 0 = 2, giving -1; the same square listed the other way round gives 1. Two
	 * or fewer entries give 0.
	 */
	@Override
	public double getArea() {
		if (_components == null || _components.size() <= 2) {
			return 0.0;
		}

		Double area = 0.0;

		int i = 0;
		int size = _components.size();
		Point p1;
		Point p2;
		while (i < size - 1) {
			p1 = (Point) _components.get(i);
			p2 = (Point) _components.get(i + 1);
			area += (p1.getX() + p2.getX()) * (p2.getY() - p1.getY());
			i++;
		}

		area /= -2;

		return area;
	}

	/**
	 * Sums x1 + x2 and y1 + y2 weighted by each pair's cross product x1*y2 - x2*y1, then divides
	 * by six times the negated signed area, which cancels the orientation. Example: the square
	 * (0,0), (1,0), (1,1), (0,1), (0,0) gives sums 3 and 3 and area -1, so 3 / 6 = 0.5 for each
	 * coordinate. Two or fewer entries give null.
	 */
	@Override
	public Point getCentroid() {

		if (_components == null || _components.size() <= 2) {
			return null;
		}

		double sumX = 0;
		double sumY = 0;

		int i = 0;
		int size = _components.size();

		Point p1;
		Point p2;
		while (i < size - 1) {
			p1 = (Point) _components.get(i);
			p2 = (Point) _components.get(i + 1);
			sumX += (p1.getX() + p2.getX()) * (p1.getX() * p2.getY() - p2.getX() * p1.getY());
			sumY += (p1.getY() + p2.getY()) * (p1.getX() * p2.getY() - p2.getX() * p1.getY());

			i++;
		}

		// getArea is recomputed for each coordinate; a ring of zero area makes the denominator 0
		// and the result non-finite.
		double centroidX = sumX / (6 * (getArea() * -1));
		double centroidY = sumY / (6 * (getArea() * -1));

		// The centroid takes the first vertex's projection, else the ring's, and has none when
		// both are null.
		if (((Point) _components.get(0)).getProjection() != null) {
			return new Point(centroidX, centroidY, ((Point) _components.get(0)).getProjection());
		} else if (getProjection() != null) {
			return new Point(centroidX, centroidY, getProjection());
		} else {
			return new Point(centroidX, centroidY);
		}
	}

	/**
	 * Same sums as getCentroid, returned as {x, y} with no projection attached; null for two or
	 * fewer entries.
	 */
	@Override
	public double[] getCentroidArray() {
		if (_components == null || _components.size() <= 2) {
			return null;
		}

		double sumX = 0;
		double sumY = 0;

		int i = 0;
		int size = _components.size();
		Point p1;
		Point p2;
		while (i < size - 1) {
			p1 = (Point) _components.get(i);
			p2 = (Point) _components.get(i + 1);
			sumX += (p1.getX() + p2.getX()) * (p1.getX() * p2.getY() - p2.getX() * p1.getY());
			sumY += (p1.getY() + p2.getY()) * (p1.getX() * p2.getY() - p2.getX() * p1.getY());
			i++;
		}

		double centroidX = sumX / (6 * (getArea() * -1));
		double centroidY = sumY / (6 * (getArea() * -1));

		return new double[] { centroidX, centroidY };
	}

	/**
	 * nodes true yields an empty list; false or null yields a shallow copy of all components,
	 * closing entry included, so callers may change the list but share the Point objects.
	 */
	@Override
	public ArrayList<Point> getVertices(Boolean nodes) {
		if (nodes != null) {
			return nodes.booleanValue() ? new ArrayList<Point>() : (ArrayList<Point>) _components.clone();
		} else {
			return (ArrayList<Point>) _components.clone();
		}
	}

	/**
	 * Marks the ring resizable and refreshes both diagonal index pairs from the current
	 * components.
	 */
	@Override
	public void init() {
		resizable = true;
		calculateMaxDiagonal();
		calculateMinDiagonal();
	}

	/**
	 * For a single coordinate, intersecting is the same as being inside or on an edge.
	 */
	@Override
	public boolean intersects(double x, double y, String srcProjCode, double tolerance) {
		return containsPoint(x, y, srcProjCode, tolerance);
	}

	/**
	 * Dispatches on the other geometry's type. The LinearRing test must stay ahead of the
	 * LineString one, as every LinearRing is a LineString; rectangles and line strings answer by
	 * testing this ring themselves.
	 */
	@Override
	public boolean intersects(Geometry geometry, double tolerance) {

		boolean intersects = false;

		if (geometry instanceof Rectangle) {
			intersects = geometry.intersects(this, tolerance);
		} else if (geometry instanceof Point) {
			intersects = containsPoint((Point) geometry, tolerance);
		} else if (geometry instanceof LinearRing) {
			intersects = super.intersects(geometry, tolerance);
		} else if (geometry instanceof LineString) {
			intersects = geometry.intersects(this, tolerance);
		} else {
			// Any other geometry is treated as a Collection and intersects when any of its
			// components intersects this ring; an empty collection gives false.
			int i = 0;
			int size = ((Collection) geometry)._components.size();
			while (!intersects && i < size) {
				intersects = ((Collection) geometry)._components.get(i).intersects(this, tolerance);
				i++;
			}
		}

		return intersects;
	}

	/**
	 * Stops before the closing entry, which addComponent takes from index 0.
	 */
	@Override
	public void move(double dX, double dY) {
		int i = 0;
		int size = _components.size();
		while (i < size - 1) {
			_components.get(i).move(dX, dY);
			i++;
		}
	}

	/**
	 * Acts only on rings of more than 4 entries, so at least three distinct vertices plus the
	 * closing entry remain; smaller rings ignore the call. Removing the start makes the next
	 * vertex both the new start and the new closing entry.
	 */
	@Override
	public void removeComponent(Geometry component) {
		if (_components.size() > 4) {
			_components.remove(_components.size() - 1);
			super.removeComponent(component);
			super.addComponent((Point) _components.get(0));
		}
	}

	/**
	 * Same loop as move: the closing entry is skipped.
	 */
	@Override
	public LinearRing resize(double ratio, Point origin, Double thickness) {
		int i = 0;
		int size = _components.size();
		while (i < size - 1) {
			_components.get(i).resize(ratio, origin, thickness);
			i++;
		}
		return this;
	}

	/**
	 * Same loop as move: the closing entry is skipped.
	 */
	@Override
	public void rotate(double rad, Point pivot) {
		int i = 0;
		int size = _components.size();
		while (i < size - 1) {
			_components.get(i).rotate(rad, pivot);
			i++;
		}
	}
}
