/*
 * Models one rectangular map tile of a layer: its grid row and column, its pixel origin and size,
 * its geographic extent, its resolution and its load state. draw records the offset it is given
 * unless drawing is blocked, and getX and getY add that offset to the pixel origin. Repositioning
 * through setPixel or moveTo clears the offset. moveTo and setExtent also mark the tile as not
 * loaded, so it needs content for its new area.
 */
package com.android.gsl_map_lib;

import android.graphics.Canvas;
import android.graphics.Matrix;

import com.android.gsl_map_lib.tile.WMSTile;

/**  Define el elemento basico de una capa de la aplicacion. Tiene una posicion y dimensiones fisicas,
 * y puede pertenecer a una capa.
 *
 * */
public class Tile implements ActionListener {

    /**
     * Owning layer; update reads the map resolution through it, and does nothing while it is null.
     */
    public Layer             _layer = null;

    public Extent            _extent = null;
    public int               _tileWidth = 256;
    public int               _tileHeight = 256;
    /**
     * Pixel origin; getX and getY dereference it, so they must not be called after destroyTile
     * sets it to null.
     */
    public Pixel             _pixel = new Pixel(0, 0);
    public boolean           _isLoaded = false;
    public int               _dispX = 0;
    public int               _dispY = 0;
    public boolean           _drawingBlocked = false;
    public boolean           _visibility = true;
    public double            _resolution = 0;
    public EventsManager     _events = new EventsManager();
    public int               rowIndex = -1;
    public int               colIndex = -1;

    public Tile(Layer layer) {
        _layer = layer;
    }

    public Tile(int width, int height, Layer layer) {
        _tileWidth = width;
        _tileHeight = height;
        _layer = layer;
    }

    public Tile(int width, int height, Pixel pixel, Layer layer) {
        _tileWidth = width;
        _tileHeight = height;
        _pixel = pixel;
        _layer = layer;
    }

    public Tile(Pixel pixel, Layer layer) {
        _pixel = pixel;
        _layer = layer;
    }

    public void block() {
        _drawingBlocked = true;
    }

    public void clear() {
        _isLoaded = false;
    }

    /**
     * Takes over the geometry and grid position of the given tile, sharing its pixel and extent
     * objects. It then leaves this tile unloaded, blocked and hidden, so draw ignores offsets
     * until unblock is called.
     */
    public void copyWMSTile(WMSTile tile) {
        this.rowIndex = tile.rowIndex;
        this.colIndex = tile.colIndex;

        _resolution = tile._resolution;
        _dispX = tile._dispX;
        _dispY = tile._dispY;
        _pixel = tile._pixel;
        _tileWidth = tile._tileWidth;
        _tileHeight = tile._tileHeight;
        _layer = tile._layer;
        _extent = tile._extent;

        _isLoaded = false;
        _drawingBlocked = true;
        _visibility = false;
    }

    public void destroyTile() {
        if (_events != null) {
            _events.destroy();
        }
        _events = null;
        _pixel = null;
        _extent = null;
        _layer = null;
    }

    /**
     * Only records the offset; while blocked, the previous offset is kept. With origin (512, 256),
     * draw with offsets 10 and -5 makes getX 522 and getY 251.
     */
    public void draw(Canvas canvas, int dispX, int dispY) {
        if (!_drawingBlocked) {
            _dispX = dispX;
            _dispY = dispY;
        }
    }

    /**
     * Same offset bookkeeping as the other draw; the matrix is not used here.
     */
    public void draw(Canvas canvas, int dispX, int dispY, Matrix m) {
        if (!_drawingBlocked) {
            _dispX = dispX;
            _dispY = dispY;
        }
    }

    public int getColIndex() {
        return this.colIndex;
    }

    public EventsManager getEvents() {
        return _events;
    }

    public  Extent getExtent() {
        return _extent;
    }
    public int getHeight() {
        return _tileHeight;
    }

    public Layer getLayer() {
        return _layer;
    }

    public Pixel getPixel() {
        return _pixel;
    }

    public double getResolution() {
        return _resolution;
    }

    public int getRowIndex() {
        return this.rowIndex;
    }

    public int getWidth() {
        return _tileWidth;
    }

    public int getX() {
        return getPixel().getX() + _dispX;
    }

    public int getY() {
        return getPixel().getY() + _dispY;
    }

    public void hide() {
        _visibility = false;
    }

    public boolean isLoaded() {
        return _isLoaded;
    }

    /**
     * The offset is cleared through setPixel.
     */
    public void moveTo(Extent newBBox, Pixel newPx) {
        _extent = newBBox;
        this.setPixel(newPx);
        _isLoaded = false;
    }

    public void preloadTile(Extent extent, int width, int height, Pixel pixel) {

    }

    public void setColIndex(int colIndex) {
        this.colIndex = colIndex;
    }

    public void setExtent(Extent newBBox) {
        _extent = newBBox;
        _isLoaded = false;
    }

    public void setHeight(int height) {
        _tileHeight = height;
    }

    /**
     * Resets the offset to zero, so getX and getY equal the new origin. The blocked flag ends
     * false even if the tile was blocked before the call.
     */
    public void setPixel(Pixel newPx) {
        _drawingBlocked = true;
        _pixel = newPx;
        _dispX = 0;
        _dispY = 0;
        _drawingBlocked = false;
    }

    public void setPosition(int colIndex, int rowIndex) {
        this.rowIndex = rowIndex;
        this.colIndex = colIndex;
    }

    public void setResolution(double res) {
        _resolution = res;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public void setSize(int width, int height) {
        _tileWidth = width;
        _tileHeight = height;
    }

    public void setWidth(int width) {
        _tileWidth = width;
    }

    public void show() {
        _visibility = true;
    }

    public void unblock() {
        _drawingBlocked = false;
    }

    /**
     * The value is left unchanged when there is no layer or the layer has no map.
     */
    public void update() {
        if (_layer != null && _layer.getMap() != null) {
            _resolution = _layer.getMap().getResolution();
        }
    }

    @Override
    public boolean actionPerformed(Event e) {
        return false;
    }


}
