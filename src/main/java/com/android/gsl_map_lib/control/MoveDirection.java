package com.android.gsl_map_lib.control;

import com.android.gsl_map_lib.Control;
import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Map;

/**
 * Class MoveDirection definition. This control moves the map center
 * a number of pixels in a given direction.
 *  
 */
public class MoveDirection extends Control {

	/**
	 * These fields hide the ones of the same name in Control; the base class code reads its own
	 * copies, not these.
	 */
	public boolean _isToggle = false;
	public boolean _isExcluder = false;
	public String _direction = "NORTH";
	public int _displacementPixels = 20;
	
	/**
	 * @param direction - NORTH / SOUTH / EAST / WEST
	 * @param displacementPixels pixels to move the center
	 */
	public MoveDirection(String direction, int displacementPixels) {
		super();
		this._direction = direction;
		this._displacementPixels = displacementPixels;
	}
	
	/**
	 * Moves the map center in the configured direction
	 */
	public void activate() {
		super.activate();
		if (_map != null) {
			Extent e = _map.getExtent();
			double x = e.getCenter().getX();
			double y = e.getCenter().getY();
			
			// An unknown direction leaves x and y unchanged, so moveTo recenters on the current
			// center.
			if(_direction.compareTo("NORTH") == 0 || _direction.compareTo("SOUTH") == 0){
				// Use the Y axis
				double offset = ((double) _displacementPixels / (double) _map.getHeight()) * e.getHeight();
				if(_direction.compareTo("NORTH") == 0) {
					y = y + offset;
				} else {
					y = y - offset;
				}
				
			}else if(_direction.compareTo("EAST") == 0 || _direction.compareTo("WEST") == 0){
				// Use the X axis
				double offset = ((double) _displacementPixels / (double) _map.getWidth()) * e.getWidth();
				if(_direction.compareTo("EAST") == 0) {
					x = x + offset;
				} else {
					x = x - offset;
				}
				
			}
			
			// The move happens on each activation; the control keeps no toggled state of its own.
			_map.moveTo(new Coordinates(x, y, e.getProjection()));
		}
	}
	
}
