/*
 * Keeps the previous tile image on screen while the tile reloads. update copies the displayed
 * graphic together with the extent it was loaded for. While the tile has no image, draw stretches
 * that copy over the area the recorded extent projects to in the current view. setGraphicObject
 * discards the copy as soon as a real bitmap arrives, and _loadedExtent links these steps.
 */
package com.android.gsl_map_lib.tile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.GraphicObject;
import com.android.gsl_map_lib.Pixel;
import com.android.gsl_map_lib.layer.WMS;

/**
 * WMS tile for the "resize" transition effect: when the tile is requested again (after a zoom or a
 * move) it keeps a copy of its last image and draws it, stretched over the area that image covers
 * in the current view, until the new image arrives.
 */
public class ResizeTransitionWMSTile extends WMSTile {

	/**
	 * Last image shown, kept while the new one loads
	 */
	public GraphicObject _transitionGraphic = null;

	/**
	 * Extent covered by the transition image
	 */
	public Extent _transitionExtent = null;

	/**
	 * Extent covered by the image on display
	 */
	public Extent _loadedExtent = null;

	public ResizeTransitionWMSTile(int colIndex, int rowIndex, Pixel pix, WMS layer) {
		super(colIndex, rowIndex, pix, layer);
	}

	public void clearTransition() {
		if (_transitionGraphic != null)
			_transitionGraphic.clear(true);
		_transitionGraphic = null;
		_transitionExtent = null;
	}

	@Override
	public void destroyTile() {
		clearTransition();
		super.destroyTile();
	}

	/**
	 * Without an image of its own, the tile draws the transition image where its extent falls now.
	 */
	@Override
	public void draw(Canvas g, int width, int height) {
		super.draw(g, width, height);
		// The preview needs every piece: no current image, a copy with its extent, and a layer
		// attached to a map for projecting coordinates.
		if (getGraphicObject() == null && _transitionGraphic != null && _transitionExtent != null
				&& getLayer() != null && getLayer().getMap() != null) {
			Bitmap bitmap = _transitionGraphic.getGraphic();
			if (bitmap == null || bitmap.isRecycled())
				return;
			Extent e = _transitionExtent;
			// The top left corner is taken from (minX, maxY) and the bottom right from (maxX,
			// minY), so larger Y values are placed higher on the screen.
			int[] topLeft = getLayer().getMap().getPixelFromCoordArray(e.getMinX(), e.getMaxY(), e.getProjection());
			int[] bottomRight = getLayer().getMap().getPixelFromCoordArray(e.getMaxX(), e.getMinY(), e.getProjection());
			// After a zoom the rectangle can be larger or smaller than the tile, which produces
			// the stretched preview.
			g.drawBitmap(bitmap, null, new Rect(topLeft[0] + _dispX, topLeft[1] + _dispY, bottomRight[0] + _dispX, bottomRight[1] + _dispY), null);
		}
	}

	@Override
	public void setGraphicObject(Bitmap bmImg, boolean raiseEvents) {
		super.setGraphicObject(bmImg, raiseEvents);
		if (bmImg != null) {
			// The extent is cloned, so later changes to the tile extent do not move the recorded
			// one. A null bitmap leaves both the recorded extent and the transition untouched.
			_loadedExtent = getExtent() != null ? getExtent().clone() : null;
			clearTransition();
		}
	}

	/**
	 * Keeps a copy of the current image before the new request drops it.
	 */
	@Override
	public void update() {
		// The copy is made before super.update, which may drop the current graphic. It requires a
		// bitmap and a recorded extent, so a tile that never loaded keeps no preview.
		if (!_isLoaded && getGraphicObject() != null && getGraphicObject().getGraphic() != null && _loadedExtent != null) {
			clearTransition();
			_transitionGraphic = getGraphicObject().copy();
			// The copy is paired with the extent of the image it came from, not with the tile's
			// current extent.
			_transitionExtent = _loadedExtent;
		}
		super.update();
	}
}
