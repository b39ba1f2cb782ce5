package app.tiles;

import android.util.Log;

/**
 * Manejador de origen de tiles.
 */
public abstract class TileProvider {

    public String name;
    public TileMatrixSetInfo tileMatrixSetInfo;

    /**
     * Constructor principal de la clase.
     *
     * @param name Nombre.
     * @param tileMatrixSetInfo Información del conjunto de matrices de tiles.
     */
    public TileProvider(String name, TileMatrixSetInfo tileMatrixSetInfo) {
        this.name = name;
        this.tileMatrixSetInfo = tileMatrixSetInfo;
    }

    /**
     * Retorno de un tile.
     *
     * @param coordinate Identificador del tile.
     * @return Imagen del tile solicitado.
     */
    public byte[] getTile(TileCoordinate coordinate) throws TileException {

        // Only fetchTile is timed. Building and writing the log line below are not counted.
        final long start = System.nanoTime();
        final byte[] image = fetchTile(coordinate);
        final long end = System.nanoTime();
        // Converts nanoseconds to milliseconds as a float. For example, 2,500,000 ns gives 2.5 ms.
        final float time = (end - start) / 1E06F;

        // The log line reads "thread / name / GET_TILE(z, x, y) / t ms / ". It is written only
        // when fetchTile returns; an exception skips logging.
        String req = new StringBuilder().append(Thread.currentThread().getName()).append(" / ")
                .append(name).append(" / ").toString();
        req += new StringBuilder().append("GET_TILE").append("(").append(coordinate.getZoomLevel())
                .append(", ").append(coordinate.getX()).append(", ").append(coordinate.getY())
                .append(")").append(" / ").toString();
        req += new StringBuilder().append(time).append(" ms").append(" / ").toString();

        // The tag is the runtime subclass name, so each provider logs under its own class.
        Log.i(getClass().getName(), req);

        return image;
    }

    /**
     * Retorno de un tile.
     *
     * @param coordinates Coordenadas del tile solicitado.
     * @return Imagen del tile solicitado.
     */
    public abstract byte[] fetchTile(TileCoordinate coordinates) throws TileException;

    /**
     * Retorno de la información del TileMatrixSet.
     *
     * @return Información del conjunto de matrices de tiles asociado a este conjunto.
     */
    public TileMatrixSetInfo getTileMatrixSetInfo() {
        return tileMatrixSetInfo;
    }

}
