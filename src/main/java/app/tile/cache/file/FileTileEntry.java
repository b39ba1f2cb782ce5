package app.tile.cache.file;

import app.tiles.TileCoordinate;
import app.tile.cache.TileEntry;
import app.resource.ResourceLoader;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;

/**
 * Implementación de una entrada de caché que almacena el entity en un archivo en
 * disco.
 *
 */
public class FileTileEntry extends TileEntry {

    /**
     * Ruta completa hacia el archivo de data.
     */
    public String path;

    public FileTileEntry(String key, TileCoordinate tileInfo, String base, String path) {
        super(key, tileInfo);
        this.path = path;
    }

    @Override
    public int dataSize() {
        int size = 0;
        try {
            java.io.File file = new java.io.File(this.path);
            // File.length() gives 0 for a missing file; the cast truncates sizes above
            // Integer.MAX_VALUE.
            size = (int) file.length();
        } catch (Exception e) {
            size = 0;
        }
        return size;
    }

    @Override
    public byte[] readData() {
        byte[] data = null;

        try {

            data = ResourceLoader.readBytes(this.path);

        } catch (Exception e) {
            // Any read error looks like a cache miss.
            data = null;
        }

        return data;
    }

    /**
     * Escribe el archivo y retorna el tamaño que tenía antes de escribirlo
     * (0 si no existía), o -1 si hubo un error.
     */
    @Override
    public int writeData(byte[] data) {
        int size = -1;

        try {
            java.io.File file = new java.io.File(this.path);
            // The old length is read before overwriting, so the caller can give back the space the
            // replaced file held.
            size = (int) file.length();

            if (!file.exists()) {
                // The path must contain "/"; otherwise lastIndexOf gives -1 and substring throws,
                // which the catch turns into -1.
                java.io.File aux = new java.io.File(this.path.substring(0, this.path.lastIndexOf("/")));
                if (!aux.exists()) {
                    boolean res = aux.mkdirs();
                    if (!res) {
                        return -1;
                    }
                }
            }

            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(this.path));
            bos.write(data, 0, data.length);
            // If write throws, the stream is not closed and -1 is returned.
            bos.close();
        } catch (Exception e) {
            size = -1;
        }

        return size;
    }
}
