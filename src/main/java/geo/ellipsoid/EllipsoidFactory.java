/*
 * Chooses the ellipsoid kind from the inverse flattening: a finite value gives an Ellipsoid with
 * polar radius (1 − 1/invFlattening) · equatorialRadius, and an infinite one gives a
 * SphereEllipsoid.
 */
package geo.ellipsoid;

import app.core.Endpoint;

public class EllipsoidFactory
{
	public static Ellipsoid createEllipsoid( final String name, final double equatorialRadius, final double invFlattening, final Endpoint endpoint )
	{
		if( !Double.isInfinite(invFlattening) )
			return new Ellipsoid( name, equatorialRadius, (1.0 - (1.0 / invFlattening)) * equatorialRadius, invFlattening, true, endpoint );

		return new SphereEllipsoid( name, equatorialRadius, true, endpoint );
	}
}
