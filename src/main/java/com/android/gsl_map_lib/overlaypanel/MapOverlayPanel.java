package com.android.gsl_map_lib.overlaypanel;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import app.util.StringUtils;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.OverlayPanel;
import com.android.gsl_map_lib.layer.Vector;

import java.util.Date;

/**
 * This class is responsible for drawing the map's layers and graphic objects.
 * It redraws itself when the map reports loaded tiles, refreshed layers or
 * processed actions.
 */
public class MapOverlayPanel extends OverlayPanel {

    /**
     * Constructor (just asks for the base constructor)
     * @param context Context
     */
    public MapOverlayPanel(Context context) {
        // Passes straight to the base constructor; all drawing state lives in the base panel.
        super(context);
    }

    /**
     * Constructor (just asks for the base constructor)
     * @param context Context
     * @param attrs AttributeSet
     */
    public MapOverlayPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor (just asks for the base constructor)
     * @param context Context
     * @param attrs AttributeSet
     * @param defStyleAttr int
     */
    public MapOverlayPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    //----------------------------------------------------------------

    // This indicates if an Action has being processed
    public boolean _processingAction = false;

    /**
     * Getter for the _processingAction flag
     * @return boolean status of the flag _processingAction
     */
    private boolean isProcessingAction() { return _processingAction; }

    /**
     * Sets the _processingAction flag. When the flag is cleared, the
     * "actionprocessed" event is fired on the map's events.
     */
    private void setProcessingAction(boolean processingAction) {

        // Set the new value for the _processingAction flag
        _processingAction = processingAction;

        // The event fires only when the flag is cleared, never when it is set.
        if(!processingAction) {
            // Inform the action's consumer that the action has been fully executed
            if((_map != null))
                StringUtils.fireEvent("actionprocessed", _map.getEvents());
        }
    }

    //----------------------------------------------------------------
    // Class methods
    //----------------------------------------------------------------

    /** Draws the visible layers and the graphic objects of the map, unless
     * drawing is disabled or the screen capture view still has running tasks.
     */
    @Override
    public void onDraw(Canvas canvas) {

        // Number of tasks still running on the screen capture view
        int pendingTasks = (_map != null) && (_map.getScreenCaptureView() != null) ? _map.getScreenCaptureView().getAsyncTaskCount() : 0;

        // Nothing is drawn while drawing is disabled or screen capture tasks are still running.
        // The pending-action flag is then also kept, so "actionprocessed" is delayed until a later
        // frame actually draws.
        if(!_drawingDisabled && (pendingTasks == 0)) {
            if(_map != null) {
                int numLayers = _map.getNumLayers();
                for(int i = 0; i < numLayers; ++i) {
                    try {
                        // The layer is fetched by index each time, so it matches the count read
                        // above only if the list does not change during the loop.
                        Layer layer = _map.getLayers().get(i);
                        if(layer.getVisibility()) {

                            // Reset the Matrix
                            updateMatrix.reset();

                            // Vector layers are drawn with their own draw variant
                            if(layer instanceof Vector)
                                ((Vector)layer).draw(canvas, _displacementX, _displacementY, updateMatrix, true);
                            else
                                layer.draw(canvas, _displacementX, _displacementY, updateMatrix);
                        }
                    }catch (Exception ex) {
                        // A failing layer is logged and skipped so the remaining layers and
                        // graphic objects are still drawn.
                        StringUtils.logException(ex, StringUtils.buildMessage("Excepcion (onDraw): "), "[MapOverlayPanel]");
                    }
                }

                // Draw all graphic objects of the map
                int numGraphicObjects = _map.getNumGraphicObjects();
                // Graphic objects are drawn after every layer so they appear on top. Unlike
                // layers, an exception here is not caught and ends the frame.
                for( int i = 0; i < numGraphicObjects; ++i) {
                    _map.getGraphicObject(i).draw(canvas);
                }
            }

            // Check if we are processing an action
            if(isProcessingAction())
                setProcessingAction(false);
        }
    }

    //----------------------------------------------------------------

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // A redraw is requested only once the map has finished loading, so a resize during loading
        // does not start a second draw.
        super.onSizeChanged(w, h, oldw, oldh);
        Map map = getMap();
        if(map != null && !map.isMapLoading())
            map.redraw();
    }

    /**
     * Handles the touch events of the panel and fires the "mapclicked" event
     */
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent)
    {
        // This local is null for every action except ACTION_DOWN. It is copied into the field at
        // the end, so an ACTION_UP leaves the stored down time null.
        Date touchDownTime = null;

        if(motionEvent.getAction() == MotionEvent.ACTION_DOWN)
        {
            this._clicked = true;
            touchDownTime = new Date();
        }
        else if(motionEvent.getAction() == MotionEvent.ACTION_MOVE)
        {
            Date touchMoveTime = new Date();
            // A move cancels the click once it comes later than the map's minimum move delay after
            // the press, or when no press time is known. For example, with a delay of 200 ms, a
            // move 250 ms after the press is a drag, not a click.
            if((this.touchDownTime != null && touchMoveTime.getTime() - this.touchDownTime.getTime() > getMap().getTouchMoveDelayMinTime()) || this.touchDownTime == null)
                _clicked = false;

            // Returns before the field is updated, so the press time survives every move of the
            // gesture.
            return true;
        }
        else if(motionEvent.getAction() == MotionEvent.ACTION_UP)
        {
            if(this._clicked)
            {
                // While touches are being ignored, the first completed click only re-enables touch
                // and fires nothing.
                if(_ignoreTouch)
                    enableTouch(true);
                else
                {
                    // A map click is reported only when no feature claimed the tap. Otherwise the
                    // feature's handler owns the event.
                    if(getPanelClicked() && !getFeatureClicked())
                       _map.getEvents().trigger(new Event("mapclicked", getDoubleTapped(), motionEvent.getX(), motionEvent.getY()));
                    // Reset after every processed click so a feature hit does not suppress the
                    // next plain map click.
                    setFeatureClicked(false);
                }
            }
        }
        else
            return true;

        this.touchDownTime = touchDownTime;

        return true;
    }

    /**
     * Refreshes the panel (redraw it) without performing any scaling or
     * resizing operation.
     */
    @Override
    public void refreshPanel(){
        super.refreshPanel();
    }

    @Override
    public void setMap(Map map) {

        // Call the base method
        super.setMap(map);

        // Define the ActionListener
        ActionListener actionHandler = new ActionListener() {
            @Override
            public boolean actionPerformed(Event evt) {
                boolean consumed = false;

                if (evt.getType().compareTo("mapviewresized") == 0) {

                    // Take the new margins and layout of the map view
                    leftViewMargin = ((RelativeLayout.LayoutParams) evt.getObject()).leftMargin;
                    topViewMargin = ((RelativeLayout.LayoutParams) evt.getObject()).topMargin;

                    setLayoutParams((RelativeLayout.LayoutParams) evt.getObject());

                    // postInvalidate is used because events may arrive off the UI thread.
                    postInvalidate();

                } else if ((evt.getType().compareTo("tileloaded") == 0) ||
                        (evt.getType().compareTo("alltilesloaded") == 0) ||
                        (evt.getType().compareTo("tileloadingerror") == 0) ||
                        (evt.getType().compareTo("refreshlayer") == 0)) {

                    // Updates the view with the new tiles
                    postInvalidate();

                } else if (evt.getType().compareTo("timeout") == 0) {
                    // Redraw only for a positive value
                    if((Integer)evt.getObject() > 0)
                        postInvalidate();
                } else if ((evt.getType().compareTo("processaction") == 0) ||
                           (evt.getType().compareTo("movedfrommaptip") == 0) ||
                            (evt.getType().compareTo("featuretouched") == 0)) {

                    // The panel is shown only when the Google Maps view is hidden, so it does not
                    // cover that view.
                    if(!_map.googleMapsViewVisible())
                        setVisibility(View.VISIBLE);

                    // Marks the action as pending. The next completed onDraw clears the flag and
                    // fires "actionprocessed".
                    setProcessingAction(true);
                    // "featuretouched" is left unconsumed so other listeners still receive it. The
                    // other two event types are consumed here.
                    consumed = evt.getType().compareTo("featuretouched") != 0;

                } else if(getVisibility() == View.VISIBLE && evt.getType().compareTo("featureclicked") == 0) {

                    // Mark that a feature has been clicked
                    setFeatureClicked(true);
                }

                return consumed;
            }
        };

        // Registers on _map as set by the base setMap. Each call to setMap adds another listener
        // for these types.
        _map.getEvents().register(actionHandler, "mapviewresized");
        _map.getEvents().register(actionHandler, "tileloaded");
        _map.getEvents().register(actionHandler, "alltilesloaded");
        _map.getEvents().register(actionHandler, "tileloadingerror");
        _map.getEvents().register(actionHandler, "refreshlayer");
        _map.getEvents().register(actionHandler, "timeout");
        _map.getEvents().register(actionHandler, "processaction");
        _map.getEvents().register(actionHandler, "movedfrommaptip");
        _map.getEvents().register(actionHandler, "featuretouched");
        _map.getEvents().register(actionHandler, "featureclicked");

    }
}
