/*
 * Lets the user drag a chosen map feature by touch. Map events pick the feature: featuretouched
 * selects or drops it, and featureover on that same feature sets _overFeature and may switch off
 * the map's GestureControl or DragPan, so the finger moves the feature instead of the map. While
 * active, the touch handler listens on the map panel and on the Google view's overlay panel. It
 * shifts the feature by the pixel change between events and fires beginfeaturemove,
 * movefeaturemove and endfeaturemove. On release it turns the disabled controls back on.
 */
package com.android.gsl_map_lib.control;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Control;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.Pixel;

public class MoveFeature extends Control {
	
	public double _minDisplacement = 2;
	public double _displacementPrecision = 25;
    /**
     * Set true by ACTION_POINTER_DOWN and false by ACTION_POINTER_UP; while true, ACTION_MOVE
     * reads pointer index 0 explicitly.
     */
    public boolean checkPointers = false;

	// Feature under the pointer
	public Feature _featureTouched = null;
	
	// Reference to DragPan in case is enabled to disable it
	public DragPan dragPanControl = null;
	
	// Reference to GestureControl in case is enabled to disable it
	public GestureControl gestureControl = null;
	
	// To know if GestureControl was disabled by the feature dragging
	public boolean gestureControlDisabled = false;

	// Initial Pixel
	public Pixel _initialPixel = null;

	// Former Pixel
	public Pixel _formerPx;
	
	// Flag to know when pointer is over a feature
	public boolean _overFeature = false;
	
	// Flag to preserve original registerFeatureOverEnabled value at MoveFeatureControl
	public boolean mapRegisterFeatureOverEnabled = false;
	
	// Events listener for full feature events
	public ActionListener _eventsListener = null;
	
	// Mark when feature was moved
	public boolean moved = false;
	/**
	 * Set on ACTION_DOWN when the pointer is already over the feature, or on the first ACTION_MOVE
	 * otherwise; endfeaturemove is fired on release only when it is set.
	 */
	public boolean moveStarted = false;

	/**
	 * When true, featureover disables pan and gesture controls only if the touched feature reports
	 * isSelected(); when false, any featureover on the touched feature does so.
	 */
	public boolean moveIfSelectedOnly = true;

	/**
	 * May be null; when set, it is asked on every handled event not to intercept touches, so an
	 * enclosing scrolling view does not take over the drag.
	 */
	public ViewGroup mParent;
	
	/**
	 * Returns true while active if _consumeEvent is set or the pointer is over the touched
	 * feature; while inactive it returns _consumeEvent.
	 */
	public View.OnTouchListener _handler = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			boolean processed = false;

			if (_active) {
				if (mParent != null) {
					mParent.requestDisallowInterceptTouchEvent(true);
				}

				try {
					switch (event.getAction() & MotionEvent.ACTION_MASK) {

					// pointer goes down
					case MotionEvent.ACTION_DOWN: {

						moved = false;
						moveStarted = false;

						// _overFeature is only set by the featureover listener, so a press starts
						// a move only after the map has reported the pointer over the touched
						// feature.
						if (_overFeature) {
							moveStarted = true;

							if (_map != null) {

								// MARK AS INITIAL POSITION OF SELECTED FEATURE
								_formerPx = getMap().getPixelFromCoord(_featureTouched.getGeometry().getBounds().getCenter());
								_initialPixel = _formerPx;

								_map.getEvents().trigger(new Event("beginfeaturemove", _featureTouched));
							}
						}

						break;
					}

					// secondary pointer is up
					case MotionEvent.ACTION_POINTER_UP: {
						checkPointers = false;
						break;
					}

					// secondary pointer goes down
					case MotionEvent.ACTION_POINTER_DOWN: {
						checkPointers = true;
						break;
					}

					// pointer goes up
					case MotionEvent.ACTION_UP: {

						if (_featureTouched != null && _overFeature) {

							// MARK AS FORMER POSITION OF SELECTED FEATURE
							_formerPx = getMap().getPixelFromCoord(_featureTouched.getGeometry().getBounds().getCenter());
							_initialPixel = _formerPx;

							if (moveStarted) {

								if (_map != null)
									_map.getEvents().trigger(new Event("endfeaturemove",_featureTouched));

							}
						}

						// Both controls are re-enabled, even though featureover disables only one
						// of them (GestureControl when present, otherwise DragPan).
						if (gestureControlDisabled) {

							if (gestureControl != null || dragPanControl != null) {
								gestureControlDisabled = false;

								try {
									if (gestureControl != null)
										gestureControl.setEnabled(true);
									
									if (dragPanControl != null)
										dragPanControl.setEnabled(true);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

						}

						// Cleared before the return value is computed, so a release returns only
						// _consumeEvent.
						_overFeature = false;
						
						if (_map.googleMapsViewVisible())
							_map.getGoogleView().enableDrawing();
						else {
							_map.getMainPanel().enableDrawing();
							_map.getMainPanel().invalidate();
						}
						
						moveStarted = false;
						moved = false;
						
						break;
					}

					// pointer moves
					case MotionEvent.ACTION_MOVE: {

						if (_featureTouched != null && _overFeature) {
							Pixel newPx = new Pixel();
							
							// Use the first pointer when several are down
							if(checkPointers){
								newPx.setX((int)event.getX(0));
								newPx.setY((int)event.getY(0));
							} else {
								newPx.setX((int)event.getX());
								newPx.setY((int)event.getY());								
							}

							// A move with no start recorded on ACTION_DOWN only records the
							// feature center and fires beginfeaturemove, then breaks without
							// moving the feature; the offset is applied from the next event on.
							if (!moveStarted) {
								moveStarted = true;

								if (_map != null) {
									// MARK AS FORMER POSITION OF SELECTED FEATURE
									_formerPx = getMap().getPixelFromCoord(_featureTouched.getGeometry().getBounds().getCenter());
									_map.getEvents().trigger(new Event("beginfeaturemove", _featureTouched));

									break;
								}
							}

							// Displacement since the former position
							double dx = newPx.getX() - _formerPx.getX();
							double dy = newPx.getY() - _formerPx.getY();

							// Bounds are cleared before moving because later events read the
							// feature center from getBounds().
							_featureTouched.getGeometry().clearBounds();
							_featureTouched.moveFeature(new Pixel((int) dx, (int) dy));
							
							if (_map != null) {
								if (_map.googleMapsViewVisible()) {
									_map.getGoogleView().enableDrawing();
									_map.getGoogleView().redrawOverlay();
								} else {									
									_map.getMainPanel().enableDrawing();
									_map.getMainPanel().invalidate();
								}							

								_map.getEvents().trigger(new Event("movefeaturemove",_featureTouched));
							}

							moved = true;
							// Advancing the reference point each time keeps the next delta
							// relative to this event, not to the drag start.
							_formerPx = newPx;
						}
						break;
					}
					}

				} catch (Exception e) {
					// Any failure inside the switch is logged, and the return value is still
					// computed below.
					Log.e("[" + getClass().getSimpleName() + "]","Exception (onTouch): " + e.getMessage(),e);
				}

				if (_consumeEvent || _overFeature) {
					processed = true;
				} else {
					processed = false;
				}

			} else {
				processed = _consumeEvent;
			}

			return processed;
		}
	};

	public MoveFeature (){
		this(null);
	}

	/**
	 * parent may be null, in which case touch interception is never blocked.
	 */
	public MoveFeature(ViewGroup parent) {
		this.mParent = parent;

		init();
	}

	public MoveFeature(boolean b){
		this(b, null);
	}

	public MoveFeature (boolean b, ViewGroup parent) {
		super(b);
		this.mParent = parent;

		init();
	}
	
	@Override
	public void activate() {
		
		// The guard stops a second activate from adding the same handler and listeners twice.
		if (!_active) {
			super.activate();
			
			if (_map != null) {
				getGestureControlReference();
				
				// Save RegisterFeatureOverEnabled value
				mapRegisterFeatureOverEnabled = _map.isRegisterFeatureOverEnabled();
				_map.enableRegisterFeatureOver(true);
				
				if (_map.getPanel() != null) {
					// Passed to addTouchListener as 1 when the map has a DragPan or
					// GestureControl, and as 0 otherwise.
					int consumeEvent = 0;
					
					if (_map.hasDragPanControl() || _map.hasGestureControl())
						consumeEvent = 1;
					
					_map.getPanel().addTouchListener(_handler, consumeEvent);
					
					if (_map.getGoogleView() != null) {
						if (_map.getGoogleView().getOverlayPanel() != null)
							_map.getGoogleView().getOverlayPanel().addTouchListener(_handler, consumeEvent);
					}
				}
				
				if (_eventsListener != null) {
					_map.getEvents().register(_eventsListener, "featuretouched");
					_map.getEvents().register(_eventsListener, "mapclicked");
					_map.getEvents().register(_eventsListener, "mapgestureend");
					_map.getEvents().register(_eventsListener, "mapgesturedragging");
					_map.getEvents().register(_eventsListener, "mapgesturezooming");
					_map.getEvents().register(_eventsListener, "featureover");
				}
			}
		}
	}
	
	public void clearFeatureTouched() {
		setFeatureTouched(null);
	}

	public void clearGestureControlReference() {
		gestureControl = null;
		dragPanControl = null;
	}
	
	@Override
	public void deactivate() {
		
		if (_active) {
			
			if (_map != null) {
			
				//Remove handlers
				if (_map.getPanel() != null) {
					
					// Teardown mirrors activate: detach the handler, unregister map events,
					// unselect and redraw the feature, then restore the feature-over setting.
					_map.getPanel().removeTouchListener(_handler);
					
					if (_map.getGoogleView() != null) {
						if (_map.getGoogleView().getOverlayPanel() != null)
							_map.getGoogleView().getOverlayPanel().removeTouchListener(_handler);
					}
				}
				
				if (_eventsListener != null) {
					_map.getEvents().unregister(_eventsListener, "featuretouched");
					_map.getEvents().unregister(_eventsListener, "mapclicked");
					_map.getEvents().unregister(_eventsListener, "mapgestureend");
					_map.getEvents().unregister(_eventsListener, "mapgesturedragging");
					_map.getEvents().unregister(_eventsListener, "mapgesturezooming");
					_map.getEvents().unregister(_eventsListener, "featureover");
				}

				// Unselect selected feature
				if (_featureTouched != null) {
					_featureTouched.unselect();
					if (_map.googleMapsViewVisible()) {
						_map.getGoogleView().redraw();
					}
					else {
						_map.getMainPanel().enableDrawing();
						_map.getMainPanel().invalidate();
					}
				}
				
				// Restore RegisterFeatureOverEnabled value
				_map.enableRegisterFeatureOver(mapRegisterFeatureOverEnabled);
			}
			
			// Also drops the removefeature registration held on the touched feature's layer.
			clearFeatureTouched();
			_overFeature = false;
			
			super.deactivate();
		}
	}
	
	public double getDisplacementPrecision() {
		return _displacementPrecision;
	}

	public void getGestureControlReference() {
		
		// Find Control objects reference
		if (_map != null && _map.hasGestureControl()) {
			if (gestureControl == null) {
				try {
					// Takes the first control of the class; any exception, such as an empty result
					// list, leaves the reference null. An existing reference is kept as is.
					gestureControl = (GestureControl)_map.getControl(_map.getControlsByClass(GestureControl.class.getName()).get(0));
				} catch (Exception e) {
					e.printStackTrace();
					gestureControl = null;
				}
			}
		} else {
			gestureControl = null;
		}

		if (_map != null && _map.hasDragPanControl()) {
			if (dragPanControl == null) {
				try {
					dragPanControl = (DragPan)_map.getControl(_map.getControlsByClass(DragPan.class.getName()).get(0));
				} catch (Exception e) {
					e.printStackTrace();
					dragPanControl = null;
				}
			}
		} else
			dragPanControl = null;
	}
	
	public double getMinDisplacement(double scale) {
		return _minDisplacement;
	}
	
	/**
	 * Shared by every constructor: a toggle control that does not exclude others and, by default,
	 * does not consume touches.
	 */
	public void init() {
		_isToggle = true;
		_isExcluder = false;
		_consumeEvent = false;
	}
	
	public boolean isMoveIfSelectedOnly() {
		return moveIfSelectedOnly;
	}
	
	public void setDisplacementPrecision(double px) {
		_displacementPrecision = px;
	}
	
	/**
	 * Moves the removefeature registration from the old feature's layer to the new one, so only
	 * the touched feature's layer reports removal; passing null just unregisters.
	 */
	public void setFeatureTouched(Feature f) {
		
		if (_featureTouched != null && _featureTouched.getLayer() != null) {
			_featureTouched.getLayer().getEvents().unregister(_eventsListener, "removefeature");
		}
		
		_featureTouched = f;
		
		if (f != null && f.getLayer() != null) {
			_featureTouched.getLayer().getEvents().register(_eventsListener, "removefeature");
		}
	}
	
	@Override
	public void setMap(Map map) {
		super.setMap(map);
		
		// A new listener is built on each setMap; activate and deactivate register this listener
		// with the map.
		_eventsListener = new ActionListener() {
			
			@Override
			public boolean actionPerformed(Event event) {
				
				if (event.getType().compareTo("featuretouched") == 0 && event.getObject()!= null) {
					Feature f = (Feature)event.getObject();
					
					// Tapping the feature that is already touched drops it, comparing by id.
					if (_featureTouched != null && _featureTouched.getId().compareTo(f.getId()) == 0) {
						// Unselect feature
						if (_featureTouched != null && _featureTouched.getId().compareTo(f.getId()) == 0) {
							clearFeatureTouched();
							_overFeature = false;
						}
					} else {
						// Selection by tap
						setFeatureTouched(f);
						// A newly tapped feature gets its center recorded as both start and former
						// pixel; _overFeature stays false until featureover arrives.
						Pixel geometryPx = getMap().getPixelFromCoord(_featureTouched.getGeometry().getBounds().getCenter());
						
						_initialPixel = geometryPx;
						_formerPx = _initialPixel;
						_overFeature = false;
					}
					
					return true;
				}
				else if (event.getType().compareTo("featureover") == 0 && event.getObject()!= null) {
					
					if (_featureTouched != null) {
						Feature f = (Feature)event.getObject();
						
						if (_featureTouched.getId().compareTo(f.getId()) == 0) {
							
							_overFeature = true;
							
							// disable dragPanControl/GestureControl to move selected feature instead of map
							if (!moveIfSelectedOnly || _featureTouched.isSelected()) {
								// actionprocessed is fired before the control is disabled. Only
								// GestureControl is turned off when both exist; DragPan is turned
								// off only when no GestureControl was found.
								if (gestureControl != null || dragPanControl != null) {
									gestureControlDisabled = true;
									
									try {
										_map.getEvents().trigger(new Event("actionprocessed"));
										
										if (gestureControl != null)
											gestureControl.setEnabled(false);
										else {
											dragPanControl.setEnabled(false);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								} 
							}
						}
					}
					
					return true;
				}
				else if (event.getType().compareTo("mapclicked") == 0) {
					
					// A map click drops the feature only if its layer is set to unselect features
					// on a map click.
					if (_featureTouched != null && _featureTouched.getLayer().getUnselectFeaturesOnMapClick()) {
						clearFeatureTouched();
						_overFeature = false;
					}
					
					return false;
				}
				else if (event.getType().compareTo("removefeature") == 0 && event.getObject()!= null) {

					Feature f = (Feature)event.getObject();
					
					if (_featureTouched != null && _featureTouched.getId().compareTo(f.getId()) == 0) {
						clearFeatureTouched();
						_overFeature = false;
					}
					
					return false;
				}
				else if (event.getType().compareTo("mapgestureend") == 0 || event.getType().compareTo("mapgesturedragging") == 0 || event.getType().compareTo("mapgesturezooming") == 0) {
					// Any map pan, zoom or gesture end unselects and drops the touched feature, so
					// a drag cannot continue after the map itself has moved.
					if (_featureTouched != null) {
						_featureTouched.unselect();
						clearFeatureTouched();
						_overFeature = false;
					}
					
					return false;
				}
				else
					return false;
			}
		};
	}
	
	public void setMinDisplacement(double mm) {
		_minDisplacement = mm;
	}
	
	public void setMoveIfSelectedOnly(boolean b) {
		moveIfSelectedOnly = b;
	}
}
