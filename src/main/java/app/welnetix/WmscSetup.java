/*
 * Builds the shared capabilities catalog and the tile mapper singletons from one provider array.
 * Call configure before either instance is read.
 */
package app.welnetix;

import app.tiles.TileProvider;
import app.welnetix.request.TileMapper;
import app.wmts.capabilities.ServiceCatalog;

public class WmscSetup {
    public static void configure(TileProvider[] tileProviders) {
        ServiceCatalog.instance = new ServiceCatalog(tileProviders);
        TileMapper.instance = new TileMapper(tileProviders);
    }
}
