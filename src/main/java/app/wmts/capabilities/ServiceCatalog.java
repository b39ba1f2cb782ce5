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

    // URL de capabilities y fachadas para la obtención de tiles del catálogo.
    public CapabilitiesUrl capabilitiesUrl;
    public TileFetcherList tileFetcherList;

    /**
     * The suffix is appended with no separator check, so a url ending in a slash yields a double
     * slash before the file name.
     */
    public ServiceCatalog(String url, TileProvider[] tileFetchers) {
        capabilitiesUrl = new CapabilitiesUrl(url + "/capabilities_wmts.xml");
        tileFetcherList = new TileFetcherList(tileFetchers);
    }

    public ServiceCatalog(TileProvider[] tileFetchers) {
        tileFetcherList = new TileFetcherList(tileFetchers);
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
