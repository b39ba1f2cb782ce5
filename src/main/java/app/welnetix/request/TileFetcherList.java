package app.welnetix.request;

import app.tiles.TileProvider;

/**
 * Holds the caller's array by reference, so later changes to that array show through
 * getTileFetchers.
 */
public class TileFetcherList {
	public TileProvider[] tileProviderss;

    public TileFetcherList(TileProvider[] tileProviders) {
        this.tileProviderss = tileProviders;
    }

    public TileProvider[] getTileFetchers() {
        return this.tileProviderss;
    }
}
