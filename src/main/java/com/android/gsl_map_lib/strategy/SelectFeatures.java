/*
 * Selects features when they are touched on a map. setLayer registers the strategy once per map
 * for "featuretouched", and actionPerformed keeps only events for features of its own layers while
 * it is active. _selectFeature, which subclasses override, applies the selection. deactivate
 * unregisters from every map and forgets them, so setLayer has to run again before the strategy
 * listens.
 */
package com.android.gsl_map_lib.strategy;

import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.Strategy;

/**
 * Selects the features of its layers when they are touched: it listens to the "featuretouched"
 * event of the layers' map, whose object is the touched feature. With toggle, touching a selected
 * feature unselects it.
 */
public class SelectFeatures extends Strategy {

	public boolean toggle = false;

	/**
	 * Maps whose events this strategy listens to
	 */
	public java.util.ArrayList<Map> _maps = new java.util.ArrayList<Map>();

	public SelectFeatures(boolean toggle) {
		this.toggle = toggle;
	}

	/**
	 * Selects the feature, or unselects it when toggling a selected one.
	 */
	public void _selectFeature(Feature feature) {
		if (toggle && feature.isSelected())
			feature.unselect();
		else
			feature.select();
	}

	/**
	 * Handles a touch on a feature of one of its layers. The event stays available to the other
	 * listeners.
	 */
	@Override
	public boolean actionPerformed(Event event) {
		if (_active && event.getType().compareTo("featuretouched") == 0 && event.getObject() instanceof Feature) {
			Feature feature = (Feature) event.getObject();
			// Features with no layer, or from layers not assigned to this strategy, are ignored
			// even though the map event reaches it.
			if (feature.getLayer() != null && _layers.contains(feature.getLayer()))
				_selectFeature(feature);
		}
		// Returning false lets other listeners also receive the event.
		return false;
	}

	@Override
	public void deactivate() {
		super.deactivate();
		for (int i = 0; i < _maps.size(); i++)
			_maps.get(i).getEvents().unregister(this, "featuretouched");
		// The list is emptied after unregistering so that a later setLayer registers again instead
		// of finding the map already listed.
		_maps.clear();
	}

	/**
	 * Also listens to the map of the layer (once for each map).
	 */
	@Override
	public void setLayer(Layer layer) {
		super.setLayer(layer);
		Map map = layer.getMap();
		// Each map is registered only once, however many of its layers are added, so each touch is
		// handled once.
		if (map != null && !_maps.contains(map)) {
			_maps.add(map);
			map.getEvents().register(this, "featuretouched");
		}
	}
}
