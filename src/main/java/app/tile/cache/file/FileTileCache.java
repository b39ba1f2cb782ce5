package app.tile.cache.file;

import app.tiles.TileCoordinate;
import app.tiles.TileMatrixSetInfo;
import app.tile.cache.TileCache;
import app.tile.cache.TileEntry;

/**
 * Implementación de la TileCache utilizando el disco de entity como medio de
 * almacenamiento.
 *
 */
public abstract class FileTileCache extends TileCache {

    /**
     * Path base para almacenar los archivos de caché.
     */
    public String directory;

    /**
     * Extensión que tendran los archivos que se vayan a guardar
     */
    public String extension;

    /**
     * constructor de la caché.
     *
     * @param name nombre que tendrá la cache.
     * @param aTileMatrixSetInfo tileMatrixSet que especifica los niveles de zoom de la cache
     * @param writePermission especifica si se pueden almacenar datos (no se utiliza)
     * @param maxSize tamaño máximo que puede tener la cache
     * @param directory directorio base donde se alojara la cache
     * @param extension extensión de los archivos a guardar.
     */
    public FileTileCache(String name, TileMatrixSetInfo aTileMatrixSetInfo, boolean writePermission, long maxSize, String directory, String extension) {
        super(name, aTileMatrixSetInfo, writePermission, maxSize);

        this.directory = directory;
        this.extension = extension;
    }

    @Override
    public boolean canRemove(TileEntry e) {
        // An entry leaves the map only when no consumer still holds it.
        return e.getNumReferences() == 0;
    }

    @Override
    public TileEntry createEntry(TileCoordinate tInfo) {
        String path = buildPath(tInfo);
        // The cache name is passed as the entry key, so every entry of one cache has the same key.
        return new FileTileEntry(this.name, tInfo, this.directory, path);
    }

    /**
     * Construye el identificador de una tesela.
     *
     * @param info Tesela de la cual se desea el identificador.
     *
     * @return Identificador de una tesela de la Tile en el cache.
     */
    public abstract String buildPath(TileCoordinate info);

    /**
     * Entrega el directorio de caché.
     *
     * @return directorio de caché.
     */
    public String getPath() {
        return directory;
    }

    @Override
    public String toString() {
        String cadena = getClass().getSimpleName()+":\n";
        cadena += " - path: "+this.directory+"\n";
        cadena += " - tama\ufffdo: "+(double) this.maxSize+" bytes";
        return cadena;
    }
}
