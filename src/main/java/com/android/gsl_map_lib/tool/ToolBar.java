/*
 * Holds the map and the screen layout that a tool bar belongs to; asignToMap only stores both and
 * builds no views.
 */
package com.android.gsl_map_lib.tool;

import android.widget.RelativeLayout;

import com.android.gsl_map_lib.Map;

/**
 * Bar of map tools placed in a layout of the screen instead of on the map view.
 */
public class ToolBar {

	public Map _map = null;

	public RelativeLayout _layout = null;

	public void asignToMap(Map map, RelativeLayout layout) {
		_map = map;
		_layout = layout;
	}
}
