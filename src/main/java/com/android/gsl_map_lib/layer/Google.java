/*
 * Provides a base layer that delegates centring, zoom, map type and redraws to a GSLMapView, doing
 * nothing when no view is held. It precomputes one resolution per Google zoom level and translates
 * between those levels and the map's own levels, which are shifted by _minZoomLevel and capped by
 * _maxZoomLevel.
 */
package com.android.gsl_map_lib.layer;

import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.google_lib.GSLMapView;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Base layer shown by the Google map view (GSLMapView) that GooglePanel holds. It works in
 * spherical mercator (EPSG:900913); Google zoom level z has the resolution
 * 156543.03392804097 / 2^z metres per pixel. Map zoom level 0 is the Google zoom level
 * _minZoomLevel (0 when it is not set).
 */
public class Google extends Layer {

	public static final double MAX_RESOLUTION = 156543.03392804097;	// Resolution of Google zoom 0

	public static final int NUM_GOOGLE_ZOOM_LEVELS = 22;

	public GSLMapView _googleMapObject = null;

	public Integer _minZoomLevel = null;

	public Integer _maxZoomLevel = null;

	public ArrayList<Double> _resolutions = new ArrayList<Double>();

	// Constructor
	public Google(String name, GSLMapView googleMapObject) {
		super(name);
		_googleMapObject = googleMapObject;
		_type = "GOOGLE";
		_projection = "EPSG:900913";
		// The index in this list is the Google zoom level. Index 1 holds 78271.516964020485, and
		// index 21 holds about 0.0746.
		for (int i = 0; i < NUM_GOOGLE_ZOOM_LEVELS; i++)
			_resolutions.add(MAX_RESOLUTION / Math.pow(2, i));
	}

	// Google map center
	public LatLng getCenter() {
		return _googleMapObject != null ? _googleMapObject.getMapCenter() : null;
	}

	public GSLMapView getGoogleMapObject() {
		return _googleMapObject;
	}

	/**
	 * The Google zoom level whose resolution is the nearest to the given one.
	 */
	public int getGoogleZoomForResolution(double resolution) {
		int zoom = 0;
		// The search keeps the first nearest level, because the test is a strict <. For example, a
		// resolution of 100000 differs from zoom 0 by 56543, from zoom 1 by 21728 and from zoom 2
		// by 60864, so the result is 1.
		for (int i = 1; i < _resolutions.size(); i++) {
			if (Math.abs(_resolutions.get(i) - resolution) < Math.abs(_resolutions.get(zoom) - resolution))
				zoom = i;
		}
		return zoom;
	}

	public Integer getMaxZoomLevel() {
		return _maxZoomLevel;
	}

	// Highest zoom level the Google view offers at its current position
	public int getMaxZoomLevelAvailable() {
		// -1 tells the caller that no view is held.
		return _googleMapObject != null ? _googleMapObject.getMaxZoomLevel() : -1;
	}

	/**
	 * Resolution of the map zoom level, or null when the level is out of the Google levels.
	 */
	public Double getMercatorResolution(int zoom) {
		// With _minZoomLevel 3, map zoom 2 is Google zoom 5.
		int googleZoom = zoom + (_minZoomLevel != null ? _minZoomLevel : 0);
		// Gives null for negative map levels and for shifted levels of 22 or more.
		if (zoom < 0 || googleZoom >= _resolutions.size())
			return null;
		return _resolutions.get(googleZoom);
	}

	public Integer getMinZoomLevel() {
		return _minZoomLevel;
	}

	/**
	 * Map zoom level of a Google zoom level, or -1 when it is out of the map levels.
	 */
	public int getResolutionIndexForGoogleZoom(int zoom) {
		int index = zoom - (_minZoomLevel != null ? _minZoomLevel : 0);
		// The cap compares the Google zoom with _maxZoomLevel. With _minZoomLevel 3, Google zoom 5
		// gives 2 and Google zoom 2 gives -1.
		if (index < 0 || (_maxZoomLevel != null && zoom > _maxZoomLevel) || zoom >= _resolutions.size())
			return -1;
		return index;
	}

	// Resolutions of the Google zoom levels, from zoom 0
	public List<Double> getResolutions() {
		return _resolutions;
	}

	// Current Google zoom level
	public int getZoom() {
		return _googleMapObject != null ? _googleMapObject.getZoom() : -1;
	}

	// Map zoom level nearest to the resolution
	public int getZoomForResolution(double resolution) {
		return getResolutionIndexForGoogleZoom(getGoogleZoomForResolution(resolution));
	}

	@Override
	public void refresh() {
		// The update is skipped until the view reports that its map is ready.
		if (_googleMapObject != null && _googleMapObject.isMapReady())
			_googleMapObject.updateView();
	}

	public void setCenter(LatLng center) {
		if (_googleMapObject != null)
			_googleMapObject.setCenter(center);
	}

	// Satellite images with roads and names, or the default map type
	public void setHybridView(boolean hybrid) {
		if (_googleMapObject != null)
			_googleMapObject.setHybrid(hybrid);
	}

	public void setZoom(int zoom) {
		if (_googleMapObject != null)
			_googleMapObject.setZoom(zoom);
	}

	public boolean usesSphericalMercator() {
		return true;
	}
}
