package com.android.gsl_map_lib.overlaypanel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.util.AttributeSet;

import app.util.StringUtils;

import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.OverlayPanel;
import com.android.gsl_map_lib.layer.Vector;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * This class (VectorOverlayPanel) draws the non-base layers and the graphic
 * objects of the map. Displacements and scale changes are applied to its
 * Matrix by async tasks, so the layers can be drawn moved or scaled before
 * the map is refreshed.
 */
public class VectorOverlayPanel extends OverlayPanel {

    /**
     * Constructor (just asks for the base constructor)
     * @param context Context
     */
    public VectorOverlayPanel(Context context) {
        // Passes straight to the base constructor.
        super(context);
    }

    /**
     * Constructor (just asks for the base constructor)
     * @param context Context
     * @param attrs AttributeSet
     */
    public VectorOverlayPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor (just asks for the base constructor)
     * @param context Context
     * @param attrs AttributeSet
     * @param defStyleAttr int
     */
    public VectorOverlayPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    //----------------------------------------------------------------

    /**
     * Flag used in order to set if the layers have been moved (displaced
     * or scaled)
     */
    public boolean setMoved = false;

    /**
     * Returns true if the flag setMove is enabled, false otherwise
     */
    private boolean getMoved() { return setMoved; }

    /**
     * Sets the flag setMoved
     */
    private void setMoved(boolean setMoved) { this.setMoved = setMoved; }

    public double _centerY;
    public Double _centerX;
    public String _centerProjection;

    @Override
    public void onDraw(Canvas canvas) {
        synchronized (this) {
            updateDraw(canvas);
        }
    }

    /**
     * Performs the required operations on the Canvas and invokes the draw
     * of the layer and graphic objects passing the modified Matrix
     * object in order to transform the canvas. Called from onDraw.
     */
    private void updateDraw(Canvas canvas) {

        // Check for early exit
        if(isDrawingDisabled() && ((_map == null) || (_map.getNumGraphicObjects() <= 0)))
            return;

        // When the layers have been moved, draw them with the current
        // displacement and Matrix
        if(getMoved()) {
            // The moved path keeps the matrix built by the last async task; resetting it here
            // would undo the pan or zoom preview.
            if(!isDrawingDisabled()) {
                int numLayers = _map.getNumLayers();
                for(int i = 0; i < numLayers; ++i) {
                    try {
                        // We take into account the following conditions:
                        //      - the layer is visible
                        //      - it is a Vector layer, or an Image layer that is
                        //        not a base layer
                        if(_map.getLayers().get(i).getVisibility() && ((_map.getLayers().get(i).getType().compareTo("Vector") == 0) ||
                                (_map.getLayers().get(i).getType().compareTo("Image") == 0) && (!_map.getLayers().get(i).getIsBaseLayer()))) {

                            // Vector layers are drawn with their own draw variant
                            if(_map.getLayers().get(i).getType().compareTo("Vector") == 0)
                                ((Vector)_map.getLayers().get(i)).draw(canvas, _displacementX, _displacementY, updateMatrix, true);
                            else
                                _map.getLayers().get(i).draw(canvas, _displacementX, _displacementY, updateMatrix);
                        }
                    } catch (Exception ex) {
                        StringUtils.logException(ex, StringUtils.buildMessage("Exception (onDraw): "), "[VectorOverlayPanel]");
                    }
                }
                int numGraphicObjects = _map.getNumGraphicObjects();
                for( int i = 0; i < numGraphicObjects; ++i) {
                    _map.getGraphicObject(i).draw(canvas);
                }
            }
        }
        else {

            // Set if the center has changed
            boolean centerChanged = (_centerX == null) ||
                                     (getMap().getCenter() == null) ||
                                     (!getMap().getCenter().equal(_centerX, _centerY, _centerProjection));

            // Save the current center of the map
            if(getMap().getCenter() != null) {
                // Saved for comparison on the next unmoved draw.
                _centerX = getMap().getCenter().getX();
                _centerY = getMap().getCenter().getY();
                _centerProjection = getMap().getCenter().getProjection();
            } else
                _centerX = null;

            // Re-initialize the updateMatrix holding the current transformations
            updateMatrix.reset();

            if(!isDrawingDisabled()) {
                int numLayers = _map.getNumLayers();
                for(int i = 0; i < numLayers; ++i) {
                    try {

                        Layer layer = _map.getLayers().get(i);

                        // Base layers are skipped on this path regardless of type.
                        if(layer.getVisibility() && (!layer.getIsBaseLayer())) {

                            if(layer.getType().compareTo("Vector") == 0)
                                ((Vector)layer).draw(canvas, _displacementX, _displacementY, updateMatrix, centerChanged);
                            else
                                _map.getLayers().get(i).draw(canvas, _displacementX, _displacementY, updateMatrix);

                        }
                    } catch (Exception ex) {
                        StringUtils.logException(ex, StringUtils.buildMessage("Exception (onDraw): "), "[VectorOverlayPanel]");
                    }
                }

                // Draw all graphic objects of the map
                int numGraphicObjects = _map.getNumGraphicObjects();
                for(int i = 0; i < numGraphicObjects; ++i) {
                    _map.getGraphicObject(i).draw(canvas);
                }
            }
        }

        // The moved state applies to one frame only. The next draw falls back to the center
        // comparison unless a new task sets it again.
        setMoved(false);
    }

    /**
     * Async task that runs a transformation of the panel's Matrix.
     * Each execution registers itself on the panel before running and
     * removes itself when it is finished or cancelled, so pending tasks
     * can be cancelled.
     */
    public static class PanelAsyncTask extends AsyncTask<Void, Void, Void> {

        /**
         * A weak reference, so a task outliving the view does not keep the panel alive.
         */
        public WeakReference<VectorOverlayPanel> panelReference;
        public GenericHandler handlerProcess;
        public GenericHandler handlerDone;

        public PanelAsyncTask(VectorOverlayPanel panel, GenericHandler handlerProcess, GenericHandler handlerDone) {
            panelReference = new WeakReference<>(panel);
            this.handlerProcess = handlerProcess;
            this.handlerDone = handlerDone;
        }

        @Override
        public Void doInBackground(final Void... voids) {

            // Runs on a background thread and mutates the shared updateMatrix there.
            if(handlerProcess != null) handlerProcess.onHandle(null);
            return null;
        }

        @Override
        public void onCancelled()
        {
            super.onCancelled();
            // Cancelled tasks unregister themselves too, so the list holds only tasks still
            // pending.
            if(panelReference != null)
            {
                VectorOverlayPanel panel = panelReference.get();
                if (panel != null)
                    panel.removeTask(this);
            }
        }

        @Override
        public void onPostExecute(final Void param) {
            if(panelReference != null)
            {
                VectorOverlayPanel panel = panelReference.get();
                if (panel != null)
                    panel.removeTask(this);
            }
            if(handlerDone != null) handlerDone.onHandle(null);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            if(panelReference != null)
            {
                // Registration happens on the UI thread before the background work, so
                // cancelPendingTasks can reach the task.
                VectorOverlayPanel panel = panelReference.get();
                if (panel != null)
                    panel.registerTask(this);
            }
        }
    }

    public void registerTask(PanelAsyncTask task){
        if (mTasks == null)
            mTasks = new ArrayList<>();
        // The list is created lazily and recreated after clearPendingTasks sets it to null.
        mTasks.add(task);
    }

    public void removeTask(PanelAsyncTask task)
    {
        if((mTasks != null) && !mTasks.isEmpty())
            mTasks.remove(task);
    }

    /**
     * Interface used as a generic parameter for the async calls
     */
    public interface GenericHandler {
        void onHandle(Object param);
    }

    public List<PanelAsyncTask> mTasks;

    /**
     * Tasks stay in the list until their own callbacks remove them.
     */
    public void cancelPendingTasks() {
        if(mTasks != null && !mTasks.isEmpty())
        {
            for(PanelAsyncTask task : mTasks)
                task.cancel(true);
        }
    }

    public void clearPendingTasks()
    {
        if(mTasks != null && !mTasks.isEmpty())
        {
            // A copy is iterated because cancelling triggers removeTask, which would modify mTasks
            // during the loop.
            ArrayList<PanelAsyncTask> tasks = new ArrayList<>(mTasks);
            mTasks.clear();
            mTasks = null;

            for(PanelAsyncTask task : tasks)
                task.cancel(true);
        }
    }

    /**
     * Clears the pending tasks and destroys the panel
     */
    @Override
    public void destroy()
    {
        // Clear the pending tasks
        clearPendingTasks();
        super.destroy();
    }

    /**
     * Update the Matrix in order to replicate the translate on the X and Y
     */
    public void displaceImage(final double dispX, double dispY){

        // Only the newest displacement should reach the matrix, so older tasks are cancelled
        // first.
        cancelPendingTasks();

        new PanelAsyncTask(this, new GenericHandler() {
            @Override
            public void onHandle(Object arg) {
                // The counter is raised while the matrix is being rebuilt. MapOverlayPanel skips
                // drawing while it is nonzero.
                asyncTasksCounter++;
                synchronized (VectorOverlayPanel.this) {

                // Re-initialize the updateMatrix holding the current transformations
                updateMatrix.reset();

                // The view margins are applied first so the displacement is relative to the map
                // view's origin.
                updateMatrix.postTranslate(leftViewMargin, topViewMargin);
                updateMatrix.postTranslate((float)dispX, (float)dispY);
                setImageDisplacement(dispX, dispY);

                setMoved(true);
                }

                asyncTasksCounter--;
            }
        }, new GenericHandler() {
            @Override
            public void onHandle(Object arg) {
            }
        }).execute();
    }

    /**
     * Scales the Matrix in order to replicate the zoom operation
     * @param pivotPointX int: pivot point on the X axis from where the transforms will
     *                     be applied
     * @param pivotPointY int: pivot point on the Y axis from where the transforms will
     *                     be applied
     * @param scaleFactor float: scale factor to apply on the Matrix transforms
     */
    public void updateScale(final int pivotPointX, final int pivotPointY, final float scaleFactor){

        // Cancel the pending tasks
        cancelPendingTasks();

        // As with displaceImage, any earlier pending transform is cancelled.
        new PanelAsyncTask(this, new GenericHandler() {
            @Override
            public void onHandle(Object arg) {
                asyncTasksCounter++;
                synchronized (VectorOverlayPanel.this) {

                // Re-initialize the updateMatrix holding the current transformations
                updateMatrix.reset();

                updateMatrix.postTranslate(leftViewMargin, topViewMargin);
                updateMatrix.postScale(scaleFactor, scaleFactor);
                // This keeps the pivot fixed on screen. For example, with scale 2, pivot 100 and
                // margin 10, point 100 maps to (100+10)*2-110 = 110, which is the same as the
                // margin plus the pivot.
                updateMatrix.postTranslate(-((((float)pivotPointX + leftViewMargin) * (scaleFactor - 1))),
                        -(((float)pivotPointY + topViewMargin) * (scaleFactor - 1)));

                // Records the same offset as the matrix translation, so drawing with the
                // displacement matches the matrix.
                setImageDisplacement(-((scaleFactor - 1) * (leftViewMargin + pivotPointX)),
                        -((scaleFactor - 1) * (topViewMargin + pivotPointY)));

                setMoved(true);
                }

                asyncTasksCounter--;
            }
        }, new GenericHandler() {
            @Override
            public void onHandle(Object arg) {
            }
        }).execute();
    }

    /**
     * Reset the panel to its initial state
     */
    @Override
    public void resetPanel() {
        // Clearing the saved center forces centerChanged to be true on the next unmoved draw.
        _centerX = null;
    }

    // Number of async tasks currently running their transformation
    public int asyncTasksCounter = 0;

    /**
     * Returns the number of async tasks currently running their transformation
     * @return current number of running async tasks
     */
    public int getAsyncTaskCount() { return asyncTasksCounter; }
}
