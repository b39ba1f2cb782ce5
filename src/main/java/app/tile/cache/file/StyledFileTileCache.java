package app.tile.cache.file;

import app.tiles.TileCoordinate;
import app.tiles.TileMatrixSetInfo;

/**
 * Implementación de la TileCache utilizando el sistema de archivos del
 * dispositivo como medio de almacenamiento.
 * 
 */
public class StyledFileTileCache extends FileTileCache {

	/**
	 * Crea un nuevo File Tile Cache con el nombre, tileMatrix, modo de escritura de datos y tamaño
	 * máximo del disco indicados. En todos los casos se creará la estructura
	 * necesaria para iniciar el funcionamiento del cache
	 * 
	 * @param name
	 *            Nombre a utilizar por el cache.
	 * @param aTileMatrixSetInfo
	 *            tileMatrixSet a utilizar por el cache.
	 * @param writePermission
	 *            Especifica si se pueden almacenar datos.
	 * @param maxSize
	 *            Tamaño máximo del cache.
	 * @param path
	 *            dirección base donde se alojara la cache.
	 */
	public StyledFileTileCache(String name, TileMatrixSetInfo aTileMatrixSetInfo, boolean writePermission, long maxSize, String path, String extension) {
		super(name, aTileMatrixSetInfo, writePermission, maxSize, path, extension);
		 
		// Each layer, style, dimension value, format and set identifier gets its own directory, so
		// their tiles never mix.
		this.directory += ("/" + aTileMatrixSetInfo.getLayer()+ "/" + aTileMatrixSetInfo.getStyle());
		
		for (int i = 0; i < aTileMatrixSetInfo.getDimensions().length; i++) {
			
			this.directory += ("/" +  aTileMatrixSetInfo.getDimensions()[i][1]);
			
		}
		
		// A "/" in the format would create an extra directory level, so it is replaced with "_".
		this.directory += ("/" +  aTileMatrixSetInfo.getFormat().replace("/", "_"));
		
		this.directory += ("/" +  aTileMatrixSetInfo.getIdentifier());
	}

	

	@Override
	public String buildPath(TileCoordinate tInfo) {
		int zoom = tInfo.getZoomLevel();
		long col = tInfo.getX();
		long row = tInfo.getY();
		
		String ruta = this.directory + "/";		
		
		
		// The zoom level indexes the matrix infos directly, and the matrix identifier, not the
		// number, names the directory.
		ruta += this.tileMatrixSetInfo.getTileMatrixInfos()[zoom].getIdentifier() + "/";

		// The rows become directories and the columns file names, with no splitting, so a large
		// level puts many files in one directory.
		ruta += row + "/";
		ruta += col + ".";				
		
		ruta += extension;
		
		return ruta;
	}

}
