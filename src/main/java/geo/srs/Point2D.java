/*
 * Mutable pair of public coordinates that start at 0. The projection code reads them through getX
 * and getY and also writes x and y directly, and clone returns a new Point2D with the same values.
 */
package geo.srs;

/**
 * A point with two coordinates.
 */

public class Point2D{

	/** Coordinate x for this 2D point. */
	public double x = 0;
	/** Coordinate y for this 2D point. */
	public double y = 0;
	
	/**
     * Base constructor.
     */
	public Point2D() {
		//Nothing to do here
	}
	
	/**
	 * Creates a 2D point with the specified x and y coordinate.
	 * 
	 * @param pX X coordinate value.
	 * @param pY Y coordinate value.
	 */
	public Point2D(final double pX, final double pY) {
		this.x = pX;
		this.y = pY;
	}
	
	// Returns an independent copy of this point.
	@Override
	public Object clone() {
		// Changes made through the result do not change this point; super.clone() is never called.
		return new Point2D(this.x, this.y);
	}

	public double getX () {
		return this.x;
	}

	public double getY () {
		return this.y;
	}
	
}
