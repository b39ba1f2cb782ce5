package app.tile.cache;

import app.tiles.TileCoordinate;

/**
 * Clase abstracta que abstracta que debe implementar las entradas donde se almacena cada dato comprendido
 * en el sistema de caché de teselas.
 *
 */
public abstract class TileEntry {

    /**
     * Identificador de la entrada de entity.
     */
    public String key;

    /**
     * Información de la tesela asociada.
     */
    public TileCoordinate tileInfo;

    /**
     * Contador de referencias. Representa cuantas conexiones o clientes estan
     * utilizando actualmente el entity contenido en la entrada de caché.
     */
    public int referenceCount = 0;

    /**
     * Indica el número de threads que están leyendo actualmente la entrada de
     * entity.
     */
    public int readerCount = 0;

    /**
     * Indica el número de threads que están escribiendo actualmente la entrada
     * de entity.
     */
    public int writerCount = 0;

    /**
     * Indica el número de threads que quieren escribir la entrada de entity y están actualmente esperando.
     */
    public int waitingWriters = 0;

    /**
     * Indica la posibilidad de escribir datos en la entrada, o si en cambio debe desechar las mismas.
     */
    public boolean writePermitted = false;

    /**
     * The counters start at zero and writes are refused until the cache sets writePermitted.
     */
    public TileEntry(String identifier, TileCoordinate tInfo) {
        this.key = identifier;
        this.tileInfo = tInfo;
    }

    /**
     * Retorna el identificador que utilizara la entrada de entity para un tile.
     *
     * @param info Tesela a la cual corresponde el identificador.
     *
     * @return Indentificador a utilizar en una entrada.
     */
    public static String tileKey(TileCoordinate info) {
        // Keys join zoom, x and y with "#", so zoom 3, x 5, y 7 gives "3#5#7"; the separator keeps
        // 1,23 apart from 12,3.
        String identifier = "";

        identifier += info.getZoomLevel();
        identifier += "#";
        identifier += info.getX();
        identifier += "#";
        identifier += info.getY();

        return identifier;
    }

    /**
     * Indica el tamaño en bytes de los datos actualmente contenidos en la
     * entrada de entity.
     *
     * @return Número de bytes de los datos de la entrada de entity. Si esta
     * vacío, retorna 0.
     */
    public abstract int dataSize();

    /**
     * Obtener los datos de la entrada de entity.
     *
     * @return Datos contenidos. Si no existen datos, retorna null.
     */
    public abstract byte[] readData();

    /**
     * Escribe en la entrada de entity.
     *
     * @param data Nuevos datos a escribir.
     *
     * @return Número de bytes que fueron escritos.
     */
    public abstract int writeData(byte[] data);

    /**
     * Guarda el entity en la entrada de caché.
     *
     * @param data Datos binarios de la Tile a almacenar.
     *
     * @return Número de bytes que fueron escritos.
     */
    public int store(byte[] data) {
    	
        // Writing takes the exclusive lock, so readers and other writers wait until endWrite.
        this.beginWrite();

        // -1 is returned when writing is not permitted, the same value a failed write gives.
        int size = -1;

        if (writePermitted) {
            size = writeData(data);
        }

        this.endWrite();

        return size;
    }

    /**
     * Retorna el numero de referencias de la entrada de caché
     *
     * @return el numero de referencias.
     */
    public synchronized int getNumReferences() {
        return referenceCount;
    }

    /**
     * Agrega una referencia a la entrada. Este metodo debe ser llamado cuando
     * el entity de la entrada es requerida por un consumidor.
     */
    public synchronized void addReference() {
        referenceCount++;
    }

    /**
     * Libera una referencia de la entrada. Este metodo debera ser llamado cuando
     * un consumidor ya no necesite la entrada.
     */
    public synchronized void release() {
        referenceCount--;
    }

    /**
     * Informa al sistema que "se va a leer" el entity contenido en la entrada de entity,
     * informando del inicio de una lectura.
     */
    public final synchronized void beginRead() {
        /*
         * Una lectura se puede realizar si? 
         * - No hay escritores esperando ser atendido 
         * - No hay threads realizando una operación de escritura
         */

        boolean interrupted = false;
        while (waitingWriters > 0 || writerCount > 0) {
            try {
                // A waiting reader is woken by notifyAll from endRead or endWrite and checks the
                // condition again.
                wait();
            } catch (InterruptedException e) {
                // On interrupt the thread keeps waiting and the interrupt status is restored once
                // the read has begun, so the caller's endRead stays balanced.
                interrupted = true;
            }
        }

        // Waiting writers block new readers, so a steady stream of readers cannot starve a writer.
        readerCount++;
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Informa al sistema que "se ha dejado de leer" el entity contenido en la entrada de entity,
     * informando del fin de una lectura.
     */
    public final synchronized void endRead() {
        readerCount--;

        if (readerCount == 0) {
            // Only the last reader wakes the waiters, since a writer needs readerCount to be zero.
            notifyAll();
        }
    }

    /**
     * Obtiene el entity contenido en la entrada de entity.
     *
     * @return Data contenida en el entity. Si no existió data, retorna null.
     */
    public byte[] getTileData() {
        long tStart = System.nanoTime();

        this.beginRead();

        // readData runs under the shared read lock, so several threads may read at once.
        byte[] result = readData();

        this.endRead();

        long tFinish = System.nanoTime();

        String tITime = Thread.currentThread().getName() + " / " + (key) + " / ";
        tITime += "GET_TILE_DATA" + "(" + ")";
        tITime += " / " + ((tFinish - tStart) / 1E6f) + " ms";
        
        return result;
    }

    /**
     * Obtiene el tamaño en bytes del entity actualmente contenido en la entrada de entity.
     *
     * @return Tamaño en bytes. Si no existió data, retorna 0.
     */
    public int getTileDataSize() {
        this.beginRead();

        int size = dataSize();

        this.endRead();

        return size;
    }

    /**
     * Informa al sistema que "se va a escribir" en el entity contenido en la entrada de entity,
     * informando del inicio de una escritura.
     */
    public final synchronized void beginWrite() {
        /*
         * Una escritura se puede realizar si: 
         * - No hay lectores realizando lecturas
         * - No hay escritores que ya se encuentren escribiendo
         */
        waitingWriters++;
        boolean interrupted = false;

        // waitingWriters was raised first so that readers arriving now hold back while this writer
        // waits.
        while (readerCount > 0 || writerCount > 0) {
            try {
                wait();
            } catch (InterruptedException ie) {
                // On interrupt the thread keeps waiting and the interrupt status is restored once
                // the write has begun, so the caller's endWrite stays balanced.
                interrupted = true;
            }
        }

        waitingWriters--;
        writerCount++;
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Informa al sistema que "se ha dejado de escribir" en el entity contenido en la entrada de entity,
     * informando del fin de una escritura.
     */
    public final synchronized void endWrite() {
        writerCount--;
        // Both readers and writers may be waiting, so all are woken to check their conditions
        // again.
        notifyAll();
    }

    /**
     * Retorna la información de la tesela a la que se refiere esta entrada.
     *
     * @return TileInfo de la entrada.
     */
    public TileCoordinate getTileInfo() {
        return tileInfo;
    }
}
