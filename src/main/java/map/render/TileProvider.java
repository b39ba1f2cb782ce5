package map.render;

/**
 * Interface for map tile providers.
 * @exclude
 */
public interface TileProvider {

    /**
     * Retrieve the tile for the given position, zoom level and tile type.
     */
    public Tile getTile(final int tileX, final int tileY, final int zoomLevel,
        final TileType tileType);

    /**
     * @return mapProvider that this TileProvider is associated with
     */
    public MapProvider getMapProvider();

    /**
     * Retrieve the maximum zoom level for this providers map image tiles
     */
    public int getMaxZoomLevel();

    /**
     * Retrieve the minimum zoom level for this providers map image tiles
     */
    public int getMinZoomLevel();

    /**
     * Get the Projection that matches this TileProvider
     */
    public Projection getProjection();

    /**
     * Length and Width in pixels of this TileProviders graphics
     */
    public int getTileSize();

    /**
     * @return Current tile type for tiles provided by this instance.
     */
    public TileType getTileType();

    /**
     * Sets tile type, switches between various type of tile data.
     */
    public void setTileType(TileType type);

    /**
     * @return true if this provider supports type tile. 
     */
    public boolean supportsTileType(TileType type);
}
