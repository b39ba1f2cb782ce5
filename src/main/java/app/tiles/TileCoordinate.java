package app.tiles;

/**
 * Identificador de tile.
 */
public class TileCoordinate {

    /**
     * Coordinates are stored as given; no range check against the tile matrix is made here.
     */
    public long tileX;
    public long tileY;
    public int zoomLevel;
    public String origin;

    /**
     * Constructor principal de la clase.
     *
     * @param tileX Coordenada X del tile solicitado.
     * @param tileY Coordenada Y del tile solicitado.
     * @param zoomLevel Nivel de zoom del tile solicitado.
     */
    public TileCoordinate(long tileX, long tileY, int zoomLevel) {
        // This constructor leaves origin null.
        this.tileX = tileX;
        this.tileY = tileY;
        this.zoomLevel = zoomLevel;
    }

    /**
     * Constructor principal de la clase.
     *
     * @param origin Origen de las coordenadas (TL/BL).
     * @param tileX Coordenada X del tile solicitado.
     * @param tileY Coordenada Y del tile solicitado.
     * @param zoomLevel Nivel de zoom del tile solicitado.
     */
    public TileCoordinate(String origin, long tileX, long tileY, int zoomLevel) {
        // Matching ignores case, but any other value leaves origin null; getOrigin then returns
        // null. A null origin throws NullPointerException here.
        String originUpCase = origin.toUpperCase();
        if (originUpCase.compareTo("TOP_LEFT_CORNER") == 0) {
            this.origin = "TOP_LEFT_CORNER";
        } else if (originUpCase.compareTo("BOTTOM_LEFT_CORNER") == 0) {
            this.origin = "BOTTOM_LEFT_CORNER";
        }
        this.tileX = tileX;
        this.tileY = tileY;
        this.zoomLevel = zoomLevel;
    }

    /**
     * Retorno de la coordenada X del tile solicitado.
     *
     * @return Coordenada X.
     */
    public long getX() {
        return tileX;
    }

    /**
     * Retorno de la coordenada Y del tile solicitado.
     *
     * @return Coordenada Y.
     */
    public long getY() {
        return tileY;
    }

    /**
     * Retorno del identificador de nivel de zoom.
     *
     * @return Identificador de nivel de zoom.
     */
    public int getZoomLevel() {
        return zoomLevel;
    }

    /**
     * Retorno del origen de las coordenadas.
     * @return TOP_LEFT_CORNER/BOTTOM_LEFT_CORNER
     */
    public String getOrigin() {
        return origin;
    }

}
