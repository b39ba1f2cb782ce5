package app.tile.cache;

import app.tiles.TileCoordinate;
import app.tiles.TileException;
import app.tiles.TileMatrixSetInfo;
import app.tiles.TileProvider;
import map.tile.asset.ZxyFileTile;
import app.tile.cache.file.SplitFileTileCache;

/**
 * Implementación de un TileProvider que obtiene los datos a partir de un TileCache, y el entity a partir de otro
 * TileProvider que actua como fuente original (por ejemplo, desde Internet), con la posibilidad de guardar en caché estos
 * datos.
 *
 */
public class CachingTileFetcher extends TileProvider {

    /** Cache de entity. */
    public TileCache tileCache;
    /** TileProvider desde donde se obtiene el entity si no esta en caché. */
    public TileProvider nextTileFetcher;

    /**
     * Crea un nuevo CachingTileFetcher.
     *
     * @param aCache Cache de entity a utilizar.
     */
    public CachingTileFetcher(String identifier, TileMatrixSetInfo aTileMatrixSetInfo, TileCache aCache) {
        // The cache is set here; nextTileFetcher stays null until assigned, and while it is null a
        // miss just returns null.
        super(identifier, aTileMatrixSetInfo);
        this.tileCache = aCache;
    }

    public TileProvider getNextTileFetcher() {
        return nextTileFetcher;
    }

    @Override
    public byte[] fetchTile(TileCoordinate tileCoordinate) throws TileException {
    	
        byte[] info = null;

        TileCoordinate tileCoordinateToSearch = null;
        
        // Estas cachés usan el origen en la esquina inferior izquierda; el resto, en la superior izquierda
        if (tileCache instanceof ZxyFileTile || tileCache instanceof SplitFileTileCache)
        {
        	// The zoom level indexes getTileMatrixInfos() directly, so a zoom outside the array
        	// throws before the cache is touched.
        	tileCoordinateToSearch = tileMatrixSetInfo.getTileMatrixInfos()[tileCoordinate.getZoomLevel()].convertOrigin(tileCoordinate, "BOTTOM_LEFT_CORNER");
        }
        else
        {
        	// Convierto segun el origen del tile.
           tileCoordinateToSearch = tileMatrixSetInfo.getTileMatrixInfos()[tileCoordinate.getZoomLevel()].convertOrigin(tileCoordinate, "TOP_LEFT_CORNER");
        }
        
        // loadEntry adds a reference that releaseEntry drops; every load must be paired with a
        // release, or canRemove never lets the entry leave the map.
        info = tileCache.loadEntry(tileCoordinateToSearch).getTileData();
        tileCache.releaseEntry(tileCoordinateToSearch);
        // Si la data no esta en el caché, y existe un TileProviderFocus "acarreado", obtengo la data de dicho siguiente TileProviderFocus
        if (info == null && nextTileFetcher != null) {
            // The converted coordinate, not the caller's, is passed on, so the next fetcher
            // receives the cache's origin convention.
            info = nextTileFetcher.getTile(tileCoordinateToSearch);
            // Si existe data, la guardo en el caché de entity
            if (info != null) {
                // With no size limit nothing is reserved, so the store result is ignored and size
                // is not tracked.
                if (tileCache.maxSize == -1L) {
                    // Sin límite de tamaño: se guarda sin reservar espacio
                    tileCache.loadEntry(tileCoordinateToSearch).store(info);
                    tileCache.releaseEntry(tileCoordinateToSearch);
                } else if (tileCache.tryReserve(info.length)) {
                    // store returns the size of the file it replaced, 0 if new, or -1 on failure.
                    int written = tileCache.loadEntry(tileCoordinateToSearch).store(info);
                    // Se devuelve lo reservado si falló la escritura, o el tamaño del archivo reemplazado
                    if (written == -1) {
                        // The write failed, so the whole reservation is returned.
                        tileCache.releaseSize(info.length);
                    } else if (written > 0) {
                        // Replacing an existing file frees its old bytes: reserving 500 over a
                        // 300-byte file leaves a net 200 added to size.
                        tileCache.releaseSize(written);
                    }
                    tileCache.releaseEntry(tileCoordinateToSearch);
                }
            }
        }

        return info;
    }
    
    @Override
	public String toString() {
		String cadena = CachingTileFetcher.class.getSimpleName()+":\n";
		cadena += " - identificador: "+this.name+"\n";
		cadena += this.tileCache.toString();
		return cadena;
	}    
}
