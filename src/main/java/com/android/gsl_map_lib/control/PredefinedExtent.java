/*
 * On activation, moves the map to a stored extent, passing a clone of it. Unless
 * _changeMapLoadingState is false, the map is marked as loading during the change and its earlier
 * loading state is restored afterwards.
 */
package com.android.gsl_map_lib.control;

import com.android.gsl_map_lib.Control;
import com.android.gsl_map_lib.Extent;

public class PredefinedExtent extends Control {

	public boolean _changeMapLoadingState = true;
	public Extent _extent;

	public PredefinedExtent(Extent extent) {
		_extent = extent;
	}

	public PredefinedExtent(Extent extent, boolean b) {
		super(b);
		_extent = extent;
	}

	@Override
	public void activate() {
		super.activate();

		if (_map != null && _extent != null) {
			boolean prevState = getMap().isMapLoading();

			// Mark the map as loading while the extent changes
			if (_changeMapLoadingState)
				_map.setMapLoading(true);

			_map.setExtent(_extent.clone());

			// Restore map loading state
			if (_changeMapLoadingState)
				_map.setMapLoading(prevState);
		}
	}

	public void setChangeMapLoadingState(boolean b) {
		_changeMapLoadingState = b;
	}

	public void setExtent(Extent extent) {
		_extent = extent;
	}
}
