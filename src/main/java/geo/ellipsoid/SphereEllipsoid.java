/*
 * Sphere whose parent constructor receives -1.0 and an infinite inverse flattening; semiMajorAxis
 * is then reset to the checked radius, so it matches semiMinorAxis.
 */
package geo.ellipsoid;

import app.core.Endpoint;

public class SphereEllipsoid extends Ellipsoid
{
	public SphereEllipsoid( final String name, final double radius, final boolean doChecking, final Endpoint endpoint )
	{
		super( name, -1.0, radius, Double.POSITIVE_INFINITY, doChecking, endpoint );
		semiMajorAxis = check( "radius", radius );
	}
}
