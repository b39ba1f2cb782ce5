/*
 * Holds a vector layer's features and draws them client-side in a fixed layering order: shapes
 * before points, unselected before selected, and every label after all geometry. Adding and
 * removing features keeps their layer and map links in step and asks the map to repaint. Bulk adds
 * and each removal fire events on the layer's event object. An optional StyleHandler adjusts
 * styles to the resolution before each draw. VectorAsyncTask runs work off the UI thread and then
 * refreshes a layer. Map-tip bookkeeping and touch settings are stored here for other classes to
 * read.
 */
package com.android.gsl_map_lib.layer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.AsyncTask;

import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.MapTip;
import com.android.gsl_map_lib.geometry.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * Layer of features drawn on the client. Features are drawn in layers of their own: unselected
 * shapes, selected shapes, unselected points, selected points and finally the labels, so points and
 * labels always sit on top. After addFeatures the layer triggers "layerloaded" on its own events,
 * and "removefeature" (with the feature) for every removed feature.
 */
public class Vector extends Layer {

	/**
	 * Changes the styles of a layer's features when the map resolution changes. The check methods
	 * return the index of the new resolution level, or -1 when nothing has to change.
	 */
	public interface StyleHandler {
		/**
		 * Receives both indexes even when only one of them is a real level; the other may be -1.
		 */
		void changeStyleForNewResolution(Vector vector, int pointResolutionIndex, int lineResolutionIndex);
		int checkLineStyleChangeForNewResolution(Vector vector);
		int checkPointStyleChangeForNewResolution(Vector vector);
	}

	public interface GenericHandler {
		void onHandle(Object param);
	}

	/**
	 * Runs handlerProcess off the UI thread and then handlerDone on it, both with the given
	 * parameter. A layer given to the task is refreshed when it is done.
	 */
	public static class VectorAsyncTask extends AsyncTask<Void, Void, Void> {

		public Vector layer;
		public GenericHandler handlerProcess;
		public GenericHandler handlerDone;
		public Object param;

		public VectorAsyncTask(Vector layer, GenericHandler handlerProcess, GenericHandler handlerDone, Object param) {
			this.layer = layer;
			this.handlerProcess = handlerProcess;
			this.handlerDone = handlerDone;
			this.param = param;
		}

		@Override
		public Void doInBackground(final Void... voids) {
			// This runs on a background thread, so handlerProcess must not touch views.
			if (handlerProcess != null) handlerProcess.onHandle(param);
			return null;
		}

		@Override
		public void onPostExecute(final Void result) {
			if (handlerDone != null) handlerDone.onHandle(param);
			// This runs on the UI thread after handlerDone, and only for a layer that still has a
			// map.
			if (layer != null && layer.getMap() != null) layer.refresh();
		}
	}

	public ArrayList<Feature> _featureList = new ArrayList<Feature>();	// Layer features

	public boolean _computeLabelOrientation = false;			// Rotate labels to fit in their geometry

	public boolean _featureSelectionEnabled = true;				// Features react to taps

	public boolean _touchingEnabled = true;

	public int _touchingTolerance = 0;							// Touching tolerance in pixels

	public boolean _showMaptipEnabled = true;

	public boolean _destroyMapTipOnClose = false;				// Closed map tips are destroyed instead of hidden

	public boolean _unselectFeaturesOnMapClick = false;

	public boolean _recicleMarkerBitmapsOnDelete = true;

	public ArrayList<MapTip> _mapTipList = new ArrayList<MapTip>();

	public int _showingMapTips = 0;								// Map tips of this layer on screen

	public StyleHandler _styleHandler = null;

	// Constructor
	public Vector() {
		super();
		_type = "Vector";
	}

	// Constructor
	public Vector(String name) {
		super(name);
		_type = "Vector";
	}

	// Constructor (the layer is shown up to the given resolution)
	public Vector(double maxResolution) {
		this();
		this.maxResolution = maxResolution;
		alwaysInRange = false;
	}

	// Constructor
	public Vector(String name, double maxResolution) {
		this(name);
		this.maxResolution = maxResolution;
		alwaysInRange = false;
	}

	/**
	 * Adds the feature: it takes the layer projection and, with a map, listens to its touches.
	 */
	public void addFeature(Feature feature) {
		// The recycle setting is copied when the feature is added, so later changes to the layer
		// flag leave it alone.
		feature.setRecicleMarkerBitmapOnDelete(_recicleMarkerBitmapsOnDelete);
		_featureList.add(feature);
		feature.setLayer(this);
		refresh();
	}

	/**
	 * Adds the features and triggers "layerloaded" with the list.
	 */
	public void addFeatures(List<Feature> features) {
		for (int i = 0, len = features.size(); i < len; i++) {
			features.get(i).setRecicleMarkerBitmapOnDelete(_recicleMarkerBitmapsOnDelete);
			_featureList.add(features.get(i));
			features.get(i).setLayer(this);
		}
		// The event carries the same list the caller passed in.
		if (_events != null)
			_events.trigger(new Event("layerloaded", features));
		refresh();
	}

	public void addMapTip(MapTip mapTip) {
		// The same tip is never listed twice.
		if (!_mapTipList.contains(mapTip))
			_mapTipList.add(mapTip);
	}

	public void addShowingMapTip() {
		_showingMapTips++;
	}

	@Override
	public void changeProjection(String newProjection) {
		super.changeProjection(newProjection);
		// The layer is reprojected first, then each feature follows.
		for (int i = 0, len = _featureList.size(); i < len; i++)
			_featureList.get(i).changeProjection(newProjection);
	}

	/**
	 * Lets the style handler adapt the styles to the current resolution.
	 */
	public void checkStyleHandler() {
		if (_styleHandler != null && getMap() != null) {
			int pointIndex = _styleHandler.checkPointStyleChangeForNewResolution(this);
			int lineIndex = _styleHandler.checkLineStyleChangeForNewResolution(this);
			// The handler is called only when at least one check finds a new level.
			if (pointIndex >= 0 || lineIndex >= 0)
				_styleHandler.changeStyleForNewResolution(this, pointIndex, lineIndex);
		}
	}

	// Empties the feature list without touching the features
	public void clearFeatureList() {
		// Features keep their map links and no "removefeature" events fire, unlike
		// removeAllFeatures.
		_featureList.clear();
	}

	/**
	 * True if a feature of the layer still uses the bitmap as its icon, so it must not be recycled.
	 */
	public boolean containsIcon(Bitmap bitmap) {
		if (bitmap == null)
			return false;
		for (int i = 0, len = _featureList.size(); i < len; i++) {
			Feature f = _featureList.get(i);
			// Bitmaps are compared by reference, so only the very same object counts.
			if ((f.getUnselectedMarker() != null && f.getUnselectedMarker().getGraphic() == bitmap)
					|| (f.getSelectedMarker() != null && f.getSelectedMarker().getGraphic() == bitmap))
				return true;
		}
		return false;
	}

	@Override
	public void destroy() {
		// The lists are emptied directly, so no "removefeature" events fire and features are not
		// taken off the map here.
		if (_featureList != null)
			_featureList.clear();
		if (_mapTipList != null)
			_mapTipList.clear();
		_styleHandler = null;
		super.destroy();
	}

	// DRAWING

	@Override
	public void draw(Canvas canvas, int x, int y) {
		super.draw(canvas, x, y);
		_drawFeatures(canvas, null, x, y, null, false, 0);
	}

	public void draw(Canvas canvas, Extent extent, int x, int y, boolean googleLabels) {
		super.draw(canvas, extent, x, y);
		_drawFeatures(canvas, extent, x, y, null, googleLabels, 0);
	}

	public void draw(Canvas canvas, int x, int y, Matrix matrix, boolean googleLabels) {
		super.draw(canvas, x, y);
		_drawFeatures(canvas, null, x, y, matrix, googleLabels, 0);
	}

	public void draw(Canvas canvas, Extent extent, int x, int y, Matrix matrix, boolean googleLabels) {
		super.draw(canvas, extent, x, y);
		_drawFeatures(canvas, extent, x, y, matrix, googleLabels, 0);
	}

	/**
	 * With resizableDraw only the resizable features are drawn (nothing if forceBitmapUpdate is set
	 * too), with forceBitmapUpdate alone only the others, and with neither all of them.
	 */
	@Override
	public void draw(Canvas canvas, int x, int y, boolean resizableDraw, boolean forceBitmapUpdate, Matrix matrix) {
		// With both flags set the two filters exclude each other, so nothing is drawn.
		if (resizableDraw && forceBitmapUpdate)
			return;
		super.draw(canvas, x, y);
		// This maps the flags to the filter value: resizableDraw gives 1, forceBitmapUpdate alone
		// gives 2, and neither gives 0.
		_drawFeatures(canvas, null, x, y, matrix, false, resizableDraw ? 1 : (forceBitmapUpdate ? 2 : 0));
	}

	public void draw(Canvas canvas, Extent extent, int x, int y, boolean resizableDraw, boolean forceBitmapUpdate, Matrix matrix, boolean googleLabels) {
		if (resizableDraw && forceBitmapUpdate)
			return;
		super.draw(canvas, extent, x, y);
		_drawFeatures(canvas, extent, x, y, matrix, googleLabels, resizableDraw ? 1 : (forceBitmapUpdate ? 2 : 0));
	}

	/**
	 * Draws the features in their layering order. The extent and the matrix may be null; filter 1
	 * keeps only resizable features and 2 only the others.
	 */
	public void _drawFeatures(Canvas canvas, Extent extent, int x, int y, Matrix matrix, boolean googleLabels, int filter) {
		if (!_visibility || !inRange || _map == null)
			return;
		// Styles are adapted before the drawing order is built, so this frame already uses them.
		checkStyleHandler();
		Extent maxPan = _map.getMaxPanExtent();
		ArrayList<Feature> order = new ArrayList<Feature>();
		// Four passes: unselected shapes, selected shapes, unselected points, selected points
		for (int pass = 0; pass < 4; pass++) {
			for (int i = 0, len = _featureList.size(); i < len; i++) {
				Feature f = _featureList.get(i);
				if (f.getGeometry() == null || (filter == 1 && !f.isResizable()) || (filter == 2 && f.isResizable()))
					continue;
				boolean point = f.getGeometry() instanceof Point;
				// Each feature fits exactly one pass. Pass 1 takes selected non-points, and pass 2
				// takes unselected points.
				if (point == (pass >= 2) && f.isSelected() == (pass % 2 == 1))
					order.add(f);
			}
		}
		for (int i = 0, len = order.size(); i < len; i++) {
			Feature f = order.get(i);
			// The overload is chosen by which of extent and matrix are given.
			if (extent != null && matrix != null)
				f.draw(canvas, extent, matrix, maxPan, googleLabels);
			else if (extent != null)
				f.draw(canvas, extent, x, y, maxPan, googleLabels);
			else if (matrix != null)
				f.draw(canvas, matrix, maxPan, googleLabels);
			else
				f.draw(canvas, x, y, maxPan, googleLabels);
		}
		// Labels are drawn in a second loop after every geometry, so no shape or point covers a
		// label.
		for (int i = 0, len = order.size(); i < len; i++) {
			Feature f = order.get(i);
			if (extent != null && matrix != null)
				f.drawLabel(canvas, extent, matrix, maxPan, googleLabels);
			else if (extent != null)
				f.drawLabel(canvas, extent, x, y, maxPan, googleLabels);
			else if (matrix != null)
				f.drawLabel(canvas, matrix, maxPan, googleLabels);
			else
				f.drawLabel(canvas, x, y, maxPan, googleLabels);
		}
	}

	public void enableFeatureSelection(boolean enable) {
		_featureSelectionEnabled = enable;
	}

	public void enableShowMaptip(boolean enable) {
		_showMaptipEnabled = enable;
	}

	public boolean getComputeLabelOrientation() {
		return _computeLabelOrientation;
	}

	public boolean getDestroyMapTipOnClose() {
		return _destroyMapTipOnClose;
	}

	public Feature getFeature(int index) {
		return _featureList.get(index);
	}

	public int getNumFeatures() {
		return _featureList.size();
	}

	public boolean getShowMaptipEnabled() {
		return _showMaptipEnabled;
	}

	public int getTouchingTolerance() {
		return _touchingTolerance;
	}

	public boolean getUnselectFeaturesOnMapClick() {
		return _unselectFeaturesOnMapClick;
	}

	public boolean isFeatureSelectionEnabled() {
		return _featureSelectionEnabled;
	}

	public boolean isTouchinEnabled() {
		return _touchingEnabled;
	}

	/**
	 * The features stop listening to the map before the layer loses it.
	 */
	@Override
	public void onBeforeRemove() {
		if (_map != null) {
			for (int i = 0, len = _featureList.size(); i < len; i++)
				_featureList.get(i).removeFromMap(_map);
		}
		// The list is emptied even when the layer has no map.
		_featureList.clear();
		super.onBeforeRemove();
	}

	// Asks the map to paint again
	@Override
	public void refresh() {
		if (_map != null && _visibility)
			_map.refreshMap();
	}

	public void removeAllFeatures() {
		// Index 0 is always taken because each removal shrinks the list; every feature fires its
		// own event.
		while (getNumFeatures() > 0)
			removeFeature(getFeature(0));
	}

	/**
	 * Takes the feature out of the layer and the map and triggers "removefeature" with it.
	 */
	public void removeFeature(Feature feature) {
		// A feature that is not in the list is ignored, so no event fires twice for it.
		if (feature == null || !_featureList.remove(feature))
			return;
		if (_events != null)
			_events.trigger(new Event("removefeature", feature));
		if (_map != null) {
			feature.removeFromMap(_map);
			refresh();
		}
	}

	public void removeMapTip(MapTip mapTip) {
		_mapTipList.remove(mapTip);
	}

	public void removeShowingMapTip() {
		// The count never drops below zero.
		if (_showingMapTips > 0)
			_showingMapTips--;
	}

	/**
	 * The features added from now on recycle their marker bitmaps when deleted, or keep them.
	 */
	public void setRecicleMarkerBitmapsOnDelete(boolean recicle) {
		_recicleMarkerBitmapsOnDelete = recicle;
	}

	/**
	 * Features added before the layer joined a map start listening to it now.
	 */
	@Override
	public void setMap(Map map, boolean refresh) {
		super.setMap(map, refresh);
		// setLayer is called again so that features added before there was a map are linked to it
		// now.
		for (int i = 0, len = _featureList.size(); i < len; i++)
			_featureList.get(i).setLayer(this);
	}

	public void setStyleHandler(StyleHandler handler) {
		_styleHandler = handler;
	}

	public void setUnselectFeaturesOnMapClick(boolean unselect) {
		_unselectFeaturesOnMapClick = unselect;
	}

	// Unselects every selected feature
	public void unselectFeatures() {
		for (int i = 0, len = _featureList.size(); i < len; i++) {
			if (_featureList.get(i).isSelected())
				_featureList.get(i).unselect();
		}
	}

	// Unselects every selected feature but those with the given id
	public void unselectFeatures(String excludedId) {
		for (int i = 0, len = _featureList.size(); i < len; i++) {
			Feature f = _featureList.get(i);
			// Features whose id matches excludedId stay selected, while features without an id are
			// always unselected.
			if (f.isSelected() && (f.getId() == null || f.getId().compareTo(excludedId) != 0))
				f.unselect();
		}
	}
}
