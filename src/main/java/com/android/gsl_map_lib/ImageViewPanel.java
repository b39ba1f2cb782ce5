/*
 * Shows the map as an ImageView that paints a saved screen bitmap and the map's layers through a
 * transform matrix. Pan and zoom calls drop requests that arrive within MOVEMENT_DELAY ms of the
 * previous one and cancel any queued task. They then queue a PanelAsyncTask whose handlers run on
 * the UI thread: one rebuilds updateMatrix and the displacement, the next posts an invalidate.
 * onDraw applies that matrix and picks what to paint from the onClear, clearAndDraw, updatePanel
 * and captureRequested flags. updateView snapshots the drawn view into currentScreen, and setMap
 * must run before drawing because onDraw dereferences _map.
 */
package com.android.gsl_map_lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.util.StringUtils;

import com.android.gsl_map_lib.layer.Vector;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The ImageViewPanel compose the map
 */
public class ImageViewPanel extends ImageView {

    /**
     * Set in setMap and nulled in destroy; onDraw and every task handler read layers and view
     * state through it.
     */
    public Map _map = null;
    /**
     * When true, onDraw resets the matrix and paints the base and non-overlay layers directly, as
     * a fresh capture. updateView raises it only for the duration of its drawing-cache capture.
     */
    public boolean updatePanel = false;
    /**
     * When true and no capture is pending, onDraw paints the saved screen plus overlay layers
     * under the current matrix. The pan and zoom handlers set it when movement is enabled.
     */
    public boolean clearAndDraw = false;
    /**
     * Last captured screen image, painted at the canvas origin before the overlays; it is recycled
     * whenever it is replaced or cleared.
     */
    public Bitmap currentScreen = null;
    /**
     * Current left margin of the view in its RelativeLayout, kept by setViewDisplacement and added
     * into every matrix and displacement this class computes.
     */
    public int leftViewMargin = 0;
    public int topViewMargin = 0;
    /**
     * Not read or written by any method shown here.
     */
    public float _scaleFactor = 0;
    /**
     * Transform concatenated onto the canvas at the start of each onDraw; the pan and zoom
     * handlers rebuild it from scratch each time.
     */
    public Matrix updateMatrix = new Matrix();
    /**
     * Margin plus rounded pan or zoom offset, as written by setImageDisplacement; this class only
     * stores it.
     */
    public int displacementX = 0;
    public int displacementY = 0;
    public boolean ignoreMapSizeChange = false;
    public boolean processingZoomAction = false;
    public boolean updateOnTileLoad = false;
    public boolean _onClear = false;
    /**
     * Set by updateView before it reads the drawing cache so that the resulting onDraw skips the
     * overlay path; the updatePanel branch of onDraw clears it again.
     */
    public boolean captureRequested = false;
    /**
     * Incremented and decremented around each matrix update. It is non-zero only while
     * a handler is running.
     */
    public int asyncTasksCounter = 0;
    /**
     * Tasks that have reached onPreExecute and have not yet finished or been cancelled; created
     * lazily by registerTask and nulled by clearPendingTasks.
     */
    public List<PanelAsyncTask> mTasks;
    public boolean drawOverlays = true;
    /**
     * Optional extent; when non-null, Vector layers are drawn against it instead of through their
     * plain draw(canvas).
     */
    public Extent _extent = null;
    public boolean _movementEnabled = true;
    /**
     * Wall-clock milliseconds of the last accepted pan or zoom request, used for throttling.
     */
    public long moveTimeStamp = 0;
    /**
     * Exposed through getClearComputedPixels; onDraw sets it to false at the start and after each
     * layer pass, and nothing in this class sets it to true.
     */
    public boolean _clearComputedPixels = false;
    // Minimum time in milliseconds between two movement/scale updates
    public static int MOVEMENT_DELAY = 41;

    /**
     * Handle generic actions
     */
    public interface GenericHandler {
        /**
         * Receives the time stamp recorded when the owning task was scheduled.
         */
        public void onHandle(long timeStamp);
    }

    /**
     * Async task for the image view panel
     */
    public static class PanelAsyncTask extends AsyncTask<Void, Void, Void> {

        /**
         * Held weakly so that a queued task does not keep a discarded panel in memory; every
         * callback checks for a cleared reference before touching the panel.
         */
        public WeakReference<ImageViewPanel> panelReference;
        /**
         * Runs first in onPostExecute; the pan and zoom methods use it to rebuild the matrix.
         */
        public GenericHandler handlerProcess;
        /**
         * Runs after handlerProcess; the pan and zoom methods use it to schedule a redraw.
         */
        public GenericHandler handlerDone;
        /**
         * Value of moveTimeStamp when the task was created; passed unchanged to both handlers.
         */
        public long timeStamp = -1;

        /**
         * Constructor
         */
        public PanelAsyncTask(
                ImageViewPanel panel,
                GenericHandler handleProcess,
                GenericHandler handleDone,
                long timeStamp) {
            // A null panel still yields a working task; the callbacks then skip registration and
            // removal but still run the handlers.
            panelReference = new WeakReference<ImageViewPanel>(panel);
            this.handlerProcess = handleProcess;
            this.handlerDone = handleDone;
            this.timeStamp = timeStamp;
        }

        /*
         * (non-Javadoc)
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        public Void doInBackground(Void... arg0) {
            // No background work is done, so the task only defers both handlers to a later
            // UI-thread turn after onPreExecute.
            return null;
        }

        /*
         * (non-Javadoc)
         * @see android.os.AsyncTask#onCancelled()
         */
        @Override
        public void onCancelled() {
            // AsyncTask calls this instead of onPostExecute for a cancelled task, so a superseded
            // task drops out of the list and neither handler runs.
            super.onCancelled();
            if (panelReference != null) {
                ImageViewPanel panel = panelReference.get();
                if (panel != null) panel.removeTask(this);
            }
        }

        /*
         * (non-Javadoc)
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        public void onPostExecute(Void result) {
            // The task is unregistered before the handlers run, so a handler that starts a new pan
            // or zoom won't cancel the task currently finishing.
            if (panelReference != null) {
                ImageViewPanel panel = panelReference.get();
                if (panel != null) panel.removeTask(this);
            }
            if (handlerProcess != null) handlerProcess.onHandle(timeStamp);
            if (handlerDone != null) handlerDone.onHandle(timeStamp);
        }

        /*
         * (non-Javadoc)
         * @see android.os.AsyncTask#onPreExecute()
         */
        @Override
        public void onPreExecute() {
            // Registration happens on the thread that called execute, before any handler can run,
            // so cancelPendingTasks can reach this task once it is queued.
            super.onPreExecute();
            if (panelReference != null) {
                ImageViewPanel panel = panelReference.get();
                if (panel != null) panel.registerTask(this);
            }
        }

    }

    /**
     * Constructor
     */
    public ImageViewPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Constructor
     */
    public ImageViewPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Constructor
     */
    public ImageViewPanel(Context context) {
        super(context);
        init();
    }

    /**
     * Init
     */
    public void init() {

    }

    /**
     * Returns the number of non-base non-vectorial layers
     */
    private int getNonBaseNonVectorialLayersNumber() {

        // Counts visible layers whose type is neither "Vector" nor "Image" and that aren't base
        // layers. For example, a visible base layer, a visible Vector layer and a visible non-base
        // layer of another type give 1.
        int nPendingLayers = 0;
        if (_map != null) {
            int numLayers = _map.getNumLayers();
            for (int i = 0; i < numLayers; i++) {
                if (_map.getLayer(i).getVisibility() &&
                        _map.getLayer(i).getType().compareTo("Vector") != 0 &&
                        _map.getLayer(i).getType().compareTo("Image") != 0 &&
                        !_map.getLayer(i).getIsBaseLayer()) nPendingLayers++;
            }
        }
        return nPendingLayers;
    }

    /**
     * Cancel all pending asynchronous tasks associated with the panel
     */
    public void cancelPendingTasks() {
        // Tasks stay in the list here; each one removes itself later from its onCancelled
        // callback.
        if (mTasks != null && !mTasks.isEmpty()) {
            for (PanelAsyncTask task : mTasks) {
                task.cancel(true);
            }
        }
    }

    /**
     * Clears the panel
     */
    public void clear(){

        setOnClear(true);
        setVisibility(View.INVISIBLE);
        clearCurrentScreen();
    }

    /**
     * Clears the current screen
     */
    public void clearCurrentScreen(){

        boolean gc = false;

        if (currentScreen != null) {
            currentScreen.recycle();
            gc = true;
        }
        currentScreen = null;

        if (gc) System.gc();
    }

    /**
     * Clear the panel
     */
    public void clearPanel() {

        setScreenBitmap(null);
        updateMatrix.reset();
        setUpdatePanel(false);
        setClearAndDrawImage(false);
        drawOverlays = true;
        _extent = null;
        invalidate();
    }

    /**
     * Clear the pending tasks
     */
    public void clearPendingTasks() {
        // The list is copied, emptied and nulled before cancelling, so the loop runs over a
        // private copy. When each onCancelled later calls removeTask, it finds mTasks null and
        // does nothing.
        if (mTasks != null && !mTasks.isEmpty()) {
            ArrayList<PanelAsyncTask> tasks = new ArrayList<PanelAsyncTask>(mTasks);
            mTasks.clear();
            mTasks = null;
            for (PanelAsyncTask task : tasks) {
                task.cancel(true);
            }
        }
    }

    /**
     * Destroy the panel
     */
    public void destroy() {

        // Tasks are cancelled first so no pending handler touches updateMatrix or _map after
        // they are nulled below. The handlers also check both for null.
        clearPendingTasks();
        clear();
        _map = null;
        currentScreen = null;
        updateMatrix = null;
        _extent = null;
    }

    /**
     * Displace the image in screen
     */
    public void displaceImage(final double dispX, final double dispY) {

        // Throttle: with the last request at 1000 ms and now at 1030 ms, the gap of 30 is below
        // MOVEMENT_DELAY (41) and the call is dropped without touching moveTimeStamp.
        long timeStamp = getMoveTimeStamp();
        long currentTimeStamp = new Date().getTime();

        if ((currentTimeStamp - timeStamp) < MOVEMENT_DELAY) return;
        // Any queued pan or zoom that hasn't run yet is cancelled, so only the newest request
        // changes the matrix.
        cancelPendingTasks();

        // updateMoveTimeStamp runs while the constructor arguments are evaluated, so moveTimeStamp
        // advances before execute and the next call within 41 ms is dropped.
        PanelAsyncTask asyncTask = new PanelAsyncTask(
                this,
                new GenericHandler() {

                    @Override
                    public void onHandle(long timeStamp) {

                        // The panel may have been destroyed or the map torn down between
                        // scheduling and running, so the handler exits before touching either.
                        if (_map == null ||
                                _map.isDestroyingMap() ||
                                updateMatrix == null) return;

                        asyncTasksCounter += 1;
                        // The matrix is rebuilt from identity rather than added to, so dispX and
                        // dispY are offsets from the resting position, not deltas. For example, a
                        // left margin of 10 and dispX 5 give a translation of 15.
                        updateMatrix.reset();
                        updateMatrix.postTranslate(
                                (float) (leftViewMargin + dispX),
                                (float) (topViewMargin + dispY));

                        // With movement disabled the matrix still changes, but clearAndDraw stays
                        // as it was, so onDraw may not take the overlay path.
                        if (_movementEnabled) {
                            setClearAndDrawImage(true);
                            setImageDisplacement(dispX, dispY);
                        }

                        asyncTasksCounter -= 1;
                    }
                },
                new GenericHandler() {

                    @Override
                    public void onHandle(long timeStamp) {
                        // The redraw is skipped once the map is gone, because onDraw dereferences
                        // _map on its overlay path.
                        if (_map == null || _map.isDestroyingMap()) return;
                        refreshPanel();
                    }
                },
                updateMoveTimeStamp(currentTimeStamp));
        // execute must be called from the UI thread for onPreExecute and onPostExecute to run
        // there, and the handlers change view state.
        asyncTask.execute();
    }

    /**
     * Enable the draw of the overlays
     */
    public void enableDrawOverlays(boolean enable) {
        drawOverlays = enable;
    }

    /**
     * Enable/Disable the image movement on drag
     */
    public void enableMovement(boolean enable) {
        _movementEnabled = enable;
    }

    /**
     * Return the pixel corresponding to the center of the current area
     * defined with two pixels
     */
    public Pixel getAreaCenter(Pixel upperLeftCornerPixel, Pixel bottomRightCornerPixel) {

        // Corner coordinates are summed and halved with integer division, which truncates toward
        // zero. For example, corners (10,20) and (31,41) give sums 41 and 61 and a center of
        // (20,30).
        int x = upperLeftCornerPixel.getX() + bottomRightCornerPixel.getX();
        int y = upperLeftCornerPixel.getY() + bottomRightCornerPixel.getY();
        x = Math.round(x/2);
        y = Math.round(y/2);
        return (new Pixel(x,y));
    }

    /**
     * Returns the number of asynchronous tasks currently being processed
     */
    public int getAsyncTaskCount() {
        return asyncTasksCounter;
    }

    /**
     * Returns the background image for the screenshot
     */
    public Bitmap getBackgroundImage() {
        // Returns null when the drawing cache can't be built or copied; an OutOfMemoryError is
        // caught and logged, and other exceptions are logged instead of thrown.
        Bitmap bitmapToReturn = null;
        try {
            // Enabling the cache makes getDrawingCache render the view through onDraw into a
            // bitmap the view owns.
            setDrawingCacheEnabled(true);
            Bitmap cacheBitmap = null;
            try {
                cacheBitmap = getDrawingCache();
            } catch (OutOfMemoryError err) {
                err.printStackTrace();
                System.gc();
            }
            if (cacheBitmap != null) {
                try {
                    // A separate bitmap is kept because disabling the cache below releases the
                    // cache bitmap.
                    bitmapToReturn = Bitmap.createBitmap(cacheBitmap);
                } catch (OutOfMemoryError err) {
                    err.printStackTrace();
                }
            }
            setDrawingCacheEnabled(false);
        } catch (Exception e) {
            StringUtils.logException(e, StringUtils.appendMessage("Exception (getBackgroundImage): "), "[ImageViewPanel]");
        }
        return bitmapToReturn;
    }

    /**
     * Return the value of ClearAndDraw
     */
    public boolean getClearAndDrawImage() {
        return clearAndDraw;
    }

    /**
     * Returns whether pixels have to be recomputed for the geometries or not
     */
    public boolean getClearComputedPixels() {
        return _clearComputedPixels;
    }

    /**
     * Returns the extent of the panel if active
     */
    public Extent getExtent() {
        return _extent;
    }

    /**
     * Returns the move time stamp
     */
    public long getMoveTimeStamp() {
        return moveTimeStamp;
    }

    /**
     * Returns whether movement is enabled or not
     */
    public boolean getMovementEnabled() {
        return _movementEnabled;
    }

    /**
     * Returns if the panel is clear or not
     */
    public boolean getOnClear(){
        return _onClear;
    }

    /**
     * Return the value of updateOnTileLoad
     */
    public boolean getUpdateOnTileLoad() {
        return updateOnTileLoad;
    }

    /**
     * Return the value of updatePanel
     */
    public boolean getUpdatePanel() {
        return updatePanel;
    }

    /**
     * Whether map size changes are processed or not
     */
    public boolean ignoreMapSizeChanges() {
        return ignoreMapSizeChange;
    }

    /**
     * Called when the panel is drawn
     */
    @Override
    public void onDraw(Canvas canvas) {

        // Reset before any drawing so that layers consulting the panel in this pass see false.
        setClearComputedPixels(false);
        canvas.save();
        // Every draw in this method, including the saved screen, goes through updateMatrix unless
        // the updatePanel branch drops it below.
        canvas.concat(updateMatrix);

        getMoveTimeStamp();

        // After clear() sets onClear, nothing is painted until setOnClear(false) is called.
        if (!getOnClear()) {

            //set clear and draw image
            if (getClearAndDrawImage() && !captureRequested) {

                // Overlay path, used while a pan or zoom is shown. The saved screen carries the
                // base imagery, so only overlays are painted on top of it.
                if (updateMatrix != null) {

                    if (currentScreen != null) canvas.drawBitmap(currentScreen, 0, 0, null);

                    //draw layers
                    if (!_map.googleMapsViewVisible() && _map.getPanel().isDrawingDisabled() ||
                            _map.googleMapsViewVisible()) {

                        // Overlay layers are painted here only when Google Maps is visible, or
                        // when it is hidden and the map panel has drawing disabled.
                        int numLayers = _map.getNumLayers();
                        for (int i = 0; i < numLayers; i++) {
                            try {
                                if (_map.getLayers().get(i).getVisibility()) {
                                    // With && binding tighter than ||, a layer qualifies if it is
                                    // a Vector and overlays are enabled, or if it is a non-base
                                    // Image layer.
                                    if (_map.getLayers().get(i).getType().compareTo("Vector") == 0 &&
                                            drawOverlays ||
                                            _map.getLayers().get(i).getType().compareTo("Image") == 0 &&
                                            !_map.getLayers().get(i).getIsBaseLayer()) {
                                        // Max-extent limits are lifted only for this single draw
                                        // call and restored right after.
                                        _map.getLayers().get(i).setIgnoreMaxExtentConstraints(true);
                                        if (_extent != null &&
                                                _map.getLayers().get(i).getType().compareTo("Vector") == 0) {
                                            ((Vector) _map.getLayers().get(i)).draw(canvas, _extent, 0, 0, false);
                                        }else{
                                            _map.getLayers().get(i).draw(canvas);
                                        }
                                        // An exception inside draw skips this reset, so that layer
                                        // keeps ignoring its max extent.
                                        _map.getLayers().get(i).setIgnoreMaxExtentConstraints(false);
                                    }
                                }
                            } catch (Exception e) {
                                StringUtils.logException(e, StringUtils.appendMessage("Exception (onDraw): "), "[ImageViewPanel]");
                            }
                        }
                        setClearComputedPixels(false);
                    }
                }
            } else {

                // Capture path, reached when updateView sets updatePanel and reads the drawing
                // cache.
                if (getUpdatePanel()) {

                    // The matrix is cleared for later frames, and restore/save discards the concat
                    // already applied to this canvas. The capture is therefore taken
                    // untransformed, and the save keeps the final restore balanced.
                    updateMatrix.reset();
                    canvas.restore();
                    canvas.save();

                    // With Google Maps hidden, only the layers are painted and the old screen
                    // isn't, so the captured bitmap is built from the layers alone.
                    if (!_map.googleMapsViewVisible()) {

                        // Layers are drawn here only if the main panel has drawing disabled;
                        // otherwise this capture paints nothing.
                        if(_map.getMainPanel().isDrawingDisabled()) {
                            //Draw at moment
                            int numLayers = _map.getNumLayers();
                            for (int i = 0; i < numLayers; i++) {
                                try {
                                    // Selects visible layers that aren't Vector and are either not
                                    // Image or an Image base layer, which is the reverse of the
                                    // overlay test used in the other branches.
                                    if ((_map.getLayers().get(i).getVisibility() &&
                                            _map.getLayers().get(i).getType().compareTo("Vector") != 0 &&
                                            ((_map.getLayers().get(i).getType().compareTo("Image") != 0) ||
                                                    _map.getLayers().get(i).getIsBaseLayer()))) {
                                        _map.getLayers().get(i).setIgnoreMaxExtentConstraints(true);
                                        _map.getLayers().get(i).draw(canvas);
                                        _map.getLayers().get(i).setIgnoreMaxExtentConstraints(false);
                                    }
                                } catch (Exception e) {
                                    StringUtils.logException(e, StringUtils.appendMessage("Exception (onDraw): "), "[ImageViewPanel]");
                                }
                            }
                            setClearComputedPixels(false);
                        }
                        // Added after drawing, so the margin shift applies from the next onDraw
                        // on, not to this capture.
                        updateMatrix.postTranslate(leftViewMargin, topViewMargin);
                    } else {
                        // The translation goes into updateMatrix only, not this canvas, so the
                        // screen and layers below are drawn at the origin for this pass.
                        updateMatrix.postTranslate(leftViewMargin, topViewMargin);
                        if (currentScreen != null && updateMatrix != null)
                            canvas.drawBitmap(currentScreen, 0, 0, null);
                        //Draw at moment
                        int numLayers = _map.getNumLayers();
                        for (int i = 0; i < numLayers; i++) {
                            try {
                                // Same selection as the hidden-Google branch: visible, non-Vector,
                                // and either non-Image or a base Image layer.
                                if ((_map.getLayers().get(i).getVisibility() &&
                                        _map.getLayers().get(i).getType().compareTo("Vector") != 0 &&
                                        ((_map.getLayers().get(i).getType().compareTo("Image") != 0) ||
                                                _map.getLayers().get(i).getIsBaseLayer()))) {
                                    _map.getLayers().get(i).setIgnoreMaxExtentConstraints(true);
                                    if (_extent != null && _map.getLayers().get(i).getType().compareTo("Vector") == 0) {
                                        ((Vector) _map.getLayers().get(i)).draw(canvas, _extent, 0, 0, false);
                                    }else{
                                        _map.getLayers().get(i).draw(canvas);
                                    }
                                    _map.getLayers().get(i).setIgnoreMaxExtentConstraints(false);
                                }
                            } catch (Exception e) {
                                StringUtils.logException(e, StringUtils.appendMessage("Exception (onDraw): "), "[ImageViewPanel]");
                            }
                        }
                        setClearComputedPixels(false);
                    }
                    // Ends the capture, so the next frame with clearAndDraw set can use the
                    // overlay path again.
                    captureRequested = false;
                } else if (updateMatrix != null) {
                    // Resting path: the saved screen is shown through the current matrix.
                    if (currentScreen != null) canvas.drawBitmap(currentScreen, 0, 0, null);
                    //Draw layers
                    if (_map != null && (!_map.googleMapsViewVisible() && _map.getPanel().isDrawingDisabled() ||
                            _map.googleMapsViewVisible())) {

                        // Same overlay selection and drawing as the first branch, but this path
                        // also allows a null _map.
                        int numLayers = _map.getNumLayers();
                        for (int i = 0; i < numLayers; i++) {
                            try {
                                if (_map.getLayers().get(i).getVisibility()) {
                                    if (_map.getLayers().get(i).getType().compareTo("Vector") == 0 &&
                                            drawOverlays ||
                                            _map.getLayers().get(i).getType().compareTo("Image") == 0 &&
                                            !_map.getLayers().get(i).getIsBaseLayer()) {
                                        _map.getLayers().get(i).setIgnoreMaxExtentConstraints(true);
                                        if (_extent != null &&
                                                _map.getLayers().get(i).getType().compareTo("Vector") == 0) {
                                            ((Vector) _map.getLayers().get(i)).draw(canvas, _extent, 0, 0, false);
                                        }else{
                                            _map.getLayers().get(i).draw(canvas);
                                        }
                                        _map.getLayers().get(i).setIgnoreMaxExtentConstraints(false);
                                    }
                                }
                            } catch (Exception e) {
                                StringUtils.logException(e, StringUtils.appendMessage("Exception (onDraw): "), "[ImageViewPanel]");
                            }
                        }
                        setClearComputedPixels(false);
                    }
                }
            }
        }
        // Balances the save at the top. In the updatePanel branch it balances the second save.
        canvas.restore();
    }

    /**
     * Refresh panel
     */
    public void refreshPanel() {

        // The redraw is posted to the view's message queue rather than requested directly, so it
        // runs after the current handler returns.
        post(new Runnable() {

            @Override
            public void run() {
                invalidate();
            }
        });
    }

    /**
     * Register a new async task
     */
    public void registerTask(PanelAsyncTask task) {
        // The list is created on first use because clearPendingTasks sets it back to null.
        if (mTasks == null) mTasks = new ArrayList<PanelAsyncTask>();
        mTasks.add(task);
    }

    /**
     * Removes a task from the list
     */
    public void removeTask(PanelAsyncTask task) {
        // Repeated removal of the same task does nothing once it is gone.
        if (mTasks != null && !mTasks.isEmpty()) mTasks.remove(task);
    }

    /**
     * Reset the update matrix
     */
    public void resetUpdateMatrix() { updateMatrix.reset(); }

    /**
     * Set the background image repeat
     */
    public void setBackgroundRepeat() {

        // Only a BitmapDrawable background is changed; other drawables, or no background, are left
        // alone.
        Drawable mapDrawable = getBackground();
        if (mapDrawable != null) if (mapDrawable instanceof BitmapDrawable) {
            BitmapDrawable mapBitmapDrawable = (BitmapDrawable) mapDrawable;
            // mutate gives this view its own drawable state, so the tile mode set next doesn't
            // change other users of the same drawable resource.
            mapBitmapDrawable.mutate();
            mapBitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        }
    }

    /**
     * Set the value of clearAndDraw
     */
    public void setClearAndDrawImage(boolean cad) {
        clearAndDraw = cad;
    }

    /**
     * Set whether pixels will be recomputed or not
     */
    public void setClearComputedPixels(boolean clearPixels) {
        _clearComputedPixels = clearPixels;
    }

    /**
     * Sets the extent of the panel
     * @param minx
     * @param miny
     * @param maxx
     * @param maxy
     * @param srs
     */
    public void setExtent(double minx, double miny, double maxx, double maxy, String srs) {
        // An existing Extent object is updated in place, so anyone holding it from getExtent sees
        // the new values.
        if (_extent == null) _extent = new Extent(minx, miny, maxx, maxy, srs);
        else _extent.setValues(minx, miny, maxx, maxy, srs);
    }

    /**
     * Sets the Extent
     * @param ext
     */
    public void setExtent(Extent ext) {
        _extent = ext;
    }

    /**
     * Set whether changes on map size are ignored or not
     */
    public void setIgnoreMapSizeChanges(boolean ignore) {
        ignoreMapSizeChange = ignore;
    }

    /**
     * Set the image displacement
     */
    public void setImageDisplacement(double dispX, double dispY) {
        // Margins are added to the rounded offsets. For example, a left margin of 10 and dispX
        // -3.6 give displacementX 10 + (-4) = 6.
        displacementX = leftViewMargin + (int)Math.round(dispX);
        displacementY = topViewMargin + (int)Math.round(dispY);
    }

    /**
     * Set the map
     */
    public void setMap(Map map) {

        // Must be called before any draw or gesture, since those methods read _map.
        _map = map;
        // A single listener serves all four event types and tells them apart by name. It returns
        // false every time.
        ActionListener listener = new ActionListener() {

            @Override
            public boolean actionPerformed(Event evt) {
                // The event object is cast to RelativeLayout.LayoutParams, so this event must
                // carry that type.
                if (evt.getType().compareTo("mapviewresized") == 0 && !ignoreMapSizeChanges()) {
                    RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) evt.getObject();
                    setViewDisplacement(rl.leftMargin, rl.topMargin);
                } else if (evt.getType().compareTo("doubletapzooming") == 0) {
                    // The reference is dropped without recycling, and onDraw paints no saved
                    // screen until a new one is set.
                    currentScreen = null;
                } else if (evt.getType().compareTo("tapzooming") == 0) {
                    // Unlike the double-tap case, a redraw follows at once, so the image without
                    // the old screen appears immediately.
                    currentScreen = null;
                    invalidate();
                }
                else if(evt.getType().compareTo("updatescreenshotview") == 0){
                   // The event's bitmap is taken only while Google Maps is hidden and
                   // setUpdateOnTileLoad(true) has been called.
                   if( _map != null &&!_map.googleMapsViewVisible() &&
                           getUpdateOnTileLoad() ){
                       Bitmap objectBitmap = (Bitmap)evt.getObject();
                       setScreenBitmapCopy(objectBitmap);
                       invalidate();
                   }
                }
                // false is returned for every event, including unrecognised types.
                return false;
            }

        };
        // Each call to setMap registers a new listener; nothing here unregisters earlier ones.
        _map.getEvents().register(listener, "mapviewresized");
        _map.getEvents().register(listener, "doubletapzooming");
        _map.getEvents().register(listener, "tapzooming");
        _map.getEvents().register(listener, "updatescreenshotview");
        // The map can ask for software rendering of this view instead of hardware acceleration.
        if(_map.getDisableHardwareAcceleration())
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Set new image
     */
    public void setNewImage() {

        setClearAndDrawImage(true);
        invalidate();
    }

    /**
     * Set onClear property
     */
    public void setOnClear(boolean onClear){
        _onClear = onClear;
    }

    /**
     * Set the background bitmap for the panel
     */
    public void setScreenBitmap(Bitmap bitmap) {

        // The new bitmap is stored before the old one is recycled, so currentScreen never refers
        // to a recycled bitmap. Passing null clears the screen and frees the old one.
        Bitmap backgroundCopy = currentScreen;
        currentScreen = bitmap;
        if ( backgroundCopy != null ){
            backgroundCopy.recycle();
            System.gc();
        }
    }

    /**
     * Set the copy of the background bitmap for the panel
     */
    public void setScreenBitmapCopy(Bitmap bitmap) {
        try {
            // Stores Bitmap.createBitmap(bitmap). If that runs out of memory the screen is left
            // null, so onDraw paints only layers.
            currentScreen = Bitmap.createBitmap(bitmap);
        } catch (OutOfMemoryError err) {
            err.printStackTrace();
            currentScreen = null;
        }
    }

    /**
     * Set whether the panel is updated when a tile is loaded or not
     */
    public void setUpdateOnTileLoad(boolean updateOnTileLoad) {
        this.updateOnTileLoad = updateOnTileLoad;
    }

    /**
     * Set the value of updatePanel
     */
    public void setUpdatePanel(boolean updatePanel) {
        this.updatePanel = updatePanel;
    }

    /**
     * Sets the horizontal and vertical displacement for the MapView
     */
    public void setViewDisplacement(int margin_left, int margin_top) {

        // The layout params are rewritten when either margin changes.
        if ((margin_left != leftViewMargin || margin_top != topViewMargin)) {
            // Assumes the parent is a RelativeLayout; setLayoutParams requests a new layout, so it
            // is skipped when neither margin changed.
            RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) getLayoutParams();
            rl.leftMargin = margin_left;
            rl.topMargin = margin_top;
            setLayoutParams(rl);
        }

        // Stored on every call, because every matrix and displacement computation reads them.
        leftViewMargin = margin_left;
        topViewMargin = margin_top;

    }

    /**
     * Set the visibility of the panel
     */
    public void setVisible(boolean visible) {

        if (visible) setVisibility(View.VISIBLE);
        else {

            // Hiding also resets the matrix, flags, extent and saved screen through clearPanel, so
            // showing the panel again starts from a blank state.
            setVisibility(View.INVISIBLE);
            clearPanel();
        }
        invalidate();
    }

    /**
     * Updates the MoveTimeStamp
     */
    public long updateMoveTimeStamp() { return updateMoveTimeStamp(null); }

    /**
     * A null argument stamps the current time; otherwise the given value is stored. Either way the
     * stored value is returned, so it can serve as a task's time stamp.
     */
    public long updateMoveTimeStamp(Long timeStamp) {

        moveTimeStamp = timeStamp == null ?
                new Date().getTime() :
                timeStamp.longValue();
        return moveTimeStamp;
    }

    /**
     * Update the scale factor
     */
    public void updateScale(int x, int y, final float scaleFactor) {

        // Copied into final locals so the anonymous handler can capture them.
        final int centerX = x;
        final int centerY = y;
        //verify if a request is in course and update time stamp for the render
        long timeStamp = getMoveTimeStamp();
        long currentTimeStamp = new Date().getTime();

        // Same 41 ms throttle as displaceImage: dropped calls leave both the matrix and
        // moveTimeStamp unchanged.
        if ((currentTimeStamp - timeStamp) < MOVEMENT_DELAY) return;
        cancelPendingTasks();

        PanelAsyncTask asyncTask = new PanelAsyncTask(
                this,
                new GenericHandler() {

                    @Override
                    public void onHandle(long timeStamp) {

                        if (_map == null ||
                                _map.isDestroyingMap() ||
                                updateMatrix == null) return;

                        asyncTasksCounter+=1;
                        // Margin translate, then scale, then a correction keeps the point
                        // (centerX+margin) where it was before scaling. For example, with center
                        // 100, margin 0 and factor 2, the shift is -100, so x=100 maps to
                        // 200-100=100.
                        updateMatrix.reset();
                        updateMatrix.postTranslate(leftViewMargin, topViewMargin);
                        // Both branches build the same matrix; only the displacement update
                        // further down depends on which view is visible.
                        if (_map.googleMapsViewVisible()) {

                            updateMatrix.postScale(scaleFactor, scaleFactor);
                            updateMatrix.postTranslate(
                                    -((centerX + leftViewMargin) * (scaleFactor - 1)),
                                    -((centerY + topViewMargin) * (scaleFactor - 1)));
                        }
                        else {

                            updateMatrix.postScale(scaleFactor, scaleFactor);
                            updateMatrix.postTranslate(
                                    - ((centerX + leftViewMargin) * (scaleFactor - 1)),
                                    - ((centerY + topViewMargin) * (scaleFactor - 1)));
                        }

                        if (_movementEnabled) {

                            setClearAndDrawImage(true);
                            // The displacement is recorded only while Google Maps is hidden, using
                            // the same offsets as the matrix correction.
                            if(!_map.googleMapsViewVisible()) setImageDisplacement(
                                    - (scaleFactor - 1) * (centerX + leftViewMargin),
                                    - (scaleFactor - 1) * (centerY + topViewMargin));
                        }
                        asyncTasksCounter-=1;
                    }
                },
                new GenericHandler() {

                    @Override
                    public void onHandle(long timeStamp) {

                        if (_map == null || _map.isDestroyingMap()) return;
                        refreshPanel();
                    }
                },
                updateMoveTimeStamp(currentTimeStamp));
        asyncTask.execute();
    }

    /**
     * Update the scale factor based on the pixels of the rectangle drawn
     */
    public void updateScale(final Pixel upperLeftCornerPixel,
            final Pixel bottomRightCornerPixel, final float scaleFactor) {

        //verify if a request is in course and update time stamp for the render
        long timeStamp = getMoveTimeStamp();
        // Same 41 ms throttle and cancellation of queued tasks as the other gesture methods.
        long currentTimeStamp = new Date().getTime();

        if ((currentTimeStamp - timeStamp) < MOVEMENT_DELAY) return;
        cancelPendingTasks();

        PanelAsyncTask asyncTask = new PanelAsyncTask(
                this,
                new GenericHandler() {

                    @Override
                    public void onHandle(long timeStamp) {

                        if (_map == null ||
                                _map.isDestroyingMap() ||
                                updateMatrix == null) return;

                        asyncTasksCounter+=1;
                        updateMatrix.reset();
                        // After the margin shift and scaling, the correction keeps the rectangle's
                        // center fixed. For example, corners (0,0) and (200,100) give center
                        // (100,50), and with factor 2 the shift is (-100,-50).
                        updateMatrix.postTranslate(leftViewMargin, topViewMargin);
                        updateMatrix.postScale(scaleFactor, scaleFactor);
                        // The center is computed at run time from the captured corner pixels,
                        // using getAreaCenter's truncating average.
                        Pixel areaCenter = getAreaCenter(
                                upperLeftCornerPixel,
                                bottomRightCornerPixel);

                        // Unlike the point-based updateScale, margins are left out of this
                        // correction, so the center is taken in margin-shifted coordinates.
                        updateMatrix.postTranslate(
                                -(scaleFactor - 1) * (areaCenter.getX()),
                                -(scaleFactor - 1) * (areaCenter.getY()));

                        if (_movementEnabled) {
                            setClearAndDrawImage(true);
                            setImageDisplacement(
                                    -(scaleFactor - 1) * (areaCenter.getX()),
                                    -(scaleFactor - 1) * (areaCenter.getY()));
                        }
                        asyncTasksCounter-=1;
                    }
                },
                new GenericHandler() {

                    @Override
                    public void onHandle(long timeStamp) {
                        if (_map == null || _map.isDestroyingMap()) return;
                        refreshPanel();
                    }
                },
                updateMoveTimeStamp(currentTimeStamp));
        asyncTask.execute();
    }

    /**
     * Update the scale factor
     */
    public void updateScale2(int x, int y, final float scaleFactor) {

        final int centerX = x;
        final int centerY = y;
        //verify if a request is in course and update time stamp for the render
        long timeStamp = getMoveTimeStamp();
        long currentTimeStamp = new Date().getTime();

        if ((currentTimeStamp - timeStamp) < MOVEMENT_DELAY) return;
        cancelPendingTasks();

        PanelAsyncTask asyncTask = new PanelAsyncTask(
                this,
                new GenericHandler() {

                    @Override
                    public void onHandle(long timeStamp) {

                        if (_map == null ||
                                _map.isDestroyingMap() ||
                                updateMatrix == null) return;

                        asyncTasksCounter+=1;
                        updateMatrix.reset();
                        updateMatrix.postTranslate(leftViewMargin, topViewMargin);
                        updateMatrix.postScale(scaleFactor, scaleFactor);
                        // This correction moves the given point to the canvas origin instead of
                        // holding it still. For example, center 50, margin 10 and factor 2 give a
                        // shift of -120, and x=50 maps to 2*(50+10)-120 = 0.
                        updateMatrix.postTranslate(
                                -(centerX + leftViewMargin) * scaleFactor,
                                -(centerY + topViewMargin) * scaleFactor);

                        if (_movementEnabled) {
                            setClearAndDrawImage(true);
                            // The displacement repeats the matrix offset, so displacementX becomes
                            // the margin plus that offset.
                            setImageDisplacement(
                                    -(centerX + leftViewMargin) * scaleFactor,
                                    -(centerY + topViewMargin) * scaleFactor);
                        }
                        asyncTasksCounter-=1;
                    }
                },
                new GenericHandler() {

                    @Override
                    public void onHandle(long timeStamp) {
                        if (_map == null || _map.isDestroyingMap()) return;
                        refreshPanel();
                    }
                },
                updateMoveTimeStamp(currentTimeStamp));
        asyncTask.execute();
    }

    /**
     * Update the panel view
     */
    public void updateView() {

        // The map's bitmap panel is activated only when Google Maps is hidden; a hidden panel is
        // made visible first so it can draw.
        if (_map != null && !_map.googleMapsViewVisible()) _map.activateBitmapPanel();
        if (getVisibility() == View.INVISIBLE) setVisibility(View.VISIBLE);

        try {

            // With Google Maps visible no capture is taken; the transform is cleared and the saved
            // screen is recycled.
            if (_map.googleMapsViewVisible()) {
                updateMatrix.reset();
                setScreenBitmap(null);
            } else {
                // The flags are raised before reading the cache because building the cache runs
                // onDraw, and these flags send it down the untransformed capture branch.
                setDrawingCacheEnabled(true);
                setUpdatePanel(true);
                Bitmap cacheBitmap = null;
                // This also keeps the overlay branch from running during the capture; onDraw
                // resets it when it finishes the capture.
                captureRequested = true;
                try {
                    // An OutOfMemoryError leaves cacheBitmap null and the old screen in place.
                    cacheBitmap = getDrawingCache();
                } catch (OutOfMemoryError err) {
                    err.printStackTrace();
                    System.gc();
                }
                if (cacheBitmap != null) {
                    // The old screen is recycled only once a new cache exists, so a failed capture
                    // keeps the previous image.
                    clearCurrentScreen();
                    try {
                        // Copied because disabling the cache below releases the cache bitmap.
                        currentScreen = Bitmap.createBitmap(cacheBitmap);
                    } catch (OutOfMemoryError err) {
                        err.printStackTrace();
                        currentScreen = null;
                    }
                }
                // Both flags go back to normal so later frames use the overlay or resting paths.
                setUpdatePanel(false);
                setDrawingCacheEnabled(false);
            }

        } catch (Exception e) {
            // A failure during capture resets both flags, so the next onDraw doesn't stay on the
            // capture branch.
            captureRequested = false;
            setUpdatePanel(false);
            StringUtils.logException(e, new StringBuilder().append("Exception (onDraw): "), "[ImageViewPanel]");
        }
    }
}
