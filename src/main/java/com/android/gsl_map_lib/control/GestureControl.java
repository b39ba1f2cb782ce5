package com.android.gsl_map_lib.control;

import android.graphics.Point;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Control;
import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.ImageViewPanel;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.Pixel;
import com.android.gsl_map_lib.google_lib.GSLMapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * This class is an control to zoom or move the {@link Map}
 * Screen by users gestures.
 * 
 */
public class GestureControl extends Control {

	public boolean					_panned							= true;
	public Boolean					_mapTouchingFeaturesEnabled		= null;

	/** Variables for zooming and moving the map on touch event */
	public int						_initX, _initY, _formerX, _formerY;
	public Pixel					_initPx, _initPinchPx, _formerPx;
	public int						_initPinchX, _initPinchY;
	public boolean					_gestureStarted					= false;
	/** Displacements lower than this value will be ignored */
	public double					_minDisplacement				= 2;
	public double					_displacementPrecision			= 25;
	public double					_initialPositionPrecision		= 5;
	public double _pinchPositionPrecision = 15;
	public float					currentZoomDistance				= 0.0f;
	public float					minDiferenceBetweenPinchMoves	= 10.0f;
	public float					minPinchDistance				= 10.0f;
	public int						mode							= NONE;
	public int						zoomchange						= 0;
	/** True once a drag has been started */
	public boolean					_draggingstarted				= false;
	/** The position of the center of the area defined by the pinch points */
	public int						areaDispX						= 0, areaDispY = 0;
	public float					initialZoomDistance				= 0;
	public float					zoomFactor						= 0;
	public double					zoomChangeFactor				= 2;
	public boolean ignoreMovements = false;
	public int						blurrImageOnResize				= 0;																								// 0 - Don't blurr image when resize
	/** Next zoom level were the {@link Map} should go */
	public int						nextZoomTo						= 0;
	public static final int			NONE							= 0;
	public static final int			DRAG							= 1;
	public static final int			ZOOM							= 2;
	/** Variables for keep tracking of the status of a gesture */
	public static final int			IDLE							= 0;
	public static final int			GESTUREREADY					= 1;
	public static final int			ZOOMREADY						= 2;
	public static final int			DRAGGING						= 3;
	public static final int			ZOOMING							= 4;
	public Integer					googlePivotX;
	public Integer					googlePivotY;
	public Integer					googleMinZoom					= null;
	public Integer					googleMaxZoom					= null;
	public ImageViewPanel			screenCaptureView				= null;
	public int						gestureStatus					= IDLE;
	public int						gestureFormerStatus				= IDLE;
	/** zoomInitialized - set true when the zoom gesture has been initialized */
	public boolean					zoomInitialized					= false;
	/** zoomChanged - set true when one of the zoom calls has changed the zoom level */
	public boolean					zoomChanged						= false;
	public boolean					outOfMaxExtent					= false;
	public boolean					gestureEndEventPending			= false;
	/** gesturePerformed - set true when a digital zoom, drag or online pinch has been performed at all */
	public boolean					gesturePerformed				= false;
	/** enabled - set false if the user wants to disable zooming of pinch and dragging actions */
	public boolean enabled = true;
	public boolean mGoogleLoadedOnce = false;
	/**
	 * Creates an instance of the control.
	 */
	public GestureControl() {
		this(null);
	}

	/**
	 * Creates an instance of the control.
	 * 
	 * @param parent
	 *            the parent view that must not intercept the touch events, may be null
	 */
	public GestureControl(ViewGroup parent) {
		this.mParent = parent;
		init();
	}

	/**
	 * Creates an instance of the control.
	 * 
	 * @param isActive
	 *            if true the control is activated.
	 */
	public GestureControl(boolean isActive) {
		this(isActive, null);
	}

	/**
	 * Creates an instance of the control.
	 * 
	 * @param isActive
	 *            if true the control is activated.
	 * @param parent
	 *            the parent view that must not intercept the touch events, may be null
	 */
	public GestureControl(boolean isActive, ViewGroup parent) {
		super(isActive);
		this.mParent = parent;
		init();
	}

	private void _doDigitalZoom (int x0, int y0, int x1, int y1, int zoomchange){
		_doDigitalZoom(x0, y0, x1, y1, zoomchange, true, null, null);
	}
	/**
	 * Executes zoom actions based on touch event.
	 * 
	 * @param x0
	 *            the pixel x of the center of the first point
	 * @param y0
	 *            the pixel y of the center of the first point
	 * @param x1
	 *            the pixel x of the center of the second point
	 * @param y1
	 *            the pixel y of the center of the second point
	 * @param zoomchange
	 *            the zoom level chage
	 * @param update
	 *            if true the scale of the screen capture view is updated
	 * @param pinchX
	 *            the pixel x of the pinch center, or null to use the area center
	 * @param pinchY
	 *            the pixel y of the pinch center, or null to use the area center
	 */
	private void _doDigitalZoom (int x0, int y0, int x1, int y1, int zoomchange, boolean update, Integer pinchX, Integer pinchY) {
		// Determine the zoom source
		int zoomLvl = _map.getZoomLvl();
		// For Google Maps the usable range is googleMaxZoom minus googleMinZoom. These are only
		// known after the initializing call with zoomchange 0.
		int maxZoom;
		if(_map.googleMapsViewVisible() && googleMaxZoom != null && googleMinZoom != null){
			maxZoom = googleMaxZoom-googleMinZoom;
		}
		else{
			maxZoom = _map.getResolutions().size() - 1;
		}
		if (zoomchange != 0) {
			if (initialZoomDistance != 0 && currentZoomDistance != 0) {
				// Zoom in is zero if there's no more available resolutions to
				// zoom in
				if ((zoomchange < 0 && zoomLvl >= 0) || (zoomchange > 0 && zoomLvl < maxZoom)) {
					float former_zoomFactor = zoomFactor;
					// Ratio of the current finger spacing to the spacing when the pinch began. For
					// example, 300 px against 100 px gives 3.
					zoomFactor = currentZoomDistance / initialZoomDistance;
					double change;
					int changeInt;
					int newZoom;
					if (zoomchange > 0) {
						// Levels gained when spreading. With zoomFactor 3 and zoomChangeFactor 2,
						// change is 1, so the map goes one level in.
						change = ((double) zoomFactor - 1) / zoomChangeFactor;
						changeInt = (int) Math.round(change);
						// If is a Google Map
						if(_map.googleMapsViewVisible()){
							// In case of pinch to zoom, all the pinch/zoom action needs to be performed to calculate the correct zoom level
							if(changeInt == 0 && zoomFactor-1>0.1 && zoomFactor-1<1){
								// On Google Maps a spread between 1.1x and 2x would round to no
								// change, so it is forced to one level.
								changeInt = 1;
							}
						}
						// The new zoom level must be an integer number
						newZoom = zoomLvl + changeInt;
					} else {
						// Levels lost when pinching. With zoomFactor 0.5 and zoomChangeFactor 2,
						// change is 1, so the map goes one level out.
						change = zoomChangeFactor * (1 - (double) zoomFactor);
						changeInt = (int) Math.round(change);
						// If is a Google Map
						if(_map.googleMapsViewVisible()){
							// In case of pinch to zoom, all the pinch/zoom action needs to be performed to calculate the correct zoom level
							if(changeInt == 0 && zoomFactor-1<0 && zoomFactor-1>-0.9){
								// On Google Maps a shrink down to 0.1x would round to no change,
								// so it is forced to one level.
								changeInt = 1;
							}
						}
						// The new zoom level must be an integer number
						newZoom = zoomLvl - changeInt;
					}
					// To protect you from crashes when you try to zoom beyond
					// the max extent boundaries
					if (ignoreMovements) {
						// After an "imagelimitreached" event, only a shrinking pinch is accepted.
						// A growing one restores the previous factor and stops, until the fingers
						// move closer again.
						if (zoomFactor >= former_zoomFactor) {
							zoomFactor = former_zoomFactor;
							return;
						}
						ignoreMovements = false;
					}
					// Check first if the changed zoom level is still correct
					if ((newZoom == zoomLvl || (newZoom >= 0 && newZoom <= maxZoom))
							&& (zoomLvl != 0 || !(currentZoomDistance < initialZoomDistance))
							&& (zoomLvl != maxZoom || !(currentZoomDistance > initialZoomDistance))) {
						// At a bound, a change that was rounded down leaves a remainder. Such a
						// step is dropped and the previous factor is restored.
						if (newZoom == 0 && changeInt > 0 && change - changeInt > 0){
							zoomFactor = former_zoomFactor;
							return;
						}
						else if (newZoom == maxZoom && changeInt > 0 && change - changeInt > 0){
							zoomFactor = former_zoomFactor;
							return;
						}
						
						// Calculate the zoom point
						calculateAreaCenter(x0, y0, x1, y1);

						if(!_map.googleMapsViewVisible()){
							if (newZoom != nextZoomTo) {
								// Zooming in keeps the old drawing under the scaled capture;
								// zooming out clears it before redraw.
								if (newZoom > nextZoomTo)
									_map.setClearOnRedraw(false);
								else
									_map.setClearOnRedraw(true);
								nextZoomTo = newZoom;
							}
							if (screenCaptureView != null) {
								// The capture image is scaled around the pinch center when one is
								// given, otherwise around the finger midpoint.
								if(update)
									if(pinchX!=null && pinchY != null)
										screenCaptureView.updateScale(pinchX, pinchY, currentZoomDistance / initialZoomDistance);
									else
										screenCaptureView.updateScale(areaDispX, areaDispY, currentZoomDistance / initialZoomDistance);
							}
						}
						else {
							if ((newZoom >= 0) && (newZoom <= maxZoom)){
								if (zoomchange < 0) {
									// Zooming out
									if (newZoom < nextZoomTo) {
										if(googleMinZoom!=null && newZoom>=googleMinZoom)
											nextZoomTo = googleMinZoom;
										else{
											nextZoomTo = newZoom;
										}
									}
								} else if (zoomchange > 0){
									// Zooming in
									if (newZoom > nextZoomTo) {
										if(googleMaxZoom!=null && newZoom>googleMaxZoom)
											nextZoomTo = googleMaxZoom;
										else{
											nextZoomTo = newZoom;
										}
									}
								}
							}
							
							if (screenCaptureView != null) {
								if(update)
									if(pinchX!=null && pinchY != null)
										screenCaptureView.updateScale(pinchX, pinchY, currentZoomDistance / initialZoomDistance);
									else
										screenCaptureView.updateScale(areaDispX, areaDispY, currentZoomDistance / initialZoomDistance);
							}
						}
					} else {
						zoomFactor = former_zoomFactor;
						return;
					}
				}
			}
		} else {
			// A zoomchange of 0 only initializes the gesture. It stores the midpoint, the start
			// level and the Google zoom bounds, capped by the highest level the view reports as
			// available.
			zoomInitialized = true;
			calculateAreaCenter(x0, y0, x1, y1);
			nextZoomTo = _map.getZoomLvl();
			if(_map.googleMapsViewVisible()){
				googleMinZoom = _map.getGoogleView().getGoogleLayer().getMinZoomLevel();
				int availableMaxZoom = _map.getGoogleView().getMaxZoomLevelAvailable();
				googleMaxZoom = _map.getGoogleView().getGoogleLayer().getMaxZoomLevel();
				if(googleMaxZoom > availableMaxZoom){
					googleMaxZoom = availableMaxZoom;
				}
			}
		}
	}

	private void _doDigitalZoom (Pixel px0, Pixel px1, int zoomchange){
		_doDigitalZoom(px0, px1, zoomchange, true);
	}
	
	private void _doDigitalZoom (Pixel px0, Pixel px1, int zoomchange, boolean update){
		_doDigitalZoom(px0.getX(), px0.getY(), px1.getX(), px1.getY(), zoomchange, update, null, null);
	}

	/**
	 * Moves the center opposite to the finger drag, converted into map units. This makes the
	 * content follow the finger.
	 */
	private void _move (int x, int y) {
		double rect[] = _map.getCoordFromPixelArray(_initX, _initY, x, y, false);
		if (rect != null) {
			_map.moveTo(_map.getCenter().getX() - (rect[2] - rect[0]), _map.getCenter().getY() - (rect[3] - rect[1]));
		}
	}
	private void _move (Pixel px) {
		Coordinates pxf = _map.getCoordFromPixel(_initPx, false);
		Coordinates coord = _map.getCoordFromPixel(px, false);
		double mdx = coord.getX() - pxf.getX();
		double mdy = coord.getY() - pxf.getY();
		double x = _map.getCenter().getX() - mdx;
		double y = _map.getCenter().getY() - mdy;
		Coordinates coordinates = new Coordinates(x, y, coord.getProjection());
		_map.moveTo(coordinates);
	}
	private void _zoomTo (int zoomchange) {
			// Zoom in is zero if there's no more available resolutions to zoom
			// in
			int zoomLvl = _map.getZoomLvl();
			// The map point under the pinch midpoint at the current level. It is compared below
			// with the same pixel at the new level, so that point stays under the fingers.
			double[] coordChange = _map.getCoordFromPixelArray(areaDispX, areaDispY, false);
			double x1 = coordChange[0];
			double y1 = coordChange[1];
			boolean googleView = _map.googleMapsViewVisible();
			if(googleView){
				// Stops any running camera animation before the zoom is committed.
				_map.getGoogleView().getGoogleMapObject().stopAnimation();
			}
			// Commits the pinch as a whole level change when the fingers are lifted, using the
			// same rounding as _doDigitalZoom.
			if (zoomFactor > 0) {
				if (zoomchange > 0 && zoomLvl != _map.getResolutions().size()-1) {
					double level = (double) (zoomFactor - 1) / zoomChangeFactor;
					level = Math.round(level);
					// In case of pinch to zoom, all the pinch/zoom action needs to be performed to calculate the correct zoom level
					if(level == 0 && zoomFactor-1>0.1 && zoomFactor-1<1){
						level = 1;
					}
					if (level > 0) {
						int newZoomLevel = zoomLvl + (int) (level);
						if(newZoomLevel >= _map.getResolutions().size())
							newZoomLevel = _map.getResolutions().size();
						if(!googleView){
							coordChange = _map.getCoordFromPixelArray(areaDispX, areaDispY, newZoomLevel);
							double x2 = coordChange[0];
							double y2 = coordChange[1];
							Coordinates c = _map.getCenter();
							// Shifts the center by the drift of the anchor point between the two
							// levels.
							double x = c.getX() - (x2 - x1);
							double y = c.getY() - (y2 - y1);
							_map.moveTo(x, y, newZoomLevel);
						}
						else{
							LatLng latlng = getMap().getGoogleView().getCenter();
							// On Google Maps only the level changes; the center is kept.
							_map.moveTo(latlng.longitude, latlng.latitude, newZoomLevel);
						}
					}
				} else if (zoomchange <= 0 && zoomLvl != 0) {
					double level = (double) (1 - zoomFactor) * zoomChangeFactor;
					level = Math.round(level);
					// In case of pinch to zoom, all the pinch/zoom action needs to be performed to calculate the correct zoom level
					if(level == 0 && zoomFactor-1<0 && zoomFactor-1>-0.9){
						level = 1;
					}
					if (level > 0) {
						int newZoomLevel = zoomLvl - (int) (level);
						if (newZoomLevel < 0) {
							newZoomLevel = 0;
						}
						if(newZoomLevel >= _map.getResolutions().size())
							newZoomLevel = _map.getResolutions().size();
						if(!googleView){
							coordChange = _map.getCoordFromPixelArray(areaDispX, areaDispY, newZoomLevel);
							double x2 = coordChange[0];
							double y2 = coordChange[1];
							Coordinates c = _map.getCenter();
							double x = c.getX() - (x2 - x1);
							double y = c.getY() - (y2 - y1);
							_map.moveTo(x, y, newZoomLevel);
						}
						else{
							LatLng latlng = getMap().getGoogleView().getCenter();
							_map.moveTo(latlng.longitude, latlng.latitude, newZoomLevel);
						}
					}
				}
			}
			// Records whether the level actually changed. ACTION_UP uses this to decide on a
			// redraw and the "mapgestureend" event.
			if(zoomLvl != getMap().getZoomLvl()){
				// Zooming really took place
				zoomChanged = true;
			}
			// Resets the state so the next pinch starts with a fresh initialization.
			zoomInitialized = false;
			ignoreMovements = false;
	}

	/**
	 * Calculates the center of the area made by the two fingers used for the gesture
	 * @param x0 X ordinate of the first touch point
	 * @param y0 Y ordinate of the first touch point
	 * @param x1 X ordinate of the second touch point
	 * @param y1 Y ordinate of the second touch point
	 */
	private void calculateAreaCenter (int x0, int y0, int x1, int y1) {
		// Integer division truncates before Math.round. For example, 3 and 4 give 3, not 4.
		int areaDX = Math.round((x0 + x1) / 2);
		int areaDY = Math.round((y0 + y1) / 2);
		areaDispX = areaDX;
		areaDispY = areaDY;
	}
	private void calculateAreaCenter (Pixel coord0, Pixel coord1) {
		calculateAreaCenter(coord0.getX(), coord0.getY(), coord1.getX(), coord1.getY());
	}

	private Pixel getAreaCenter (int x0, int y0, int x1, int y1) {
		int areaDX = Math.round((x0 + x1) / 2);
		int areaDY = Math.round((y0 + y1) / 2);
		return new Pixel(areaDX, areaDY);
	}
	private Pixel getAreaCenter (Pixel coord0, Pixel coord1) {
		return getAreaCenter(coord0.getX(), coord0.getY(), coord1.getX(), coord1.getY());
	}
	/**
	 * Returns the extent the map would have after moving by the drag since _initPx.
	 */
	private Extent getMoveExtent (Pixel px) {
		Coordinates pxi = _map.getCoordFromPixel(_initPx, false);
		Coordinates coord = _map.getCoordFromPixel(px, false);
		double mdx = coord.getX() - pxi.getX();
		double mdy = coord.getY() - pxi.getY();
		double x = _map.getCenter().getX() - mdx;
		double y = _map.getCenter().getY() - mdy;
		Coordinates coordinates = new Coordinates(x, y, coord.getProjection());
		return _map.calculateExtent(coordinates);
	}
	/**
	 * Returns the extent after the drag from (_initX, _initY) to (x, y). It is used to test the
	 * move against the max extent before applying it.
	 */
	private double[] getMoveExtent (int x, int y) {
		double rect[] = _map.getCoordFromPixelArray(_initX, _initY, x, y, false);
		double mdx = rect[2] - rect[0];
		double mdy = rect[3] - rect[1];
		double left = _map.getCenter().getX() - mdx;
		double bottom = _map.getCenter().getY() - mdy;
		return _map.calculateExtentArray(left, bottom);
	}
	@Override
	public void activate () {
		super.activate();
		if (_map != null && _map.getPanel() != null) {
			// The listener is attached to the Google overlay panel as well, so gestures work over
			// either view.
			_map.getPanel().addTouchListener(_handler,GestureControl.class);
			if(_map.getGoogleView() != null && _map.getGoogleView().getOverlayPanel() != null){
				_map.getGoogleView().getOverlayPanel().addTouchListener(_handler,GestureControl.class);
			}
		}
	}
	/**
	 * Note the argument order: both x values come first, then both y values.
	 */
	private float spacing (float x0, float x1, float y0, float y1) {
		float x = x0 - x1;
		float y = y0 - y1;
		return (float) Math.sqrt(x * x + y * y);
	}
	@Override
	public void deactivate () {
		if (_map != null && _map.getPanel() != null) {
			_map.getPanel().removeTouchListener(_handler);
			if(_map.getGoogleView() != null && _map.getGoogleView().getOverlayPanel() != null){
				_map.getGoogleView().getOverlayPanel().removeTouchListener(_handler);
			}
		}
		super.deactivate();
	}

	/**
	 * Whether the screen viw is to be blurred or not at the time of resizing the image
	 * 
	 * @return
	 */
	public boolean getBlurrImageOnResize () {
		return (blurrImageOnResize == 1 ? true : false);
	}

	public double getGoogleDigitalZoomFactor () {
		return mGoogleDigitalZoomFactor;
	}

	public double getInitialPositionPrecision () {
		return _initialPositionPrecision;
	}

	/**
	 * The argument is not used.
	 */
	public double getMinDisplacement (double i) {
		return _minDisplacement;
	}

	public double getPinchPositionPrecision () {
		return _pinchPositionPrecision;
	}

	/**
	 * Returns the zoom change factor
	 * 
	 * @return
	 */
	public double getZoomChangeFactor () {
		return zoomChangeFactor;
	}

	/**
	 * Initializes the control.
	 */
	public void init () {
		_isToggle = true;
		_isExcluder = true;
		_consumeEvent = false;
	}

	/**
	 * Hides the capture view and shows the live view again. If the parameter is false, the capture
	 * is not brought over the Google view.
	 */
	public void initializeScreenView (boolean no_googleAndBringToFront) {

		screenCaptureView = _map.getScreenCaptureView();

		/*
		 * If the main View is the MapView, disable the MapView drawing and
		 * bring the ouside redrawn view to front
		 */
		if (!_map.googleMapsViewVisible()) {
			if (screenCaptureView != null) {
				_map.getMainPanel().disableDrawing();
				screenCaptureView.updateView();
				screenCaptureView.requestFocus();
			}
		} else {
			if (((screenCaptureView != null) && (no_googleAndBringToFront))) {
				screenCaptureView.bringToFront();
				_map.getGoogleView().disableDrawing();
				screenCaptureView.updateView();
				screenCaptureView.requestFocus();
			}
		}

		/*
		 * Force the current processing actions to be redrawn and remove the
		 * image view underneath
		 */
		if (screenCaptureView != null) {
			// Asks for pending processing to be redrawn before the capture is hidden.
			_map.getEvents().trigger(new Event("processaction"));
		}

		_map.deactivateBitmapPanel();
		// Check if the view is for Google Maps
		// If it is, re-enable it
		if (_map.googleMapsViewVisible()) {
			if (screenCaptureView != null) {
				// Hide the image that blurs the Google Maps through the
				// screenCaptureView and show the Google Map View
				screenCaptureView.setVisible(false);
				_map.getGoogleView().enableDrawing();
				_map.getGoogleView().redrawOverlay();
			}
		} else {
			if (screenCaptureView != null) {
				screenCaptureView.setVisible(false);
			}
			// In non-Google mode the reference is dropped; the next ACTION_DOWN fetches it again.
			screenCaptureView = null;
			_map.getMainPanel().enableDrawing();
			_map.getMainPanel().invalidate();
		}
	}

	public ViewGroup mParent;

	public boolean isEnabled () {
		return enabled;
	}

	/**
	 * Notifies whether the screen view is to be blurred or not at the time of resizing the image
	 * 
	 */
	public void setBlurrImageOnResize (boolean blurr) {
		blurrImageOnResize = (blurr ? 1 : 0);
	}

	public double setDisplacementPrecision () {
		return _displacementPrecision;
	}

	/**
	 * Sets the precision (in pixels) for dragging for digital resizing (slower). Otherwise a default
	 * resizing is made based on the displacement of the fingers.
	 * 
	 * @param precision the precision in pixels
	 */
	public void setDisplacementPrecision (double precision) {
		_displacementPrecision = precision;
	}

	public void setEnabled (boolean v) {
		this.enabled = v;
	}

	public double mGoogleDigitalZoomFactor = 1;
	/**
	 * Configures the factor used to zoom levels that will be used on
	 * GoogleMaps digital zoom
	 * 
	 * @param mGoogleDigitalZoomFactor
	 */
	public void setGoogleDigitalZoomFactor (double mGoogleDigitalZoomFactor) {
		this.mGoogleDigitalZoomFactor = mGoogleDigitalZoomFactor;
	}

	public void setInitialPositionPrecision (double precision) {
		_initialPositionPrecision = precision;
	}

	@Override
	public void setMap (Map map) {
		super.setMap(map);

		// Default used when the map has too few resolutions to derive a factor. It also overwrites
		// any value set earlier through setZoomChangeFactor.
		zoomChangeFactor = 0.5;

		if (map.getResolutions().size() > 0) {
		
			double chainedFactor = 0;
			for (int i = 0; i < map.getResolutions().size() - 1; ++i) {
				// Averages the ratio of each resolution to the next finer one. For example,
				// resolutions 4, 2, 1 give ratios 2 and 2, so zoomChangeFactor becomes 2. With one
				// resolution or none, the 0.5 set above is kept.
				chainedFactor = chainedFactor + ((double) map.getResolutions().get(i) / (double) map.getResolutions().get(i + 1));
			}
			double factor = chainedFactor / (double) (map.getResolutions().size() - 1);
			zoomChangeFactor = factor;
		}
		
		// Register the event catchers to redraw the screen after the processing is done
		ActionListener l = new ActionListener() {
			@Override
			public boolean actionPerformed (Event e) {
				// Reports the event as handled and blocks further spreading in _doDigitalZoom.
				if (e.getType().compareTo("imagelimitreached") == 0) {
					ignoreMovements = true;
					return true;
				}
				else if ((e.getType().compareTo("actionprocessed") == 0) ||
						(e.getType().compareTo("featuretouched") == 0) ||
						(e.getType().compareTo("viewpanelredrawn") == 0)){
					// If is a Google Map
					if(_map.googleMapsViewVisible()){
						// Show the Google view again and hide the screen capture
						_map.getGoogleView().enableDrawing();
						if(screenCaptureView != null){
							screenCaptureView.setVisible(false);
						}
						_map.getGoogleView().redrawOverlay();
						// On Google Maps the "mapgestureend" event is deferred until the redraw
						// has been processed.
						if(gestureEndEventPending){
							gestureEndEventPending = false;
							_map.getEvents().trigger(new Event("mapgestureend"));
						}
					}
					else{
						_map.deactivateBitmapPanel();
						if (screenCaptureView != null){
							screenCaptureView.setVisible(false);
						}
						_map.getMainPanel().enableDrawing();
						_map.getMainView().invalidate();
					}
				}
				else if (e.getType().compareTo("viewchanged")==0){
					// After the first Google load, the capture is brought over the Google view on
					// later view changes.
					initializeScreenView(mGoogleLoadedOnce);
					if(_map.googleMapsViewVisible()){
						mGoogleLoadedOnce = true;
					}
				}
				return false;
			}
		};
		_map.getEvents().register(l, "imagelimitreached");
		_map.getEvents().register(l, "actionprocessed");
		_map.getEvents().register(l, "featuretouched");
		_map.getEvents().register(l, "viewpanelredrawn");
		_map.getEvents().register(l, "viewchanged");
		
		if(_map.googleMapsViewVisible()){
			mGoogleLoadedOnce = true;
		}
		// Brings the capture to front only when the main view is not Google Maps.
		initializeScreenView(!_map.googleMapsViewVisible());
	}

	/**
	 * Defines the limit of the difference between two pinch movements to be triggered as one
	 * 
	 * @param value
	 */
	public void setMinDiferenceBetweenPinchMoves (float value) {
		minDiferenceBetweenPinchMoves = value;
	}

	public void setMinDisplacement (double i) {
		_minDisplacement = i;
	}

	public void setMinPinchDistance (float dist) {
		minPinchDistance = dist;
	}

	/**
	 * Sets whether the map can be dragged with the gestures.
	 * 
	 * @param v
	 */
	public void setPanned (boolean v) {
		_panned = v;
	}

	public void setPinchPositionPrecision (double precision) {
		_pinchPositionPrecision = precision;
	}

	/**
	 * Sets the zoom change factor rate (lower means more changes)
	 * 
	 * @param factor
	 */
	public void setZoomChangeFactor (double factor) {
		zoomChangeFactor = factor;
	}

	/**
	 * Touch event triggered by touching on mapview.
	 */
	public View.OnTouchListener _handler = new View.OnTouchListener() {
		@Override
		public boolean onTouch (View v, MotionEvent event) {
			// When inactive or disabled, nothing is handled and _consumeEvent is returned.
			if (_active && enabled) {
				if(mParent != null){
					// Keeps the parent, for example a scroll container, from taking the gesture
					// away.
					mParent.requestDisallowInterceptTouchEvent(true);
				}
				
				if(!_map.googleMapsViewVisible() && _map.getPanel().getDoubleTapped() ||
						_map.googleMapsViewVisible() && _map.getGoogleView().getOverlayPanel().getDoubleTapped()){
					// Stop here if another listener handled the double tap
					if(_map.getEvents().trigger(new Event("doubletap", event.getX(), event.getY()))){
						return true;
					}
					_map.getEvents().trigger(new Event("doubletapzooming"));
					_map.getEvents().trigger(new Event("beginzooming", _map.getExtent()));
					int px = (int)event.getX();
					int py = (int)event.getY();
					// A double tap zooms in exactly one level around the tapped point. If the map
					// is already at the last level, it does not zoom.
					int newZoom = _map.getZoomLvl()+1;
					Coordinates center = _map.getCenter();
					int resolutionsSize = _map.getResolutions().size();
					if (_map.googleMapsViewVisible()){
						// Fix the max extent size according to the min and max available zoom
						int minZoom = _map.getGoogleView().getGoogleLayer().getMinZoomLevel();
						int maxZoomLvl = _map.getGoogleView().getMaxZoomLevelAvailable();
						int googleMaxZoom = _map.getGoogleView().getGoogleLayer().getMaxZoomLevel();
						if(googleMaxZoom > maxZoomLvl){
							googleMaxZoom = maxZoomLvl;
						}
						// On Google Maps the level count comes from the layer bounds, capped by
						// the highest level the view reports as available.
						resolutionsSize = googleMaxZoom-minZoom+1;
					}
					if(newZoom < resolutionsSize){
						if(_map.googleMapsViewVisible()){
							double[] coordfrompixel = _map.getCoordFromPixelArray(px, py,false);
							double cx = coordfrompixel[0];
							double cy = coordfrompixel[1];
							// On Google Maps the zoom is applied first and the center is corrected
							// afterwards. Otherwise both are set in one moveTo.
							_map.zoomTo(newZoom);
							coordfrompixel = _map.getCoordFromPixelArray(px, py, newZoom);
							double nx = coordfrompixel[0];
							double ny = coordfrompixel[1];
							_map.moveTo(center.getX()-(nx-cx), center.getY()-(ny-cy));
						}
						else{
							double[] coordfrompixel = _map.getCoordFromPixelArray(px, py,false);
							double cx = coordfrompixel[0];
							double cy = coordfrompixel[1];
							coordfrompixel = _map.getCoordFromPixelArray(px, py, newZoom);
							double nx = coordfrompixel[0];
							double ny = coordfrompixel[1];
							_map.moveTo(center.getX()-(nx-cx), center.getY()-(ny-cy), newZoom);
						}
						
					}
	                _map.getEvents().trigger(new Event("endzooming"));
					return true;
				}
				try {
					// The mask removes the pointer index, so POINTER_DOWN and POINTER_UP match for
					// any finger.
					int action = event.getAction() & MotionEvent.ACTION_MASK;
					switch (action) {
						/**
						 * When any finger touches the screen
						 */
					case MotionEvent.ACTION_DOWN: {
						
						gestureEndEventPending = false;
						
						// Keep the former state
						gestureFormerStatus = gestureStatus;
						// Wait the next move
						gestureStatus = GESTUREREADY;
						gesturePerformed = false;
						
						zoomChanged = false;
						outOfMaxExtent = false;
						
						screenCaptureView = _map.getScreenCaptureView();
						if(!_map.googleMapsViewVisible()){
							if (screenCaptureView != null) {
								screenCaptureView.enableMovement(true);
								_map.getMainPanel().disableDrawing();
								screenCaptureView.updateView();
								screenCaptureView.requestFocus();
							}
						}
						else{
							if (screenCaptureView != null) {
								screenCaptureView.enableMovement(true);
								screenCaptureView.setExtent(_map.getExtent());
								screenCaptureView.bringToFront();
								screenCaptureView.updateView();
								screenCaptureView.requestFocus();
								_map.getGoogleView().disableDrawing();
							}
						}
						_gestureStarted = true;
						_initX = _formerX = (int) event.getX();
						_initY = _formerY = (int) event.getY();
						// The touching-features setting is saved once per gesture and turned off
						// while it lasts. ACTION_UP restores it.
						if(_mapTouchingFeaturesEnabled == null){
							_mapTouchingFeaturesEnabled = _map.isTouchingFeaturesEnabled();
						}
						if(_mapTouchingFeaturesEnabled)
							_map.setTouchingFeaturesEnabledValue(false);
						mode = NONE;
						_draggingstarted = false;
						break;
					}
					/**
					 * When another finger touches the screen
					 */
					case MotionEvent.ACTION_POINTER_DOWN: {
						if(screenCaptureView != null){
							screenCaptureView.enableMovement(true);
						}
						// A second finger either starts a pinch from rest or ends a drag first.
						switch (gestureStatus) {
							/**
							 * There was a single point on the screen
							 */
						case GESTUREREADY:
							// Keep the former state
							gestureFormerStatus = gestureStatus;
							currentZoomDistance = spacing(event.getX(0), event.getX(1), event.getY(0), event.getY(1));
							initialZoomDistance = currentZoomDistance;
							_draggingstarted = false;
							mode = ZOOM;
							_initX = (int) event.getX(0);
							_initY = (int) event.getY(0);
							_formerX = (int) event.getX(0);
							_formerY = (int) event.getY(0);
							_initPinchX = (int) event.getX(1);
							_initPinchY = (int) event.getY(1);
							break;
							/**
							 * A single finger was dragging the map
							 */
						case DRAGGING: {
							gestureFormerStatus = gestureStatus;
							double xt = (_formerX) - _initX;
							double tt = (_formerY) - _initY;
							// Finish the pending drag movement
							if ((Math.abs(xt) > _minDisplacement || Math.abs(tt) > _minDisplacement) && (_formerX != _initX || _formerY != _initY)) {
								_move(_formerX, _formerY);
								if(_map.googleMapsViewVisible()){
									if(screenCaptureView != null){
										screenCaptureView.setExtent(_map.getExtent());
									}
								}
							}
							if(_map.googleMapsViewVisible()){
								_map.getGoogleView().enableDrawing();
								_map.getGoogleView().redrawOverlay();
							}
							_initX = (int) event.getX(0);
							_initY = (int) event.getY(0);
							_formerX = (int) event.getX(0);
							_formerY = (int) event.getY(0);
							_initPinchX = (int) event.getX(1);
							_initPinchY = (int) event.getY(1);
							
							if(!_map.googleMapsViewVisible()){
								if (screenCaptureView != null) {
									_map.getMainPanel().disableDrawing();
									screenCaptureView.updateView();
									screenCaptureView.requestFocus();
								}
							}
							else{
								if (screenCaptureView != null ) {
									_map.getGoogleView().disableDrawing();
									screenCaptureView.updateView();
									screenCaptureView.requestFocus();
								}
							}
							currentZoomDistance = spacing(event.getX(0), event.getX(1), event.getY(0), event.getY(1));
							initialZoomDistance = currentZoomDistance;
							// The distance between the fingers will be observed
							if (currentZoomDistance > minPinchDistance) {
								if (!_gestureStarted || !_draggingstarted) {
									getMap().setDragging(true);
									_map.getEvents().trigger(new Event("mapgesturezooming"));
								}
								_draggingstarted = false;

								mode = ZOOM;
								_initX = (int) event.getX(0);
								_initY = (int) event.getY(0);
								_formerX = (int) event.getX(0);
								_formerY = (int) event.getY(0);
								_initPinchX = (int) event.getX(1);
								_initPinchY = (int) event.getY(1);
								float formerZoomDistance = currentZoomDistance;
								currentZoomDistance = spacing(event.getX(0), event.getX(1), event.getY(0), event.getY(1));
								if(_map.googleMapsViewVisible()){
									int zoomLvl = _map.getZoomLvl();
									int maxZoom;
									if(googleMaxZoom != null && googleMinZoom != null){
										maxZoom = googleMaxZoom-googleMinZoom;
									}
									else{
										maxZoom = _map.getResolutions().size() - 1;
									}
									Integer pinchX = null;
									Integer pinchY = null;
									boolean update = false;
									// Same rule as in ZOOMING: the Google camera is only scaled
									// while a level can still be gained or lost.
									if (initialZoomDistance != 0 && currentZoomDistance != 0) {
										if ((zoomchange < 0 && zoomLvl > 0) || (zoomchange > 0 && zoomLvl < maxZoom)) {
											update = true;
											float zoomChange = currentZoomDistance-formerZoomDistance;
											// Relative spacing change since the last step. For
											// example, 100 px growing to 110 px gives 0.1.
											float scaleChange = (zoomChange)/formerZoomDistance;
											float pinchcenterx = event.getX(0);
											// This is the midpoint of the two fingers: half the
											// distance from x0 toward x1. For example, 100 and 200
											// give 150.
											int pinchcxint = (int)Math.floor(pinchcenterx+(0.5f*Math.abs(event.getX(0)-event.getX(1))*(event.getX(0)>event.getX(1)
													?-1:1)));
											float pinchcentery = event.getY(0);
											int pinchcyint = (int)Math.floor(pinchcentery+(0.5f*Math.abs(event.getY(0)-event.getY(1))*(event.getY(0)>event.getY(1)
													?-1:1)));
											Point pinchCenter = new Point(pinchcxint, pinchcyint);
											_map.getGoogleView().getGoogleMapObject().zoomBy(scaleChange, pinchCenter);
											pinchX = pinchcxint;
											pinchY = pinchcyint;
										}
									}
									_doDigitalZoom((int) event.getX(0), (int) event.getY(0), (int) event.getX(1), (int) event.getY(1), 0, true, pinchX, pinchY);
									if(update && screenCaptureView != null){
										VisibleRegion visibleRegion = _map.getGoogleView().getGoogleMapObject().getGoogleMap().getProjection().getVisibleRegion();
										double gNE_X = visibleRegion.latLngBounds.northeast.longitude;
										double gNE_Y = visibleRegion.latLngBounds.northeast.latitude;
										double gSW_X = visibleRegion.latLngBounds.southwest.longitude;
										double gSW_Y = visibleRegion.latLngBounds.southwest.latitude;
										// The capture extent is synced to what the Google camera
										// now shows, so the overlay matches.
										screenCaptureView.setExtent(gSW_X, gSW_Y, gNE_X, gNE_Y, _map.getProjection());
										screenCaptureView.displaceImage(0.0, 0.0);
									}
								}
								else{
									_doDigitalZoom((int) event.getX(0), (int) event.getY(0), (int) event.getX(1), (int) event.getY(1),
											0);
								}
							}
							gesturePerformed = true;
							break;
						}
						default:
							break;
						}
						// After a second finger touches down, the gesture always waits for the
						// pinch to start.
						gestureStatus = ZOOMREADY;
						break;
					}
					case MotionEvent.ACTION_MOVE: {
						switch (gestureStatus) {
							/**
							 * There are no zoom handles, but only a gesture
							 * starting for dragging.
							 */
						case GESTUREREADY: {
							// After a pinch ends, the drag origin is reset to the remaining
							// finger, so the map does not jump.
							if (gestureFormerStatus == ZOOMING) {
								_initX = (int) event.getX(0);
								_initY = (int) event.getY(0);
								_formerX = (int) event.getX(0);
								_formerY = (int) event.getY(0);
								if(!_map.googleMapsViewVisible()){
									if (screenCaptureView != null) {
										_map.getMainPanel().disableDrawing();
										screenCaptureView.updateView();
										screenCaptureView.requestFocus();
									}
								}
								else{
									if (screenCaptureView != null ) {
										screenCaptureView.setExtent(_map.getExtent());
										_map.getGoogleView().disableDrawing();
										screenCaptureView.updateView();
										screenCaptureView.requestFocus();
									}
								}
							}							
							double xAux = ((int) event.getX()) - _formerX;
							double yAux = ((int) event.getY()) - _formerY;
							// Jump the movement if below the precision (very little movement)
							if (!(Math.abs(xAux) >= _displacementPrecision) && !(Math.abs(yAux) >= _displacementPrecision)) {
								// Keep the former state
								gestureFormerStatus = gestureStatus;
								break;
							}
						}
							// Otherwise continue as a drag
							/**
							 * There is a finger moving on the screen
							 */
						case DRAGGING: {
							// Keep the former state
							gestureFormerStatus = gestureStatus;
							outOfMaxExtent = false;
							if ((_panned) && (_gestureStarted)) {
								_draggingstarted = true;
								double xf = ((int) event.getX()) - _initX;
								double yf = ((int) event.getY()) - _initY;
								double xAux = ((int) event.getX()) - _formerX;
								double yAux = ((int) event.getY()) - _formerY;
								// The total move must exceed _minDisplacement, and the step since
								// the last applied move must exceed _displacementPrecision.
								if (((Math.abs(xf) > _minDisplacement) || (Math.abs(yf) > _minDisplacement)) && ((Math.abs(xAux) > _displacementPrecision) || (Math.abs(yAux) > _displacementPrecision))) {
									_map.getEvents().trigger(new Event("mapgesturedragging"));
									getMap().setDragging(true);
									double[] rect = null;
									if (_map.getMaxExtent() != null)
										rect = getMoveExtent((int) event.getX(), (int) event.getY());
									else
										rect = new double[] { 0, 0, 0, 0 };
									// With a max extent, the move is only shown if the resulting
									// extent stays inside it. Otherwise outOfMaxExtent is set.
									if ((_map.getMaxExtent() == null) || (_map.getMaxExtent().contains(rect[0], rect[1], rect[2], rect[3], _map.getProjection(), true))) {
										double x = 0, y = 0;
										if(_map.getMaxExtent() != null){
											// The screen center shifted by the drag, converted to
											// map coordinates, must also lie inside the max
											// extent.
											int centerx = (Math.round(_map.getWidth() / 2)) - (int) xf;
											int centery = (Math.round(_map.getHeight() / 2)) - (int) yf;
											double coord[] = _map.getCoordFromPixelArray(centerx, centery, false);
											x = coord[0];
											y = coord[1];
										}
										if (_map.getMaxExtent() == null || _map.getMaxExtent().contains(x, y, _map.getProjection())) {
											_formerX = (int) event.getX();
											_formerY = (int) event.getY();
											if (screenCaptureView != null) {
												if (_map.googleMapsViewVisible()) {
													GSLMapView googleMapObject = _map.getGoogleView().getGoogleMapObject();
													// The Google camera scrolls by the step; the capture
													// image shifts by the total drag since the start.
													googleMapObject.scrollViewBy((float) -xAux, (float) -yAux);
													if (_map.googleMapsViewVisible() && screenCaptureView.getVisibility() != View.VISIBLE) {
														_map.getGoogleView().disableDrawing();
														screenCaptureView.setVisible(true);
													}
												}
												screenCaptureView.displaceImage((int) xf, (int) yf);
											}
										}
									}
									else {
										outOfMaxExtent = true;
									}
								}
							}
							mode = DRAG;
							gestureStatus = DRAGGING;
							gesturePerformed = true;
							break;
						}
							/**
							 * Two fingers are on the screen, waiting for the pinch to start
							 */
						case ZOOMREADY: {
							int x0 = (int) event.getX(0);
							int y0 = (int) event.getY(0);
							int x1 = (int) event.getX(1);
							int y1 = (int) event.getY(1);
							// While the fingers stay near their initial positions the pinch does not start
							if (!(Math.abs(_initX - x0) > _initialPositionPrecision)
									&& !(Math.abs(_initY - y0) > _initialPositionPrecision)
									&& !(Math.abs(_initPinchX - x1) > _pinchPositionPrecision)
									&& !(Math.abs(_initPinchY - y1) > _pinchPositionPrecision)) {
								// Keep the former state
								gestureFormerStatus = gestureStatus;
								_initPinchX = (int) event.getX(1);
								_initPinchY = (int) event.getY(1);
								currentZoomDistance = spacing(event.getX(0), event.getX(1), event.getY(0), event.getY(1));
								initialZoomDistance = currentZoomDistance;
								gestureStatus = ZOOMREADY;
								mode = ZOOM;
								_map.getEvents().trigger(new Event("mapgesturezooming"));
								break;
							}
						}
							// Otherwise continue as a pinch zoom
							/**
							 * Two fingers are pinching on the screen
							 */
						case ZOOMING: {
							// Keep the former state
							gestureFormerStatus = gestureStatus;
							float newZoomDistance = spacing(event.getX(0), event.getX(1), event.getY(0), event.getY(1));
							// Spacing changes at or below minDiferenceBetweenPinchMoves are
							// ignored to damp jitter.
							if (newZoomDistance > minPinchDistance && Math.abs(newZoomDistance - currentZoomDistance) > minDiferenceBetweenPinchMoves) {
								_map.getEvents().trigger(new Event("mapgesturezooming"));
								getMap().setDragging(true);
								if (currentZoomDistance < newZoomDistance) {
									zoomchange = 1;
								} else if (currentZoomDistance > newZoomDistance) {
									zoomchange = -1;
								}
								float formerZoomDistance = currentZoomDistance;
								currentZoomDistance = newZoomDistance;
								// The capture is shown over the Google view the first time the
								// pinch changes.
								if (_map.googleMapsViewVisible() && screenCaptureView != null && screenCaptureView.getVisibility() != View.VISIBLE) {
									_map.getGoogleView().disableDrawing();
									screenCaptureView.setVisible(true);
									screenCaptureView.setExtent(_map.getExtent());
								}
								if(_map.googleMapsViewVisible()){
									int zoomLvl = _map.getZoomLvl();
									int maxZoom;
									if(googleMaxZoom != null && googleMinZoom != null){
										maxZoom = googleMaxZoom-googleMinZoom;
									}
									else{
										maxZoom = _map.getResolutions().size() - 1;
									}
									Integer pinchX = null;
									Integer pinchY = null;
									boolean update = false;
									if (initialZoomDistance != 0 && currentZoomDistance != 0) {
										if ((zoomchange < 0 && zoomLvl > 0) || (zoomchange > 0 && zoomLvl < maxZoom)) {
											update = true;
											float zoomChange = currentZoomDistance-formerZoomDistance;
											float scaleChange = (zoomChange)/formerZoomDistance;
											float pinchcenterx = event.getX(0);
											int pinchcxint = (int)Math.floor(pinchcenterx+(0.5f*Math.abs(event.getX(0)-event.getX(1))*(event.getX(0)>event.getX(1)
													?-1:1)));
											float pinchcentery = event.getY(0);
											int pinchcyint = (int)Math.floor(pinchcentery+(0.5f*Math.abs(event.getY(0)-event.getY(1))*(event.getY(0)>event.getY(1)
													?-1:1)));
											Point pinchCenter = new Point(pinchcxint, pinchcyint);
											_map.getGoogleView().getGoogleMapObject().zoomBy(scaleChange, pinchCenter);
											pinchX = pinchcxint;
											pinchY = pinchcyint;
										}
									}
									// The first pinch step initializes the zoom state (zoomchange
									// 0) before the real step.
									if(!zoomInitialized){
										_doDigitalZoom((int) event.getX(0), (int) event.getY(0), (int) event.getX(1), (int) event.getY(1), 0, true, pinchX, pinchY);
									}
									_doDigitalZoom((int) event.getX(0), (int) event.getY(0), (int) event
											.getX(1), (int) event.getY(1), zoomchange, true, pinchX, pinchY);
									if(update && screenCaptureView != null){
										VisibleRegion visibleRegion = _map.getGoogleView().getGoogleMapObject().getGoogleMap().getProjection().getVisibleRegion();
										double gNE_X = visibleRegion.latLngBounds.northeast.longitude;
										double gNE_Y = visibleRegion.latLngBounds.northeast.latitude;
										double gSW_X = visibleRegion.latLngBounds.southwest.longitude;
										double gSW_Y = visibleRegion.latLngBounds.southwest.latitude;
										screenCaptureView.setExtent(gSW_X, gSW_Y, gNE_X, gNE_Y, _map.getProjection());
										screenCaptureView.displaceImage(0.0, 0.0);
									}
								}
								else{
									if(!zoomInitialized){
										_doDigitalZoom((int) event.getX(0), (int) event.getY(0), (int) event.getX(1), (int) event.getY(1),
												0);
									}
									_doDigitalZoom((int) event.getX(0), (int) event.getY(0), (int) event.getX(1), (int) event.getY(1),
											zoomchange);
								}
							}
							mode = ZOOM;
							gestureStatus = ZOOMING;
							gesturePerformed = true;
							break;
						}
						default:
							break;
						}
						break;
					}
					/**
					 * When a finger goes up from the screen, except the last one
					 */
					case MotionEvent.ACTION_POINTER_UP: {
						if (screenCaptureView != null) {
							screenCaptureView.enableMovement(false);
						}
						switch (gestureStatus) {
						case ZOOMREADY:
							// Keep the former state
							gestureFormerStatus = gestureStatus;
							gestureStatus = GESTUREREADY;
							break;
						case ZOOMING:
							// Keep the former state
							gestureFormerStatus = gestureStatus;
							// When one finger lifts, the digital pinch is committed as a real
							// level change.
							if (mode == ZOOM && zoomchange != 0) {
								_zoomTo(zoomchange);
								if (screenCaptureView != null) {
									_map.getEvents().trigger(new Event("processaction"));
									if (_map.googleMapsViewVisible()) {
										screenCaptureView.setExtent(_map.getExtent());
									}
								}
							}
							getMap().setDragging(false);
							zoomchange = 0;
							_draggingstarted = false;
							if (_map.googleMapsViewVisible() && zoomChanged && screenCaptureView != null) {
								screenCaptureView.updateView();
								screenCaptureView.requestFocus();
							}
							gestureStatus = GESTUREREADY;
							gesturePerformed = true;
							break;
						default:
							break;
						}
						break;
					}
					/**
					 * When the last finger goes up from the screen, or the gesture is cancelled
					 */
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP: {
						if (screenCaptureView != null) {
							screenCaptureView.enableMovement(false);
						}
						boolean movementPerformed = false;
						boolean redrawAnyway = false;
						switch (gestureStatus) {
						case GESTUREREADY:
							// A Google zoom committed earlier, or a blocked drag, still needs a
							// redraw after the last finger lifts.
							if ((zoomChanged || outOfMaxExtent) && _map.googleMapsViewVisible()) {
								// Zooming in google is once ended, a post action must be triggered
								redrawAnyway = true;
							}
							break;
						case DRAGGING:
							gestureFormerStatus = gestureStatus;
							double xAux = (_formerX) - _initX;
							double yAux = (_formerY) - _initY;
							// Only a drag beyond _minDisplacement moves the map on release.
							if ((Math.abs(xAux) > _minDisplacement || Math.abs(yAux) > _minDisplacement) && (_formerX != _initX || _formerY != _initY)) {
								_move(_formerX, _formerY);
								movementPerformed = true;
							}
							getMap().setDragging(false);
							if (outOfMaxExtent && _map.googleMapsViewVisible()){
								redrawAnyway = true;
							}
							break;
						}
						// On Google Maps a real change defers "mapgestureend" to the redraw event
						// handler. Otherwise it fires now.
						if (movementPerformed || zoomChanged || gesturePerformed) {
							if(_map.googleMapsViewVisible() && (movementPerformed || zoomChanged)){
								gestureEndEventPending = true;
							}
							else{
								_map.getEvents().trigger(new Event("mapgestureend"));
							}
						}
						if(_mapTouchingFeaturesEnabled != null){
							_map.setTouchingFeaturesEnabledValue(_mapTouchingFeaturesEnabled);
							_mapTouchingFeaturesEnabled = null;
						}
						mode = NONE;
						gestureStatus = IDLE;
						zoomchange = 0;
						_draggingstarted = false;
						_gestureStarted = false;

						if (screenCaptureView != null) {
							_map.getEvents().trigger(new Event("processaction"));
							screenCaptureView.setClearComputedPixels(true);
						}

						// Google Maps redraws when the view changed. Otherwise the live view is
						// shown again at once.
						_map.deactivateBitmapPanel();
						if(_map.googleMapsViewVisible()){
							if(movementPerformed || zoomChanged){
								_map.getGoogleView().notifyRedraw(true);
							}
							else if (screenCaptureView != null) {
								// Hide the image that blurs the Google Maps through the
								// screenCaptureView and show the Google Map View
								_map.getGoogleView().enableDrawing();
								screenCaptureView.setVisible(false);
								_map.getGoogleView().redrawOverlay();
							}
							if(redrawAnyway){
								_map.getGoogleView().redraw();
							}
						}
						else{
							if (screenCaptureView != null) {
								screenCaptureView.setVisible(false);
							}
							screenCaptureView = null;
							_map.getMainPanel().enableDrawing();
							_map.getMainPanel().invalidate();
						}
						break;
					}

					}
				} catch (Exception e) {
					Log.e("[GestureControl]", "Exception (onTouch): " + e.getMessage());
					e.printStackTrace();
				}
			}
			// init sets this to false, so other listeners still receive the event.
			return _consumeEvent;
		}
	};
}
