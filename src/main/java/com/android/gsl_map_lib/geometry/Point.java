/*
 * Represents a single map point whose coordinates live in a Coordinates object mirrored by the _x
 * and _y fields. Every mutator (move, resize, rotate, setCoordinates, changeProjection) rewrites
 * both. It also refreshes a per-projection cache of coordinates, so later projection changes can
 * reuse earlier conversions. Drawing works in two stages. First getPixelArray turns the
 * coordinates into a raw map pixel, cached as the computed pixel. The draw overloads then shift
 * that pixel by an offset or a matrix, store it as the pixel, and either paint it or, with no
 * canvas, just leave it stored. Geometric tests treat the point as a tolerance box around its
 * coordinates.
 */
package com.android.gsl_map_lib.geometry;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import app.util.StringUtils;

import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Geometry;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.NameValue;
import com.android.gsl_map_lib.NameValueList;
import com.android.gsl_map_lib.graphicobject.Marker;

import geo.srs.SrsConverter;

import java.util.ArrayList;

public class Point extends Geometry {
	public Double _x = null;
	public Double _y = null;
	public Double _z = null;
	
	/**
	 * Created by init only when a projection and both coordinates are present; getX and getY read
	 * from it rather than from _x and _y.
	 */
	public Coordinates _coords = null;
	/**
	 * Maps projection names to Coordinates copies of this point. changeProjection reads an entry
	 * instead of converting again, and updateCoordinatesList reprojects every entry after the
	 * point moves.
	 */
	public NameValueList coordinatesList; // use to update coordinates depending on changeProjection etc.
	public Extent _extent = null;
	public Integer _pixelX = null;
	public Integer _pixelY = null;
	/**
	 * Raw pixel from the map conversion, without any draw offset or matrix. It is cached by
	 * getPixelArray whatever the extent, so callers clear it when the view changes.
	 */
	public Integer _computedPixelX = null;
	public Integer _computedPixelY = null;

	public Point(double x, double y){
		_x = x;
		_y = y;
		init();
	}
	
	public Point(double x, double y, double z){
		_x = x;
		_y = y;
		_z = z;
		init();
	}
	
	public Point(double x, double y, String srsName){
		super(srsName);
		_x = x;
		_y = y;
		init();
	}
	
	public Point(double x, double y, double z, String srsName){
		super(srsName);
		_x = x;
		_y = y;
		_z = z;
		init();
	}
	
	public Point(Coordinates coords){
		super(coords.getProjection());
		_x = coords.getX();
		_y = coords.getY();
		init();
	}
	
	// UTILS
	
	@Override
	public void init(){
		resizable = false;
		// Without a projection nothing is built here, so _coords and the projection cache stay
		// null.
		if (_projection != null && _x != null && _y != null) {
			_coords = new Coordinates(_x, _y, _projection);
			coordinatesList = new NameValueList();
			coordinatesList.clear();
			coordinatesList.addValue(_projection, _coords.clone());
		}
	}
	
	@Override
	public void calculateBounds(){
		_bounds = new Extent(getX(), getY(), getX(), getY(), getProjection());
	}
	
	/**
	 * Failures are logged and swallowed, leaving the point as it was before the failing step.
	 */
	@Override
	public void changeProjection(String newProjection){
		try {
			if (_projection != null) {
				ArrayList<Double> t_array;
				Coordinates t_coords = null;
				if (coordinatesList != null && coordinatesList.getSize() != 0 && coordinatesList.getValue(newProjection) != null) {
					t_coords = ((Coordinates)coordinatesList.getValue(newProjection)).clone(); // reuse the coordinates already computed for this projection
				}
				if (t_coords != null) {
					_x = new Double(t_coords.getX());
					_y = new Double(t_coords.getY());
					_coords.setValues(t_coords.getX(), t_coords.getY(), t_coords.getProjection());
				} else {
					// A null result from the converter (a pair it does not handle) leaves the point
					// in its old projection.
					t_array = SrsConverter.transformPoint(_projection, newProjection, _x, _y);
					if (t_array == null) {
						return;
					}
					_x = t_array.get(0);
					_y = t_array.get(1);
					_coords.setValues(_x, _y, newProjection);
					coordinatesList.addValue(newProjection, _coords.clone());
				}
				// The superclass projection is updated only after the coordinates, so a failure
				// above keeps the old projection.
				super.changeProjection(newProjection);
			}
		} catch (Exception e) {
			StringUtils.logException(e, StringUtils.buildMessage("Exception (changeProjection): "), "[Point]");
		}
	}

	@Override
	public void clearBounds(){
		clearPixel();
		clearComputedPixel();
		super.clearBounds();
	}
	
	public void clearComputedPixel(){
		setComputedPixel(null, null);
	}
	
	public void clearPixel(){
		setPixel(null, null);
	}
	
	/**
	 * A point without a projection is cloned into EPSG:4326. The clone starts with a fresh
	 * projection cache and no pixels.
	 */
	@Override
	public Point clone(){
		if (_z != null) {
			return new Point(new Double(_x).doubleValue(), new Double(_y).doubleValue(), new Double(_z).doubleValue(), _projection != null ? new String(_projection) : "EPSG:4326");
		}
		return new Point(new Double(_x).doubleValue(), new Double(_y).doubleValue(), _projection != null ? new String(_projection) : "EPSG:4326");
	}
	
	@Override
	public boolean contains(double geox, double geoy, String anotherProjection, double fuzzyTolerance){
		return equals(geox, geoy, anotherProjection, fuzzyTolerance);
	}
	
	@Override
	public boolean contains(Geometry another){
		// A Rectangle instance is not treated as a point here and always yields false.
		return (another instanceof Point && ! (another instanceof Rectangle)) ? equals(another) : false;
	}
	
	public boolean contains(Point another){
		return equals(another);
	}
	
	public boolean contains(Point another, double fuzzyTolerance){
		return equals(another, fuzzyTolerance);
	}
	
	@Override
	public void destroy(){
		super.destroy();
		_extent = null;
		_pixelX = null;
		_pixelY = null;
		_computedPixelX = null;
		_computedPixelY = null;
		_coords = null;
		if (coordinatesList != null) {
			coordinatesList.clear();
			coordinatesList = null;
		}
	}
	
	/**
	 * Plain Euclidean distance in this point's projection units after bringing the other
	 * coordinates into it. For example, (0,0) to (3,4) gives 5.
	 */
	@Override
	public Double distanceTo(double geox, double geoy, String anotherProjection){
		double selfx = getX();
		double selfy = getY();
		if (anotherProjection != null && ! anotherProjection.equals(getProjection())) {
			double[] t_coords = Coordinates.changeProjection(geox, geoy, anotherProjection, getProjection());
			geox = t_coords[0];
			geoy = t_coords[1];
		}
		return Math.sqrt(Math.pow(selfx - geox, 2) + Math.pow(selfy - geoy, 2));
	}
	
	@Override
	public Double distanceTo(Geometry another){
		double distance;
		if (another instanceof Point) {
			double selfx = getX();
			double selfy = getY();
			Point t_another = (Point)another;
			double anotherx = t_another.getX();
			double anothery = t_another.getY();
			distance = Math.sqrt(Math.pow(selfx - anotherx, 2) + Math.pow(selfy - anothery, 2));
		} else {
			// For any other geometry type, the other shape computes the distance to this point.
			distance = another.distanceTo(this);
		}
		return distance;
	}
	
	// DRAWING & DECORATING
	
	@Override
	public void draw(Canvas cv_src, Map baseMap, Extent mapDisplayedExtent, Paint paint){
		// Clearing both pixels first forces getPixel to return null, so the pixel is always
		// recomputed for the current map and extent.
		clearComputedPixel();
		clearPixel();
		int[] pixel = getPixel();
		// With a null canvas this call only measures: the pixel stays stored and can be read with
		// getPixel afterwards.
		if (pixel == null || cv_src == null) {
			// The flag is raised only while the pixel is being computed; drawing below requires it
			// to be false.
			_computing = true;
			pixel = getPixelArray(baseMap, mapDisplayedExtent);
			setPixel(pixel[0], pixel[1]);
			_computing = false;
		}
		if (cv_src != null && ! _computing) {
			cv_src.drawPoint(pixel[0], pixel[1], paint);
			// After painting, the stored pixel is dropped so the next call recomputes it.
			clearPixel();
		}
	}
	
	@Override
	public void draw(Canvas canvas, Map baseMap, Extent mapDisplayedExtent, Paint paint, int dX, int dY, boolean clearPreviousOptionalComputations){
		if (clearPreviousOptionalComputations) {
			clearComputedPixel();
			clearPixel();
		}
		// Without clearing, a pixel stored by an earlier measuring call with a null canvas is
		// drawn as is, and the offset is not applied twice.
		int[] pixel = getPixel();
		if (pixel == null || canvas == null) {
			_computing = true;
			pixel = getPixelArray(baseMap, mapDisplayedExtent);
			// Only the stored pixel is shifted; the computed pixel stays raw. For example,
			// computed (100,50) with dX=5 and dY=-3 stores (105,47).
			pixel[0] = pixel[0] + dX;
			pixel[1] = pixel[1] + dY;
			setPixel(pixel[0], pixel[1]);
			_computing = false;
		}
		if (canvas != null && ! _computing) {
			canvas.drawPoint(pixel[0], pixel[1], paint);
			clearPixel();
		}
	}
	
	@Override
	public void draw(Canvas canvas, Map baseMap, Extent mapDisplayedExtent, Paint paint, Matrix matrix, boolean clearPreviousOptionalComputations){
		if (clearPreviousOptionalComputations) {
			clearComputedPixel();
			clearPixel();
		}
		int[] pixel = getPixel();
		if (pixel == null || canvas == null) {
			_computing = true;
			pixel = getPixelArray(baseMap, mapDisplayedExtent);
			// transform the computed pixel through the matrix
			float[] src = {pixel[0], pixel[1]};
			float[] dst = new float[2];
			matrix.mapPoints(dst, src);
			// Rounds the mapped floats to whole pixels. For example, a matrix scaling by 2 maps
			// (100,50) to (200,100).
			pixel[0] = Math.round(dst[0]);
			pixel[1] = Math.round(dst[1]);
			setPixel(pixel[0], pixel[1]);
			_computing = false;
		}
		if (canvas != null && ! _computing) {
			canvas.drawPoint(pixel[0], pixel[1], paint);
			clearPixel();
		}
	}
	
	@Override
	public void draw(Canvas cv_src, Map baseMap, Extent mapDisplayedExtent, Paint paint, Marker marker){
		clearComputedPixel();
		clearPixel();
		int[] pixel = getPixel();
		if (pixel == null || cv_src == null) {
			_computing = true;
			pixel = getPixelArray(baseMap, mapDisplayedExtent);
			setPixel(pixel[0], pixel[1]);
			_computing = false;
		}
		if (cv_src != null && ! _computing) {
			// The marker is positioned at the final pixel and draws itself in place of a plain
			// point.
			marker.setPixel(pixel[0], pixel[1]);
			marker.draw(cv_src);
			clearPixel();
		}
	}
	
	@Override
	public void draw(Canvas canvas, Map baseMap, Extent mapDisplayedExtent, Paint paint, Marker marker, int dX, int dY, boolean clearPreviousOptionalComputations){
		if (clearPreviousOptionalComputations) {
			clearComputedPixel();
			clearPixel();
		}
		int[] pixel = getPixel();
		if (pixel == null || canvas == null) {
			_computing = true;
			pixel = getPixelArray(baseMap, mapDisplayedExtent);
			pixel[0] = pixel[0] + dX;
			pixel[1] = pixel[1] + dY;
			setPixel(pixel[0], pixel[1]);
			_computing = false;
		}
		if (canvas != null && ! _computing) {
			marker.setPixel(pixel[0], pixel[1]);
			marker.draw(canvas, 0, 0);
			clearPixel();
		}
	}
	
	@Override
	public void draw(Canvas canvas, Map baseMap, Extent mapDisplayedExtent, Paint paint, Marker marker, Matrix matrix, boolean clearPreviousOptionalComputations){
		if (clearPreviousOptionalComputations) {
			clearComputedPixel();
			clearPixel();
		}
		int[] pixel = getPixel();
		if (pixel == null || canvas == null) {
			_computing = true;
			pixel = getPixelArray(baseMap, mapDisplayedExtent);
			// transform the computed pixel through the matrix
			float[] src = {pixel[0], pixel[1]};
			float[] dst = new float[2];
			matrix.mapPoints(dst, src);
			pixel[0] = Math.round(dst[0]);
			pixel[1] = Math.round(dst[1]);
			setPixel(pixel[0], pixel[1]);
			_computing = false;
		}
		if (canvas != null && ! _computing) {
			marker.setPixel(pixel[0], pixel[1]);
			marker.draw(canvas, 0, 0);
			clearPixel();
		}
	}
	
	// GEOM
	
	public boolean equals(double geox, double geoy, String anotherProjection, double fuzzyTolerance){
		// Bounds are inclusive. With this point at (10,20) and tolerance 0.5, the point
		// (10.4,19.6) matches and (10.6,20) does not.
		if (anotherProjection != null && ! getProjection().equals(anotherProjection)) {
			double[] t_coords = Coordinates.changeProjection(geox, geoy, anotherProjection, getProjection());
			geox = t_coords[0];
			geoy = t_coords[1];
		}
		double geoxmin = getX() - fuzzyTolerance;
		double geoxmax = getX() + fuzzyTolerance;
		double geoymin = getY() - fuzzyTolerance;
		double geoymax = getY() + fuzzyTolerance;
		return (geoxmin <= geox && geoxmax >= geox && geoymin <= geoy && geoymax >= geoy);
	}
	
	/**
	 * A zero tolerance requires exact coordinate equality after any reprojection.
	 */
	public boolean equals(Geometry another){
		return equals(another, 0.0);
	}
	
	public boolean equals(Geometry another, double fuzzyTolerance){
		boolean bEqual = false;
		if (another != null && another instanceof Point) {
			Point anotherPoint = ((Point)another);
			// The other point is reprojected in place into this point's projection, so the
			// argument is changed by the comparison.
			if (! getProjection().equals(anotherPoint.getProjection())) {
				anotherPoint.changeProjection(getProjection());
			}
			double geoxmin = getX() - fuzzyTolerance;
			double geoxmax = getX() + fuzzyTolerance;
			double geoymin = getY() - fuzzyTolerance;
			double geoymax = getY() + fuzzyTolerance;
			bEqual = (geoxmin <= anotherPoint.getX() && geoxmax >= anotherPoint.getX() && geoymin <= anotherPoint.getY() && geoymax >= anotherPoint.getY());
		}
		return bEqual;
	}
	
	@Override
	public Point getCentroid(){
		if (_projection != null) {
			// Adding 0.0 unboxes _x and _y into new values, so the centroid is an independent
			// point.
			return new Point(_x + 0.0, _y + 0.0, _projection);
		}
		return new Point(_x + 0.0, _y + 0.0);
	}
	
	@Override
	public double[] getCentroidArray(){
		return new double[] {_x + 0.0, _y + 0.0};
	}
	
	/**
	 * Returns a new array each time, or null unless both pixel coordinates are set.
	 */
	public int[] getPixel(){
		if (hasPixel()) {
			return new int[] {_pixelX, _pixelY};
		} else {
			return null;
		}
	}
	
	public int[] getPixelArray(Map baseMap, Extent extent){
		// The map conversion runs only on the first call after the computed pixel was cleared;
		// later calls return the cached values.
		if (! hasComputedPixel()) {
			int[] pixel = baseMap.getPixelFromCoordArray(_coords.getX(), _coords.getY(), _coords.getProjection(), extent);
			setComputedPixel(pixel[0], pixel[1]);
		}
		return new int[] {_computedPixelX, _computedPixelY};
	}
	
	public Integer getPixelX(){
		return _pixelX;
	}
	
	public Integer getPixelY(){
		return _pixelY;
	}

	@Override
	public ArrayList<Point> getVertices(Boolean onlyBoundsVertices) {
		ArrayList<Point> vertices = new ArrayList<Point>();
		// The point itself is returned, not a copy, so changing a vertex changes this point.
		vertices.add(this);
		return vertices;
	}
	
	public double getX(){
		return _coords.getX();
	}
	
	public double getY(){
		return _coords.getY();
	}
	
	public double getZ(){
		return _z;
	}
	
	public boolean hasComputedPixel(){
		return (_computedPixelX != null && _computedPixelY != null);
	}
	
	public boolean hasPixel(){
		return (_pixelX != null && _pixelY != null);
	}
	
	@Override
	public boolean intersects(double geox, double geoy, String anotherProjection, double fuzzyTolerance){
		return contains(geox, geoy, anotherProjection, fuzzyTolerance);
	}
	
	@Override
	public boolean intersects(Geometry another, double fuzzyTolerance){
		// A non-point geometry decides the intersection itself against this point.
		return (another instanceof Point && ! (another instanceof Rectangle)) ? equals(another, fuzzyTolerance) : another.intersects(this, fuzzyTolerance);
	}
	
	@Override
	public void move(double incrementX, double incrementY){
		// Sets coordinates and keeps _x and _y in step. It refreshes every cached projection and
		// clears bounds and both pixels through the clearBounds override.
		_coords.setValues(getX() + incrementX, getY() + incrementY);
		_x = _coords.getX();
		_y = _coords.getY();
		updateCoordinatesList();
		clearBounds();
	}
	
	@Override
	public Point resize(double rate, Point initialBounds_CentroidOrFocus, Double optionalExtentRateSurpassing){
		// Scales the distance from the focus point. With focus (0,0), point (2,3), rate 2 and
		// surpassing 1.5, the result is x = 1.5*2*2 = 6 and y = 2*3 = 6.
		double rateSurpassing = optionalExtentRateSurpassing != null ? optionalExtentRateSurpassing.doubleValue() : 1.0;
		// the optional surpassing rate is applied to the X axis only
		_coords.setValues(initialBounds_CentroidOrFocus.getX() + rateSurpassing * rate * (_x - initialBounds_CentroidOrFocus.getX()), initialBounds_CentroidOrFocus.getY() + rate * (_y - initialBounds_CentroidOrFocus.getY()));
		_x = _coords.getX();
		_y = _coords.getY();
		updateCoordinatesList();
		clearBounds();
		return this;
	}
	
	@Override
	public void rotate(double angle, Point center){
		// Converts the point to polar form around the center and adds the angle, given in degrees.
		// For example, (1,0) rotated 90 about (0,0) starts at angle 0, ends at pi/2, and lands at
		// about (0,1).
		double distanceM = distanceTo(center);
		double arrivalAngle = Math.atan2(getY() - center.getY(), getX() - center.getX());
		double startingAngle = arrivalAngle + angle * (Math.PI / 180);
		_coords.setValues(center.getX() + distanceM * Math.cos(startingAngle), center.getY() + distanceM * Math.sin(startingAngle));
		_x = _coords.getX();
		_y = _coords.getY();
		updateCoordinatesList();
		clearBounds();
	}
	
	public void setComputedPixel(Integer pixelX, Integer pixelY){
		_computedPixelX = pixelX;
		_computedPixelY = pixelY;
	}
	
	/**
	 * Unlike move, this does not clear bounds or pixels. The cached projections are recomputed
	 * from the new coordinates and their projection.
	 */
	public Point setCoordinates(double geoX, double geoY, String projection) {
		if (_coords != null) {
			_coords.setValues(geoX, geoY, projection);
		} else {
			_coords = new Coordinates(geoX, geoY, projection);
		}
		_x = geoX;
		_y = geoY;
		updateCoordinatesList();
		return this;
	}
	
	public void setPixel(Integer pixelX, Integer pixelY){
		_pixelX = pixelX;
		_pixelY = pixelY;
	}
	
	@Override
	public String toString() {
		return super.toString() + " [" + getX() + ", " + getY() + "]" + getProjection();
	}
	
	/**
	 * Each cached entry is converted from the current coordinates into the projection named by the
	 * entry, and its Coordinates object is updated in place.
	 */
	public void updateCoordinatesList(){
		if (coordinatesList != null && coordinatesList.getSize() != 0) {
			int i = 0;
			double[] nv_coords;
			NameValue nv;
			for (i = 0; i < coordinatesList.getSize(); i++) {
				nv = coordinatesList.getElement(i);
		    	nv_coords = Coordinates.changeProjection(_coords.getX(), _coords.getY(), _coords.getProjection(), nv.getName());
		    	((Coordinates)nv.getValue()).setValues(nv_coords[0], nv_coords[1]);
			}
		}
	}
	
	public void updatePixelArray(Map baseMap, Extent extent){
		// Uses its own cache, separate from getPixelArray: the conversion is skipped only when a
		// pixel exists and the extent equals the one used last time.
		if (_pixelX != null && _pixelY != null && _extent != null && _extent.equals(extent)) {
			return;
		}
		_extent = extent;
		int[] pixel = baseMap.getPixelFromCoordArray(_coords.getX(), _coords.getY(), _coords.getProjection(), extent);
		_pixelX = pixel[0];
		_pixelY = pixel[1];
	}
}
