package com.android.gsl_map_lib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.nio.Buffer;
import java.nio.IntBuffer;

/**
 * GraphicObject class, which enables operation for displaying raster data on the map.
 */
public class GraphicObject {

    public boolean _visibility = true;
    public volatile boolean _drawing = false;
    public volatile boolean _clearing = false;
    public Bitmap _bitmap;
    public Pixel _pixel;

    /**
     * Graphic Object constructor. This constructor needs a valid <code>Bitmap</code> object.
     *
     * @param bitmap valid <code>Bitmap</code> object to show
     */
    public GraphicObject(Bitmap bitmap) {
        _bitmap = bitmap;
        _pixel = new Pixel();
    }

    /**
     * Graphic Object constructor. Builds a graphic object from a <code>Bitmap</code> object and the given column and row values as location parameters.
     *
     * @param bitmap valid <code>Bitmap</code> object to show
     * @param col the column to which the top left corner of the bitmap will be anchored.
     * @param row the row to which the top left corner of the bitmap will be anchored.
     */
    public GraphicObject(Bitmap bitmap, int col, int row) {
        _bitmap = bitmap;
        _pixel = new Pixel(col, row);
    }

    /**
     * Clears and recycles the internal <code>Bitmap</code>.
     */
    public void clear() {
        clear(true);
    }

    /*
     * <p>Clears the internal Bitmap. The recycle operation may be performed or not.</p>
     *
     * @param recycle if <code>recycle</code> is true, the image is recycled.
     */
    public void clear(final boolean recycle) {

        // _clearing is set before the null check, so draws that check it skip painting even when
        // there is nothing to clear.
        this._clearing = true;
        if (_bitmap != null && !_bitmap.isRecycled()) {

            // Busy-waits until a draw in progress finishes, so the bitmap is not recycled while
            // drawing. Every draw overload checks _clearing and skips painting during a clear.
            while(this._drawing){}

            if (recycle) {
                _bitmap.recycle();
            }

            _bitmap = null;
        }

        this._clearing = false;
    }

    /**
     * Creates a graphic object copy.
     *
     * @return duplicate graphic object
     */
    public GraphicObject copy() {
        Bitmap value;
        if (_bitmap != null && !_bitmap.isRecycled()) {
            // The copy keeps the source config; if the source is null or recycled,
            // the copy shares the position and visibility but holds no bitmap.
            value = _bitmap.copy(_bitmap.getConfig(), true);
        } else {
            value = null;
        }

        GraphicObject graphic = new GraphicObject(value, _pixel.getX(), _pixel.getY());
        graphic.setVisibility(_visibility);
        return graphic;
    }

    /**
     * Creates and returns the origin copy of Bitmap of current graphic object.
     * @return the internal Bitmap copy or null if the internal Bitmap is null or recycled, or the copy failed.
     */
    public Bitmap copyBitmap(){
        Bitmap result = null;
        if(_bitmap != null && !_bitmap.isRecycled()) {

            int width = _bitmap.getWidth();
            int height = _bitmap.getHeight();
            try {
                Bitmap copy = Bitmap.createBitmap(width, height, this._bitmap.getConfig());
                // The int buffer holds width*height pixels, one int per pixel, so a 100x50 bitmap
                // uses 5000 ints. Any exception or OutOfMemoryError leaves the result null.
                int[] pixels = new int[width * height];
                IntBuffer buffer = IntBuffer.wrap(pixels);
                _bitmap.copyPixelsToBuffer(buffer);
                ((Buffer) buffer).rewind();
                copy.copyPixelsFromBuffer(buffer);
                ((Buffer) buffer).clear();
                result = copy;
            }catch (OutOfMemoryError outOfMemoryError){
                //ignored
            }catch (Exception e){
                //ignored
            }
        }
        return result;
    }

    /**
     * Destroy routine. This method frees the internal image using the <code>clear</code> method.
     */
    public void destroy() {
        clear(true);
        _pixel = null;
    }

    /**
     * Draw routine for graphic object in Canvas defined.
     *
     * @param canvas canvas where to paint bitmap
     */
    public void draw(Canvas canvas) {
        this._drawing = true;
        if (_visibility && !this._clearing) {
            Bitmap bitmap = getGraphic();
            Pixel pixel = getPixel();
            // Drawing is skipped for a null or recycled bitmap. Locking the canvas and then the
            // bitmap serializes drawing with other code that locks the same objects.
            if (bitmap != null && !bitmap.isRecycled()) {
                synchronized (canvas) {
                    synchronized (bitmap) {
                        canvas.drawBitmap(bitmap, pixel.getX(), pixel.getY(), null);
                    }
                }
            }
        }
        this._drawing = false;
    }

    /**
     * Draw routine for graphic object in Canvas defined and the given displacement.
     *
     * @param canvas canvas where to paint bitmap
     * @param deltaX delta x for displacement
     * @param deltaY delta y for displacement
     */
    public void draw(Canvas canvas, int deltaX, int deltaY) {
        this._drawing = true;
        if (_visibility && !this._clearing) {
            Bitmap bitmap = getGraphic();
            Pixel pixel = getPixel();
            if (bitmap != null && !bitmap.isRecycled()) {
                synchronized (canvas) {
                    synchronized (bitmap) {
                        canvas.drawBitmap(bitmap, pixel.getX() + deltaX, pixel.getY() + deltaY, null);
                    }
                }
            }
        }
        this._drawing = false;
    }

    /**
     * Draw routine for graphic object with Matrix parameters.
     *
     * @param canvas canvas where to paint bitmap.
     * @param matrix the Matrix used to transform the graphic.
     */
    public void draw(Canvas canvas, Matrix matrix) {
        this.draw(canvas,matrix,null);
    }

    /**
     * Draw routine for graphic object with Matrix parameters.
     *
     * @param canvas   canvas where to paint bitmap.
     * @param matrix   the Matrix used to transform the graphic.
     * @param paint the Paint to be used to draw graphic with the given transformation.
     */
    public void draw(Canvas canvas, Matrix matrix, Paint paint) {
        this._drawing = true;
        if (_visibility && !this._clearing) {
            Bitmap bitmap = getGraphic();
            if (bitmap != null && !bitmap.isRecycled()) {
                synchronized (canvas) {
                    synchronized (bitmap) {
                        canvas.drawBitmap(bitmap, matrix, paint);
                    }
                }
            }
        }
        this._drawing = false;
    }

    /**
     * Method to get graphic object.
     *
     * @return Bitmap stored
     */
    public Bitmap getGraphic() {
        return _bitmap;
    }

    /**
     * Method to get object <code>Pixel</code> with anchor drawing information
     *
     * @return Pixel anchor
     */
    public Pixel getPixel() {
        return _pixel;
    }

    /**
     * Method to get visibility property for this GraphicObject.
     *
     * @return true: visible, false: in-visible
     */
    public boolean getVisibility() {
        return _visibility;
    }

    /**
     * Set bitmap to show. If a bitmap is already set in <code>GraphicObject</code>, this bitmap will be released and destroyed.
     *
     * @param bitmap new bitmap to set.
     */
    public void setBitmap(final Bitmap bitmap) {
        this.setBitmap(bitmap, true);
    }

    /**
     * Set bitmap to show. If a bitmap is already set in <code>GraphicObject</code>, this bitmap will be released and may be recycled depending on the parameter
     * <code>recycle</code>.
     *
     * @param bitmap  the new Bitmap to set.
     * @param recycle whether to recycle the previous set <code>Bitmap</code> or not.
     */
    public void setBitmap(final Bitmap bitmap, final boolean recycle) {

        // The previous bitmap is released before the new one is stored, so a bitmap that is still
        // referenced elsewhere is recycled unless recycle is false.
        if (this._bitmap != null) {
            clear(recycle);
        }

        this._bitmap = bitmap;
    }

    /**
     * Method to indicate position where graphic must be anchored.
     *
     * @param x x pixel position
     * @param y y pixel position
     */
    public void setPixel(int x, int y) {
        if (_pixel == null) {
            _pixel = new Pixel(x, y);
        } else {
            _pixel.setValues(x, y);
        }
    }

    /**
     * Method to indicate position where graphic must be anchored. The method used a Pixel object to configure position.
     *
     * @param pixel pixel object with position coordinates
     */
    public void setPixel(Pixel pixel) {
        // The Pixel is stored by reference, so later changes the caller makes to it move the
        // graphic.
        this._pixel = pixel;
    }

    /**
     * Method to set GraphicObject visibility. When a false value is set, the GraphicObject will not be painted on screen.
     *
     * @param visibility new visibility value.
     */
    public void setVisibility(boolean visibility) {
        this._visibility = visibility;
    }


}
