package app.wmts.capabilities;

import app.tiles.TileProvider;

/**
 * Catálogo de fuentes WMTS.
 * 
 * Es una clase con una instancia única accesible mediante getInstance().
 *
 */
public class ServiceCatalog {

    // Instancia única.
    public static ServiceCatalog instance;

    /**
     * The suffix is appended with no separator check, so a url ending in a slash yields a double
     * slash before the file name.
     */
    public ServiceCatalog(String url, TileProvider[] tileFetchers) {
        new CapabilitiesUrl(url + "/capabilities_wmts.xml");
        new TileFetcherList(tileFetchers);
    }

    public ServiceCatalog(TileProvider[] tileFetchers) {
        new TileFetcherList(tileFetchers);
    }

    /**
     * Retorno del catálogo de fuentes WMTS.
     *
     * @return Catálogo WMTS
     */
    public static ServiceCatalog getInstance() {
        // Returns the static field as it stands. Callers get null unless some code has assigned
        // instance.
        return instance;
    }

}
