/*
 * Named datum that keeps a ClassicDatumType, exposed both through getDatumType and through a
 * public field.
 */
package geo.datum;

import geo.srs.NamedObject;

public class DatumInfo extends NamedObject
{
	public DatumInfo( final String name, final ClassicDatumType datumType )
	{
		super( name );
		this.datumType = datumType;
	}

	public ClassicDatumType getDatumType(){ return datumType; }
	public ClassicDatumType datumType;
}
