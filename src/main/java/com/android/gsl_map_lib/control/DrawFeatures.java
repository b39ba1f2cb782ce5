/*
 * Map control that turns taps into point features in a vector layer. activate registers the shared
 * _tapListener for map clicks and, unless feature taps are ignored, for feature touches;
 * deactivate unregisters it. Each tap converts the pixel to map coordinates, builds a Point
 * feature with the next temporary id, copies the configured attributes onto it and adds it to the
 * layer.
 */
package com.android.gsl_map_lib.control;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Control;
import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.NameValueList;
import com.android.gsl_map_lib.Pixel;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.layer.Vector;

/**
 * While active, every tap on the map draws a point feature in its layer. Drawn features get
 * temporary ids (negative numbers: -1, -2, ...) and the attributes set with setFeatureAttribute.
 * Taps on features draw too, unless they are ignored.
 */
public class DrawFeatures extends Control {

	/** Next temporary id */
	public static long _nextTemporaryId = -1;

	public Vector _layer = null;

	public boolean _ignoreFeatureTaps = false;

	public boolean _overrideFeatureAttributes = false;

	/**
	 * Attributes copied onto every drawn feature, in list order.
	 */
	public NameValueList _featureAttributes = new NameValueList();

	public ActionListener _tapListener = new ActionListener() {
		@Override
		public boolean actionPerformed(Event event) {
			// Events without a pixel, or arriving while inactive, are left for other listeners.
			if (_active && event.hasPixel()) {
				drawPoint(event.getPxX(), event.getPxY());
				// Only a feature touch is reported as handled, so that feature's other listeners
				// are skipped; a plain map click still reaches the others.
				return event.getType().compareTo("featuretouched") == 0;
			}
			return false;
		}
	};

	/**
	 * @param layer layer where the features are drawn
	 * @param isToggle the control stays active until it is deactivated
	 * @param isExcluder activating it deactivates the other excluder controls
	 */
	public DrawFeatures(Vector layer, boolean isToggle, boolean isExcluder) {
		super();
		_layer = layer;
		_isToggle = isToggle;
		_isExcluder = isExcluder;
	}

	@Override
	public void activate() {
		// Captured before super.activate, so registration happens only on a real
		// inactive-to-active change and never twice.
		boolean wasActive = _active;
		super.activate();
		if (_active && !wasActive && _map != null) {
			_map.getEvents().register(_tapListener, "mapclicked");
			// Read at activation only, so setIgnoreFeatureTaps takes effect the next time the
			// control is activated.
			if (!_ignoreFeatureTaps)
				_map.getEvents().register(_tapListener, "featuretouched");
		}
	}

	@Override
	public void deactivate() {
		// Unregistering happens before super.deactivate. It runs even if the control was not
		// active.
		if (_map != null && _map.getEvents() != null)
			_map.getEvents().unregister(_tapListener);
		super.deactivate();
	}

	/**
	 * Draws a point feature at the pixel of the map view.
	 */
	public Feature drawPoint(float x, float y) {
		// The float pixel is truncated to int before conversion.
		Coordinates coordinates = _map.getCoordFromPixel(new Pixel((int) x, (int) y), false);
		// The counter is static and post-decremented, so ids are unique across all DrawFeatures
		// instances: the first is "-1", then "-2".
		Feature feature = new Feature(String.valueOf(_nextTemporaryId--), new Point(coordinates));
		for (int i = 0; i < _featureAttributes.getSize(); i++) {
			String name = _featureAttributes.getElement(i).getName();
			// Without override, an attribute already present on the feature keeps its value.
			if (_overrideFeatureAttributes || feature.getAttributeValue(name) == null)
				feature.setAttribute(name, _featureAttributes.getElement(i).getValue());
		}
		_layer.addFeature(feature);
		return feature;
	}

	public Vector getLayer() {
		return _layer;
	}

	public void setFeatureAttribute(String name, String value) {
		_featureAttributes.addValue(name, value);
	}

	public void setIgnoreFeatureTaps(boolean ignore) {
		_ignoreFeatureTaps = ignore;
	}

	public void setOverrideFeatureAttributes(boolean override) {
		_overrideFeatureAttributes = override;
	}
}
