package map.render;

public interface TileCache {

	/**
	 * @param tile
	 * @return true if tile exists in this cache, false otherwise.
	 */
	public boolean contains(final Tile2 tile);

	public void remove(Tile2 tile);

	/**
	 * @param tile - the tile to store
	 */
	public void put(Tile2 tile);

	public void clear();

	/**
	 * Returns the cached tile matching the given one, or null when absent.
	 */
	public Tile2 get(Tile2 tile);
	
	/**
	 * Closes the cache and releases its resources
	 */
	public void close();
	
}
