/*
 * Base class for strategies that track their layers and an active flag. setLayer adds a layer and
 * activates the strategy if _autoActivate is set, and removeLayer deactivates it once no layers
 * remain. The same layer may be added twice; removal drops one occurrence.
 */
package com.android.gsl_map_lib;

import java.util.ArrayList;

abstract public class Strategy implements ActionListener {
	public boolean _active = false;
	/**
	 * Automatic activity of the strategy.
	 */

	public boolean _autoActivate = true;
	/**
	 * Layers handled by this strategy.
	 */
	public ArrayList<Layer> _layers = new ArrayList<Layer>();

	public void activate() {
		_active = true;
	}

	public void deactivate() {
		_active = false;
	}

	public void removeLayer(Layer layer) {
		_layers.remove(layer);
		
		if (this._layers.size() == 0) {
			deactivate();
		}
	}

	public void setLayer(Layer layer) {
		_layers.add(layer);
		if (!this._active && this._autoActivate) {
			activate();
		}
	}
}
