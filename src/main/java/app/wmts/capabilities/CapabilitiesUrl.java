package app.wmts.capabilities;

/**
 * URL del servicio de capabilities.
 */
public class CapabilitiesUrl {

    public String url;

    /**
     * Constructor principal de la clase.
     * 
     * @param url URL
     */
    public CapabilitiesUrl(String url) {
        this.url = url;
    }

}
