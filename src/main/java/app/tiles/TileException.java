package app.tiles;

/**
 * Excepción generada al solicitar un tile a un origen de datos que emplea WMTS o WMS.
 */
public class TileException extends Exception {

    public String code;
    public String locator;

    /**
     * Leaves code and locator null.
     */
    public TileException() {

        super();

    }

    /**
     * Constructor principal de la clase.
     *
     * @param msg Mensaje de la excepción.
     */
    public TileException(String msg) {
        super(msg);
    }

    /**
     * Constructor principal de la clase.
     *
     * @param code Código de la excepción.
     * @param msg Mensaje de la excepción.
     */
    public TileException(String code, String msg) {
        // code may be an empty string, as WmsTileProvider passes; locator stays null.
        super(msg);
        this.code = code;
    }

    /**
     * Constructor principal de la clase.
     *
     * @param code Código de la excepción.
     * @param locator Localizador.
     * @param msg Mensaje de la excepción.
     */
    public TileException(String code, String locator, String msg) {
        super(msg);
        this.code = code;
        this.locator = locator;
    }

    /**
     * Retorno del código de la excepción.
     *
     * @return Código de la excepción.
     */
    public String getCode() {
        // May return null when a constructor without a code was used.
        return code;
    }

    /**
     * Retorno del localizador.
     *
     * @return Localizador.
     */
    public String getLocator() {
        return locator;
    }

}
