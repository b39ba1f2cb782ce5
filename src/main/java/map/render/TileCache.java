package map.render;

public interface TileCache {

	/**
	 * @param tile
	 * @return true if tile exists in this cache, false otherwise.
	 */
	public boolean contains(final Tile tile);

	public void remove(Tile tile);

	/**
	 * @param tile - the tile to store
	 */
	public void put(Tile tile);

	public void clear();

	/**
	 * Returns the cached tile matching the given one, or null when absent.
	 */
	public Tile get(Tile tile);
	
	/**
	 * Closes the cache and releases its resources
	 */
	public void close();
	
}
