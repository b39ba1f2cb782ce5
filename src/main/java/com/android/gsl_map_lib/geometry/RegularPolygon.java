package com.android.gsl_map_lib.geometry;

import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Geometry;

import java.util.ArrayList;

/** Class for regular polygon geometry
 *
 * Implements a regular many-sided polygon. It is a subclass of Polygon.
 */
public class RegularPolygon extends Polygon {

	/** 
	 * RegularPolygon properties in world coordinates
	 */
	public Coordinates mOrigin = null;
	public Double mRadius = null;
	public Integer mSides = null;
	public Double mRotation = null;


	/** Constructs a regular polygon based on world coordinates.
	 *
	 * Constructs a regular polygon centered on coords,
	 * with sides sides, a radius length of
	 * radius, and rotation rotation degrees in the positive 
	 * direction.
	 * 
	 * @param coords center of the polygon
	 * @param radius
	 * @param sides
	 * @param rotation in degrees, applied only when positive.
	 */
	public RegularPolygon (Coordinates coords, double radius, int sides, double rotation)	{
		super ();
		mOrigin = coords;
		mRadius = radius;
		mSides = sides;
		mRotation = rotation;

		// With int sides, 1 / sides is 0 for any sides above 1, so the starting angle is 0. With
		// sides of 1 it is π, and with sides of 0 this line throws ArithmeticException.
		double halfOutAngle = ((1 / sides) - 0) * Math.PI;  // initial offset angle, in radians (integer division)

		// Zero or negative rotations are ignored. A rotation of 45 adds π/4 to the starting angle.
		if (rotation > 0) {
			halfOutAngle += (rotation/180.0) * Math.PI;
		}

		ArrayList<Geometry> comps = new ArrayList<Geometry>();
		String projection = coords.getProjection();

		// create one vertex per side
		for (int i = 0; i < sides; i++) 
		{
			// Vertices are evenly spaced counter-clockwise. With 4 sides, radius 1 and no
			// rotation, they are at the centre plus (1,0), (0,1), (-1,0) and (0,-1).
			double angle = (i*2 * Math.PI / sides) + halfOutAngle; // radians
			double x = coords.getX() + (Math.cos(angle) * radius);
			double y = coords.getY() + (Math.sin(angle) * radius);
			comps.add(new Point (x, y, projection));
		}

		LinearRing ring = new LinearRing (comps);

		ArrayList<Geometry> comps2 = new ArrayList<Geometry>();

		comps2.add (ring);

		addComponents (comps2);

		init();
	}

	
	public RegularPolygon clone ()
	{
		
		// The clone shares the same mOrigin object and rebuilds its vertices from the stored
		// radius, sides and rotation.
		return new RegularPolygon (mOrigin, mRadius, mSides, mRotation);
	}


	/** Marks this RegularPolygon as resizable.
	 * 
	 */
	public void init () {
		resizable = true;
	}

}
