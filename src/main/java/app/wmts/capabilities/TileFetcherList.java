package app.wmts.capabilities;

import app.tiles.TileProvider;

/**
 * Catálogo de fachadas para la obtención de tiles.
 */
public class TileFetcherList {

    // Principales atributos. Ver documentación de la clase.
    public TileProvider[] tileFetchers;

    /**
     * Constructor principal de la clase.
     * 
     * @param tileFetchers Listado fachadas para la obtención de tiles gestionadas por esta librería.
     */
    public TileFetcherList(TileProvider[] tileFetchers) {
        // The array is kept as given, not copied, so later changes by the caller show through this
        // list.
        this.tileFetchers = tileFetchers;
    }

    // Métodos de acceso a atributos.

    /**
     * Retorno del listado de fachadas para la obtención de tiles.
     * 
     * @return Listado fachadas para la obtención de tiles gestionadas por esta librería.
     */
    public TileProvider[] getTileFetchers() {
        // Returns the same array held by the list, so a caller that writes to it changes the
        // list's contents.
        return tileFetchers;
    }

}
