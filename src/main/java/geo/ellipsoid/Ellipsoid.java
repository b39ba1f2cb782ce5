/*
 * Named ellipsoid that keeps validated semi-major and semi-minor axes. check prints an error
 * naming the value and returns -1.0 for anything not greater than zero, including NaN through the
 * negated comparison, so bad input is stored as -1.0 instead of throwing. The inverse flattening
 * is checked the same way but not kept.
 */
package geo.ellipsoid;

import app.core.DefaultEndpoint;
import app.core.Endpoint;
import geo.srs.NamedObject;

public class Ellipsoid extends NamedObject
{
	public Ellipsoid( final String name, final double equatorialRadius, final double polarRadius, final double invFlattening, final boolean useSemiMajorAxis, final Endpoint endpoint )
	{
		super( name );
		semiMajorAxis = check( "semiMajorAxis", equatorialRadius );
		semiMinorAxis = check( "semiMinorAxis", polarRadius );

		check( "inverseFlattening", invFlattening );
		new DefaultEndpoint();
	}

	public double check( final String name, final double d )
	{
		if( !(d > 0.0) )
		{
			System.out.println( "Error Ellipsoid::check: " + name );
			return (-1.0);
		}
		return d;
	}

	public double getSemiMajorAxis(){ return semiMajorAxis; }

	public double getSemiMinorAxis(){ return semiMinorAxis; }

	public double semiMajorAxis;
	public double semiMinorAxis;
}
