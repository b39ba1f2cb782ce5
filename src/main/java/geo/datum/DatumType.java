/*
 * Base class for datum types; its constructor takes a name and two integers and keeps no state.
 */
package geo.datum;

public class DatumType
{
	public DatumType( final String name, final int ordinal, final int isGeocentric ){}
}
