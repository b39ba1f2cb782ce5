/*
 * Steps a shared NavigationCache back when activated. It turns its tools on or off as the cache
 * reports previousextent or nopreviousextent. Tools are disabled from the start, and when added,
 * if the cache has nothing behind.
 */
package com.android.gsl_map_lib.control;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Control;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Tool;

public class PreviousExtent extends Control implements ActionListener {

	public NavigationCache _cache;
	
	public PreviousExtent(NavigationCache cache) {
		_cache = cache;
		_cache.getEvents().register(this, "previousextent");
		_cache.getEvents().register(this, "nopreviousextent");

		if (!_cache.arePreviousExtents())
			deactivateTools();
	}

	@Override
	public boolean actionPerformed(Event event) {

		if (event.getType().compareTo("previousextent") == 0)
			activateTools();
		else if(event.getType().compareTo("nopreviousextent") == 0)
			deactivateTools();

		return false;
	}

	@Override
	public void activate() {
		super.activate();
		_cache.previous();
	}

	@Override
	public void addTool(Tool tool) {
		super.addTool(tool);

		if (!_cache.arePreviousExtents())
			tool.deactivate();
	}
}
