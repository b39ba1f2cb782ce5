/*
 * Serves tiles from a WMS by turning each tile coordinate into a version 1.1.1 GetMap request. The
 * constructor fixes layers, styles, SRS and transparency from the optional parameters, falling
 * back to the tile matrix set's layer, style and CRS. fetchTile takes the tile bounds from the
 * tile matrix for the requested zoom level. It converts those bounds to degrees when the SRS is
 * EPSG:900913, builds the query, and downloads the response into a growing buffer. It then rejects
 * a response whose content type does not contain the configured format.
 */
package app.tiles.wms;

import android.util.Log;

import app.tiles.TileCoordinate;
import app.tiles.TileException;
import app.tiles.TileMatrixSetInfo;
import app.tiles.TileProvider;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

/**
 * Manejador de orígenes de tiles de tipo WMS.
 */
public class WmsTileProvider extends TileProvider {

    /**
     * Each array holds exactly one entry from the constructor, but fetchTile joins any number of
     * entries with commas.
     */
    public String baseUrl;
    public String[] layers;
    public String[] styles;
    public String srs;
    public boolean transparent;

    /**
     * Constructor principal de la clase.
     *
     * @param name Nombre.
     * @param tileMatrixSetInfo Información del conjunto de matrices de tiles.
     * @param baseUrl URL base del WMS.
     * @param parameters Parámetros opcionales (LAYERS, STYLES, SRS, TRANSPARENT).
     */
    public WmsTileProvider(String name, TileMatrixSetInfo tileMatrixSetInfo, String baseUrl, HashMap<String, String> parameters) {

        // tileMatrixSetInfo must be non-null whenever LAYERS, STYLES or SRS is absent, since those
        // fallbacks read from it.
        super(name, tileMatrixSetInfo);
        this.baseUrl = baseUrl;

        // Identificador de capa.
        if ((parameters == null) || (parameters.get("LAYERS") == null)) {
            this.layers = new String[] { tileMatrixSetInfo.getLayer() };
        } else {
            this.layers = new String[] { parameters.get("LAYERS") };
        }

        // Identificador de estilo.
        if ((parameters == null) || (parameters.get("STYLES") == null)) {
            this.styles = new String[] { tileMatrixSetInfo.getStyle() };
        } else {
            this.styles = new String[] { parameters.get("STYLES") };
        }

        // Sistema de referencia de coordenadas.
        this.srs = ((parameters == null) || (parameters.get("SRS") == null)) ? tileMatrixSetInfo.getCRS() : parameters.get("SRS");

        // Transparencia.
        if ((parameters == null) || (parameters.get("TRANSPARENT") == null)) {
            this.transparent = false;
        } else {
            // Boolean.parseBoolean yields true only for "true" in any letter case, so a value such
            // as "yes" or "1" gives false.
            this.transparent = Boolean.parseBoolean(parameters.get("TRANSPARENT"));
        }

    }

    /**
     * The zoom level is used directly as an index into getTileMatrixInfos, so entry i must
     * describe zoom i; an out-of-range level throws ArrayIndexOutOfBoundsException rather than
     * TileException.
     */
    @Override
    public byte[] fetchTile(TileCoordinate coordinate) throws TileException {

        // Sistema de referencia de coordenadas.
        String mySrs = srs;

        // Bounding box del tile.
        double[] bbox = this.getTileMatrixSetInfo().getTileMatrixInfos()[coordinate.getZoomLevel()].getTileBounds(coordinate);

        // Fijamos el CRS correcto y ajustamos las coordenadas en la traducción de los valores si es Mercator.
        if (srs.compareTo("EPSG:900913") == 0) {

            // The bbox entries are overwritten in place with longitude and latitude in degrees,
            // and the request then asks for EPSG:4326 so the server reads them as degrees.
            double[] min = mercatorToLatLon(bbox[0], bbox[1]);
            double[] max = mercatorToLatLon(bbox[2], bbox[3]);

            bbox[0] = min[0];
            bbox[1] = min[1];
            bbox[2] = max[0];
            bbox[3] = max[1];

            mySrs = "EPSG:4326";

        }

        // Ancho y alto del tile.
        int tileWidth = this.getTileMatrixSetInfo().getTileMatrixInfos()[coordinate.getZoomLevel()].getTileWidthInPixels();
        int tileHeight = this.getTileMatrixSetInfo().getTileMatrixInfos()[coordinate.getZoomLevel()].getTileHeightInPixels();

        // Tipo de formato.
        String imgType = this.getTileMatrixSetInfo().getFormat();

        // Petición del tile.

        String url = baseUrl;
        // Adds "?" when the base URL has no query yet, otherwise "&", so existing query parameters
        // are kept.
        url += (url.indexOf("?") == -1) ? "?" : "&";
        url += "SERVICE=WMS";
        url += "&REQUEST=GetMap";
        url += "&VERSION=1.1.1";

        url += "&LAYERS=";
        for (int i = 0; i < layers.length; i++)
            url += ((i == 0) ? layers[i] : "," + layers[i]);

        url += "&STYLES=";
        for (int i = 0; i < styles.length; i++)
            url += ((i == 0) ? styles[i] : "," + styles[i]);

        url += "&SRS=" + mySrs;
        url += "&BBOX=";
        url += bbox[0];
        url += "," + bbox[1];
        url += "," + bbox[2];
        url += "," + bbox[3];

        url += "&FORMAT=" + imgType;
        url += "&WIDTH=" + tileWidth;
        url += "&HEIGHT=" + tileHeight;

        // A boolean concatenates as "true" or "false".
        url += "&TRANSPARENT=" + this.transparent;

        url += "&EXCEPTIONS=" + "XML";

        String req = new StringBuilder().append(Thread.currentThread().getName()).append(" / ")
                .append(name).append(" / ").toString();
        req += new StringBuilder().append("Petici\ufffdn al WMS: ").append(url).append(" / ").toString();

        Log.i(WmsTileProvider.class.getName(), req);

        InputStream is = null;
        String inType = null;
        byte[] bTile;
        try {
            final URL petition = new URL(url);
            final URLConnection conn_web = petition.openConnection();
            conn_web.setDoInput(true);
            conn_web.setDoOutput(false);
            is = conn_web.getInputStream();
            inType = conn_web.getContentType();

            // Al ser una imagen es binario y se transforma a bytes.
            int buffer = 100 * 1024; // 100 KB, cantidad inicial de bytes para el buffer.

            // The read loop fills the free tail of bint; whenever it is exactly full, capacity
            // doubles and the bytes read so far are carried over. For example, 102400 bytes read
            // fill the first buffer, which grows to 204800, and a 150000-byte image then ends with
            // total 150000.
            byte[] bint = new byte[buffer];

            int cont = 0;
            int last = 0;
            int total = 0;

            while (cont != -1) {
                Thread.yield();
                cont = is.read(bint, total, buffer - total);
                if (cont != -1) {
                    total += cont;
                    if (total == buffer) {
                        byte[] bint_backup = new byte[buffer];
                        System.arraycopy(bint, 0, bint_backup, 0, bint.length); // Copia.
                        last = buffer;
                        int increment = buffer * 2;
                        bint = new byte[increment];
                        System.arraycopy(bint_backup, 0, bint, 0, last); // Recuperación.
                        buffer = increment;
                    }
                }
            }

            is.close();

            bTile = new byte[total];
            // Trims the buffer to the bytes actually read.
            System.arraycopy(bint, 0, bTile, 0, total);

        } catch (final Exception e) {

            // Any failure while opening, reading or closing is reported as a TileException with an
            // empty code.
            throw new TileException("", "Error al solicitar el tile al WMS.");

        }

        // The configured format only has to appear inside the Content-Type header, so "image/png"
        // accepts a header such as "image/png;charset=UTF-8".
        if (inType.indexOf(this.getTileMatrixSetInfo().getFormat()) == -1) { // Si la imagen recibida no es del
                                                                             // tipo pedido -> Excepción
            throw new TileException("", "Error al solicitar el tile al WMS.");
        }

        return bTile;

    }

    // Transforma de coordenadas Mercator a Latitud Longitud.
    public final double[] mercatorToLatLon(double lng, double lat) {

        // Inverse spherical Mercator with a half-world extent of 20037508.34. For example, x =
        // 20037508.34 maps to longitude 180, and y = 0 gives atan(e^0)·2 − π/2 = 0, so latitude 0.
        final double semiWidth = 20037508.34;
        double[] lnglat = new double[2];
        lnglat[0] = (lng / semiWidth) * 180;
        lnglat[1] = (lat / semiWidth) * 180;
        lnglat[1] = (lnglat[1] * Math.PI) / 180;
        lnglat[1] = Math.atan(Math.exp(lnglat[1])) * 2 - Math.PI / 2;
        lnglat[1] = lnglat[1] * (180 / Math.PI);

        return lnglat;

    }

    @Override
    public String toString() {
        // Lists only the name and base URL, and leaves off the trailing newline.
        String resultado = new StringBuilder().append(WmsTileProvider.class.getSimpleName())
                .append(":").append("\n").toString();
        resultado = new StringBuilder().append(resultado)
                .append(" - identificador: ").append(name).append("\n").toString();
        resultado = new StringBuilder().append(resultado).append(" - URL: ")
                .append(baseUrl).toString();
        return resultado;
    }

}
