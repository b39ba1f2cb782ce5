/*
 * Zooms the map out by one level as a one-shot action. onBeforeActivate announces the zoom by
 * firing beginzooming with the current extent, then tapzooming. activate changes the level between
 * lockcanvas and unlockcanvas events, then fires endzooming and aftercontrolzoomout.
 */
package com.android.gsl_map_lib.control;

import app.util.StringUtils;

import com.android.gsl_map_lib.Control;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Map;

public class ZoomOut extends Control {
    public boolean _isToggle = false;
    public boolean _isExcluder = false;

    public ZoomOut() {
    }
    
    public ZoomOut(boolean calledFromNewMap) {
        super(calledFromNewMap);
    }
    
    public ZoomOut(boolean calledFromNewMap, boolean isToggle) {
        super(calledFromNewMap, isToggle);
    }
    
    @Override
    public void activate() {
        StringUtils.triggerEvent("lockcanvas", _map.getEvents());
        
        // The finally block makes unlockcanvas fire even if the zoom throws, so the canvas is not
        // left locked. In that case the end events after it are skipped.
        try {
            _doZoom();
        }
        finally {
            StringUtils.triggerEvent("unlockcanvas", _map.getEvents());
        }
        
        StringUtils.triggerEvent("endzooming", _map.getEvents());
        
        // call this when control zoom out is applied
        StringUtils.triggerEvent("aftercontrolzoomout", _map.getEvents());
        return;
    }
    
    @Override
    public void onBeforeActivate() {
        Event event = new Event("beginzooming", _map.getExtent());
        _map.getEvents().trigger(event);
        StringUtils.triggerEvent("tapzooming", _map.getEvents());
        return;
    }
    
    private void _doZoom() {
        if (_map != null) {
            // Steps down from the current level, e.g. level 7 becomes 6.
            _map.zoomTo(_map.getZoomLvl() - 1);
        }
        return;
    }
}
