/*
 * Steps a shared NavigationCache forward when activated. It turns its tools on or off as the cache
 * reports nextextent or nonextextent. Tools are disabled from the start, and when added, if the
 * cache has nothing ahead.
 */
package com.android.gsl_map_lib.control;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Control;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Tool;

public class NextExtent extends Control implements ActionListener {

	public NavigationCache _cache;
	
	public NextExtent(NavigationCache cache) {
		_cache = cache;
		_cache.getEvents().register(this, "nextextent");
		_cache.getEvents().register(this, "nonextextent");
		
		if (!_cache.areNextExtents())
			deactivateTools();
	}
	
	@Override
	public boolean actionPerformed(Event event) {
		
		if (event.getType().compareTo("nextextent") == 0)
			activateTools();
		else if (event.getType().compareTo("nonextextent") == 0)
			deactivateTools();
		
		return false;
	}
	
	@Override
	public void activate() {
		super.activate();
		_cache.next();
	}
	
	@Override
	public void addTool(Tool tool) {
		super.addTool(tool);
		
		if (!_cache.areNextExtents())
			tool.deactivate();
	}
}
