/*
 * Activation asks the shared FeatureSelector to select its next feature, then refreshes the map
 * when one is attached.
 */
package com.android.gsl_map_lib.control;

import com.android.gsl_map_lib.Control;

public class SelectNextFeature extends Control {

	public FeatureSelector _selector;
	
	public SelectNextFeature(FeatureSelector selector) {
		_selector = selector;
	}
	
	@Override
	public void activate() {
		super.activate();
		
		_selector.selectNextFeature();
		
		if (_map != null)
			_map.refreshMap();
	}
}
