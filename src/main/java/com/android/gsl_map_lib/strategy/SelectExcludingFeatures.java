/*
 * Before selecting a touched feature, this strategy clears selections in every Vector layer it
 * manages. It overrides only _selectFeature, so the touch filtering and map listening inherited
 * from SelectFeatures stay the same. The toggle flag passed to the superclass is not used by this
 * override.
 */
package com.android.gsl_map_lib.strategy;

import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.layer.Vector;

/**
 * Selection that unselects other features first. With unselectAlreadySelected every selected
 * feature is unselected, and touching a selected feature leaves it unselected. Otherwise, with
 * unselectAllFeatures all the selected features are unselected, and without it those with another
 * id.
 */
public class SelectExcludingFeatures extends SelectFeatures {

	public boolean unselectAlreadySelected = false;

	public boolean unselectAllFeatures = false;

	public SelectExcludingFeatures(boolean toggle, boolean unselectAlreadySelected, boolean unselectAllFeatures) {
		super(toggle);
		this.unselectAlreadySelected = unselectAlreadySelected;
		this.unselectAllFeatures = unselectAllFeatures;
	}

	@Override
	public void _selectFeature(Feature feature) {
		String id = feature.getId();
		boolean sameFeature = false;
		for (int i = 0; i < _layers.size(); i++) {
			Layer layer = _layers.get(i);
			// Only layers whose type string is exactly "Vector" are scanned; other layers are
			// skipped before the cast.
			if (layer.getType().compareTo("Vector") != 0)
				continue;
			Vector vector = (Vector) layer;
			if (!unselectAlreadySelected) {
				if (unselectAllFeatures)
					vector.unselectFeatures();
				else
					vector.unselectFeatures(id);
			}
			else {
				for (int j = 0; j < vector.getNumFeatures(); j++) {
					Feature item = vector.getFeature(j);
					if (item.isSelected()) {
						// The touched feature counts as already selected when it is the same
						// object or has an equal id.
						if (item == feature || (id != null && id.compareTo(String.valueOf(item.getId())) == 0))
							sameFeature = true;
						item.unselect();
					}
				}
			}
		}
		// sameFeature is set only in the unselectAlreadySelected branch, so in the other two modes
		// the feature is always selected after the others are cleared. For example, touching
		// selected feature A with unselectAlreadySelected unselects A and leaves it so.
		if (!sameFeature)
			feature.select();
	}
}
