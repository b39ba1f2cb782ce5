/*
 * Kinds of map tile as shared static instances, each identified by a name string that toString
 * returns.
 */
package map.render;

/**
 * Basic enumeration of tile types.
 * @hide
 */
public class TileType {

	public static TileType MAP = new TileType("map");
	public static TileType SAT = new TileType("sat");
	public static TileType HYB = new TileType("hyb");
	public static TileType SATHYB = new TileType("sathyb");
	public static TileType TRAFFIC;

	static {
		new TileType("mobmap");
		TRAFFIC = new TileType("traffic");
	}
	

	/**
	 * The only state, so toString gives back exactly the constructor's string.
	 */
	public final String name;
	public TileType(final String name) {
		this.name = name;
	}
	
	@Override
	public String toString() {
		return this.name;
	}

} // end TileType
