/*
 * Reports the map coordinates of the point where the user lifts a finger on the map. While the
 * control is active, its touch listener is attached to the main panel and, when present, to the
 * Google view's overlay panel. On each finger-up, the listener converts the touch pixel into map
 * coordinates and shows them with their projection as a map message.
 */
package com.android.gsl_map_lib.control;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

import com.android.gsl_map_lib.Control;
import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Pixel;

public class ShowCoordinates extends Control {
	
	public View.OnTouchListener _handler = new View.OnTouchListener() {
		
		public boolean onTouch(View v, MotionEvent event) {
			// Only the finger-up action is handled, so a drag reports just the final position.
			if(event.getAction() == MotionEvent.ACTION_UP){
				_showCoords(_map.getCoordFromPixel(new Pixel((int)event.getX() , (int)event.getY()), false));
			}
			// Returning false leaves the touch unconsumed, so other listeners on the same panel
			// still receive it.
			return false;
		}
	};
	
	public ShowCoordinates(){
		_isToggle = true;
		_isExcluder  = true;
	}
	
	public ShowCoordinates(boolean active) {
		super(active);
		_isToggle = true;
		_isExcluder  = true;
	}
	
	@SuppressLint("ShowToast") private void _showCoords(Coordinates coord){
		// The listener may fire after the map has been detached, so nothing is shown when _map is
		// null.
		if(_map != null){
			_map.showMessage("(" + coord.getX() + ", " + coord.getY() + ")\n" + coord.getProjection());
			_map.refreshMap();
		}
	}
	
	public void activate(){
		super.activate();
		// The listener is attached only when both a map and its panel exist; otherwise activation
		// changes only the base control state.
		if( _map != null && _map.getPanel() != null){
			_map.getPanel().addTouchListener(_handler);
			if(_map.getGoogleView()!=null && _map.getGoogleView().getOverlayPanel() != null)
				_map.getGoogleView().getOverlayPanel().addTouchListener(_handler);
		}
	}
	
	public void deactivate(){
		// The listener is removed from both panels before the base control is deactivated.
		if( _map != null && _map.getPanel() != null){
			_map.getPanel().removeTouchListener(_handler);
			if(_map.getGoogleView()!=null && _map.getGoogleView().getOverlayPanel() != null)
				_map.getGoogleView().getOverlayPanel().removeTouchListener(_handler);
		}
		super.deactivate();
	}
}
