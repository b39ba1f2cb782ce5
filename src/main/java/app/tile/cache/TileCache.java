package app.tile.cache;

import app.tiles.TileCoordinate;
import app.tiles.TileMatrixSetInfo;

import java.util.HashMap;

/**
 * Tile cache a ser utilizado por los tileProviders para obtener los datos de tiles desde un disco o memoria persistente.
 */
public abstract class TileCache {

    /**
     * Nombre identificador del tile cache.
     */
    public String name;

    /**
     * Correspondencia de zoom, ancho y alto de los tiles para cada nivel.
     */
    public TileMatrixSetInfo tileMatrixSetInfo;

    /**
     * Tamaño maximo permitido para el tile cache. El valor -1 indica que no
     * hay límite.
     */
    public long maxSize;

    /**
     * Tamaño actual del cache
     */
    public long size;

    /**
     * Especifica si es posible guardar data en el caché. Si el valor es TRUE
     * se pueden guardar datos, en caso contrario no es posible.
     */
    public boolean writePermission;

    /**
     * Mapa de almacenamiento de las entidades contenidas en el caché.
     */
    public HashMap<String, TileEntry> entries;

    /**
     * Crea un nuevo tile cache con el nombre, tileMatrix, modo de escritura de datos y tamaño
     * máximo del disco indicados. En todos los casos se creará la estructura
     * necesaria para iniciar el funcionamiento del cache
     *
     * @param name Nombre a utilizar por el cache.
     * @param aTileMatrixSetInfo objeto que especifica los niveles de zoom a utilizar por el cache.
     * @param writePermission Especifica si se pueden almacenar datos (no se utiliza).
     * @param maxSize Tamaño máximo del cache.
     */
    public TileCache(String name, TileMatrixSetInfo aTileMatrixSetInfo, boolean writePermission, long maxSize) {
        this.name = name;
        this.tileMatrixSetInfo = aTileMatrixSetInfo;
        this.maxSize = maxSize;
        this.size = 0;
        // La escritura siempre queda habilitada
        this.writePermission = true;
        this.entries = new HashMap<String, TileEntry>();
    }

    /**
     * Genera la entrada de caché de datos que corresponde al entity indicada.
     *
     * @param aTileInfo Tesela de la entrada a generar.
     *
     * @return Entrada correspondiente al entity.
     */
    public abstract TileEntry createEntry(TileCoordinate aTileInfo);

    /**
     * Retorna el tamaño permitido para el disco de entity del tile cache.
     *
     * @return Tamaño máximo del almacenamiento.
     */
    public synchronized long getMaxSize() {
        return maxSize;
    }

    /**
     * Retorna el TileMatrixSetInfo del TileCache
     *
     * @return la correspondencia de zoom, ancho, alto y matrixlists de cada nivel
     */
    public TileMatrixSetInfo getTileMatrixSetInfo() {
        return tileMatrixSetInfo;
    }

    /**
     * Retorna el tamaño actual del disco de entity.
     *
     * @return Tamaño utilizado por el almacenamiento en el disco.
     */
    public synchronized long getSize() {
        return size;
    }

    /**
     * Especifica si se pueden realizar escritura de datos en el caché.
     *
     * @return TRUE si se pueden realizar escrituras, FALSE en caso
     * contrario.
     */
    public synchronized boolean getWritePermission() {
        return writePermission;
    }

    /**
     * Reserva, para su uso, un número de bytes especificados. En el caso de
     * existir suficiente espacio para estos datos, estos quedan reservados y
     * retorna TRUE, en caso contrario, no queda reservado y retorna FALSE.
     *
     * @param n Número de bytes a reservar.
     *
     * @return TRUE si se reservaron con éxito, FALSE en caso contrario.
     */
    public synchronized boolean tryReserve(long n) {
        // Reserving 200 with maxSize 1000 and size 900 fails, since only 100 remain; an unlimited
        // maxSize of -1 lets every reservation succeed.
        if (getMaxSize() == -1 || getMaxSize() - getSize() >= n) {
            size += n;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Libera el número de bytes indicado en caché, especificando que estos no
     * seran más utilizados o no se utilizarán.
     *
     * @param n Número de bytes a liberar.
     */
    public synchronized void releaseSize(long n) {
        // No lower bound is checked; callers must release only what they reserved or what a
        // replaced file held.
        size -= n;
    }

    /**
     * Accede a la entrada de la data (tesela) en el caché especificado.
     *
     * @param info Tesela a buscar en el caché.
     *
     * @return Entrada del caché asociada a la información entregada.
     */
    public TileEntry tileKey(TileCoordinate info) {
        String identifier = TileEntry.tileKey(info);

        TileEntry entry = null;

        // Locking entries makes the lookup, creation and reference count atomic, so two threads
        // asking for one tile share a single entry.
        synchronized (entries) {
            entry = entries.get(identifier);
            if (entry == null) {
                //No esta en cache
                entry = this.createEntry(info);
                // Seteo si la entry puede o no almacenar entity segun si la cache puede o no escribir
                synchronized (this) {
                    // writePermitted is set under the entry's write lock so that readers and
                    // writers see a consistent value.
                    entry.beginWrite();
                    entry.writePermitted = this.writePermission;
                    entry.endWrite();
                }
                
                entries.put(identifier, entry);
            }
            // The reference is taken inside the map lock, so evict cannot remove the entry between
            // its lookup and its use.
            entry.addReference();
        }

        return entry;
    }

    /**
     * Indica si una entrada de caché puede ser eliminada de la cache. La
     * eliminación desde el disco no es responsabilidad de la cache.
     *
     * @return TRUE si una entrada en caché puede ser eliminada, FALSE en caso
     * contrario.
     */
    public abstract boolean canRemove(TileEntry e);

    /**
     * Libera una entrada de caché.
     *
     * @param info Tesela de la entrada de caché a liberar.
     */
    public void evict(TileCoordinate info) {
        String identifier = TileEntry.tileKey(info);

        synchronized (entries) {
            TileEntry e = entries.get(identifier);
            if (e != null) {
                // The release and the removal check share the map lock, so no new reference can
                // slip in between them.
                e.release();
                if (canRemove(e)) {
                    // Only the in-memory entry is dropped; the file on disk stays.
                    entries.remove(identifier);
                }
            }
        }
    }

    /**
     * Obtiene la entrada de caché solicitada, en el caso en que la información
     * de la tesela no esté en caché, crea una entrada vacía. Esta acción
     * incrementa automaticamente el numero de referencias en la entrada.
     *
     * @param info Data a obtener de la cache de entity.
     *
     * @return Entrada de caché acorde a la información de la tesela.
     */
    public TileEntry loadEntry(TileCoordinate info) {
        TileEntry entry = tileKey(info);

        return entry;
    }

    /**
     * Libera una entrada de la cache.
     *
     * @param info Data liberar.
     */
    public void releaseEntry(TileCoordinate info) {
        evict(info);
    }

    @Override
    public abstract String toString();
}
