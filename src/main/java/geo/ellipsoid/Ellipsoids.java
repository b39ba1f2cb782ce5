/*
 * Supplies WGS84 through EllipsoidFactory; its finite inverse flattening takes the flattened
 * branch, giving a polar radius of 6378137 · (1 − 1/298.257223563) ≈ 6356752.314.
 */
package geo.ellipsoid;

import app.core.DefaultEndpoint;

public class Ellipsoids
{
	/* Return the WGS84 Ellipsoid. */
	public static Ellipsoid getInstance()
	{
		final String name = "WGS84";
		final double equatorialRadius = 6378137.0;
		final double inverseFlattening = 298.257223563;
		return EllipsoidFactory.createEllipsoid( name, equatorialRadius, inverseFlattening, new DefaultEndpoint() );
	}
}
