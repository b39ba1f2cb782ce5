/*
 * Datum type that always passes the name CLASSIC, 1001 and 5 to DatumType.
 */
package geo.datum;

public class ClassicDatumType extends DatumType
{
	public ClassicDatumType(){ super( "CLASSIC", 1001, 5 ); }
}
