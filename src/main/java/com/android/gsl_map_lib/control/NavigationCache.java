/*
 * Keeps a back-and-forward history of map extents with their zoom levels. Every extentchanged or
 * zoomextentchanged event appends the new extent and drops entries ahead of the current index.
 * previous and next move the index and call moveTo on the map. They fire previousextent,
 * nextextent, nopreviousextent and nonextextent for the PreviousExtent and NextExtent controls.
 */
package com.android.gsl_map_lib.control;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Control;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Map;

import java.util.ArrayList;

public class NavigationCache extends Control implements ActionListener {
	
	public ArrayList<Extent> _extentList = new ArrayList<Extent>();
	public ArrayList<Integer> _zoomList = new ArrayList<Integer>();
	/**
	 * -1 means the history is empty; otherwise it indexes both _extentList and _zoomList.
	 */
	public int _currentExtentIndex = -1;
	
	public NavigationCache() {
		_isToggle = true;
	}
	
	public NavigationCache(boolean b) {
		super(b);
		_isToggle = true;
	}
	
	private void _addExtent(Extent ext) {
		
		if (isActivated()) {
			
			if (_currentExtentIndex >= 0) {
				while(_currentExtentIndex < _extentList.size()-1)
					_extentList.remove(_currentExtentIndex+1);
			}
			
			_extentList.add(ext);
			_currentExtentIndex++;
			
			_events.trigger(new Event("previousextent"));	
			_events.trigger(new Event("nonextextent"));	
		}
	}
	
	private void _addExtent(Extent ext, int zoom) {
		
		if (isActivated()) {
			
			// Drops forward history before appending: with [A,B,C] at index 0, adding D leaves
			// [A,D] at index 1.
			if (_currentExtentIndex >= 0) {
				while(_currentExtentIndex < _extentList.size()-1) {
					_extentList.remove(_currentExtentIndex+1);
					_zoomList.remove(_currentExtentIndex+1);
				}
			}
			
			_extentList.add(ext);
			_zoomList.add(zoom);
			_currentExtentIndex++;

			// After an append there is always an entry behind the new one and none ahead of it.
			_events.trigger(new Event("previousextent"));			
			_events.trigger(new Event("nonextextent"));			
		}
	}
	
	@Override
	public boolean actionPerformed(Event event) {
		
		if (isActivated())
			_addExtent((Extent)event.getObject(), _map.getZoomLvl());
		
		return false;
	}
	
	public boolean areNextExtents() {
		return (_currentExtentIndex < _extentList.size()-1);
	}
	
	public boolean arePreviousExtents() {
		// Index 0 is the oldest entry, so a step back needs an index above 0.
		return (_currentExtentIndex > 0);
	}
	
	public void clear() {
		_extentList.clear();
		_zoomList.clear();
		_currentExtentIndex = -1;
		
		_events.trigger(new Event("nopreviousextent"));
		_events.trigger(new Event("nonextextent"));
	}
	
	public Extent getSelectedExtent() {
		return ((_currentExtentIndex >= 0 && _currentExtentIndex < _extentList.size()) ? _extentList.get(_currentExtentIndex) : null);
	}
	
	public Integer getSelectedZoom() {
		return ((_currentExtentIndex >= 0 && _currentExtentIndex < _zoomList.size()) ? _zoomList.get(_currentExtentIndex) : null);
	}
	
	public void next() {
		
		if (isActivated() && areNextExtents()) {
			_currentExtentIndex++;
			
			// _active is false while the map moves; actionPerformed adds entries only while
			// isActivated() holds.
			_active = false;
			_map.moveTo(getSelectedExtent().getCenter(), getSelectedZoom());
			_active = true;
			
			_events.trigger(new Event("previousextent"));
			
			if (!areNextExtents())
				_events.trigger(new Event("nonextextent"));			
		}
	}
	
	public void previous() {
		
		if (isActivated() && arePreviousExtents()) {
			
			_currentExtentIndex--;
			
			_active = false;
			_map.moveTo(getSelectedExtent().getCenter(), getSelectedZoom());
			_active = true;
			
			if (!arePreviousExtents())
				_events.trigger(new Event("nopreviousextent"));
			
			_events.trigger(new Event("nextextent"));			
		}
	}
	
	@Override
	public void setMap(Map map) {
		super.setMap(map);
		
		map.getEvents().register(this, "extentchanged");
		map.getEvents().register(this, "zoomextentchanged");
		
		Extent e = map.getExtent();
		// Seeds the history with the map's current view, taking the index from -1 to 0.
		if (e != null)
			_addExtent(e, map.getZoomLvl());
	}
}
