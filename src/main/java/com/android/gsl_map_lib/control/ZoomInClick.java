/*
 * Zooms the map in by one level, centered on the point the user taps. The touch listener is built
 * by _initHandler and attached to the main panel, and to the Google overlay panel if it exists, on
 * activate. It is detached on deactivate. Finger-down fires "beginzooming" with the current extent
 * and "tapzooming". Finger-up converts the pixel to map coordinates and calls _doZoom inside a
 * canvas lock, then fires "endzooming". Subclasses override _initHandler and _doZoom is reused.
 */
package com.android.gsl_map_lib.control;

import android.view.MotionEvent;
import android.view.View;

import com.android.gsl_map_lib.Control;
import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Pixel;

public class ZoomInClick extends Control {

	public View.OnTouchListener _handler = null;
	
	public ZoomInClick(){
		
		// init and _initHandler run in every constructor and dispatch to subclass overrides,
		// before the subclass fields are initialized.
		init();
		_initHandler();
	}
	
	public ZoomInClick(boolean active){
		super(active);
		init();
		_initHandler();
	}
	
	public ZoomInClick(boolean active, boolean isToggle) {
		super(active, isToggle);
		init();
		_initHandler();
	}
	
	public void _doZoom (Coordinates coordinates) {
		
		if(_map != null)
		{
			// The map is moved to the tapped coordinates and zoomed one level deeper in a single
			// call.
			_map.moveTo(coordinates, _map.getZoomLvl() + 1);
		}
		
	}
	
	public void _initHandler () {
		
		_handler = new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					
					_map.getEvents().trigger(new Event("beginzooming", _map.getExtent()));
					_map.getEvents().trigger(new Event("tapzooming"));
					
				} else if(event.getAction() == MotionEvent.ACTION_UP){
				
					_map.getEvents().trigger(new Event("lockcanvas"));
					try{
						
						_doZoom(_map.getCoordFromPixel(new Pixel((int) event.getX(), (int) event.getY()),false));
						
					} finally {
						_map.getEvents().trigger(new Event("unlockcanvas"));
					}
					
					_map.getEvents().trigger(new Event("endzooming"));
				}
				
				// Because init sets _consumeEvent to true, the tap is consumed and not handled
				// again by other panel listeners.
				return _consumeEvent;
			}

		};
		
	}
	
	public void activate() {
		super.activate();
		if(_map != null && _map.getPanel() != null){
			if (_handler == null) {
				_initHandler();
			}
			// The listener is registered with ACTION_DOWN as an extra argument.
			_map.getPanel().addTouchListener(_handler, MotionEvent.ACTION_DOWN);
			if(_map.getGoogleView()!=null && _map.getGoogleView().getOverlayPanel() != null)
				_map.getGoogleView().getOverlayPanel().addTouchListener(_handler, MotionEvent.ACTION_DOWN);
		}
	}
	
	public void deactivate() {
		// The listener is removed from both panels before the base control is deactivated.
		if( _map != null && _map.getPanel() != null){
			_map.getPanel().removeTouchListener(_handler);
			if(_map.getGoogleView()!=null && _map.getGoogleView().getOverlayPanel() != null)
				_map.getGoogleView().getOverlayPanel().removeTouchListener(_handler);
		}
		super.deactivate();
	}
	
	public void init () {
		_isToggle = true;
		_isExcluder = true;
		_consumeEvent = true;
	}
	
}
