/*
 * Draws a single bitmap, held in a GraphicObject, stretched over the tile width and height at the
 * tile pixel plus the tile displacement. setGraphicObject creates or reuses the graphic object and
 * marks the tile loaded. clear and destroyTile drop it, while hide, show and setPixel keep it in
 * step with the tile.
 */
package com.android.gsl_map_lib.tile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.android.gsl_map_lib.GraphicObject;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.Pixel;
import com.android.gsl_map_lib.Tile;

/**
 * Tile showing one image, stretched to the tile size, with its top left corner on the tile pixel.
 * The image belongs to the caller: clearing the tile does not recycle it.
 */
public class ImageTile extends Tile {

	/**
	 * Tile graphic object
	 */
	public GraphicObject _graphicObject = null;

	public ImageTile(int width, int height, Pixel pixel, Layer layer) {
		super(width, height, pixel, layer);
	}

	public ImageTile(Pixel pixel, Layer layer) {
		super(pixel, layer);
	}

	public ImageTile(Layer layer) {
		super(layer);
	}

	public ImageTile(int width, int height, Layer layer) {
		super(width, height, layer);
	}

	@Override
	public void clear() {
		super.clear();
		if (_graphicObject != null) {
			_graphicObject.clear(false);
			// Nulling the field makes draw and getGraphicObject treat the tile as empty from now
			// on.
			_graphicObject = null;
		}
	}

	@Override
	public void destroyTile() {
		clear();
		super.destroyTile();
	}

	/**
	 * Draws the image in the tile rectangle, moved by the displacement.
	 */
	@Override
	public void draw(Canvas canvas, int dispX, int dispY) {
		super.draw(canvas, dispX, dispY);
		GraphicObject go = getGraphicObject();
		// Nothing is drawn when the tile or its graphic object is hidden, or when the tile has no
		// pixel yet.
		if (go == null || !go.getVisibility() || !_visibility || _pixel == null)
			return;
		Bitmap bitmap = go.getGraphic();
		if (bitmap != null && !bitmap.isRecycled()) {
			// The offset comes from the _dispX/_dispY fields, not the arguments. For example,
			// pixel (256, 0) with _dispX 10 and a 256-wide tile gives left 266 and right 522.
			int left = _pixel.getX() + _dispX;
			int top = _pixel.getY() + _dispY;
			canvas.drawBitmap(bitmap, null, new Rect(left, top, left + _tileWidth, top + _tileHeight), null);
		}
	}

	@Override
	public void draw(Canvas canvas, int dispX, int dispY, Matrix matrix) {
		// save and restore confine the matrix to this tile, so later drawing sees the canvas
		// unchanged.
		canvas.save();
		if (matrix != null)
			canvas.concat(matrix);
		draw(canvas, dispX, dispY);
		canvas.restore();
	}

	public GraphicObject getGraphicObject() {
		return _graphicObject;
	}

	/**
	 * Shows the image; null removes the current one.
	 */
	public void setGraphicObject(Bitmap bitmap) {
		if (bitmap == null) {
			clear();
			return;
		}
		if (_graphicObject != null)
			_graphicObject.setBitmap(bitmap, false);
		else
			_graphicObject = new GraphicObject(bitmap, _pixel != null ? _pixel.getX() : 0, _pixel != null ? _pixel.getY() : 0);
		// Visibility follows the tile's, so an image set on a hidden tile stays hidden. _isLoaded
		// becomes true only for a non-null bitmap.
		_graphicObject.setVisibility(_visibility);
		_isLoaded = true;
	}

	@Override
	public void setPixel(Pixel pixel) {
		super.setPixel(pixel);
		// A null pixel leaves the graphic object at its old position.
		if (_graphicObject != null && pixel != null)
			_graphicObject.setPixel(pixel);
	}

	@Override
	public void hide() {
		super.hide();
		if (_graphicObject != null)
			_graphicObject.setVisibility(false);
	}

	@Override
	public void show() {
		super.show();
		if (_graphicObject != null)
			_graphicObject.setVisibility(true);
	}
}
