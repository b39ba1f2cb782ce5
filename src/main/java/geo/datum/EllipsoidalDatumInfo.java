/*
 * Extends the named datum with an Ellipsoid, which can be read by getter or by field, and an
 * untyped extra object stored as passed.
 */
package geo.datum;

import geo.ellipsoid.Ellipsoid;

public class EllipsoidalDatumInfo extends DatumInfo
{
	public EllipsoidalDatumInfo( final String name, final ClassicDatumType datumType, final Ellipsoid ellipsoid, final Object extra )
	{
		super( name, datumType );
		this.ellipsoid = ellipsoid;
		this.extra = extra;
	}

	public Ellipsoid getEllipsoid(){ return ellipsoid; }

	public Ellipsoid ellipsoid = null;
	public Object extra;
}
