/*
 * Zooms the map to a rectangle that the user drags on the screen, or zooms in one level on a short
 * tap. Finger-down disables feature touching and creates a temporary "zoomBox" vector layer. Each
 * move redraws a rectangle feature on that layer. Finger-up removes the layer, then either zooms
 * to the dragged box or, if the movement stays within _tolerance pixels on both axes, falls back
 * to the inherited point zoom. The "beginzooming" and "endzooming" events bracket the gesture.
 */
package com.android.gsl_map_lib.control;

import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.Pixel;
import com.android.gsl_map_lib.geometry.Rectangle;
import com.android.gsl_map_lib.layer.Vector;

public class ZoomBox extends ZoomInClick {

	public Vector _vectorLayer;
	public Paint _style = null;
	public Pixel _initPx;
	public int _tolerance = 10;
	public boolean _zoomStarted = false;
	public boolean _mapTouchingFeaturesEnabled;

	private void _doZoomBox(Pixel px1, Pixel px2) {
		
		int x1, y1, x2, y2;
		
		// The corners are sorted so that the drag can go in any direction. Screen y grows
		// downward, so the bottom-left pixel (x1, y2) gives the minimum map coordinate. For
		// example, px1 (100,50) and px2 (40,200) give min from (40,200) and max from (100,50).
		x1 = Math.min(px1.getX(),  px2.getX());	
		x2 = Math.max(px1.getX(),  px2.getX());	
		y1 = Math.min(px1.getY(),  px2.getY());	
		y2 = Math.max(px1.getY(),  px2.getY());			
		
		Coordinates minCoord = _map.getCoordFromPixel(new Pixel(x1, y2), false);
		Coordinates maxCoord = _map.getCoordFromPixel(new Pixel(x2, y1), false);

		// The extent takes the projection returned with the converted minimum coordinate.
		_map.setExtent(new Extent(minCoord.getX(), minCoord.getY(), maxCoord.getX(), maxCoord.getY(),
				minCoord.getProjection()));
	}

	private void _drawBox(Pixel currentPx) {
		
		int x1, y1, x2, y2;
		
		x1 = Math.min(_initPx.getX(),  currentPx.getX());	
		x2 = Math.max(_initPx.getX(),  currentPx.getX());	
		y1 = Math.min(_initPx.getY(),  currentPx.getY());	
		y2 = Math.max(_initPx.getY(),  currentPx.getY());	
		
		Coordinates minCoord = _map.getCoordFromPixel(new Pixel(x1, y2), false);
		Coordinates maxCoord = _map.getCoordFromPixel(new Pixel(x2, y1), false);
		
		
		// Only one feature is kept on the layer: after the first move, its geometry is replaced
		// instead of a new feature being added.
		if (_vectorLayer.getNumFeatures() > 0) {
			
			_vectorLayer.getFeature(0).setGeometry(
					new Rectangle(minCoord.getX(), minCoord.getY(),
							maxCoord.getX() - minCoord.getX(), 
							maxCoord.getY() - minCoord.getY(),
							_map.getProjection()));
			
			
		} else {
			
			// The rectangle is given as an origin plus a width and height, both computed in map
			// units.
			Feature feature = new Feature(new Rectangle(
					minCoord.getX(), minCoord.getY(), 
					maxCoord.getX() - minCoord.getX(), 
					maxCoord.getY() - minCoord.getY(),
					_map.getProjection()));
			
			if (_style != null) {
				feature.addStyle(_style);
				// The newly added style is the last one, so selecting index getNumStyles()-1 makes
				// it the active style.
				feature.selectStyle(feature.getNumStyles()-1);
			}
			
			_vectorLayer.addFeature(feature);
			
			
		}
	}

	public int getTolerance() {
		return _tolerance;
	}

	@Override
	public void _initHandler() {
		_handler = new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {

					// disable map simple touch events (geometry)
					_mapTouchingFeaturesEnabled = _map.isTouchingFeaturesEnabled();
					_map.setTouchingFeaturesEnabledValue(false);
					
					_initPx = new Pixel((int) event.getX(), (int) event.getY());

					// A new layer is created on every finger-down. _vectorLayer always refers to
					// the layer of the current gesture.
					_vectorLayer = new Vector("zoomBox");
					_map.addLayer(_vectorLayer, false);
					_map.getEvents().trigger(new Event("beginzooming"));
					_zoomStarted = true;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {

					// A finger-up without a preceding finger-down in this control is ignored.
					if (_zoomStarted) {
						if (getLockDrawOnAction()) {

							_map.getEvents().trigger(new Event("tapzooming"));
							
							// Locking is wrapped in try/finally, so "unlockcanvas" fires even if
							// the zoom throws. In that case the saved touch setting is not
							// restored.
							_map.getEvents().trigger(new Event("lockcanvas"));
							try {

								_vectorLayer.clearFeatureList();
								_map.removeLayer(_vectorLayer);

								Pixel endPixel = new Pixel((int) event.getX(),
										(int) event.getY());

								// If user moves the pointer less than the
								// tolerance, a single click will be simulated.
								if (Math.abs(endPixel.getX()
										- _initPx.getX()) < _tolerance
										&& Math.abs(endPixel.getY()
												- _initPx.getY()) < _tolerance) {
									_doZoom(_map.getCoordFromPixel(endPixel, false));
								} else
									_doZoomBox(_initPx, endPixel);

								_map.setTouchingFeaturesEnabledValue(_mapTouchingFeaturesEnabled);
								
							} finally {
								_map.getEvents()
										.trigger(new Event("unlockcanvas"));
							}
						} else {
							_vectorLayer.clearFeatureList();
							_map.removeLayer(_vectorLayer);

							Pixel endPixel = new Pixel((int) event.getX(),
									(int) event.getY());

							// If user moves the pointer less than the
							// tolerance, a single click will be simulated.
							if (Math.abs(endPixel.getX()
									- _initPx.getX()) < _tolerance
									&& Math.abs(endPixel.getY()
											- _initPx.getY()) < _tolerance)
								_doZoom(_map.getCoordFromPixel(endPixel, false));
							else
								_doZoomBox(_initPx, endPixel);

							_map.setTouchingFeaturesEnabledValue(_mapTouchingFeaturesEnabled);
						}

						_map.getEvents().trigger(new Event("endzooming"));

						_zoomStarted = false;
					}
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					if (_zoomStarted) {
						Pixel currentPx = new Pixel((int) event.getX(),
								(int) event.getY());

						_drawBox(currentPx);

						// Only the view that is currently shown is redrawn, so the rectangle
						// appears on the visible surface.
						if (_map.googleMapsViewVisible()) {
							_map.getGoogleView().redrawOverlay();
						} else {
							_map.getMainView().invalidate();
						}
					}
				}

				// _consumeEvent is true after init, so move and up events are not passed on to
				// other listeners.
				return _consumeEvent;
			}

		};
	}
	
	public void init() {
		// super.init also sets toggle and excluder. The ZoomInClick constructor has already called
		// this override and _initHandler before the ZoomBox field initializers ran, so init is
		// called again here.
		super.init();
		_consumeEvent = true;
	}
	
	public ZoomBox() {
		super();
		init();
	}
	
	public ZoomBox(boolean active) {
		super(active);
		init();
	}
	
	public ZoomBox(boolean active, boolean isToggle) {
		super(active, isToggle);
		init();
	}
	
	@Override
	public void activate() {

		super.activate();
		if (_map != null && _map.getPanel() != null) {
			// A missing handler is built on demand, so activation still works if _handler was
			// cleared.
			if (_handler == null) {
				_initHandler();
			}
			_map.getPanel().addTouchListener(_handler, MotionEvent.ACTION_DOWN);
			if (_map.getGoogleView() != null
					&& _map.getGoogleView().getOverlayPanel() != null)
				_map.getGoogleView()
						.getOverlayPanel()
						.addTouchListener(_handler, MotionEvent.ACTION_DOWN);
		}
	}
	
	public void deactivate(){
		if( _map != null && _map.getPanel() != null){
			_map.getPanel().removeTouchListener(_handler);
			if(_map.getGoogleView()!=null && _map.getGoogleView().getOverlayPanel() != null)
				_map.getGoogleView().getOverlayPanel().removeTouchListener(_handler);
		}
		super.deactivate();
	}

	public void setStyle(Paint style) {
		_style = style;
	}

	public void setTolerance(int tolerance) {
		_tolerance = tolerance;
	}
}
