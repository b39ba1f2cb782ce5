/*
 * Wraps a tile provider array so TileMapper can read it through getTileFetchers; the array is
 * stored as passed, not copied.
 */
package app.welnetix.request;

import app.tiles.TileProvider;

public class TileFetcherList {
	public TileProvider[] tileProviders;

    public TileFetcherList(TileProvider[] tileProviders) {
        this.tileProviders = tileProviders;
    }

    public TileProvider[] getTileFetchers() {
        return this.tileProviders;
    }
}
