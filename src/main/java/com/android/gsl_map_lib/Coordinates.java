package com.android.gsl_map_lib;

import app.util.StringUtils;

import geo.srs.SrsConverter;

import java.util.ArrayList;

/**
 * Class to handle basic common methods for the creation and modification of coordinate
 * objects.
 */
public class Coordinates {
	
	/** Projection used for the coordinates */
	public String _projection = "EPSG:4326";
	/** X coordinate value */
	public double _x = 0;
	/** Y coordinate value */
	public double _y = 0;

	/**
	 * Constructor
	 * @param x X coordinate value to set
	 * @param y Y coordinate value to set
	 */
	public Coordinates(double x, double y) {
		_x = x;
		_y = y;
	}

	/**
	 * Constructor
	 * @param x X coordinate value to set
	 * @param y Y coordinate value to set
	 * @param projection EPSG defined projection
	 */
	public Coordinates(double x,double y,String projection) {
		_x = x;
		_y = y;
		_projection = projection;
	}

	/**
	 * Constructor from another coordinates object
	 * @param coordinates Coordinates object to copy
	 */
	public Coordinates(Coordinates coordinates) {
		_x = coordinates.getX();
		_y = coordinates.getY();
		// A null projection falls back to the geodetic default.
		if(coordinates.getProjection()!=null)
			_projection = coordinates.getProjection();
		else 
			_projection = "EPSG:4326"; // default Geodetic
	}

	/**
	 * Helper method to change the projection of a point passed separately
	 * @param x Xcoordinate in the current projection
	 * @param y Y coordinate in the current projection
	 * @param currentProjection Current projection
	 * @param targetProjection Future projection
	 * @return Array of doubles with the X and Y coordinates in the new projection
	 */
	public static double[] changeProjection(double x, double y, String currentProjection,
			String targetProjection) {
		// A null target or an identical projection skips the conversion. A null current projection
		// is still passed to the converter.
		if(targetProjection == null
				|| (currentProjection!=null && currentProjection.compareTo(targetProjection)==0)) // No need to change anything
			return new double[] {x,y};
		
		try {
			ArrayList<Double> pointProjected = SrsConverter.transformPoint(currentProjection
					,targetProjection,x,y);
			double projectedX = pointProjected.get(0);
			y = pointProjected.get(1);
			x = projectedX;
		} catch(Exception e) {
			StringUtils.logException(e, StringUtils.newBuilder("Exception (changeProjection from ")
					.append((currentProjection==null)?"null":currentProjection).append(" to ")
					.append(targetProjection).append("): "), "[Coordinates]");
		}
		
		return new double[] {x,y};
	}
	
	/**
	 * Change the projection of the current coordinate
	 * @param targetProjection EPSG defined projection to use in the result
	 */
	public void changeProjection(String targetProjection) {
		if(targetProjection == null 
			|| (_projection!=null && _projection.compareTo(targetProjection)==0)) // No need to change anything 
			return;
		
		double x = _x;
		double y = _y;
		String savedProjection = _projection;
		try {
			ArrayList<Double> pointProjected = SrsConverter.transformPoint(_projection
					,targetProjection,_x,_y);
			_x = pointProjected.get(0);
			_y = pointProjected.get(1);
			_projection = targetProjection;
		} catch(Exception e) {
			StringUtils.logException(e, StringUtils.newBuilder("Exception (changeProjection from ")
					.append((_projection==null)?"null":_projection).append(" to ")
					.append(targetProjection).append("): "), "[Coordinates]");
			_x = x;
			_y = y;
			// The coordinate and its projection are restored together, so a failed conversion
			// leaves the object as it was.
			_projection = savedProjection;
		}
	}
	
	/**
	 * Returns a clone object of the current Coordinates object
	 * @return Coordinates cloned object
	 */
	public Coordinates clone() {
		return new Coordinates(getX(), getY(), getProjection());
	}
	
	/**
	 * Returns <code>true</code> if the coordinates passed are equal
	 * that the curent one, false otherwise
	 * @param coordinates Coordinates to compare
	 * @return Flag associated with the comparation between this object and the passed one
	 */
	public boolean equal(Coordinates coordinates) {
		// The other point is converted into this projection. Exact double comparison means that
		// rounding in the conversion can make nearly identical points unequal.
		double[] coordinatesPoint = changeProjection(coordinates.getX()
				, coordinates.getY(), coordinates.getProjection(), getProjection());
		if(coordinatesPoint[0]==getX() && coordinatesPoint[1]==getY())
			return true;
		else 
			return false;
	}
	
	/**
	 * Returns <code>true</code> if the coordinates passed are equal
	 * that the curent one, false otherwise
	 * @param x X coordinate to compare
	 * @param y Y coordinate to compare
	 * @param projection Projection of the passed coordinates
	 * @return Flag associated with the comparation between this object and the passed one
	 */
	public boolean equal(double x, double y, String projection) {
		double[] coordinatesPoint = changeProjection(x, y, projection, getProjection());
		if(coordinatesPoint[0]==getX() && coordinatesPoint[1]==getY())
			return true;
		else 
			return false;
	}
	
	/**
	 * Returns the reference projection 
	 * @return Projection defined
	 */
	public String getProjection() {
		return _projection;
	}
	
	/**
	 * Returns the X coordinate
	 * @return X coordinate value
	 */
	public double getX() {
		return _x;
	}
	
	/**
	 * Returns the Y coordinate
	 * @return Y coordinate value
	 */
	public double getY() {
		return _y;
	}
	
	/**
	 * Sets the coordinates with the passed values
	 * @param x X coordinate value to set
	 * @param y Y coordinate value to set
	 */
	public void setValues(double x, double y) {
		_x = x;
		_y = y;
	}

	/**
	 * Sets the coordinates with the passed values
	 * @param x X coordinate value to set
	 * @param y Y coordinate value to set
	 * @param projection EPSG defined projection to set
	 */
	public void setValues(double x, double y, String projection) {
		_x = x;
		_y = y;
		_projection = projection;
	}
	
	/**
	 * Sets the X coordinate with the passed value
	 * @param x X coordinate value to set
	 */
	public void setX(double x) {
		_x = x;
	}

	/**
	 * Sets the Y coordinate with the passed value
	 * @param y Y coordinate value to set
	 */
	public void setY(double y) {
		_y = y;
	}

	/**
	 * Generates the string representation of the content of the object
	 */
	public String toString() {
		return "Coordinates: ("+_x+"/"+_y+") "+_projection;
	}
}
