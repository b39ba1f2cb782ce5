/*
 * Wraps a Map so other classes can read its extent and fill its vector layers without holding the
 * map directly. addFeatureList finds the layer by name and replaces or extends its features.
 */
package com.android.gsl_map_lib;

import com.android.gsl_map_lib.layer.Vector;

import java.util.ArrayList;

/**
 * Gives classes kept apart from {@link Map} access to the map and its common operations.
 */
public class Facade {

	public Map _map = null;

	// Constructor
	public Facade(Map map) {
		_map = map;
	}

	/**
	 * Adds the features to the vector layer with the given name. With deleteExisting the layer's
	 * current features are removed first. Nothing is done if the map has no vector layer of that
	 * name.
	 */
	public void addFeatureList(ArrayList<Feature> features, String layerName, boolean deleteExisting) {
		Layer layer = _map.getLayerByName(layerName);
		// instanceof is also false for null, so a missing name and a non-vector layer are both
		// ignored silently.
		if (layer instanceof Vector) {
			Vector vector = (Vector) layer;
			// Removal happens before the add, so with deleteExisting only the new features remain.
			if (deleteExisting)
				vector.removeAllFeatures();
			vector.addFeatures(features);
		}
	}

	// Get the current map extent
	public Extent getExtent() {
		return _map.getExtent();
	}

	// Get the map
	public Map getMap() {
		return _map;
	}
}
