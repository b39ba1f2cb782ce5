/*
 * Abstract base for WMS requests: it checks the SERVICE parameter against the supported list and
 * holds the request and service names that subclasses use.
 */
package app.welnetix.request;

import app.tiles.TileException;
import java.util.HashMap;

public abstract class WmsRequest {
    public static String[] supportedServices;
    public String request;
    public String service;
    static {
        supportedServices = new String[] { "WMS" };
    }

    /**
     * Matching ignores case, and the value is kept as sent, so "wms" is stored as "wms". A missing
     * SERVICE throws MissingParameterValue and an unknown one throws InvalidParameterValue.
     */
    public WmsRequest(final HashMap<String, String> map) throws TileException {
        final String service = map.get("SERVICE");
        if (service == null) {
            throw new TileException("MissingParameterValue", "SERVICE", "Par\ufffdmetro SERVICE no especificado");
        }
        boolean supported = false;
        int i = 0;
        while (i < WmsRequest.supportedServices.length) {
            if (service.compareToIgnoreCase(WmsRequest.supportedServices[i]) == 0) {
                supported = true;
                break;
            }
            ++i;
        }
        if (supported) {
            this.service = service;
            return;
        }
        throw new TileException("InvalidParameterValue", "SERVICE", "El valor del par\ufffdmetro SERVICE es incorrecto");
    }

    /**
     * Used when a request is built from typed values; service is set to the first supported entry,
     * WMS.
     */
    public WmsRequest() {
        this.service = WmsRequest.supportedServices[0];
    }

    public String getRequest() {
        return this.request;
    }

    public String getService() {
        return this.service;
    }
}
