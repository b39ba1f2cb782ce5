package app.tile.cache.file;

import app.tiles.TileCoordinate;
import app.tiles.TileMatrixSetInfo;

/**
 * Implementación de la TileCache utilizando el sistema de archivos del
 * dispositivo como medio de almacenamiento.
 *
 */
public class SplitFileTileCache extends FileTileCache {

    /**
     * Crea un nuevo File Tile Cache con el nombre, tileMatrix, modo de escritura de datos y tamaño
     * máximo del disco indicados. En todos los casos se creará la estructura
     * necesaria para iniciar el funcionamiento del cache
     *
     * @param name Nombre a utilizar por el cache.
     * @param aTileMatrixSetInfo tileMatrixSet a utilizar por el cache.
     * @param writePermission Especifica si se pueden almacenar datos.
     * @param maxSize Tamaño máximo del cache.
     * @param path dirección base donde se alojara la cache.
     */
    public SplitFileTileCache(String name, TileMatrixSetInfo aTileMatrixSetInfo, boolean writePermission, long maxSize, String path, String extension) {
        super(name, aTileMatrixSetInfo, writePermission, maxSize, path, extension);
        // Tiles are grouped under one subdirectory per layer.
        this.directory += ("/" + aTileMatrixSetInfo.getLayer());
    }

    /**
     * Completa un número entero con ceros a la izquierda hasta alcanzar "length" dígitos
     * @param target número entero a completar con ceros a la izquierda
     * @param length número de dígitos que debe salir al final
     * @return representación como cadena de caracteres del número entero con tamaño length, rellenado a la izquierda con ceros
     */
    public static String padNumber(int target, int length) {
        String result = String.valueOf(target);
        if (result.length() < length) {
            // The limit is recomputed from target, not from the growing result, so exactly the
            // missing zeros are added: 7 with length 3 gives "007".
            for (int i = 0; i < length - String.valueOf(target).length(); i++) {
                result = "" + 0 + result;
            }
            return result;
        } else {
            return result;
        }
    }

    @Override
    public String buildPath(TileCoordinate tInfo) {
        int zoom = tInfo.getZoomLevel();
        long col = tInfo.getX();
        long row = tInfo.getY();

        String ruta = this.directory + "/";
        ruta += padNumber(zoom, 2) + "/";
        // Each coordinate is split into three groups of three digits, so at most 1000 entries
        // share a directory: col 1234567 gives 001/234/567.
        ruta += padNumber((int) (col / 1000000), 3) + "/";
        // The cast applies before the modulo, so values past int range give wrong groups.
        ruta += padNumber((int) (col / 1000) % 1000, 3) + "/";
        ruta += padNumber((int) (col) % 1000, 3) + "/";
        ruta += padNumber((int) (row / 1000000), 3) + "/";
        ruta += padNumber((int) (row / 1000) % 1000, 3) + "/";
        ruta += padNumber((int) (row) % 1000, 3) + ".";
        ruta += extension;

        return ruta;
    }
}
