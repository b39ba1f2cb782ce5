package com.android.gsl_map_lib.layer;

import android.os.Environment;

import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.Pixel;
import com.android.gsl_map_lib.Tile;
import com.android.gsl_map_lib.TileSet;
import com.android.gsl_map_lib.tile.WMSTile;

import app.welnetix.WmscSetup;
import app.tiles.TileMatrixInfo;
import app.tiles.TileMatrixSetInfo;
import app.tiles.TileProvider;
import app.tile.cache.CachingTileFetcher;
import map.tile.asset.TileMatrixFileTile;
import map.tile.asset.ZxyFileTile;
import app.tile.cache.file.SplitFileTileCache;
import app.tile.cache.file.StyledFileTileCache;
import app.tiles.wms.WmsTileProvider;

import java.util.ArrayList;
import java.util.HashMap;

public class WMSC extends WMS {
	public static final int HTTP_REQUESTER = 0;
	public static final int TILE_PROVIDER_REQUESTER = 1;
	public static final int SD_CARD_TILE_PROVIDER_REQUESTER = 2;
	public static final int TILE_PROVIDER_REQUESTER_ONLINE = 3;
	public static final int SD_CARD_TILE_PROVIDER_REQUESTER_ONLINE = 4;
	
	public ArrayList<TileSet> _tileSetList = new ArrayList<TileSet>(); //Tile sets this layer can switch between.
	public int _selectedTileSet = -1; //Indicates the currently applied tile set.
	public int _requesterType = HTTP_REQUESTER; //0 means the tile request is made using the http requester. 1 means the tile request is made using the TiL requester. 2 means the tile request is made using the SD card tiles.

	public String _tileMatrixSetInfoIdentifier = null; //Used exclusively by TiL, it is the _tileMatrixSetInfo identifier.
	public String _tileMatrixSetInfoTitle = null;		//Used exclusively by TiL, it is the _tileMatrixSetInfo title.
	public String _tileMatrixSetInfoStyle = "default"; //Used exclusively by TiL, it is the _tileMatrixSetInfo style.
	public String _tileMatrixSetInfoCRS = "EPSG:4326"; //Used exclusively by TiL, it is the _tileMatrixSetInfo projection code.
	public String _path = "tiles";							//Used by the offline tile requesters, it points at the root path containing the tiles of this layer.

	
	
	//*********************************************************************************************************************
	public WMSC(String typeName, String url) {
		super(typeName, url);
		init();
	}
	public WMSC(String typeName, String url, int requesterType) {
		super(typeName, url);
		_requesterType = requesterType;
		init();
	}
	public WMSC(String typeName, String url, ArrayList<String> layers, ArrayList<String> styles) {
		super(typeName, url, layers, styles);
		init();
	}
	public WMSC(String typeName, String url, ArrayList<String> layers, ArrayList<String> styles, int requesterType) {
		super(typeName, url, layers, styles);
		_requesterType = requesterType;
		init();
	}
	public WMSC(String typeName, String url, boolean singleTile) {
		super(typeName, url, singleTile);
		init();
	}
	public WMSC(String typeName, String url, boolean singleTile, int requesterType) {
		super(typeName, url, singleTile);
		_requesterType = requesterType;
		init();
	}
	public WMSC(String typeName, String url, boolean singleTile, ArrayList<String> layers, ArrayList<String> styles) {
		super(typeName, url, singleTile, layers, styles);
		init();
	}
	public WMSC(String typeName, String url, boolean singleTile, ArrayList<String> layers, ArrayList<String> styles, int requesterType) {
		super(typeName, url, singleTile, layers, styles);
		_requesterType = requesterType;
		init();
	}
	
	
	//*********************************************************************************************************************
	public void _initTileProvider_OfflineAssets_WMSC() {
		TileMatrixSetInfo tileMatrixSetInfo = _createTileMatrixSetInfo();
		ZxyFileTile fileTileProvider = new ZxyFileTile("0", 
														tileMatrixSetInfo, 
														false, 
														-1, 
														"tiles/WMSC", 
														getSelectedTileSet().getFormat(), 
														_map.getContext().getAssets());
		CachingTileFetcher cachingFileTileFetcher = new CachingTileFetcher("0", 
																		   tileMatrixSetInfo, 
																		   fileTileProvider);
		
		TileProvider[] tileProviders = new TileProvider[1];
		
		tileProviders[0] = cachingFileTileFetcher;

		//Configures the tile library with the previous providers.
		WmscSetup.configure(tileProviders);
	}	
	public void _initTileProvider_OfflineAssets_WMTS() {
		TileMatrixSetInfo tileMatrixSetInfo = _createTileMatrixSetInfo();
		TileMatrixFileTile fileTileProvider = new TileMatrixFileTile("0", 
															   tileMatrixSetInfo, 
															   false, 
															   -1, 
															   _path, 
															   getSelectedTileSet().getFormat(), 
															   _map.getContext().getAssets());
		CachingTileFetcher cachingFileTileFetcher = new CachingTileFetcher("0", 
																		   tileMatrixSetInfo, 
																		   fileTileProvider);
		
		TileProvider[] tileProviders = new TileProvider[1];
		
		tileProviders[0] = cachingFileTileFetcher;

		//Configures the tile library with the previous providers.
		WmscSetup.configure(tileProviders);
	}
	public void _initTileProvider_OfflineSD_WMSC() {
		TileMatrixSetInfo tileMatrixSetInfo = _createTileMatrixSetInfo();
		SplitFileTileCache fileTileProvider = new SplitFileTileCache(	"0", 
												 				tileMatrixSetInfo, 
												 				false, 
												 				-1, 
												 				Environment.getExternalStorageDirectory().getAbsolutePath() 
												 						+ "/tiles/WMSC",
												 				getSelectedTileSet().getFormat());
		CachingTileFetcher cachingFileTileFetcher = new CachingTileFetcher(	"0", 
																		  	tileMatrixSetInfo, 
																		  	fileTileProvider);
	
		TileProvider[] tileProviders = new TileProvider[1];
		
		tileProviders[0] = cachingFileTileFetcher;
	
		//Configures the tile library with the previous providers.
		WmscSetup.configure(tileProviders);
	}
	public void _initTileProvider_OfflineSD_WMTS() {
		TileMatrixSetInfo tileMatrixSetInfo = _createTileMatrixSetInfo();
		StyledFileTileCache fileTileProvider = new StyledFileTileCache("0", 
												 				tileMatrixSetInfo, 
												 				false, 
												 				-1, 
												 				Environment.getExternalStorageDirectory().getAbsolutePath() 
												 						+ "/" + _path,
												 				getSelectedTileSet().getFormat());
		CachingTileFetcher cachingFileTileFetcher = new CachingTileFetcher(	"0", 
																		  	tileMatrixSetInfo, 
																		  	fileTileProvider);
	
		TileProvider[] tileProviders = new TileProvider[1];
		
		tileProviders[0] = cachingFileTileFetcher;
	
		//Configures the tile library with the previous providers.
		WmscSetup.configure(tileProviders);
	}
	/**
	 * The SD cache has identifier "1" and chains to the WMS provider "0", so only the cache is
	 * registered and the WMS server is reached only through it.
	 */
	public void _initTileProvider_SDAndWMS() {
		TileMatrixSetInfo tileMatrixSetInfo = _createTileMatrixSetInfo();
		HashMap<String, String> parameters = new HashMap<>();
		parameters.put("LAYERS", getLayersNames());
		WmsTileProvider wmsTileProvider = new WmsTileProvider(	"0", 
																tileMatrixSetInfo, 
																_url, 
																parameters);
		StyledFileTileCache fileTileProvider = new StyledFileTileCache(	"1", 
																		tileMatrixSetInfo, 
																		false, 
																		-1, 
																		Environment.getExternalStorageDirectory().getAbsolutePath() 
																				+ "/" + _path,
																		getSelectedTileSet().getFormat());
		CachingTileFetcher cachingFileTileFetcher = new CachingTileFetcher(	"1", 
																		  	tileMatrixSetInfo, 
																		  	fileTileProvider);
	
		//Tiles missing on the SD card are requested from the WMS server.
		cachingFileTileFetcher.nextTileFetcher = wmsTileProvider;
		
		TileProvider[] tileProviders = new TileProvider[1];
		
		tileProviders[0] = cachingFileTileFetcher;
	
		//Configures the tile library with the previous providers.
		WmscSetup.configure(tileProviders);
	}
	public void _initTileProvider_OnlineWMS() {
		TileMatrixSetInfo tileMatrixSetInfo = _createTileMatrixSetInfo();
		HashMap<String, String> parameters = new HashMap<>();
		parameters.put("LAYERS", getLayersNames());
		WmsTileProvider wmsTileProvider = new WmsTileProvider(	"0", 
																tileMatrixSetInfo, 
																_url, 
																parameters);
	
		TileProvider[] tileProviders = new TileProvider[1];
		
		tileProviders[0] = wmsTileProvider;
	
		//Configures the tile library with the previous providers.
		WmscSetup.configure(tileProviders);
	}
	public TileMatrixSetInfo _createTileMatrixSetInfo() {
		// Builds one tile matrix per map zoom level, so the selected tile set must list at least
		// getNumZoomLevels() resolutions, or get(i) throws. The map resolution gives the scale and
		// the tile set resolution gives the pixel span.
		int numOfTileMatrix = _map.getNumZoomLevels();
		TileMatrixInfo[] tileMatrixInfoArray = new TileMatrixInfo[numOfTileMatrix];
		double worldWidth = _maxExtent.getMaxX() - _maxExtent.getMinX();
		double worldHeight = _maxExtent.getMaxY() - _maxExtent.getMinY();
		double resolution;
		
		for (int i = 0; i < numOfTileMatrix; i++) {
			resolution = getSelectedTileSet().getResolutionList().get(i);
			tileMatrixInfoArray[i] = new TileMatrixInfo("" + i, //identifier; A unambiguous name for this matrix
														i,//zoomLevel; A numeric representation of the distance from the map to the Earth.
														_map.getActualScaleFromResolution(_map.getResolutions().get(i)),
														resolution,//pixelSpan; Measurement for the zoom level.
														new double[] {_maxExtent.getMinX(), _maxExtent.getMaxY()}, //topLeftCorner; 
														_tileWidth, //tileWidth: Tiles are images. This parameter estipulates their width in pixels.
														_tileHeight,//tileHeight: This parameter estipulates the height of the tiles in pixels.
														(long)(worldWidth / (resolution * (double)_tileWidth)), //columns: This matrix has how many columns of tiles?
														(long)(worldHeight / (resolution * (double)_tileHeight)), //rows: This matrix has how many row of tiles?
														null);
		}

		//identifier: A unambiguous name for this matrix set.
		//title: A readable name for this matrix set.
		//layers: The names of the layers requested.
		//style: Which style are the tiles of this set using?
		//mimeType: In which mime type are the tiles of this set?
		//crs: In which projection system is this matrix set being used?
		//boundaries: The limits of this matrix set. The order it should come in is minX, minY, maxX, maxY.
		//tileMatrixInfoArray: An array with the information for each matrix in this set.
		
		String supportedMimeTypes = null;
		String tileFormat = getSelectedTileSet().getFormat();
		// JPEG is checked before PNG, so a format naming both maps to image/jpeg. A format naming
		// neither leaves the mime type null.
		if (tileFormat.toLowerCase().contains("jpeg") || tileFormat.toLowerCase().contains("jpg")) {
			supportedMimeTypes = "image/jpeg";
		}
		else {
		if (tileFormat.toLowerCase().contains("png")) {
				supportedMimeTypes = "image/png";
			}
		}
		
		//The asset tile requester uses the mime type with the slash replaced by an underscore.
		if (_requesterType == TILE_PROVIDER_REQUESTER) {
			// With a null mime type (neither jpeg nor png) this split throws for the asset
			// requester.
			String splittedString[] = supportedMimeTypes.split("/"); 
			// For example "image/png" becomes "image_png". Anything not split into exactly two
			// parts is kept unchanged.
			if (splittedString.length == 2) {
				supportedMimeTypes = splittedString[0] + "_" + splittedString[1];
			}
		}
		
		TileMatrixSetInfo tileMatrixSetInfo = new TileMatrixSetInfo(  getTileMatrixSetInfoIdentifier(), 
																	  getTileMatrixSetInfoTitle(), 
																	  getLayersNames(), 
																	  getTileMatrixSetInfoStyle(), 
																	  supportedMimeTypes, 
																	  null, 
																	  getTileMatrixSetInfoCRS(), 
																	  new double[] {_maxExtent.getMinX(), _maxExtent.getMinY(), _maxExtent.getMaxX(), _maxExtent.getMaxY()}, 
																	  null, 
																	  tileMatrixInfoArray);
		return tileMatrixSetInfo;
	}
	/**
	 * Stores the requester type and, for the provider-based types, configures the tile library and
	 * turns off the loading icon. TILE_PROVIDER_REQUESTER_ONLINE has no case here and falls to the
	 * default, so it ends up as HTTP_REQUESTER without a provider.
	 */
	public void _initRequesterType(int tilingModel) {
		switch (tilingModel) {
			case WMSC.HTTP_REQUESTER: {
				_requesterType = HTTP_REQUESTER;
			} break;
			case WMSC.TILE_PROVIDER_REQUESTER: {
				_requesterType = TILE_PROVIDER_REQUESTER;
				_initTileProvider();
				setActiveLoadingIconControl(false);
			} break;
			case WMSC.SD_CARD_TILE_PROVIDER_REQUESTER_ONLINE: {
				_requesterType = SD_CARD_TILE_PROVIDER_REQUESTER_ONLINE;
				_initTileProvider();
				setActiveLoadingIconControl(false);
			} break;
			case WMSC.SD_CARD_TILE_PROVIDER_REQUESTER: {
				_requesterType = SD_CARD_TILE_PROVIDER_REQUESTER;
				_initTileProvider();
				setActiveLoadingIconControl(false);
			} break;
			default: {
				_requesterType = HTTP_REQUESTER;
			} break;
		}
	}
	/**
	 * Values 0 to 4 match the requester constants. Each branch replaces the whole provider
	 * configuration through WmscSetup.configure.
	 */
	public void _initTileProvider() {
		switch (_requesterType) {
		case 0:
			break;
		case 1:
			_initTileProvider_OfflineAssets_WMTS();
			break;
		case 2:
			_initTileProvider_OfflineSD_WMTS();
			break;
		case 3:
			_initTileProvider_OnlineWMS();
			break;
		case 4:
			_initTileProvider_SDAndWMS();
			break;
		default:
			break;
		}
	}
	
	/**
	 * The first tile set added becomes selected and is applied right away. Later additions do not
	 * change the selection.
	 */
	public void addTileSet(TileSet tileSet) {
		_tileSetList.add(tileSet);
		if (_tileSetList.size() == 1) {
			setSelectedTileSet(0);
		}
	}
	/**
	 * The given list is taken by reference, not copied, so later changes by the caller affect this
	 * layer. setSelectedTileSet(-1) is ignored, so an empty list keeps the old index, and
	 * getSelectedTileSet then returns null.
	 */
	public void addTileSetList(ArrayList<TileSet> tileSetList) {
		_tileSetList.clear();
		_tileSetList = tileSetList;
		if (tileSetList.size() > 0) {
			setSelectedTileSet(0);
		}
		else {
			setSelectedTileSet(-1);
		}
	}
	/**
	 * Requires a selected tile set, or it throws on null. Extent, projection, format and tile size
	 * are set before the map resolutions. Re-setting the map's own extent makes the map re-fit the
	 * view to the new resolutions.
	 */
	public void applySelectedTileSet() {
		Map map = getMap();
		TileSet tileSet = getSelectedTileSet();
		setMaxExtent(tileSet.getMaxExtent());
		changeProjection(tileSet.getProjection());
		setRequestParam("FORMAT", tileSet.getFormat());
		_tileWidth = tileSet.getTileWidth();
		_tileHeight = tileSet.getTileHeight();
		if (map != null) {
			map.setResolutions(tileSet.getResolutionList());
			if (map.getExtent() != null) {
				map.setExtent(map.getExtent());
			}
		}
	}
	public int getNumTileSets() {
		return _tileSetList.size();
	}

	public String getPath() {
		return _path;
	}

	public int getRequesterType() {
		return _requesterType;
	}

	public TileSet getSelectedTileSet() {
		if (_selectedTileSet >= 0 && _selectedTileSet < _tileSetList.size()){
			return _tileSetList.get(_selectedTileSet);
		}
		else {
			return null;
		}
	}

	public String getTileMatrixSetInfoCRS() {
		return _tileMatrixSetInfoCRS;
	}

	public String getTileMatrixSetInfoIdentifier() {
		return _tileMatrixSetInfoIdentifier;
	}

	public String getTileMatrixSetInfoStyle() {
		return _tileMatrixSetInfoStyle;
	}

	public String getTileMatrixSetInfoTitle() {
		return _tileMatrixSetInfoTitle;
	}
	
	public TileSet getTileSet(int tileSetIndex) {
		return _tileSetList.get(tileSetIndex);
	}
	
	
	@Override
	public void init() {
		setType("WMSC");
		setIsBaseLayer(true);
		// The default identifier depends on the type, so setType must run first.
		_tileMatrixSetInfoIdentifier = getType() + "_" + getName() + "_tileSetInfoID";
	}
	@Override
	public void initPreloadTileMatrix(Extent extent, int zoomLevel) {
		preloadZoomLevel = zoomLevel;
		preloadExtent = extent;
		
		// At least enough rows and columns to cover the view plus one extra tile and the buffer on
		// each side. For a 500-pixel-high map with 256-pixel tiles and buffer 1, this is 1 + 4 = 5
		// rows, because integer division happens before the ceil.
		int minPreloadTileMatrixRows = (int)Math.ceil(getMap().getHeight() / _tileHeight) + (_buffer + 1) * 2;
		int minPreloadTileMatrixColumns = (int)Math.ceil(getMap().getWidth() / _tileWidth) + (_buffer + 1) * 2;
		Extent maxExtent = _maxExtent;
		Extent preloadExtent = this.preloadExtent;
		
		
		double resolution = getMap().getResolutions().get(zoomLevel);
		double tileWidthMaxExtent = _tileWidth * resolution;
		double tileHeightMaxExtent = _tileHeight * resolution;
		// Fractional column of the preload extent's left side
		double columnPosition = (preloadExtent.getMinX() - maxExtent.getMinX()) / tileWidthMaxExtent;
		double tileMatrixColumn = Math.floor(columnPosition) - _buffer;
		double leftExtent = tileMatrixColumn * tileWidthMaxExtent + maxExtent.getMinX();
		// Fractional row of the preload extent's top side
		double rowPosition = (preloadExtent.getMaxY() - (maxExtent.getMinY() + tileHeightMaxExtent)) / tileHeightMaxExtent;
		double tileMatrixRow = Math.ceil(rowPosition) + _buffer;
		double tileMatrixTop = tileMatrixRow * tileHeightMaxExtent + maxExtent.getMinY();
		// Only Pixel
		double x = -(columnPosition - tileMatrixColumn) * _tileWidth;
		int firstRowY = (int)(-(tileMatrixRow - rowPosition) * _tileHeight);
		
		// Clear clean old Tiles
		if (_preloadTileMatrix.size() > 0) {
			_preloadTileMatrix.clear();
		}
		
		//Copy Now Tiles to fill PreloadTileMatrix
		Tile tile = null;
		Tile preloadTile = null;
		int colSize = getNumTileMatrixColumns();
		for (int cSize = 0; cSize < colSize; cSize++) {
			_preloadTileMatrix.add(new ArrayList<Tile>());
			int rowSize = getNumTileMatrixRows();
			for (int rSize = 0; rSize < rowSize; rSize++) {
				tile = new Tile(null);
				tile.copyWMSTile(((WMSTile)getTile(rSize, cSize)));
				_preloadTileMatrix.get(cSize).add(tile);
			}
		}
		
		// Get All Map Tile and move to Preload Tile, column by column
		int column = 0;
		// Walks down each column until it is below the buffered bottom with enough rows, then
		// moves right. It stops only when both the right edge and the minimum column count are
		// met.
		while (true) {
			int nextColumn = column + 1;
			ArrayList<Tile> columnTiles;
			if (column < _preloadTileMatrix.size()) {
				// Removing and reinserting at the same index keeps the column position while a
				// null entry is replaced by an empty list.
				columnTiles = _preloadTileMatrix.remove(column);
				if (columnTiles == null) {
					columnTiles = new ArrayList<Tile>();
				}
			}
			else {
				columnTiles = new ArrayList<Tile>();
			}
			_preloadTileMatrix.add(column, columnTiles);
			double y = firstRowY;
			double topExtent = tileMatrixTop;
			int row = 0;
			while (true) {
				double rightExtent = leftExtent + tileWidthMaxExtent;
				Extent tileExtent = new Extent(leftExtent, topExtent, rightExtent, topExtent + tileHeightMaxExtent, getProjection());
				
				// Pixel in Preload
				Pixel pixel = new Pixel((int)x, (int)y);
				int nextRow = row + 1;
				
				// Grows the preload matrix when the walk goes past the snapshot size.
				if (row >= columnTiles.size() || columnTiles.get(row) == null) {
					addPreloadTile(column, row);
				}

				// Preload Tile move
				preloadTile = getPreloadTile(column, row);
				preloadTile.clear();
				preloadTile.moveTo(tileExtent, pixel);
				topExtent -= tileHeightMaxExtent;
				y += _tileHeight;
				// Validate Bottom
				if (!(topExtent >= (preloadExtent.getMinY() // Minimum Y position
						- (_buffer * tileHeightMaxExtent))) // Buffered bottom
						&& (nextRow >= minPreloadTileMatrixRows)) { // Minimum numbers of rows loaded
					x += _tileWidth;
					// Validate Right
					if (!(rightExtent <= ((_buffer * tileWidthMaxExtent) //Buffered right
							+ preloadExtent.getMaxX())) //Maximun X position
							&& (nextColumn >= minPreloadTileMatrixColumns)) { //Minimum number of columns loaded
						// End method copy
						// clear tile matrix for preload and copy from preload!!
						removePreloadExcessTiles(nextColumn, nextRow); // Remove every tile that it is outside the buffered boundaries.
						int colSizePre = getNumTileMatrixColumns();
						Tile tilePre = null;
						Tile tilePreload = null;
						for (int cSizePre = 0; cSizePre < colSizePre; cSizePre++) {
							int rowSizePre = getNumTileMatrixRows();
							for (int rSizePre = 0; rSizePre < rowSizePre; rSizePre++) {
								tilePre = _tileMatrix.get(cSizePre).get(rSizePre);
								tilePreload = getPreloadTile(cSizePre, rSizePre);
								tilePre.preloadTile(tilePreload.getExtent(), tilePreload.getWidth(), tilePreload.getHeight(), tilePreload.getPixel());
							}
						}
						return;
					}
					// Continue loading with the next column
					column = nextColumn;
					leftExtent = rightExtent;
					break;
				}
				row = nextRow;
			}
		}
	}

	//Sobrecarga--------------------------------------------------------------------------------------------------
	@Override
	public void setMap(Map map) {
		// The tile set must be applied after the map is set, because it pushes resolutions to the
		// map, and before the requester setup, which reads the map's zoom levels and context.
		super.setMap(map);
		if (getSelectedTileSet() != null) {
			applySelectedTileSet();
			_initRequesterType(_requesterType);
		}
	}
	public void setPath(String path) {
		_path = path;
	}

	public void setSelectedTileSet(int tileSetIndex) {
		// Out-of-range indexes, including -1, are silently ignored.
		if (tileSetIndex >= 0 && tileSetIndex < _tileSetList.size()){
			_selectedTileSet = tileSetIndex;
			applySelectedTileSet();
		}
	}

	public void setTileMatrixSetInfoCRS(String TiLCRS) {
		_tileMatrixSetInfoCRS = TiLCRS;
	}
	public void setTileMatrixSetInfoIdentifier(String TiLIdentifier) {
		_tileMatrixSetInfoIdentifier = TiLIdentifier;
	}
	public void setTileMatrixSetInfoStyle(String TiLStyle) {
		_tileMatrixSetInfoStyle = TiLStyle;
	}
	public void setTileMatrixSetInfoTitle(String TiLTitle) {
		_tileMatrixSetInfoTitle = TiLTitle;
	}
}
