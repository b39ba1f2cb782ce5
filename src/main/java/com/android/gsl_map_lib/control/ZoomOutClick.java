/*
 * Zooms out one level, centred on the point the user taps. activate attaches a touch handler to
 * the map panel and, if it exists, to the Google view's overlay panel, and deactivate detaches it.
 * A press fires beginzooming with the current extent, then tapzooming. A release converts the
 * touch position to map coordinates and moves there one level lower while the canvas is locked,
 * then fires endzooming.
 */
package com.android.gsl_map_lib.control;

import android.view.MotionEvent;
import android.view.View;

import app.util.StringUtils;

import com.android.gsl_map_lib.Control;
import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.EventsManager;
import com.android.gsl_map_lib.Pixel;

public class ZoomOutClick extends Control {
    public ZoomOutClick() {
        init();
    }
    
    public ZoomOutClick(boolean calledFromNewMap) {
        super(calledFromNewMap);
        init();
    }

    public ZoomOutClick(boolean calledFromNewMap, boolean isToggle) {
        super(calledFromNewMap, isToggle);
        init();
    }
    
    /**
     * Called at the end of every constructor, after super, so these flags override whatever the
     * Control constructor set.
     */
    public void init() {
        _isToggle = true;
        _isExcluder = true;
        _consumeEvent = true;
    }
    
    /**
     * Kept as a field so the same listener instance added in activate can be removed by reference
     * in deactivate.
     */
    public View.OnTouchListener _handler = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            EventsManager eventManager;
            Event zoomEvent;
            
            if (event.getAction() == MotionEvent.ACTION_DOWN) { // touch down
                Event startZoomEvent =
                    new Event("beginzooming", _map.getExtent());
                _map.getEvents().trigger(startZoomEvent);
                eventManager = _map.getEvents();
                zoomEvent = new Event("tapzooming");
                eventManager.trigger(zoomEvent);
            }
            else if (event.getAction() == MotionEvent.ACTION_UP){ // released
                StringUtils.triggerEvent("lockcanvas", _map.getEvents());
                
                // The try/finally makes unlockcanvas fire even if the coordinate conversion or the
                // move throws. In that case endzooming is not fired.
                try {
                    // Touch coordinates are floats and are truncated, e.g. 120.7 becomes pixel
                    // 120.
                    Pixel pixel =
                        new Pixel((int)event.getX(), (int)event.getY());
                    Coordinates pixelCoords =
                        _map.getCoordFromPixel(pixel, false);
                    _doZoom(pixelCoords);
                }
                finally {
                    StringUtils.triggerEvent("unlockcanvas", _map.getEvents());
                }
                
                eventManager = _map.getEvents();
                zoomEvent = new Event("endzooming");
                eventManager.trigger(zoomEvent);
            }
            
            // Returns the same value for every action, including moves, so with init's true every
            // touch is reported as consumed.
            return _consumeEvent;
        }
    };
    
    @Override
    public void activate() {
        super.activate();
        if ((_map != null) && (_map.getPanel() != null)) {
            _map.getPanel().addTouchListener(_handler, 0);
            
            if ((_map.getGoogleView() != null) &&
                (_map.getGoogleView().getOverlayPanel() != null)) {
                _map.getGoogleView().getOverlayPanel()
                    .addTouchListener(_handler, 0);
            }
        }
    }
    
    @Override
    public void deactivate() {
        // Removes the handler from both panels before super.deactivate, mirroring activate, which
        // registers it only after super.activate.
        if ((_map != null) && (_map.getPanel() != null)) {
            _map.getPanel().removeTouchListener(_handler);
            
            if ((_map.getGoogleView() != null) &&
                (_map.getGoogleView().getOverlayPanel() != null)) {
                _map.getGoogleView().getOverlayPanel()
                    .removeTouchListener(_handler);
            }
        }
        super.deactivate();
    }
    
    public void _doZoom(Coordinates coordinates) {
        if (_map != null) {
            _map.moveTo(coordinates, _map.getZoomLvl() - 1);
        }
    }
}
