/*
 * Zooms the map in by one level each time the control is activated. onBeforeActivate announces
 * "beginzooming" with the current extent, followed by "tapzooming". activate then zooms inside a
 * "lockcanvas"/"unlockcanvas" pair and ends with "endzooming" and "aftercontrolzoomin". activate
 * dereferences _map, so a map must already be attached.
 */
package com.android.gsl_map_lib.control;

import com.android.gsl_map_lib.Control;
import com.android.gsl_map_lib.Event;

public class ZoomIn extends Control {

	public boolean _isToggle = false;
	public boolean _isExcluder = false;
	
	public ZoomIn(){
		
	}
	
	public ZoomIn(boolean active){
		super(active);
	}
	
	public ZoomIn(boolean active, boolean isToggle){
		super(active, isToggle);
	}
	
	public void onBeforeActivate(){
		_map.getEvents().trigger(new Event("beginzooming", _map.getExtent()));
		_map.getEvents().trigger(new Event("tapzooming"));
	}
	
	private void _doZoom(){
		if(_map != null)
		{
			// The zoom target is the current level plus one. No upper bound is checked here.
			_map.zoomTo(_map.getZoomLvl() + 1);
		}
	}
	
	public void activate(){
		super.activate();
		
		_map.getEvents().trigger(new Event("lockcanvas"));
		try{
			_doZoom();
		} finally {
			// The unlock is placed in finally, so the canvas is unlocked even if the zoom throws.
			_map.getEvents().trigger(new Event("unlockcanvas"));
		}
		_map.getEvents().trigger(new Event("endzooming"));
		_map.getEvents().trigger(new Event("aftercontrolzoomin"));
	}
}
