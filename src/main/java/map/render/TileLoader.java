package map.render;

public interface TileLoader {

    /**
     * Add the tile to the load queue.
     * 
     * @param tile - the Tile to add to the load queue
     */
    public abstract void load(Tile tile);

    /**
     * Pause the loading of tiles.
     */
    public abstract void pause();

    /**
     * Resume the loading of tiles.
     */
    public abstract void resume();

    /**
     * Cancel the loading of tiles.
     */
    public abstract void cancel();

    /**
     * Stop the loader.
     */
    public abstract void stop();

} // end TileLoader
