/*
 * Lays out and loads the tiles of a gridded layer. initTileMatrix aligns tile boundaries to the
 * max extent, or to the view when there is none, and sizes the grid to cover the view plus _buffer
 * tiles. It reuses or creates tiles, moves each to its extent and pixel offset, and destroys
 * leftovers. spiralTileLoad then updates the tiles from the centre outwards. Drawing walks the
 * same column-major matrix. The preload matrix has its own add and trim methods but is only filled
 * by callers.
 */
package com.android.gsl_map_lib.layer;

import android.graphics.Canvas;
import android.graphics.Matrix;

import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.Pixel;
import com.android.gsl_map_lib.Tile;

import java.util.ArrayList;

/**
 * Layer drawn as a grid of tiles that covers the map view plus _buffer tiles on each side. The
 * grid is kept as columns of tiles: _tileMatrix.get(col).get(row), rows from top to bottom. Each
 * refresh moves the tiles to their new places and loads them from the center of the view outwards.
 */
public class Grid extends Layer {

	public int _buffer = 0;										// Extra tiles around the view, on each side

	public int _tileWidth = 256;								// Tile width in pixels

	public int _tileHeight = 256;								// Tile height in pixels

	public boolean _singleTile = false;							// One tile for the whole view

	public boolean _clearOnRefresh = true;						// Tiles drop their image when the grid moves

	public ArrayList<ArrayList<Tile>> _tileMatrix = new ArrayList<ArrayList<Tile>>();

	public ArrayList<ArrayList<Tile>> _preloadTileMatrix = new ArrayList<ArrayList<Tile>>();

	public Extent preloadExtent = null;

	public int preloadZoomLevel = -1;

	// Constructor
	public Grid(String name) {
		super(name);
	}

	// Constructor
	public Grid(String name, boolean isBaseLayer) {
		super(name);
		setIsBaseLayer(isBaseLayer);
	}

	// Add the preload tile at the given grid place
	public void addPreloadTile(int col, int row) {
		// Preload tiles are built with the plain size constructor, not through createTile.
		_putTile(_preloadTileMatrix, col, row, new Tile(_tileWidth, _tileHeight, this));
	}

	/**
	 * Creates the tile for the grid place, with the grid's tile size.
	 */
	public void addTile(int col, int row) {
		// The Pixel(0, 0) is only a starting value; initTileMatrix sets the real offset through
		// moveTo.
		Tile tile = createTile(col, row, new Pixel(0, 0));
		tile.setSize(_tileWidth, _tileHeight);
		tile.setPosition(col, row);
		_putTile(_tileMatrix, col, row, tile);
	}

	// Stores the tile at its place, growing the matrix as needed
	public void _putTile(ArrayList<ArrayList<Tile>> matrix, int col, int row, Tile tile) {
		// Missing columns and rows are padded with null so get(col).get(row) is valid. For
		// example, placing row 2 in an empty column gives null, null, tile.
		while (matrix.size() <= col)
			matrix.add(new ArrayList<Tile>());
		ArrayList<Tile> column = matrix.get(col);
		while (column.size() < row)
			column.add(null);
		if (row < column.size())
			column.set(row, tile);
		else
			column.add(tile);
	}

	// Creates a tile of this layer (subclasses create their own tile types)
	public Tile createTile(int col, int row, Pixel pixel) {
		return new Tile(_tileWidth, _tileHeight, pixel, this);
	}

	@Override
	public void destroy() {
		// Passing zero counts destroys every tile and empties the matrix.
		removeExcessTiles(0, 0);
		_preloadTileMatrix.clear();
		super.destroy();
	}

	// Draw the tiles
	@Override
	public void draw(Canvas canvas, int offsetX, int offsetY) {
		// The parent draw runs even when the tiles are then skipped.
		super.draw(canvas, offsetX, offsetY);
		if (!_visibility || !inRange)
			return;
		for (int col = 0; col < _tileMatrix.size(); col++) {
			ArrayList<Tile> column = _tileMatrix.get(col);
			for (int row = 0; row < column.size(); row++) {
				if (column.get(row) != null)
					column.get(row).draw(canvas, offsetX, offsetY);
			}
		}
	}

	// Draw the tiles transformed by the matrix
	@Override
	public void draw(Canvas canvas, int offsetX, int offsetY, Matrix matrix) {
		// save and restore keep the matrix from reaching what is drawn after this layer.
		canvas.save();
		if (matrix != null)
			canvas.concat(matrix);
		draw(canvas, offsetX, offsetY);
		canvas.restore();
	}

	public boolean getClearOnRefresh() {
		return _clearOnRefresh;
	}

	public int getNumTileMatrixColumns() {
		return _tileMatrix.size();
	}

	public int getNumTileMatrixRows() {
		// The row count is read from column 0 alone, so it assumes every column has equal height.
		return _tileMatrix.size() > 0 ? _tileMatrix.get(0).size() : 0;
	}

	public Tile getPreloadTile(int col, int row) {
		// There are no bounds checks: indexes outside the matrix throw.
		return _preloadTileMatrix.get(col).get(row);
	}

	public Tile getTile(int col, int row) {
		return _tileMatrix.get(col).get(row);
	}

	/**
	 * Builds the grid for the map view: the first column and row start on the tile boundaries of
	 * the max extent (or of the view when there is none), _buffer tiles out of the view.
	 */
	public void initTileMatrix() {
		initTileMatrix(getMap().getExtent());
	}

	// Builds the grid for the given extent
	private void initTileMatrix(Extent viewExtent) {
		setExtent(viewExtent);
		Extent extent = getExtent();
		// Aligning to the max extent's top-left corner keeps tile boundaries fixed while the view
		// pans.
		Extent origin = _maxExtent != null ? _maxExtent : extent;
		double resolution = getMap().getResolution();
		double tileSpanX = _tileWidth * resolution;
		double tileSpanY = _tileHeight * resolution;
		// With resolution 10 and 256-pixel tiles, the span is 2560 units. A view minX of 6000 from
		// an origin of 0 gives colOffset 2.34375, and with _buffer 1, startCol is 1.
		double colOffset = (extent.getMinX() - origin.getMinX()) / tileSpanX;
		double startCol = Math.floor(colOffset) - _buffer;
		double rowOffset = (origin.getMaxY() - extent.getMaxY()) / tileSpanY;
		double startRow = Math.floor(rowOffset) - _buffer;
		// With a view maxX of 12000, this gives 4.6875 + 1 - 1, rounded up to 5 columns. Grid
		// columns 1 to 5 then span 2560 to 15360 units.
		int cols = (int) Math.ceil((extent.getMaxX() - origin.getMinX()) / tileSpanX + _buffer - startCol);
		int rows = (int) Math.ceil((origin.getMaxY() - extent.getMinY()) / tileSpanY + _buffer - startRow);
		for (int col = 0; col < cols; col++) {
			for (int row = 0; row < rows; row++) {
				double left = origin.getMinX() + (startCol + col) * tileSpanX;
				double top = origin.getMaxY() - (startRow + row) * tileSpanY;
				// Existing tiles are reused, and only empty places get a new tile.
				if (col >= _tileMatrix.size() || row >= _tileMatrix.get(col).size() || _tileMatrix.get(col).get(row) == null)
					addTile(col, row);
				Tile tile = getTile(col, row);
				tile.setPosition(col, row);
				// Clearing drops the old image so a moved tile does not show stale content.
				if (getClearOnRefresh())
					tile.clear();
				tile.moveTo(new Extent(left, top - tileSpanY, left + tileSpanX, top, getProjection()),
						new Pixel((int) Math.round((startCol + col - colOffset) * _tileWidth), (int) Math.round((startRow + row - rowOffset) * _tileHeight)));
			}
		}
		// Tiles left over from a larger earlier grid are destroyed before loading starts.
		removeExcessTiles(cols, rows);
		spiralTileLoad();
	}

	/**
	 * Remembers the extent and zoom level to preload; layers that preload tiles build their
	 * preload grid from them.
	 */
	public void initPreloadTileMatrix(Extent extent, int zoomLevel) {
		// Only the values are stored; no preload grid is built here.
		preloadExtent = extent;
		preloadZoomLevel = zoomLevel;
	}

	/**
	 * True when every tile of the grid has its image.
	 */
	@Override
	public boolean isLoaded() {
		for (int col = 0; col < _tileMatrix.size(); col++) {
			ArrayList<Tile> column = _tileMatrix.get(col);
			for (int row = 0; row < column.size(); row++) {
				// Null places are ignored, so an empty grid counts as loaded.
				if (column.get(row) != null && !column.get(row).isLoaded())
					return false;
			}
		}
		return true;
	}

	public boolean isSingleTile() {
		return _singleTile;
	}

	// Places the grid again for the given extent
	public void moveGriddedTiles(Extent extent) {
		setExtent(extent);
		initTileMatrix(extent);
	}

	/**
	 * Rebuilds the grid for the current view, unless the map has no view yet or its requests
	 * disabled, or the layer is hidden or out of range.
	 */
	@Override
	public void refresh() {
		// Without a map extent there is nothing to lay the grid over, so the rebuild waits.
		if (_map != null && _map._doRequests && _visibility && inRange && _map.getExtent() != null)
			initTileMatrix();
	}

	/**
	 * Destroys the tiles at or past the given column and row counts.
	 */
	public void removeExcessTiles(int cols, int rows) {
		_removeExcess(_tileMatrix, cols, rows);
	}

	public void removePreloadExcessTiles(int cols, int rows) {
		_removeExcess(_preloadTileMatrix, cols, rows);
	}

	public void _removeExcess(ArrayList<ArrayList<Tile>> matrix, int cols, int rows) {
		// Trailing columns go first, then every remaining column is cut to the row count, and each
		// removed tile is destroyed.
		while (matrix.size() > cols) {
			ArrayList<Tile> column = matrix.remove(matrix.size() - 1);
			for (int row = 0; row < column.size(); row++) {
				if (column.get(row) != null)
					column.get(row).destroyTile();
			}
		}
		for (int col = 0; col < matrix.size(); col++) {
			ArrayList<Tile> column = matrix.get(col);
			while (column.size() > rows) {
				Tile tile = column.remove(column.size() - 1);
				if (tile != null)
					tile.destroyTile();
			}
		}
	}

	public void setBuffer(int buffer) {
		_buffer = buffer;
	}

	/**
	 * Updates (so loads) the tiles walking the grid in a spiral, from the center tile outwards.
	 */
	public void spiralTileLoad() {
		// The walk moves clockwise from the top-left corner and turns whenever it is blocked,
		// ending after four turns in a row find no new place. On a 3x3 grid it visits the edge
		// ring and ends at the centre (1,1). Prepending each tile reverses that order, so the
		// centre loads first and the top-left tile last.
		int cols = _tileMatrix.size();
		int rows = getNumTileMatrixRows();
		boolean[][] queued = new boolean[cols][rows];
		ArrayList<Tile> queue = new ArrayList<Tile>();
		// Directions: right, down, left, up. The walk starts left of the top left tile.
		int[] dCol = {1, 0, -1, 0};
		int[] dRow = {0, 1, 0, -1};
		int col = -1;
		int row = 0;
		int direction = 0;
		int directionsTried = 0;
		while (directionsTried < 4) {
			int testCol = col + dCol[direction];
			int testRow = row + dRow[direction];
			if (testCol >= 0 && testCol < cols && testRow >= 0 && testRow < rows
					&& testRow < _tileMatrix.get(testCol).size() && !queued[testCol][testRow]) {
				queued[testCol][testRow] = true;
				// The walk goes inwards, so each tile goes before the ones found earlier
				queue.add(0, _tileMatrix.get(testCol).get(testRow));
				col = testCol;
				row = testRow;
				directionsTried = 0;
			}
			else {
				direction = (direction + 1) % 4;
				directionsTried++;
			}
		}
		for (int i = 0; i < queue.size(); i++) {
			// Empty places are skipped.
			if (queue.get(i) != null)
				queue.get(i).update();
		}
	}
}
