/*
 * Holds the state of one map view and drives its drawing: a center point, a zoom level that
 * indexes _resolutionList, a selected projection, and the layers, controls and graphic objects
 * shown over a stack of Android panels built in init. Moves go through moveTo and zoomTo, which
 * set zoomLvl and _center, keep the view inside _maxExtent when one is set, rebuild _extent and
 * _maxPanExtent through updateExtent, recenter the Google panel when it is visible, then redraw
 * and fire events on _events. Pixel and coordinate conversions read either _extent or the Google
 * map's visible region. Switching to a Google base layer stores projection, resolutions, base
 * layer and max extent in the ToRestore fields for restoreMapPropertiesFromGoogle.
 */
package com.android.gsl_map_lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.android.gsl_map_lib.graphicobject.TextGraphicObject;
import com.android.gsl_map_lib.layer.Image;
import com.android.gsl_map_lib.layer.Vector;
import com.android.gsl_map_lib.layer.WMS;
import com.android.gsl_map_lib.overlaypanel.MapOverlayPanel;
import com.android.gsl_map_lib.tool.ToolBar;
import com.android.gsl_map_lib.widget.MapLayout;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Every field is public, so the setters are not the only way state changes; assigning zoomLvl
 * directly, for example, skips the clamping and the Google zoom sync done in _setZoomLvl.
 */
public class Map {

	public static final String LIB_TAG = "GLS_MAP_LIB";
	
	/**
	 * Cached view extent. getExtent builds it on first use, and updateMapExtent afterwards
	 * rewrites the same object with setValues instead of assigning a new one.
	 */
	public Extent _extent;
	/**
	 * The area panning may cover: the current extent widened by its own width and height on each
	 * side, built lazily by getMaxPanExtent and rewritten by updateMaxPanExtent.
	 */
	public Extent _maxPanExtent;
	
	/**
	 * Container size in pixels, set by the constructors, resize, setWidth and setHeight; getWidth
	 * and getHeight fall back to it only when both the overlay panel and the main layout report a
	 * size of 0, as before layout.
	 */
	public int _width = 30;
	public int _height = 30;
	/**
	 * Size hints where -1 means unset. updateMapExtent uses them only when getWidth or getHeight
	 * returns 0 and the hint is positive; resize, setWidth and setHeight reset both to -1.
	 */
	public int _candidateHeight = -1;
	public int _candidateWidth = -1;
	/**
	 * Null until the first moveTo; after a move it is converted to the map projection. moveTo(x,
	 * y, projection) updates this object in place, while moveTo(Coordinates) assigns a new one.
	 */
	public Coordinates _center = null;

	/**
	 * getProjection returns supportedProjectionList.get(selectedProjection), so selectedProjection
	 * must index a real entry; -1 means nothing is selected and makes that call throw. The
	 * constructors add EPSG:4326 and select index 0.
	 */
	public ArrayList<String> supportedProjectionList = new ArrayList<String>();
	public int selectedProjection = -1;

	/**
	 * Map units per pixel for each zoom level, the index being the level. Lists built by
	 * _generateResList, getResolutionsFromParameters and setResolutions run from largest to
	 * smallest, and the zoom search methods walk the list in that order.
	 */
	public ArrayList<Double> _resolutionList = new ArrayList<Double>();
	
	/**
	 * First resolution the constructors pass to _generateResList, with zoomLevels 0; each later
	 * level halves it.
	 */
	public double _defaultMaxResolution = 1.40625;
	
	/**
	 * -1 until a zoom is set; calculateExtent and updateMapExtent treat a value outside the list
	 * as no extent, while getResolution would throw on it.
	 */
	public int zoomLvl = -1;
	/**
	 * Number of entries _generateResList creates and getResolutionsFromParameters fills;
	 * setResolutions and both changeResolutions methods set it to the new list's size.
	 */
	public int _numZoomLvls = 20;

	/**
	 * Bounds the moves respect: moveTo and zoomTo shift the center so the computed view stays
	 * inside it. The default spans longitude -180..180 and latitude -90..90.
	 */
	public Extent _maxExtent = new Extent(-180.0, -90.0, 180.0, 90.0, "EPSG:4326");

	public ArrayList<Layer> _layers = new ArrayList<Layer>();
	public ArrayList<Control> _controls = new ArrayList<Control>();
	
	/**
	 * When false, redraw does nothing at all, not even refreshMap; addLayers turns it off while it
	 * adds a batch.
	 */
	public boolean _doRequests = true;
	/**
	 * Read by getZoomForResolution: true picks the nearer of the two neighbouring levels, false
	 * always the finer one.
	 */
	public boolean _closestResolution = true;

	/**
	 * Event bus for the addlayer, removelayer, extentchanged, zoom, resize, timeout and
	 * scale-limit events fired below; destroy sets it to null.
	 */
	public EventsManager _events = new EventsManager();

	/**
	 * Objects drawn over the map; showMessage adds its text object here and later removes it.
	 */
	public ArrayList<GraphicObject> _graphicObjectList = new ArrayList<GraphicObject>();

	/**
	 * Milliseconds passed to each TimeoutThread that _initTimeOutThread creates.
	 */
	public int _timeOut = 15000;
	/**
	 * The running timer, if any; _initTimeOutThread, resetPendingLayerRequests,
	 * removePendingLayerRequests, setLoadTimeOutEnabled and destroy terminate it when it is still
	 * alive.
	 */
	public TimeoutThread _timeOutThread = null;
	public TextGraphicObject _message = null;
	public int _messageTime = 10000;
	
	/**
	 * When true, _requestsTimeOut shows _errorLoadingLayersMsg followed by one failed layer name
	 * per line.
	 */
	public boolean _showErrorLoadingMsg = false;
	public String _errorLoadingLayersMsg = "These layers can't be loaded:";
	
	public boolean _touchingFeaturesEnabled = true;
	
	/**
	 * Null until addGoogleView; googleMapsViewVisible also requires it to be VISIBLE, and that
	 * test selects the Google branch in the conversion, extent, zoom and refresh methods.
	 */
	public GooglePanel _googleMapsView = null;
	
	public boolean _dragging = false;
	public boolean _loading = false;
	public boolean _zooming = false;
	
	/**
	 * Layer requests in flight for the current redraw, reset at its start;
	 * removePendingLayerRequests floors it at 0.
	 */
	public int _pendingLayerRequests = 0;
	public int _overlayedElements = 0;
	
	/**
	 * MapTips currently shown; add and remove calls are ignored while the map is being destroyed.
	 */
	public ArrayList<MapTip> _mapTipVisibleList = new ArrayList<MapTip>();
	
	/**
	 * Values saved by changeMapPropertiesForGoogle before switching to a Google base layer and
	 * read back by restoreMapPropertiesFromGoogle; resetRestoreValues clears the list, projection
	 * and max extent but not the base layer.
	 */
	public ArrayList<Double> _resolutionListToRestore = null;
	public String _projectionToRestore = null;
	public Layer _baseLayer = null;
	public Layer _baseLayerToRestore = null;
	public Extent _maxExtentToRestore = null;
	
	/**
	 * Set to true for the duration of a zoom-changing moveTo or zoomTo, so listeners fired inside
	 * the move can tell a zoom from a pan.
	 */
	public boolean _zoomChanged = false;

	/**
	 * Three parallel lists sharing one index: layer name, scale limit, and whether the current
	 * scale is at or above that limit. addScaleLimit and removeScaleLimit change all three
	 * together.
	 */
	public ArrayList<String> _constrainedScaleLayerList = new ArrayList<String>();
	public ArrayList<Double> _constrainedScaleLimitList = new ArrayList<Double>();
	public ArrayList<Boolean> _constrainedScaleExceededList = new ArrayList<Boolean>();
	
	public long _touchMoveDelayMinTime = 600;

	/**
	 * Set by addControl when a control of exactly the DragPan or GestureControl class is added;
	 * addLayer reads them to restart those controls when a Google layer arrives.
	 */
	public boolean dragPanControlOn = false;
	public boolean gestureControlOn = false;
	
	public boolean clearPanelOnRedraw = true;
	
	/**
	 * Panels created or looked up in init; refreshMap refreshes mainPanel whenever the Google view
	 * is hidden.
	 */
	public MapOverlayPanel mainPanel = null;
	public ImageViewPanel _screenCaptureView = null;
	public BitmapPanel bitmapScreenView = null;

	/**
	 * Zoom level recorded by changeMapPropertiesForGoogle; restoreMapPropertiesFromGoogle compares
	 * it with the current level to decide whether to raise reloadLayers, then sets it back to
	 * null.
	 */
	public Integer oldZoom = null;
	
	public boolean reloadLayers = false;
	
	/**
	 * Set by destroy before layers are removed, so removeLayer skips its event and refresh,
	 * addLayer and addLayers return 0 at once and the MapTip methods return without acting.
	 */
	public boolean _destroying = false;
	public boolean _debugMode = false;

	/**
	 * When true, each redraw with requests enabled creates and starts a new daemon TimeoutThread.
	 */
	public boolean _loadTimeOutEnabled = false;
	
	/**
	 * Drawable id for the panel backgrounds; when null, init looks up defaultMapBackgroundResource
	 * by name, and getIdentifier returns 0 if no drawable has that name.
	 */
	public Integer mapBackgroundResource = null;
	public boolean mapTiledBackgroundResource = false;
	public String defaultMapBackgroundResource = "google_grid_tile";
	public boolean defaultMapTiledBackgroundResource = true;

	public boolean updateTilesOnScreenCaptureView = true;
	
	public boolean discriminateFeaturesByGeometryOnTouch = false;
	public boolean discriminateFeaturesByGeometryOnDraw = false;
	
	public boolean disableHardwareAcceleration = false;
	
	public boolean registerFeatureOverEnabled = false;
	
	/**
	 * Consulted by getNearestZoomForResolution only when a resolution lies strictly between two
	 * levels; exact matches map to their own level.
	 */
	public NearestZoomDefinitionType nearestZoomDefinition = NearestZoomDefinitionType.LESS_DIFFERENCE;
	
	/**
	 * ALWAYS_PRIOR takes the lower index (the larger resolution), ALWAYS_POSTERIOR the higher
	 * index, LESS_DIFFERENCE the closer of the two, the higher index on a tie.
	 */
	public enum NearestZoomDefinitionType {
		ALWAYS_PRIOR,
		ALWAYS_POSTERIOR,
		LESS_DIFFERENCE
	}
	
	public Context _context;
	public MapLayout _mainView;
	/**
	 * Returns mainPanel even when the Google view is visible; refreshMap and getFeatureClicked
	 * choose the Google overlay panel themselves.
	 */
	public MapOverlayPanel getPanel() {
		return mainPanel;
	}
	
	public Layer getBaseLayerToRestore() {
		return _baseLayerToRestore;
	}
	public void setBaseLayerToRestore(Layer layer) {
		_baseLayerToRestore = layer;
	}
	
	public ArrayList<Double> getResolutionListToRestore() {
		return _resolutionListToRestore;
	}
	public void setResolutionListToRestore(ArrayList<Double> resolutionList) {
		// Stores a clone, so the saved list keeps its entries when _resolutionList is edited
		// later; a null argument throws NullPointerException.
		_resolutionListToRestore = (ArrayList<Double>)resolutionList.clone();
	}
	
	public String getProjectionToRestore() {
		return _projectionToRestore;
	}
	public void setProjectionToRestore(String projection) {
		_projectionToRestore = projection;
	}
	
	/**
	 * Sets _context and the size before init, because init builds MapLayout and the overlay panel
	 * from _context. Afterwards EPSG:4326 is selected and 20 halving resolutions exist, but
	 * zoomLvl stays -1 and _center null until a move.
	 */
	public Map(Context context, int width, int height) {
		_context = context;
		_width = width;
		_height = height;

		this.init(context);
		
		supportedProjectionList.add("EPSG:4326");
		selectedProjection = 0;

		this._generateResList(_defaultMaxResolution, 0);
	}
	
	/**
	 * setNumZoomLevels has to run before _generateResList, which loops over _numZoomLvls; with
	 * numZoomLevels 5 the list is the default resolution halved four times.
	 */
	public Map(Context context, int width, int height, int numZoomLevels) {
		_context = context;
		_width = width;
		_height = height;

		this.init(context);
		
		supportedProjectionList.add("EPSG:4326");
		selectedProjection = 0;
		
		this.setNumZoomLevels(numZoomLevels);
		this._generateResList(_defaultMaxResolution, 0);
	}
	
	/**
	 * No list is generated here: setResolutions adopts the given list object and sorts it from
	 * largest to smallest, so the caller's list is reordered.
	 */
	public Map(Context context, int width, int height, ArrayList<Double> resolutionList) {
		_context = context;
		_width = width;
		_height = height;

		this.init(context);
		
		supportedProjectionList.add("EPSG:4326");
		selectedProjection = 0;
		
		this.setResolutions(resolutionList);
	}
	
	/**
	 * Fills _numZoomLvls entries starting at maxResolution * 2^zoomLevels and halving each step.
	 * With maxResolution 1.0, zoomLevels 2 and 4 levels the list is 4, 2, 1, 0.5.
	 */
	private void _generateResList(double maxResolution, int zoomLevels) {
		_resolutionList.clear();
		double resolutionToAdd = maxResolution * (Math.pow(2, zoomLevels));
		for (int i = 0; i < _numZoomLvls; i++) {
			_resolutionList.add(resolutionToAdd);
			resolutionToAdd = resolutionToAdd / 2;
		}
	}
	
	
	/**
	 * Clamps the level to the list: with 20 resolutions, -3 becomes 0 and 25 becomes 19. When the
	 * Google view is visible the matching Google zoom is then set, and zoomLvl may be lowered
	 * again to what the Google layer allows.
	 */
	private void _setZoomLvl(int newZoomLvl) {
		if (newZoomLvl < 0) {
			zoomLvl = 0;
		}
		else if (newZoomLvl >= _resolutionList.size()) {
			zoomLvl = _resolutionList.size() - 1;
		}
		else {
			zoomLvl = newZoomLvl;
		}
		
		if(googleMapsViewVisible()) {
			// Google zoom whose resolution matches the chosen one; -1 is the no-match result, in
			// which case the map level itself is sent as Google zoom further down.
			int z = this.getGoogleView().getZoomForResolution(_resolutionList.get(zoomLvl));
			Integer maxZoom = this.getGoogleView().getGoogleLayer().getMaxZoomLevel();
			// The usable maximum is the Google layer's own limit capped by what the map view
			// offers; a layer without a limit uses the view's value.
			int mapMaxZoom = this.getGoogleView().getMaxZoomLevelAvailable();
			if(maxZoom == null || maxZoom > mapMaxZoom)
				maxZoom = mapMaxZoom;
			
			if(z != -1) {
				if (z > maxZoom) {
					this.getGoogleView().setZoom(maxZoom);
					// Past that maximum, zoomLvl moves to the position of the maximum's resolution
					// in _resolutionList; indexOf gives -1 when the value is absent, which the
					// next lines turn into 0.
					zoomLvl = _resolutionList.indexOf(this.getGoogleView().getGoogleLayer().getResolutions().get(maxZoom));
					if(zoomLvl < 0) zoomLvl = 0;
					else if (zoomLvl >= _resolutionList.size()) {
						zoomLvl = _resolutionList.size() - 1;
					}
				}
				else 
					this.getGoogleView().setZoom(z);
			}
			else
				this.getGoogleView().setZoom(zoomLvl);	
		}
	}

	// Vincenty inverse formula on the WGS84 ellipsoid; the result is in kilometres
	public double _distVincenty(Coordinates p1, Coordinates p2) {
		// Equatorial radius and polar radius in metres plus flattening, so s below is in metres
		// before the division by 1000.
		double a = 6378137, b = 6356752.3142, f = 1/298.257223563;
		// X is longitude and Y latitude, in degrees; the factor turns degrees into radians.
		double L = (p2.getX() - p1.getX()) * 0.017453292519943295769236907684886;
		// Reduced latitudes on the auxiliary sphere.
		double U1 = Math.atan((1 - f) * Math.tan(p1.getY() * 0.017453292519943295769236907684886));
		double U2 = Math.atan((1 - f) * Math.tan(p2.getY() * 0.017453292519943295769236907684886));
		double sinU1 = Math.sin(U1), cosU1 = Math.cos(U1);
		double sinU2 = Math.sin(U2), cosU2 = Math.cos(U2);
		
		double sinLambda, cosLambda, sinSigma = 0, cosSigma = 0, sigma = 0, sinAlpha, alpha,
			cosSqAlpha = 0, cos2SigmaM = 0, C, lambda, lambdaP, iterLimit;
		lambda = L;
		lambdaP = 2 * Math.PI;
		iterLimit = 20;
		// Refines lambda until it changes by less than 1e-12; because iterLimit is pre-decremented
		// the body runs at most 19 times.
		while (Math.abs(lambda-lambdaP) > 1e-12 && --iterLimit > 0) {
			sinLambda = Math.sin(lambda);
			cosLambda = Math.cos(lambda);
			sinSigma = Math.sqrt((cosU2*sinLambda) * (cosU2*sinLambda) + 
				(cosU1*sinU2-sinU1*cosU2*cosLambda) * (cosU1*sinU2-sinU1*cosU2*cosLambda));
			// Coincident points give sinSigma 0 and a distance of 0, which also keeps the division
			// on the next lines from using it.
			if (sinSigma==0) {
				return 0;
			}
			cosSigma = sinU1*sinU2 + cosU1*cosU2*cosLambda;
			sigma = Math.atan2(sinSigma, cosSigma);
			sinAlpha = cosU1 * cosU2 * sinLambda / sinSigma;
			alpha = Math.asin(sinAlpha);
			cosSqAlpha = Math.cos(alpha) * Math.cos(alpha);
			cos2SigmaM = cosSigma - 2*sinU1*sinU2/cosSqAlpha;
			C = f/16*cosSqAlpha*(4+f*(4-3*cosSqAlpha));
			lambdaP = lambda;
			lambda = L + (1-C) * f * Math.sin(alpha) *
				(sigma + C*sinSigma*(cos2SigmaM+C*cosSigma*(-1+2*cos2SigmaM*cos2SigmaM)));
		}
		// After 19 passes without converging the method returns -1; getCoordDistanceInMeters
		// multiplies that by 1000 and so returns -1000.
		if (iterLimit==0) {
			return -1;
		}
		// uSq, A and B are the series terms that turn the converged sigma into an arc length on
		// the ellipsoid.
		double uSq = cosSqAlpha * (a*a - b*b) / (b*b);
		double A = 1 + uSq/16384*(4096+uSq*(-768+uSq*(320-175*uSq)));
		double B = uSq/1024 * (256+uSq*(-128+uSq*(74-47*uSq)));
		double deltaSigma = B*sinSigma*(cos2SigmaM+B/4*(cosSigma*(-1+2*cos2SigmaM*cos2SigmaM)-
			B/6*cos2SigmaM*(-3+4*sinSigma*sinSigma)*(-3+4*cos2SigmaM*cos2SigmaM)));
		double s = b*A*(sigma-deltaSigma);
		
		return s / 1000;
	}
	

	/**
	 * Terminates a still-running timer before replacing the reference; the new thread is only
	 * created here, and redraw marks it as daemon and starts it.
	 */
	public void _initTimeOutThread() {
		if (_timeOutThread != null && !_timeOutThread.isTerminated()) {
			_timeOutThread.terminateThread();
		}
		_timeOutThread = new TimeoutThread(this, _timeOut);
	}
	
	/**
	 * Handles expired loading: clears the pending counter, stops requests on each WMS layer that
	 * is not loaded and marks it as not loading tiles, then fires a timeout event whose value is
	 * the count of such layers. Nothing, not even the event, happens when _layers is null.
	 */
	public void _requestsTimeOut() {
		this.resetPendingLayerRequests();
		ArrayList<String> errorLoadingLayers = new ArrayList<String>();
		if (_layers != null) {
			int layerNum = _layers.size();
			int auxInt = 0;
			WMS auxWMS = null;
			for (auxInt = 0; auxInt < layerNum; auxInt ++) {
				Layer auxLayer = _layers.get(auxInt);
				if (auxLayer instanceof WMS) {
					if (!((WMS)auxLayer).isLoaded()) {
						auxWMS = (WMS)auxLayer;
						((WMS)auxLayer).stopRequests();
						errorLoadingLayers.add(auxLayer.getName());
						auxWMS.setLoadingTiles(false);
					}
				}
			}
			Event timeoutEvent = new Event("timeout", errorLoadingLayers.size());
			_events.trigger(timeoutEvent);
			
			// With two failed layers named A and B the text is the base message, then A and B each
			// on its own line.
			if (_showErrorLoadingMsg) {
				if (errorLoadingLayers.size() > 0) {
					String message = _errorLoadingLayersMsg;
					for (auxInt = 0; auxInt < errorLoadingLayers.size(); auxInt++)
						message += "\n" + errorLoadingLayers.get(auxInt);
					this.showMessage(message);
				}
			}
		}
	}
	
	public void activateBitmapPanel() {
		bitmapScreenView.activateTileListener();
	}
	
	/**
	 * Class names are compared exactly, so a subclass of DragPan does not set dragPanControlOn.
	 * Returns the control count after adding, not an index: the first control returns 1.
	 */
	public int addControl(Control control) {
		String name = control.getClass().getName();
		if(name.compareTo("com.android.gsl_map_lib.control.DragPan") == 0)
			dragPanControlOn = true;
		if(name.compareTo("com.android.gsl_map_lib.control.GestureControl") == 0)
			gestureControlOn = true;
		
		_controls.add(control);
		// setMap runs before the addcontrol event, so listeners see the control already attached.
		control.setMap(this);
		Event ev = new Event("addcontrol", control);
		_events.trigger(ev);
		
		return _controls.size();
	}
	/**
	 * Acts only while _googleMapsView is null. A GooglePanel already present in the Activity
	 * layout is initialised with this map; otherwise a new one is created and added to _mainView.
	 */
	public void addGoogleView() {
		if(_googleMapsView == null) {
			
			if(this.getContext() != null && this.getContext() instanceof Activity) {
				Activity _activity = (Activity)this.getContext();
				_googleMapsView = (GooglePanel) _activity.findViewById(R.id.map_google_maps_view);
			}
			
			if(_googleMapsView == null) {
				_googleMapsView = new GooglePanel(this);
				_mainView.addView(_googleMapsView);
			}
			else {
				_googleMapsView.init(this);
			}

		}
	}
	public void addGraphicObject(GraphicObject graphic) {
		_graphicObjectList.add(graphic);
	}
	public int addLayer(Layer layer) {
		return this.addLayer(layer, true);
	}
	/**
	 * Base layer rule: with no base layer yet, the first WMS, WMSC or Image layer becomes the
	 * base; afterwards only a WMSC layer, or an Image layer flagged isBaseLayer that has an image,
	 * replaces it. Adding WMS A, then WMS B, then WMSC C leaves C as base. Returns the new layer's
	 * index, or 0 while destroying.
	 */
	public int addLayer(Layer layer, boolean draw) {
		if (!_destroying) {
			if((_baseLayer == null && (layer.getType().compareTo("WMS") == 0 || layer.getType().compareTo("WMSC") == 0 || layer.getType().compareTo("Image") == 0)) 
					|| (_baseLayer != null && (layer.getType().compareTo("WMSC") == 0 || (layer.getType().compareTo("Image") == 0 && layer.isBaseLayer && ((Image)layer).getImage() != null))))
				_baseLayer = layer;

			// setMap runs before the addlayer event and before the reprojection below.
			layer.setMap(this);
			if (_layers == null) {
				_layers = new ArrayList<Layer>();
			}
			_layers.add(layer);
			
			Event ev = new Event("addlayer", layer);
			_events.trigger(ev);
			
			// When a Google layer arrives, the first DragPan and GestureControl are deactivated
			// and activated again if they were active, so their activation runs once more with
			// that layer in the list.
			if (layer.getType().compareTo("GOOGLE") == 0) {
				if(dragPanControlOn) {
					ArrayList<Integer> cPos = this.getControlsByClass("com.android.gsl_map_lib.control.DragPan");
					if (cPos != null && cPos.size() > 0) {
						if(this.getControl(cPos.get(0)).isActivated()) {
							this.getControl(cPos.get(0)).deactivate();
							this.getControl(cPos.get(0)).activate();
						}
					}
				}
				if(gestureControlOn) {
					ArrayList<Integer> gPos = this.getControlsByClass("com.android.gsl_map_lib.control.GestureControl");
					if (gPos != null && gPos.size() > 0) {
						if(this.getControl(gPos.get(0)).isActivated()) {
							this.getControl(gPos.get(0)).deactivate();
							this.getControl(gPos.get(0)).activate();
						}
					}
				}
			}
			
			// Layers are brought to the map projection when added; changeProjection later does the
			// same for the layers then present, except WMSC.
			if(layer.getProjection().compareTo(this.getProjection()) != 0)
				layer.changeProjection(this.getProjection());
			
			// Image layers without an image that are not the base layer start hidden
			if (layer.getType().compareTo("Image") == 0 && layer.getName().compareTo(_baseLayer.getName()) != 0
					&& ((Image)layer).getImage() == null) {
				layer.setVisibility(false);
			}
			else if (draw) {
				// A false draw skips the panel refresh; addLayers relies on that to draw once at
				// the end.
				this.refreshMap();
			}

			return (_layers.size() - 1);
		}
		return 0;
	}
	/**
	 * Empties the passed list, moving each layer into the map in order. Requests are switched off
	 * during the batch and back on only if they were on before; the single redraw at the end does
	 * nothing when they were already off. Returns the last layer's index.
	 */
	public int addLayers(ArrayList<Layer> list) {
		if (!_destroying) {
			boolean requestTemp = _doRequests;
			this.disableRequests();
	
			if (_layers == null) {
				_layers = new ArrayList<Layer>();
			}
			Layer actLayer;
			while (list.size() > 0) {
				actLayer = list.remove(0);
				this.addLayer(actLayer, false);
			}
			
			if (requestTemp) {
				this.enableRequests();
			}
			this.redraw();
			
			return (_layers.size() - 1);
		}
		return 0;
	}
	public void addMapTipVisible(MapTip mapTip) {
		if(_destroying)
			return;
		
		if (_mapTipVisibleList != null)
			_mapTipVisibleList.add(mapTip);
	}

	public void addOverlayedElement() {
		_overlayedElements++;
	}
	
	/**
	 * Counted only while a layer list exists; exceeding the layer count is logged but the value is
	 * kept.
	 */
	public void addPendingLayerRequests() {
		if (_layers != null) {
			_pendingLayerRequests++;
			if (_pendingLayerRequests > _layers.size()) {
				Log.e("[Map]", "Pending request number exceeds the map's layer number.");
			}
		}
	}
	
	public void addProjection(String projectionString) {
		if (supportedProjectionList.indexOf(projectionString) == -1) {
			supportedProjectionList.add(projectionString);
		}
	}
	public void addRelativeToolBar(ToolBar toolBar, RelativeLayout rl) {
		toolBar.asignToMap(this, rl);
	}
	/**
	 * Records the limit and whether the current scale is already at or above it, without hiding
	 * the layer now; checkScaleConstraints acts only when that flag flips. A second call for the
	 * same layer name overwrites its limit and flag.
	 */
	public void addScaleLimit(double scale, String layerName) {
		int position = this._constrainedScaleLayerList.indexOf(layerName);
		if(position == -1) {
			
			_constrainedScaleLayerList.add(layerName);
			_constrainedScaleLimitList.add(scale);
			_constrainedScaleExceededList.add(this.getActualScale() >= scale);
		}
		else {
			
			_constrainedScaleLimitList.set(position, scale);
			_constrainedScaleExceededList.set(position, this.getActualScale() >= scale);
		}
	}
	public void addTool(Tool mapTool) {
		mapTool.asignToMap(this);
	}
	public Extent calculateBounds(double resolution) {
		return this.calculateBounds(null, resolution);
	}
	/**
	 * Extent of a width x height pixel view centered on (x, y). A negative resolution means the
	 * current one, and 0 returns null. Center (10, 20), resolution 0.5 and 200 x 100 pixels give
	 * (-40, -5) to (60, 45).
	 */
	public Extent calculateBounds(double x, double y, String projection, double resolution, int height, int width) {
		if(resolution < 0) resolution = this.getResolution();
		double xMin = 0, yMin = 0, xMax = 0, yMax = 0;
		Extent extent = null;
		
		if(resolution > 0) {
			xMin = x - (resolution * width / 2);
			xMax = x + (resolution * width / 2);
			yMin = y - (resolution * height / 2);
			yMax = y + (resolution * height / 2);
			
			extent = new Extent(xMin, yMin, xMax, yMax, projection);
		}
		
		return extent;
	}
	/**
	 * Centers on _center, or on the max extent's center before any move; null when neither exists.
	 */
	public Extent calculateBounds(double resolution, int height, int width) {
		Coordinates coordinates = this.getCenter();
		if(coordinates == null && this._maxExtent != null)
			coordinates = this._maxExtent.getCenter();
		
		if (coordinates != null) 
			return this.calculateBounds(coordinates.getX(), coordinates.getY(), coordinates.getProjection(), resolution, height, width);
		else
			return null;
	}
	public Extent calculateBounds(Coordinates coordinates) {
		return this.calculateBounds(coordinates, -1);
	}
	public Extent calculateBounds(Coordinates coordinates, double resolution) {
		return this.calculateBounds(coordinates, resolution, this.getHeight(), this.getWidth());
	}
	public Extent calculateBounds(Coordinates coordinates, double resolution, int height, int width) {
		if(coordinates == null) {
			return this.calculateBounds(resolution, height, width);
		}
		return this.calculateBounds(coordinates.getX(), coordinates.getY(), coordinates.getProjection(), resolution, height, width);
	}
	/**
	 * Same bounds as calculateBounds, returned as {minX, minY, maxX, maxY}, with the same fallback
	 * to the max extent's center.
	 */
	public double[] calculateBoundsArray(double resolution) {
		Coordinates cord = this.getCenter();
		if(cord == null && _maxExtent != null)
			cord = _maxExtent.getCenter();
		
		if (cord != null) 
			return this.calculateBoundsArray(cord.getX(), cord.getY(), resolution, this.getHeight(), this.getWidth());
		else
			return null;
	}
	public double[] calculateBoundsArray(double x, double y, double resolution, int height, int width) {
		if(resolution < 0) resolution = this.getResolution();
		double xMin = 0, yMin = 0, xMax = 0, yMax = 0;
		
		if(resolution > 0) {
			xMin = x - (resolution * width / 2);
			xMax = x + (resolution * width / 2);
			yMin = y - (resolution * height / 2);
			yMax = y + (resolution * height / 2);
			
			return new double[]{xMin, yMin, xMax, yMax};
		}
		return null;
	}
	public Extent calculateExtent(double x, double y) {
		return this.calculateExtent(x, y, this.getProjection());
	}
	public Extent calculateExtent(double x, double y, int zoom) {
		return this.calculateExtent(x, y, this.getProjection(), zoom);
	}
	/**
	 * Uses the current zoomLvl and the view size from getWidth and getHeight. The point is
	 * converted to the map projection first; if that conversion returns null the raw values are
	 * kept. Null when zoomLvl is not a valid index, as with -1 before any zoom.
	 */
	public Extent calculateExtent(double x, double y, String projection) {
		double xMin = 0, yMin = 0, xMax = 0, yMax = 0;
		
		if(this.getProjection().compareTo(projection) != 0) {
			double[] coord = Coordinates.changeProjection(x, y, projection, this.getProjection());
			if(coord != null) {
				x = coord[0];
				y = coord[1];
			}
		}
		
		if (_resolutionList.size() <= 0 || _resolutionList.size() <= zoomLvl || zoomLvl < 0)
			return null;
		double resolution = _resolutionList.get(zoomLvl);
		xMin = x - ((resolution * this.getWidth()) / 2);
		xMax = x + ((resolution * this.getWidth()) / 2);
		yMin = y - ((resolution * this.getHeight()) / 2);
		yMax = y + ((resolution * this.getHeight()) / 2);

		return new Extent(xMin, yMin, xMax, yMax, this.getProjection());
	}
	/**
	 * A zoom outside 0..size-1 falls back to the current zoomLvl instead of failing: with 20
	 * levels, 25 uses zoomLvl.
	 */
	public Extent calculateExtent(double x, double y, String projection, int zoom) {
		int myZoom = zoom;
		if(myZoom < 0 || myZoom > _resolutionList.size() - 1)
			myZoom = zoomLvl;
		double xMin = 0, yMin = 0, xMax = 0, yMax = 0;
		
		if(this.getProjection().compareTo(projection) != 0) {
			double[] coord = Coordinates.changeProjection(x, y, projection, this.getProjection());
			if(coord != null) {
				x = coord[0];
				y = coord[1];
			}
		}
		
		if (_resolutionList.size() <= 0 || _resolutionList.size() <= myZoom || myZoom < 0){
			return null;
		}
		double resolution = _resolutionList.get(myZoom);
		xMin = x - ((resolution * this.getWidth()) / 2);
		xMax = x + ((resolution * this.getWidth()) / 2);
		yMin = y - ((resolution * this.getHeight()) / 2);
		yMax = y + ((resolution * this.getHeight()) / 2);

		return new Extent(xMin, yMin, xMax, yMax, this.getProjection());
	}
	/**
	 * The argument itself is converted to the map projection when it differs, so the caller's
	 * object changes.
	 */
	public Extent calculateExtent(Coordinates coordinates) {
		if(coordinates == null)
			return null;
		
		double xMin = 0, yMin = 0, xMax = 0, yMax = 0;

		if(this.getProjection().compareTo(coordinates.getProjection()) != 0) {
			coordinates.changeProjection(this.getProjection());
		}
		
		
		if (_resolutionList.size() <= 0 || _resolutionList.size() <= zoomLvl || zoomLvl < 0){
			return null;
		}
		double resolution = _resolutionList.get(zoomLvl);
		xMin = coordinates.getX() - ((resolution * this.getWidth()) / 2);
		xMax = coordinates.getX() + ((resolution * this.getWidth()) / 2);
		yMin = coordinates.getY() - ((resolution * this.getHeight()) / 2);
		yMax = coordinates.getY() + ((resolution * this.getHeight()) / 2);

		return new Extent(xMin, yMin, xMax, yMax, coordinates.getProjection());
	}
	public Extent calculateExtent(Coordinates coordinates, int zoom) {
		int myZoom = zoom;
		if(myZoom < 0 || myZoom > _resolutionList.size() - 1)
			myZoom = zoomLvl;
		
		if(coordinates == null)
			return null;
		
		double xMin = 0, yMin = 0, xMax = 0, yMax = 0;

		if(this.getProjection().compareTo(coordinates.getProjection()) != 0) {
			coordinates.changeProjection(this.getProjection());
		}
		
		
		if (_resolutionList.size() <= 0 || _resolutionList.size() <= myZoom || myZoom < 0){
			return null;
		}
		double resolution = _resolutionList.get(myZoom);
		xMin = coordinates.getX() - ((resolution * this.getWidth()) / 2);
		xMax = coordinates.getX() + ((resolution * this.getWidth()) / 2);
		yMin = coordinates.getY() - ((resolution * this.getHeight()) / 2);
		yMax = coordinates.getY() + ((resolution * this.getHeight()) / 2);

		return new Extent(xMin, yMin, xMax, yMax, coordinates.getProjection());
	}
	/**
	 * Array forms of calculateExtent, returned as {minX, minY, maxX, maxY} in the map projection.
	 */
	public double[] calculateExtentArray(double x, double y) {
		return this.calculateExtentArray(x, y, this.getProjection());
	}
	public double[] calculateExtentArray(double x, double y, int zoom) {
		return this.calculateExtentArray(x, y, this.getProjection(), zoom);
	}
	public double[] calculateExtentArray(double x, double y, String projection) {
		double xMin = 0, yMin = 0, xMax = 0, yMax = 0;
		
		if(this.getProjection().compareTo(projection) != 0) {
			double[] coord = Coordinates.changeProjection(x, y, projection, this.getProjection());
			x = coord[0];
			y = coord[1];
		}
		
		if (_resolutionList.size() <= 0 || _resolutionList.size() <= zoomLvl || zoomLvl < 0){
			return null;
		}
		double resolution = _resolutionList.get(zoomLvl);
		xMin = x - ((resolution * this.getWidth()) / 2);
		xMax = x + ((resolution * this.getWidth()) / 2);
		yMin = y - ((resolution * this.getHeight()) / 2);
		yMax = y + ((resolution * this.getHeight()) / 2);

		return new double[]{xMin, yMin, xMax, yMax};
	}
	public double[] calculateExtentArray(double x, double y, String projection, int zoom) {
		int myZoom = zoom;
		if(myZoom < 0 || myZoom > _resolutionList.size() - 1)
			myZoom = zoomLvl;
		double xMin = 0, yMin = 0, xMax = 0, yMax = 0;
		
		if(this.getProjection().compareTo(projection) != 0) {
			double[] coord = Coordinates.changeProjection(x, y, projection, this.getProjection());
			x = coord[0];
			y = coord[1];
		}
		
		if (_resolutionList.size() <= 0 || _resolutionList.size() <= myZoom || myZoom < 0){
			return null;
		}
		double resolution = _resolutionList.get(myZoom);
		xMin = x - ((resolution * this.getWidth()) / 2);
		xMax = x + ((resolution * this.getWidth()) / 2);
		yMin = y - ((resolution * this.getHeight()) / 2);
		yMax = y + ((resolution * this.getHeight()) / 2);

		return new double[]{xMin, yMin, xMax, yMax};
	}
	/**
	 * Removes the layer and inserts it at newPosition in the shortened list, then refreshes.
	 * Moving A in [A, B, C] to 2 gives [B, C, A] and returns 2; -1 when the layer is not in the
	 * map.
	 */
	public int changeLayerPosition(Layer layer, int newPosition) {
		int toReturn = -1;
		if(this._layers != null) {
			int oldPosition = this._layers.indexOf(layer);
			if(oldPosition > -1) {
				Layer tempLayer = this._layers.remove(oldPosition);
				this._layers.add(newPosition, tempLayer);
				
				refreshMap();
				
				toReturn = this._layers.indexOf(tempLayer);
			}
		}
		return toReturn;
	}
	/**
	 * Saves the current projection, a clone of the resolutions and the base layer, makes the
	 * Google layer the base, reprojects when needed, installs Google resolutions, then shifts the
	 * center so the view fits the max extent. Returns at once when the Google layer is already the
	 * base, so a second call does not overwrite the saved values.
	 */
	public void changeMapPropertiesForGoogle() {
		if(_baseLayer != null && _baseLayer.getName().compareTo(getGoogleView().getGoogleLayer().getName()) == 0)
			return;

		
		setProjectionToRestore(this.getProjection());
		// Saved before changeResolutionsForGoogle, which replaces _resolutionList.
		setResolutionListToRestore(this.getResolutions());
		
		setBaseLayerToRestore(_baseLayer);
		setBaseLayer(getGoogleView().getGoogleLayer());
		
		if(getProjection().compareTo(getGoogleView().getGoogleLayerProjection()) != 0) {
			// The max extent is saved only when the projection changes, because changeProjection
			// converts _maxExtent in place.
			if(this.getMaxExtent() != null)
				_maxExtentToRestore = this.getMaxExtent().clone();
			this.changeProjection(getGoogleView().getGoogleLayerProjection());
		}
		
		this.changeResolutionsForGoogle();
		
		if(getCenter() != null && getZoomLvl() != -1) {
			Coordinates coords = getCenter();
			Extent viewExtent = calculateExtent(coords, getZoomLvl());
			
			Extent ex = null;
			if (this.getMaxExtent() != null)
				ex = new Extent(this.getMaxExtent().getMinX(), this.getMaxExtent().getMinY(), this.getMaxExtent().getMaxX(), this.getMaxExtent().getMaxY(), this.getMaxExtent().getProjection());
			
			// Recorded after the Google list was installed and zoomLvl remapped onto it.
			oldZoom = getZoomLvl();
			
			if (ex != null) {
				if(ex.getProjection().compareTo(viewExtent.getProjection()) != 0)
					ex.changeProjection(viewExtent.getProjection());
				// Example: a view spanning x 5..25 inside a max extent spanning 0..20 moves the
				// center 5 units left.
				if (!(ex.contains(viewExtent))) {
					double resX = coords.getX();
					double resY = coords.getY();
					if (viewExtent.getMinX() < ex.getMinX())
						resX += (ex.getMinX() - viewExtent.getMinX());
					if (viewExtent.getMinY() < ex.getMinY())
						resY += (ex.getMinY() - viewExtent.getMinY());
					if (viewExtent.getMaxX() > ex.getMaxX())
						resX -= (viewExtent.getMaxX() - ex.getMaxX());
					if (viewExtent.getMaxY() > ex.getMaxY())
						resY -= (viewExtent.getMaxY() - ex.getMaxY());
					coords.setX(resX);
					coords.setY(resY);
				}
			}
			
			moveTo(coords, getZoomLvl());
		}
	}
	/**
	 * Acts only when the projection differs and is listed in supportedProjectionList, returning
	 * false otherwise. The current extent and _maxExtent are converted, the center follows, and
	 * the resolutions are rebuilt from the converted extent at the current zoom so the view keeps
	 * covering the same area. Needs _center and an extent, since both are used directly.
	 */
	public boolean changeProjection(String projection) {
		if (this.getProjection().compareTo(projection) != 0 && (supportedProjectionList.indexOf(projection) >= 0)) {
			Extent ext = this.getExtent().clone();
			ext.changeProjection(projection);
			
			if(this._maxExtent != null) {
				this._maxExtent.changeProjection(projection);
			}
			
			selectedProjection = supportedProjectionList.indexOf(projection);
			this._center.changeProjection(supportedProjectionList.get(selectedProjection));

			// Leaves the list unchanged when zoomLvl is outside 0.._numZoomLvls-1.
			initResolutionsFromParameters(ext, this.getZoomLvl());
			
			if(this._layers != null) {
				int numLayers = this._layers.size();
				for(int i = 0; i < numLayers; i++) {
					// WMSC layers keep their own projection.
					if(this._layers.get(i).getType().compareTo("WMSC") != 0)
						this._layers.get(i).changeProjection(projection);
				}
			}
			
			
			Event projectionEvent = new Event("changeprojection", this.getProjection());
			_events.trigger(projectionEvent);
			
			return true;
		}
		return false;
	}
	
	/**
	 * Copies resp, then picks the level whose resolution is nearest the one in use before, per
	 * nearestZoomDefinition. zoomLvl must be valid on entry because getResolution reads it first.
	 */
	public void changeResolutions(ArrayList<Double> resp) {
		Double previousResolution = this.getResolution();
		_resolutionList = new ArrayList<Double>();
		
		int numZoomLevels = resp.size();
		for (int i = 0; i < numZoomLevels; i++) {
			_resolutionList.add(resp.get(i));
		}

		zoomLvl = this.getNearestZoomForResolution(previousResolution);
		this.setNumZoomLevels(_resolutionList.size());
	}
	
	/**
	 * Builds the list from the Google layer's resolutions: with both limits set it takes Google
	 * zooms min..max inclusive, so min 3 and max 5 give three levels and map level 0 is Google
	 * zoom 3; without limits it takes as many leading entries as the previous list had.
	 */
	public void changeResolutionsForGoogle() {
		int numZoomLevels = this.getResolutions().size();
		
		Double previousResolution = this.getResolution();
		
		_resolutionList = new ArrayList<Double>();
		
		Integer minZoomLevel = getGoogleView().getGoogleLayer().getMinZoomLevel();
		Integer maxZoomLevel = getGoogleView().getGoogleLayer().getMaxZoomLevel();
		if(minZoomLevel == null || maxZoomLevel == null) {
			for (int i = 0; i < numZoomLevels; i++) {
				_resolutionList.add(this.getGoogleView().getGoogleLayer().getResolutions().get(i));
			}
		}
		else {
			int zoomDifference = maxZoomLevel - minZoomLevel + 1;
			for(int i = 0; i < zoomDifference; i++) {
				_resolutionList.add(this.getGoogleView().getGoogleLayer().getResolutions().get(minZoomLevel + i));
			}
		}

		zoomLvl = this.getNearestZoomForResolution(previousResolution);

		this.setNumZoomLevels(_resolutionList.size());
	}
	
	/**
	 * Compares the current scale with each limit and acts only on changes: reaching a limit fires
	 * scalelimithidelayer and hides the layer, dropping below fires scalelimitshowlayer and shows
	 * the layer again only if the limit had hidden it. Then each feature of every Vector layer
	 * gets its styles chosen for the new scale and zoom.
	 */
	public void checkScaleConstraints() {
		double actualScale = getActualScale();
		
		
		if(this._constrainedScaleLimitList.size() > 0) {
			int listSize = _constrainedScaleLimitList.size();
			for(int i = 0; i < listSize; i++) {
				double scaleLimit = _constrainedScaleLimitList.get(i);
				// A name with no matching layer still fires the event and flips the flag; only the
				// hide or show is skipped.
				Layer layer = getLayerByName(_constrainedScaleLayerList.get(i));
				boolean scaleExceeded = _constrainedScaleExceededList.get(i);
				if(actualScale >= scaleLimit) {
					if(!scaleExceeded) {
						getEvents().trigger(new Event("scalelimithidelayer", _constrainedScaleLayerList.get(i)));
						_constrainedScaleExceededList.set(i, true);
						
						if (layer != null)
							layer.hideLayer(true);
					}
				}
				else if(scaleExceeded) {
					getEvents().trigger(new Event("scalelimitshowlayer", _constrainedScaleLayerList.get(i)));
					_constrainedScaleExceededList.set(i, false);

					if (layer != null && layer.isScaleLimitHidden())
						layer.hideLayer(false);
				}
			}
		}
			
		// Requires _layers, which destroy sets to null.
		int layersListSize = this._layers.size();
		for(int i = 0; i < layersListSize; i++) {
			if(this._layers.get(i).getType().compareTo("Vector") == 0) {
				Vector actLayer = (Vector)this._layers.get(i);
				int featuresListSize = actLayer.getNumFeatures();
				for(int j = 0; j < featuresListSize; j++) {
					actLayer.getFeature(j).setStylesActives(actualScale, this.getZoomLvl());
				}
			}
		}
	}
	public void clearCandidateSize() {		
		_candidateHeight = -1;
		_candidateWidth = -1;
	}
	
	public void deactivateBitmapPanel() {
		bitmapScreenView.deactivateTileListener();
	}
	
	/**
	 * Calls _mainView.removeMap, raises _destroying so removeLayer skips events and refreshes,
	 * removes layers from last to first, then destroys and nulls events, panels, the timer,
	 * controls, graphic objects, the message, the Google view and the lists. Methods that read
	 * those lists directly, such as getProjection, throw afterwards.
	 */
	public void destroy() {
		if (_mainView != null) {
			_mainView.removeMap();
		}
		
		
		_destroying = true;
		
		if(_layers != null)
			while(_layers.size() > 0) {
				// Taking the last layer each time avoids shifting the remaining entries.
				Layer layer = this.getLayer(_layers.size() - 1);
				this.removeLayer(layer, false);
			}
		_layers = null;

		if (_events != null) {
			_events.destroy();
		}
		_events = null;
		
		if (_screenCaptureView != null)
			_screenCaptureView.destroy();
		_screenCaptureView = null;
		if(bitmapScreenView != null)
			bitmapScreenView.destroy();
		bitmapScreenView = null;
		
		if(_timeOutThread != null && !_timeOutThread.isTerminated())
			_timeOutThread.terminateThread();
		_timeOutThread = null;
		_context = null;
		_mainView = null;
		oldZoom = null;
		mapBackgroundResource = null;
		defaultMapBackgroundResource = null;
		
		_center = null;
		if(supportedProjectionList != null)
			supportedProjectionList.clear();
		supportedProjectionList = null;
		if(_resolutionList != null)
			_resolutionList.clear();
		_resolutionList = null;
		_maxExtent = null;
		
		if(_controls != null) {
			for(Control control : _controls)
				if(control != null)
					control.destroy();
			_controls.clear();
		}
		_controls = null;
		
		if(supportedProjectionList != null)
			supportedProjectionList.clear();
		supportedProjectionList = null;
		
		if(_graphicObjectList != null) {
			for(GraphicObject graphic : _graphicObjectList)
				if(graphic != null)
					graphic.destroy();
			_graphicObjectList.clear();
		}
		_graphicObjectList = null;
		
		if(_message != null)
			_message.destroy();
		_message = null;
		_errorLoadingLayersMsg = null;
		
		if(_googleMapsView != null)
			_googleMapsView.destroy();
		_googleMapsView = null;
		
		if(_mapTipVisibleList != null)
			_mapTipVisibleList.clear();
		_mapTipVisibleList = null;
		
		if(_resolutionListToRestore != null)
			_resolutionListToRestore.clear();
		_resolutionListToRestore = null;
		_projectionToRestore = null;
		_baseLayer = null;
		_baseLayerToRestore = null;
		_maxExtentToRestore = null;
		
		if(_constrainedScaleLayerList != null) {
			_constrainedScaleLayerList.clear();
		}
		_constrainedScaleLayerList = null;
		
		if(_constrainedScaleLimitList != null) {
			_constrainedScaleLimitList.clear();
		}
		_constrainedScaleLimitList = null;
		
		if(_constrainedScaleExceededList != null) {
			_constrainedScaleExceededList.clear();
		}
		_constrainedScaleExceededList = null;
		
		if(mainPanel != null)
			mainPanel.destroy();
		mainPanel = null;
		
		
		_extent = null;
		_maxPanExtent = null;
	}
	/**
	 * destroy() followed, on request, by a garbage collection hint.
	 */
	public void destroy(boolean garbageCollector) {
		this.destroy();

		if(garbageCollector)
			System.gc();
	}

	public void disableRequests() {
		_doRequests = false;
	}
	
	public void enableRegisterFeatureOver(boolean value) {
		registerFeatureOverEnabled = value;
	}
	
	public void enableRequests() {
		_doRequests = true;
	}
	
	public int getActualHeight() {
		return this.getPanel().getHeight();
	}
	
	/**
	 * Returns -1 when there is no extent, for example before the first move.
	 */
	public double getActualScale() {
		Extent ex = this.getExtent();
		if (ex == null)
			return -1;
		return this.getActualScaleFromExtent(ex);
	}
	
	/**
	 * Takes the ground distance in metres between the two points built from the extent, divides by
	 * the view width and turns it into centimetres per pixel, then divides by pulg *
	 * screenWidthPixels * 100 from the display metrics. With xdpi 160 and 1080 pixels: dInch
	 * 0.00625, pulg about 0.246, divisor about 26575.
	 */
	public double getActualScaleFromExtent(Extent ex) {
		double distMeters = this.getCoordDistanceInMeters(new Coordinates(ex.getMaxY(), ex.getMinX(), ex.getProjection()), new Coordinates(ex.getMaxY(), ex.getMaxX(), ex.getProjection()));
		
		double distCm = (distMeters / this.getWidth()) * 100;
		
		DisplayMetrics dm;
		float xdpi;
		// A null _context throws here and takes the fallback below.
		try {
			dm = new DisplayMetrics();
			((WindowManager) _context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
			xdpi = dm.xdpi;
		} catch(Exception e) {
			// Fixed pixel size when the display metrics are not available
			return distCm / 0.0048828125;
		}
		
		double dInch = 1F / xdpi;
		double pulg = dInch / 0.0254;
		
		int mapWidth = dm.widthPixels;
		
		double mapSize = pulg * mapWidth * 100;

		double scale = distCm / mapSize;
		
		return scale;
	}
	
	/**
	 * Scale the view would have at another resolution around the current center, or around the max
	 * extent's center when there is none.
	 */
	public double getActualScaleFromResolution(double resolution) {
		return getActualScaleFromExtent(this.calculateBounds(this.getCenter(), resolution));
	}
	
	public int getActualWidth() {
		return this.getPanel().getWidth();
	}
	
	/**
	 * Works on new Coordinates, so the arguments keep their projection. Location.distanceBetween
	 * takes latitude first, hence Y before X, and returns metres. Adds EPSG:4326 to the supported
	 * projections as a side effect.
	 */
	public double getAndroidCoordDistanceInMeters(Coordinates coord1, Coordinates coord2) {
		float[] ret = new float[1];

		Coordinates c1 = new Coordinates(coord1.getX(), coord1.getY(), coord1.getProjection());
		Coordinates c2 = new Coordinates(coord2.getX(), coord2.getY(), coord2.getProjection());

		this.addProjection("EPSG:4326");

		if (c1.getProjection().compareTo("EPSG:4326") != 0)
			c1.changeProjection("EPSG:4326");
		if (c2.getProjection().compareTo("EPSG:4326") != 0)
			c2.changeProjection("EPSG:4326");

		Location.distanceBetween(c1.getY(), c1.getX(), c2.getY(), c2.getX(), ret);

		return ret[0];
	}
	
	public Layer getBaseLayer() {
		return _baseLayer;
	}
	
	public int getCandidateHeight() {
		return _candidateHeight;
	}
	
	public int getCandidateWidth() {
		return _candidateWidth;
	}

	public Coordinates getCenter() {
		return _center;
	}
	
	public boolean getClearOnRedraw() {
		return clearPanelOnRedraw;
	}
	
	public boolean getClosestResolution() {
		return _closestResolution;
	}

	public int getContainerHeight() {
		return this._height;
	}
	
	public int getContainerWidth() {
		return this._width;
	}
	
	public Context getContext() {
		return _context;
	}

	/**
	 * Null for an index outside the list rather than an exception.
	 */
	public Control getControl(int index) {
		if(index >= 0 && index < _controls.size()) {
			return _controls.get(index);
		}
		return null;
	}
	
	public int getControlIndex(Control control) {
		return _controls.indexOf(control);
	}
	
	/**
	 * Returns null, not an empty list, when no control matches; callers test for null.
	 */
	public ArrayList<Integer> getControlsByClass(String className) {
		int size = _controls.size();
		ArrayList<Integer> temp = null;
		
		for(int i = 0; i < size; i++) {
			if(_controls.get(i).getClass().getName().compareTo(className) == 0) {
				if(temp == null) {
					temp = new ArrayList<Integer>();
				}
				temp.add(i);
			}
		}
		
		return temp;
	}
	
	/**
	 * Both points are copied and brought to the map projection. In the EPSG:230 and EPSG:258
	 * branch, (0, 0) to (3, 4) gives 5; any other projection is converted to EPSG:4326 and
	 * measured with _distVincenty. A projection name shorter than eight characters makes substring
	 * throw.
	 */
	public double getCoordDistanceInMeters(Coordinates p1, Coordinates p2) {
		String projection = this.getProjection();
		Coordinates coord1 = new Coordinates(p1.getX(), p1.getY(), p1.getProjection());
		Coordinates coord2 = new Coordinates(p2.getX(), p2.getY(), p2.getProjection());

		if (coord1.getProjection().compareTo(projection) != 0) {
			coord1.changeProjection(projection);
		}
		if (coord2.getProjection().compareTo(projection) != 0) {
			coord2.changeProjection(projection);
		}


		// Metric projections (EPSG:230xx, EPSG:258xx): plain euclidean distance
		if(projection.substring(0, 8).compareTo("EPSG:230") == 0 || projection.substring(0, 8).compareTo("EPSG:258") == 0) {
			return Math.sqrt(((coord2.getX() - coord1.getX()) * (coord2.getX() - coord1.getX())) + 
				((coord2.getY() - coord1.getY()) * (coord2.getY() - coord1.getY())));
		} else {
			this.addProjection("EPSG:4326");

			if (projection.compareTo("EPSG:4326") != 0) {
				coord1.changeProjection("EPSG:4326");
				coord2.changeProjection("EPSG:4326");
			}

			return this._distVincenty(coord1, coord2) * 1000D;
		}
	}
	
	/**
	 * Linear mapping from view pixels to the given bounds, with y flipped because pixel rows grow
	 * downward. On a 200 x 100 view over x 0..20 and y 0..10, pixel (50, 25) gives (5, 7.5).
	 */
	public Coordinates getCoordFromPixel(int posX, int posY, double minX, double minY, double maxX, double maxY, String projection) {
		double x = ((double)posX / (double)this.getWidth()) * (maxX - minX);
		x = x + minX;

		double y = ((double)(this.getHeight() - posY) / (double)this.getHeight()) * (maxY - minY);
		y = y + minY;

		return new Coordinates(x, y, projection);
	}
	
	/**
	 * forceExtent true uses the map's own extent even when the Google view is visible; otherwise
	 * the Google map's visible region in longitude and latitude is used and the result is labelled
	 * with the Google layer projection.
	 */
	public Coordinates getCoordFromPixel(int posX, int posY, boolean forceExtent) {
		double x, y;
		String projection;
		if (this.googleMapsViewVisible() && !forceExtent) {
			VisibleRegion vr = this.getGoogleView().getGoogleMapObject().getGoogleMap().getProjection().getVisibleRegion();
			double eMaxX = vr.latLngBounds.northeast.longitude;
			double eMaxY = vr.latLngBounds.northeast.latitude;
			double eMinX = vr.latLngBounds.southwest.longitude;
			double eMinY = vr.latLngBounds.southwest.latitude;
			Extent exAux = new Extent(eMinX, eMinY, eMaxX, eMaxY, this.getGoogleView().getGoogleLayerProjection());
			eMinX = exAux.getMinX();
			eMaxX = exAux.getMaxX();
			eMinY = exAux.getMinY();
			eMaxY = exAux.getMaxY();

			x = ((double)posX / (double)this.getWidth()) * (eMaxX - eMinX);
			x = x + eMinX;

			y = ((double)(this.getHeight() - posY) / (double)this.getHeight()) * (eMaxY - eMinY);
			y = y + eMinY;
			projection = this.getGoogleView().getGoogleLayerProjection();
			
		}
		else {
			Extent ext = this.getExtent();
			
			x = ((double)posX / (double)this.getWidth()) * (ext.getMaxX() - ext.getMinX());
			x = x + ext.getMinX();

			y = ((double)(this.getHeight() - posY) / (double)this.getHeight()) * (ext.getMaxY() - ext.getMinY());
			y = y + ext.getMinY();
			
			projection = ext.getProjection();
		}

		
		return new Coordinates(x, y, projection);
	}
	
	/**
	 * The extent's projection labels the result, or the map projection when the extent has none.
	 */
	public Coordinates getCoordFromPixel(Pixel pixel, Extent extent) {
		return this.getCoordFromPixel(pixel.getX(), pixel.getY(), extent.getMinX(), extent.getMinY(), extent.getMaxX(), extent.getMaxY(),
				(extent.getProjection() != null ? extent.getProjection() : this.getProjection()));
	}
	
	public Coordinates getCoordFromPixel(Pixel pixel, boolean forceExtent) {
		return this.getCoordFromPixel(pixel.getX(), pixel.getY(), forceExtent);
	}
	
	/**
	 * Same mapping as above, returned as {x, y} without a projection.
	 */
	public double[] getCoordFromPixel(int posX, int posY, double minX, double minY, double maxX, double maxY) {
		double[] toReturn = new double[2];
		
		toReturn[0] = ((double)posX / (double)this.getWidth()) * (maxX - minX);
		toReturn[0] += minX;

		toReturn[1] = ((double)(this.getHeight() - posY) / (double)this.getHeight()) * (maxY - minY);
		toReturn[1] += minY;
		
		return toReturn;
	}
	
	/**
	 * Maps a pixel at another zoom around the current center; only the upper bound of zoom is
	 * checked, and null also means there is neither a center nor a max extent.
	 */
	public double[] getCoordFromPixelArray(int x, int y, int zoom) {
		if (zoom < _resolutionList.size()) {
			double resolution = _resolutionList.get(zoom);
			double[] extAux = this.calculateBoundsArray(resolution);
			if (extAux != null) 
				return this.getCoordFromPixel(x, y, extAux[0], extAux[1], extAux[2], extAux[3]);
		}
		return null;
	}
	
	public double[] getCoordFromPixelArray(int posX1, int posY1, int posX2, int posY2, int posX3, int posY3, int posX4, int posY4, boolean forceExtent) {
		return this.getCoordFromPixelArray(posX1, posY1, posX2, posY2, posX3, posY3, posX4, posY4, forceExtent, null);
	}
	
	/**
	 * Converts four pixels in one pass into {x1, y1, ..., x4, y4}. A caller-supplied Google
	 * Projection replaces the one read from the map; any exception is printed and gives null.
	 */
	public double[] getCoordFromPixelArray(int posX1, int posY1, int posX2, int posY2, int posX3, int posY3, int posX4, int posY4, boolean forceExtent, Projection projection) {
		double eMaxX, eMinX, eMaxY, eMinY, distancia;
		double[] ret;
		try {
			if (this.googleMapsViewVisible() && !forceExtent) {
				VisibleRegion vr = projection != null ? projection.getVisibleRegion() : this.getGoogleView().getGoogleMapObject().getGoogleMap().getProjection().getVisibleRegion();
				eMaxX = vr.latLngBounds.northeast.longitude;
				eMaxY = vr.latLngBounds.northeast.latitude;
				eMinX = vr.latLngBounds.southwest.longitude;
				eMinY = vr.latLngBounds.southwest.latitude;
				distancia = eMaxX - eMinX;
				double distancia2 = eMaxY - eMinY;
				ret = new double[8];
				ret[0] = eMinX + ((double)posX1 / (double)this.getWidth()) * distancia;
				ret[1] = eMinY + (((double)this.getHeight() - (double)posY1) / (double)this.getHeight()) * distancia2;
				ret[2] = eMinX + ((double)posX2 / (double)this.getWidth()) * distancia;
				ret[3] = eMinY + (((double)this.getHeight() - (double)posY2) / (double)this.getHeight()) * distancia2;
				ret[4] = eMinX + ((double)posX3 / (double)this.getWidth()) * distancia;
				ret[5] = eMinY + (((double)this.getHeight() - (double)posY3) / (double)this.getHeight()) * distancia2;
				ret[6] = eMinX + ((double)posX4 / (double)this.getWidth()) * distancia;
				ret[7] = eMinY + (((double)this.getHeight() - (double)posY4) / (double)this.getHeight()) * distancia2;
			}
			else {
				Extent ex = this.getExtent();
				eMaxX = ex.getMaxX();
				eMinX = ex.getMinX();
				eMaxY = ex.getMaxY();
				eMinY = ex.getMinY();
				distancia = eMaxX - eMinX;
				ret = new double[8];
				ret[0] = eMinX + ((double)posX1 / (double)this.getWidth()) * distancia;
				ret[1] = eMinY + (((double)this.getHeight() - (double)posY1) / (double)this.getHeight()) * (eMaxY - eMinY);
				ret[2] = eMinX + ((double)posX2 / (double)this.getWidth()) * distancia;
				ret[3] = eMinY + (((double)this.getHeight() - (double)posY2) / (double)this.getHeight()) * (eMaxY - eMinY);
				ret[4] = eMinX + ((double)posX3 / (double)this.getWidth()) * distancia;
				ret[5] = eMinY + (((double)this.getHeight() - (double)posY3) / (double)this.getHeight()) * (eMaxY - eMinY);
				ret[6] = eMinX + ((double)posX4 / (double)this.getWidth()) * distancia;
				ret[7] = eMinY + (((double)this.getHeight() - (double)posY4) / (double)this.getHeight()) * (eMaxY - eMinY);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return ret;
	}
	
	/**
	 * Two-pixel variant returning {x1, y1, x2, y2}, with the same branches and null on exception.
	 */
	public double[] getCoordFromPixelArray(int posX1, int posY1, int posX2, int posY2, boolean forceExtent) {
		double eMaxX, eMinX, eMaxY, eMinY, distancia;
		double[] ret;
		try {
			if (this.googleMapsViewVisible() && !forceExtent) {
				VisibleRegion vr = this.getGoogleView().getGoogleMapObject().getGoogleMap().getProjection().getVisibleRegion();
				eMaxX = vr.latLngBounds.northeast.longitude;
				eMaxY = vr.latLngBounds.northeast.latitude;
				eMinX = vr.latLngBounds.southwest.longitude;
				eMinY = vr.latLngBounds.southwest.latitude;
				distancia = eMaxX - eMinX;
				double distancia2 = eMaxY - eMinY;
				ret = new double[4];
				ret[0] = eMinX + ((double)posX1 / (double)this.getWidth()) * distancia;
				ret[1] = eMinY + (((double)this.getHeight() - (double)posY1) / (double)this.getHeight()) * distancia2;
				ret[2] = eMinX + ((double)posX2 / (double)this.getWidth()) * distancia;
				ret[3] = eMinY + (((double)this.getHeight() - (double)posY2) / (double)this.getHeight()) * distancia2;
			}
			else {
				Extent ex = this.getExtent();
				eMaxX = ex.getMaxX();
				eMinX = ex.getMinX();
				eMaxY = ex.getMaxY();
				eMinY = ex.getMinY();
				distancia = eMaxX - eMinX;
				ret = new double[4];
				ret[0] = eMinX + ((double)posX1 / (double)this.getWidth()) * distancia;
				ret[1] = eMinY + (((double)this.getHeight() - (double)posY1) / (double)this.getHeight()) * (eMaxY - eMinY);
				ret[2] = eMinX + ((double)posX2 / (double)this.getWidth()) * distancia;
				ret[3] = eMinY + (((double)this.getHeight() - (double)posY2) / (double)this.getHeight()) * (eMaxY - eMinY);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return ret;
	}
	
	public double[] getCoordFromPixelArray(int posX, int posY, boolean forceExtent) {
		double eMaxX, eMinX, eMaxY, eMinY, distancia;
		double[] ret;
		try {
			if (this.googleMapsViewVisible() && !forceExtent) {
				VisibleRegion vr = this.getGoogleView().getGoogleMapObject().getGoogleMap().getProjection().getVisibleRegion();
				eMaxX = vr.latLngBounds.northeast.longitude;
				eMaxY = vr.latLngBounds.northeast.latitude;
				eMinX = vr.latLngBounds.southwest.longitude;
				eMinY = vr.latLngBounds.southwest.latitude;
				distancia = eMaxX - eMinX;
				double distancia2 = eMaxY - eMinY;
				ret = new double[2];
				ret[0] = eMinX + ((double)posX / (double)this.getWidth()) * distancia;
				ret[1] = eMinY + (((double)this.getHeight() - (double)posY) / (double)this.getHeight()) * distancia2;
			}
			else {
				Extent ex = this.getExtent();
				eMaxX = ex.getMaxX();
				eMinX = ex.getMinX();
				eMaxY = ex.getMaxY();
				eMinY = ex.getMinY();
				distancia = eMaxX - eMinX;
				ret = new double[2];
				ret[0] = eMinX + ((double)posX / (double)this.getWidth()) * distancia;
				ret[1] = eMinY + (((double)this.getHeight() - (double)posY) / (double)this.getHeight()) * (eMaxY - eMinY);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return ret;
	}
	
	public double[] getCoordFromPixelArray(Pixel pixel, boolean forceExtent) {
		return this.getCoordFromPixelArray(pixel.getX(), pixel.getY(), forceExtent);
	}

	public boolean getDisableHardwareAcceleration() {
		return this.disableHardwareAcceleration;
	}
	
	public boolean getDiscriminateFeaturesByGeometryOnDraw() {
		return this.discriminateFeaturesByGeometryOnDraw;
	}
	
	public boolean getDiscriminateFeaturesByGeometryOnTouch() {
		return this.discriminateFeaturesByGeometryOnTouch;
	}
	
	public EventsManager getEvents() {
		return _events;
	}
	
	/**
	 * Built on first use from _center and zoomLvl; stays null while _center is null or zoomLvl is
	 * not a valid index.
	 */
	public Extent getExtent() {
		if (_extent == null)
			_extent = this.updateMapExtent();
		return _extent;
	}
	
	/**
	 * Asks the panel that is drawing: the Google overlay panel when that view is visible, else the
	 * main panel.
	 */
	public boolean getFeatureClicked() {
		OverlayPanel actualPanel;
		if(googleMapsViewVisible())
			actualPanel = this.getGoogleView().getOverlayPanel();
		else
			actualPanel = this.getPanel();
		
		return actualPanel.getFeatureClicked();
	}
	
	public GooglePanel getGoogleView() {
		return this._googleMapsView;
	}
	
	public GraphicObject getGraphicObject(int index) {
		return _graphicObjectList.get(index);
	}
	/**
	 * Prefers the laid-out panel height, then the main layout's, then the stored container height;
	 * before layout both views report 0, so _height is used. getWidth follows the same order.
	 */
	public int getHeight() {
		if (this.getActualHeight() != 0) {
			return this.getActualHeight();
		}
		else if (this.getMainViewHeight() != 0) {
			return this.getMainViewHeight();
		}
		else {
			return this.getContainerHeight();
		}
	}

	public Layer getLayer(int index) {
		if (_layers != null && index < _layers.size() && index >= 0)
			return _layers.get(index);
		return null;
	}
	/**
	 * First layer whose name equals name; name must not be null.
	 */
	public Layer getLayerByName(String name) {
		if(_layers != null) {
			int initLayers = _layers.size();
			for (int i = 0; i < initLayers; i++) {
				Layer auxLayer = getLayer(i);
				if (name.compareTo(auxLayer.getName()) == 0)
					return auxLayer;
			}
		}
		return null;
	}
	public int getLayerPosition(Layer layer) {
		return this._layers != null ? this._layers.indexOf(layer) : -1;
	}
	public ArrayList<Layer> getLayers() {
		return this._layers;
	}
	public MapOverlayPanel getMainPanel() {
		return mainPanel;
	}
	public ImageViewPanel getMainScreenCaptureView() {
		return this._screenCaptureView;
	}
	public ViewGroup getMainView() {
		return this._mainView;
	}
	public int getMainViewHeight() {
		return this.getMainView().getHeight();
	}
	public int getMainViewWidth() {
		return this.getMainView().getWidth();
	}
	public Integer getMapBackgroundResource() {
		return this.mapBackgroundResource;
	}
	
	/**
	 * Like getActualScale but divides by a fixed pixel size instead of values from the display
	 * metrics, so the result is the same on every device.
	 */
	public double getMapScale() {
		Extent actualExtent = this.getExtent();
		if(actualExtent == null)
			return -1;
		return this.getMapScaleFromExtent(actualExtent);
	}
	
	public double getMapScaleFromExtent(Extent actualExtent) {
		double distanceMeters = this.getCoordDistanceInMeters(new Coordinates(actualExtent.getMaxY(), actualExtent.getMinX(), actualExtent.getProjection()), 
				new Coordinates(actualExtent.getMaxY(), actualExtent.getMaxX(), actualExtent.getProjection()));
		
		double distCm = (distanceMeters / this.getWidth()) * 100;
		
		double dInch = 0.0048828125;
		
		double zoomLvlScale = distCm / dInch;
		
		return zoomLvlScale;
	}
	
	public Extent getMaxExtent() {
		return this._maxExtent;
	}
	public Extent getMaxPanExtent() {
		if(this._maxPanExtent == null) {
			this._maxPanExtent = this.updateMaxPanExtent();
		}
		return this._maxPanExtent;
	}
	
	public NearestZoomDefinitionType getNearestZoomDefinition() {
		return nearestZoomDefinition;
	}
	
	/**
	 * Maps a resolution onto the list. Above the first entry gives 0; below every entry gives the
	 * last index. Between two entries an exact match wins, else nearestZoomDefinition decides.
	 * With [4, 2, 1]: 3 lies between 4 and 2, LESS_DIFFERENCE finds both gaps equal to 1 and
	 * returns 1; 0.5 returns 2. The list must be non-empty and resolution non-null.
	 */
	public int getNearestZoomForResolution(Double resolution) {
		if (resolution > _resolutionList.get(0)) {
			return 0;
		} 
		else {
			int sizeLoop = _resolutionList.size();
			
			int toReturnTemp1 = -1;
			
			for (int i = 1; i < sizeLoop; i++) {
				
				if (resolution >= _resolutionList.get(i) && resolution <= _resolutionList.get(i - 1)) {
					if(resolution.equals(_resolutionList.get(i)))
						toReturnTemp1 = i;
					
					else if(resolution.equals(_resolutionList.get(i - 1)))
						toReturnTemp1 = i - 1;
					
					else if(this.getNearestZoomDefinition().equals(NearestZoomDefinitionType.ALWAYS_POSTERIOR))
						toReturnTemp1 = i;
					
					else if(this.getNearestZoomDefinition().equals(NearestZoomDefinitionType.ALWAYS_PRIOR))
						toReturnTemp1 = i - 1;
					
					else if((_resolutionList.get(i - 1) - resolution) < (resolution - _resolutionList.get(i)))
						toReturnTemp1 = i - 1;
					
					else
						toReturnTemp1 = i;
					
					break;
				}
			}
			
			return toReturnTemp1 != -1 ? toReturnTemp1 : _resolutionList.size() - 1;
		}
	}
	
	public int getNumControls() {
		return this._controls.size();
	}
	
	public int getNumGraphicObjects() {
		return _graphicObjectList.size();
	}
	public int getNumLayers() {
		return this._layers != null ? this._layers.size() : 0;
	}
	public int getNumZoomLevels() {
		return _numZoomLvls;
	}
	public int getOverlayedElements() {
		return _overlayedElements;
	}
	
	public int getPendingLayerRequests() {
		return _pendingLayerRequests;
	}
	
	/**
	 * Converts both pixels with the current view, the Google region when visible, and measures the
	 * ground distance in metres; 0 when a conversion gives null.
	 */
	public double getPixelDistanceInMeters(Pixel pixel1, Pixel pixel2) {
		Coordinates c1 = this.getCoordFromPixel(pixel1, false);
		Coordinates c2 = this.getCoordFromPixel(pixel2, false);
		double toReturn = 0.0D;
		
		if(c1 != null && c2 != null) {
			toReturn = this.getCoordDistanceInMeters(c1, c2);
		}
		
		return toReturn;
	}

	
	public Pixel getPixelFromCoord(double posX, double posY, String projection, Extent originExtent) {
		int[] vector = this.getPixelFromCoordArray(posX, posY, projection, originExtent);
		
		return new Pixel(vector[0], vector[1]);
	}
	
	/**
	 * Inverse of getCoordFromPixel: converts the argument in place to the extent's projection,
	 * then places it proportionally in the view. On a 200 x 100 view over x 0..20 and y 0..10, (5,
	 * 7.5) gives pixel (50, 25). With the Google view visible and a known center, the Google
	 * projection converts it instead.
	 */
	public Pixel getPixelFromCoord(Coordinates coordinates) {
		int newPosX = 0, newPosY = 0;
		Extent auxExtent;
		if (!this.googleMapsViewVisible()) {
			auxExtent = this.getExtent();
			
			if(coordinates.getProjection().compareTo(auxExtent.getProjection()) != 0)
				coordinates.changeProjection(auxExtent.getProjection());
		}
		else {
			if(coordinates.getProjection().compareTo(this.getGoogleView().getGoogleLayerProjection()) != 0)
				coordinates.changeProjection(this.getGoogleView().getGoogleLayerProjection());
			double posX = coordinates.getX();
			double posY = coordinates.getY();
			
			if (this.getGoogleView().getGoogleMapObject().getMapCenter() != null) {
				LatLng toConvert = new LatLng(posY, posX);
				Point px = this.getGoogleView().getGoogleMapObject().getGoogleMap().getProjection().toScreenLocation(toConvert);
				newPosX = px.x;
				newPosY = px.y;
				
				return new Pixel(newPosX, newPosY);
			}
			else {
				auxExtent = this.getExtent();
				
				if(coordinates.getProjection().compareTo(auxExtent.getProjection()) != 0)
					coordinates.changeProjection(auxExtent.getProjection());
			}
		}
		
		double posX, posY;

		posX = (coordinates.getX() - auxExtent.getMinX()) / auxExtent.getWidth();
		newPosX = (int)Math.round(posX * this.getWidth());
		
		posY = (auxExtent.getMaxY() - coordinates.getY()) / auxExtent.getHeight();
		newPosY = (int)Math.round(posY * this.getHeight());
		
		return new Pixel(newPosX, newPosY);
	}
	public Pixel getPixelFromCoord(Coordinates coordinates, Extent originExtent) {
		return this.getPixelFromCoord(coordinates.getX(), coordinates.getY(), coordinates.getProjection(), originExtent);
	}
	/**
	 * Passing null center and projection makes the Google branch test the map object's own center
	 * and use the map's own Google projection.
	 */
	public int[] getPixelFromCoordArray(double posX, double posY, String projection) {
		return this.getPixelFromCoordArray(posX, posY, projection, null, null);
	}
	
	/**
	 * With the Google view visible, originExtent supplies only the center: the span comes from the
	 * Google map's bounds, laid around that point. Otherwise the point is placed proportionally
	 * inside originExtent. originExtent must not be null in either branch.
	 */
	public int[] getPixelFromCoordArray(double posX, double posY, String projection, Extent originExtent) {
		int[] result = null;
		if (this.googleMapsViewVisible()) {
			if(projection.compareTo(this.getGoogleView().getGoogleLayerProjection()) != 0) {
				double[] coord = Coordinates.changeProjection(posX, posY, projection, this.getGoogleView().getGoogleLayerProjection());
				posX = coord[0];
				posY = coord[1];
			}
			
			Coordinates mapCenter = originExtent.getCenter();
			LatLng mapCenterLatLng;
			if(mapCenter.getProjection().compareTo(this.getGoogleView().getGoogleLayerProjection()) == 0) {
				mapCenterLatLng = new LatLng(mapCenter.getY(), mapCenter.getX());
			}
			else {
				mapCenter.changeProjection(this.getGoogleView().getGoogleLayerProjection());
				mapCenterLatLng = new LatLng(mapCenter.getY(), mapCenter.getX());
			}

			double eMaxX = this.getGoogleView().getGoogleMapObject().getGoogleBounds().northeast.longitude;
			double eMaxY = this.getGoogleView().getGoogleMapObject().getGoogleBounds().northeast.latitude;
			double eMinX = this.getGoogleView().getGoogleMapObject().getGoogleBounds().southwest.longitude;
			double eMinY = this.getGoogleView().getGoogleMapObject().getGoogleBounds().southwest.latitude;
			
			// Bounds not computed yet: refresh the view and read them again
			if(eMaxX == 0 && eMaxY == 0 && eMinX == 0 && eMinY == 0){
				try{
					this.getGoogleView().getGoogleMapObject().updateView();
					eMaxX = this.getGoogleView().getGoogleMapObject().getGoogleBounds().northeast.longitude;
					eMaxY = this.getGoogleView().getGoogleMapObject().getGoogleBounds().northeast.latitude;
					eMinX = this.getGoogleView().getGoogleMapObject().getGoogleBounds().southwest.longitude;
					eMinY = this.getGoogleView().getGoogleMapObject().getGoogleBounds().southwest.latitude;
				} catch(Exception e){
					e.printStackTrace();
				}
			}

			double extentX = Math.abs(eMaxX - eMinX);
			double extentY = Math.abs(eMaxY - eMinY);

			double extentMinX = mapCenterLatLng.longitude - (extentX / 2);
			double extentMaxY = mapCenterLatLng.latitude + (extentY / 2);

			int newPosX = (int)Math.round(((posX - extentMinX) / extentX) * this.getWidth());
			int newPosY = (int)Math.round((((extentMaxY) - posY) / extentY) * this.getHeight());

			result = new int[]{newPosX, newPosY};
		} else {
			if(projection.compareTo(originExtent.getProjection()) != 0) {
				double[] coord = Coordinates.changeProjection(posX, posY, projection, originExtent.getProjection());
				posX = coord[0];
				posY = coord[1];
			}
			
			double nPosX = ((posX - originExtent.getMinX()) / originExtent.getWidth());
			int newPosX = (int)Math.round(nPosX * this.getWidth());

			double nPosY = ((originExtent.getMaxY() - posY) / originExtent.getHeight());
			int newPosY = (int)Math.round(nPosY * this.getHeight());
			
			result = new int[]{newPosX, newPosY};
		}
		
		return result;
	}
	
	/**
	 * mapCenterLatLong only decides whether the Google projection can be used; its value takes no
	 * part in the conversion. Without a known center the map extent is used as in the non-Google
	 * case.
	 */
	public int[] getPixelFromCoordArray(double posX, double posY, String projection, LatLng mapCenterLatLong, Projection proj) {
		if (this.googleMapsViewVisible()) {
			double googleX, googleY;
			if(projection.compareTo(this.getGoogleView().getGoogleLayerProjection()) != 0) {
				double[] coord = Coordinates.changeProjection(posX, posY, projection, this.getGoogleView().getGoogleLayerProjection());
				googleX = coord[0];
				googleY = coord[1];
			}
			else {
				googleX = posX;
				googleY = posY;
			}
			
			int newPosX, newPosY;
			if((mapCenterLatLong == null ? this.getGoogleView().getGoogleMapObject().getMapCenter() : mapCenterLatLong) != null) {
				LatLng toConvert = new LatLng(googleY, googleX);
				Point px;
				if(proj != null)
					px = proj.toScreenLocation(toConvert);
				else
					px = this.getGoogleView().getGoogleMapObject().getGoogleMap().getProjection().toScreenLocation(toConvert);
				newPosX = px.x;
				newPosY = px.y;
			}
			else {
				Extent auxExtent = this.getExtent();
				if(projection.compareTo(auxExtent.getProjection()) != 0) {
					double[] coord = Coordinates.changeProjection(posX, posY, projection, auxExtent.getProjection());
					googleX = coord[0];
					googleY = coord[1];
				}

				double nPosX = ((googleX - auxExtent.getMinX()) / auxExtent.getWidth());
				newPosX = (int)Math.round(nPosX * this.getWidth());

				double nPosY = ((auxExtent.getMaxY() - googleY) / auxExtent.getHeight());
				newPosY = (int)Math.round(nPosY * this.getHeight());
			}
			
			return new int[]{newPosX, newPosY};
		}
		
		Extent auxExtent = this.getExtent();
		if(projection.compareTo(auxExtent.getProjection()) != 0) {
			double[] coord = Coordinates.changeProjection(posX, posY, projection, auxExtent.getProjection());
			posX = coord[0];
			posY = coord[1];
		}

		double nPosX = ((posX - auxExtent.getMinX()) / auxExtent.getWidth());
		int newPosX = (int)Math.round(nPosX * this.getWidth());

		double nPosY = ((auxExtent.getMaxY() - posY) / auxExtent.getHeight());
		int newPosY = (int)Math.round(nPosY * this.getHeight());

		return new int[]{newPosX, newPosY};
	}
	
	/**
	 * Throws when selectedProjection is -1, as after setSupportedProjectionList with an empty list
	 * or an out-of-range choice.
	 */
	public String getProjection() {
		return this.supportedProjectionList.get(selectedProjection);
	}
	
	public boolean getReloadLayers() {
		return reloadLayers;
	}
	
	/**
	 * Throws when zoomLvl is -1 or past the end of the list.
	 */
	public double getResolution() {
		return _resolutionList.get(zoomLvl);
	}
	/**
	 * Fits the extent into the view at level zoom: the larger of the x and y units per pixel goes
	 * at index zoom, levels above double and levels below halve. Extent 400 x 100 on a 200 x 100
	 * view gives base 2; with zoom 2 and 5 levels the list is 8, 4, 2, 1, 0.5. Null when zoom is
	 * out of range.
	 */
	public ArrayList<Double> getResolutionsFromParameters(Extent extent, int zoom) {
		int myZoom = zoom;
		int numZoomLevels = this.getNumZoomLevels();
		if (myZoom >= 0 && myZoom < numZoomLevels) {
			ArrayList<Double> resList = new ArrayList<Double>();
			
			double xResolution = extent.getWidth() / this.getWidth();
			double yResolution = extent.getHeight() / this.getHeight();
			
			double baseResolution = Math.max(xResolution, yResolution);
			
			int exp = 0;
			for(int i = 0; i < myZoom; i++) {
				double temp = Math.pow(2, myZoom - exp) * baseResolution;
				resList.add(temp);
				exp++;
			}
			
			double lastAddedResolution = baseResolution;
			for(int i = myZoom; i < numZoomLevels; i++) {
				resList.add(lastAddedResolution);
				lastAddedResolution = resList.get(i) / 2;
			}
			
			return resList;
		}
		return null;
	}
	public ArrayList<Double> getResolutions() {
		return _resolutionList;
	}
	
	/**
	 * Capture view of whichever panel is showing.
	 */
	public ImageViewPanel getScreenCaptureView() {
		if (!this.googleMapsViewVisible())
			return this.getMainScreenCaptureView();
		
		return this.getGoogleView().getScreenCaptureView();
	}
	public long getTouchMoveDelayMinTime() {
		return this._touchMoveDelayMinTime;
	}
	
	public boolean getUpdateTilesOnScreenCaptureView() {
		return this.updateTilesOnScreenCaptureView;
	}
	/**
	 * With the Google view visible and its map ready, returns the Google visible region in the
	 * Google projection; otherwise the cached map extent.
	 */
	public Extent getViewExtent() {
		Extent toReturn = this.getExtent();
		
		if(this.googleMapsViewVisible()) {
			if(this.getGoogleView().getGoogleMapObject().isMapReady()) {
				double eMinX, eMaxX, eMinY, eMaxY;
				
				VisibleRegion vr = this.getGoogleView().getGoogleMapObject().getGoogleMap().getProjection().getVisibleRegion();
				eMaxX = vr.latLngBounds.northeast.longitude;
				eMaxY = vr.latLngBounds.northeast.latitude;
				eMinX = vr.latLngBounds.southwest.longitude;
				eMinY = vr.latLngBounds.southwest.latitude;
				
				toReturn = new Extent(eMinX, eMinY, eMaxX, eMaxY, this.getGoogleView().getGoogleLayerProjection());
			}
			else {
				toReturn = this.getExtent();
			}
		}
		
		return toReturn;
	}
	
	/**
	 * Null for an index at or past the end; a negative index throws.
	 */
	public MapTip getVisibleMapTip(int index) {
		return index < _mapTipVisibleList.size() ? _mapTipVisibleList.get(index) : null;
	}
	
	public int getVisibleMapTipCount() {
		return _mapTipVisibleList.size();
	}
	
	public int getWidth() {
		if (this.getActualWidth() != 0) {
			return this.getActualWidth();
		}
		else if (this.getMainViewWidth() != 0) {
			return this.getMainViewWidth();
		}
		else {
			return this.getContainerWidth();
		}
	}

	public boolean getZoomChanged() {
		return _zoomChanged;
	}
	/**
	 * Resolution that shows the whole extent in the view, using the larger of the two axes, turned
	 * into a level by getZoomForResolution. The extent is converted in place when its projection
	 * differs.
	 */
	public int getZoomForExtent(Extent ex) {
		if(this.getProjection().compareTo(ex.getProjection()) != 0) {
			ex.changeProjection(this.getProjection());
		}
		
		double xRes = ex.getWidth() / this.getWidth();

		double yRes = ex.getHeight() / this.getHeight();
		
		double resolution = Math.max(xRes, yRes);
		
		return this.getZoomForResolution(resolution);
	}
	
	public int getZoomForExtent(Extent ex, int width, int height) {
		if(this.getProjection().compareTo(ex.getProjection()) != 0) {
			ex.changeProjection(this.getProjection());
		}
		
		double xRes = ex.getWidth() / (double)width;

		double yRes = ex.getHeight() / (double)height;
		
		double resolution = Math.max(xRes, yRes);
		
		return this.getZoomForResolution(resolution);
	}
	
	/**
	 * Scans from the start until the first entry at or below resolution. Running past the end
	 * gives the last index; stopping at the second entry gives 0; otherwise the two neighbours are
	 * compared. With [4, 2, 1]: 3 returns 0, and 1.2, lying between 2 and 1 and closer to 1,
	 * returns 2, as it also does with _closestResolution false. An empty list gives -1.
	 */
	public int getZoomForResolution(double resolution) {

		if (this._resolutionList.size() == 0)
			return -1;
		
		int maxIndex = -1, minIndex = -1, i = 0;
		double maxResolution = 0;
		double minResolution = 0;
		
		while(i < _resolutionList.size() && minResolution == 0) {
			if(_resolutionList.get(i) > resolution) {
				maxResolution = _resolutionList.get(i);
				maxIndex = i;
			}
			else {
				minResolution = _resolutionList.get(i);
				minIndex = i;
			}
			
			i++;
		}

		if(minResolution == 0) return _resolutionList.size() - 1;

		if(maxIndex == 0) return 0;

		if (resolution == minResolution)
			return minIndex;

		if (_closestResolution) {
			if((resolution - minResolution) <= (maxResolution - resolution)) {
				return minIndex;
			}
			return maxIndex;
		}
		return minIndex;
	}
	
	public int getZoomLvl() {
		return zoomLvl;
	}
	
	public boolean googleMapsViewVisible() {
		if(this._googleMapsView == null || this._googleMapsView.getVisibility() != View.VISIBLE)
			return false;
		return true;
	}
	
	public boolean hasDragPanControl() {
		return this.dragPanControlOn;
	}
	
	public boolean hasGestureControl() {
		return gestureControlOn;
	}
	
	/**
	 * Builds or finds the view stack. From an Activity, views carrying the library ids are reused;
	 * missing ones are created and added to _mainView in this order, so a mainPanel created here
	 * is drawn above the capture view and the bitmap panel. The bitmap panel starts invisible, the
	 * capture view visible. Ends with the loading flag raised, which keeps setWidth and setHeight
	 * from redrawing until it is cleared.
	 */
	public void init(Context context) {
		this.resetPendingLayerRequests();
		
		Activity activity = null;
		if (context instanceof Activity) {
			activity = (Activity)context;
			_mainView = (MapLayout)activity.findViewById(R.id.map_main_view);
		}
		
		if(_mainView == null) {
			// Uses _context, which the constructors set before calling init.
			_mainView = new MapLayout(_context, this);
			_mainView.setId(R.id.map_main_view);
		}
		else
			_mainView.setMap(this);
		
		
		if(mapBackgroundResource == null) {
			mapBackgroundResource = context.getResources().getIdentifier(defaultMapBackgroundResource, "drawable", context.getPackageName());
			mapTiledBackgroundResource = defaultMapTiledBackgroundResource;
		}

		if(activity != null) {
			bitmapScreenView = (BitmapPanel)activity.findViewById(R.id.map_main_bitmap_screen_view);
			_screenCaptureView = (ImageViewPanel)activity.findViewById(R.id.map_main_screen_capture_view);
			mainPanel = (MapOverlayPanel)activity.findViewById(R.id.map_main_panel);
		}
		
		// Both background views fill the parent; their zero margins are passed on as view
		// displacement.
		RelativeLayout.LayoutParams options = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		
		boolean addViewBitmapScreen = false;
		
		if (bitmapScreenView == null) {
			bitmapScreenView = new BitmapPanel(context);
			bitmapScreenView.setLayoutParams(options);
			bitmapScreenView.setId(R.id.map_main_bitmap_screen_view);
			
			addViewBitmapScreen = true;
		}
		bitmapScreenView.setViewDisplacement(options.leftMargin, options.topMargin);
		
		bitmapScreenView.setMap(this);
		if(addViewBitmapScreen)
			_mainView.addView(bitmapScreenView);
		bitmapScreenView.setVisibility(View.INVISIBLE);
		
		bitmapScreenView.setBackgroundResource(mapBackgroundResource);
		if(mapTiledBackgroundResource)
			bitmapScreenView.setBackgroundRepeat();
		
		bitmapScreenView.setFocusable(true);
		bitmapScreenView.invalidate();
		
		boolean addViewImageScreenView = false;
		
		if (_screenCaptureView == null)
		{
			_screenCaptureView = new ImageViewPanel(context);
			_screenCaptureView.setLayoutParams(options);
			_screenCaptureView.setId(R.id.map_main_screen_capture_view);
			
			addViewImageScreenView = true;
		}
		_screenCaptureView.setViewDisplacement(options.leftMargin, options.topMargin);
		
		_screenCaptureView.setMap(this);
		_screenCaptureView.setUpdateOnTileLoad(true);
		
		if(addViewImageScreenView)
			_mainView.addView(_screenCaptureView);
		_screenCaptureView.setVisibility(View.VISIBLE);
		
		_screenCaptureView.setBackgroundResource(mapBackgroundResource);
		if(mapTiledBackgroundResource)
			_screenCaptureView.setBackgroundRepeat();
		
		_screenCaptureView.setFocusable(true);
		_screenCaptureView.invalidate();

		boolean addViewMapPanel = false;
		if (mainPanel == null) {
			mainPanel = new MapOverlayPanel(_context);
			mainPanel.setId(R.id.map_main_panel);
			addViewMapPanel = true;
		}
		
		RelativeLayout.LayoutParams paramsMain = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		paramsMain.leftMargin = 0;
		paramsMain.topMargin = 0;

		mainPanel.setLayoutParams(paramsMain);
		
		mainPanel.setBackgroundResourceId(mapBackgroundResource);
		
		if(mapTiledBackgroundResource)
			mainPanel.setBackgroundTiled(true);

		mainPanel.setMap(this);
		if (addViewMapPanel)
			_mainView.addView(mainPanel);
		this.setMapLoading(true);
		
	}
	/**
	 * Does nothing when zoom is outside 0.._numZoomLvls-1; otherwise _resolutionList is replaced
	 * by a new list object.
	 */
	public void initResolutionsFromParameters(Extent extent, int zoom) {
		int myZoom = zoom;
		int numZoomLevels = this.getNumZoomLevels();
		if (myZoom >= 0 && myZoom < numZoomLevels) {
			_resolutionList = this.getResolutionsFromParameters(extent, myZoom);
		}
	}
	
	/**
	 * Level count first, then the list: resolution 10 with doubleResolution 1 and 3 levels gives
	 * 20, 10, 5. A null resolution uses the default. zoomLvl is raised to 0 if unset.
	 */
	public void initializeResolutionListFromResolution(Double resolution, Integer doubleResolution, Integer zoomLevelsCount) {
		if (zoomLevelsCount != null)
			this.setNumZoomLevels(zoomLevelsCount);
		
		if(resolution == null) {
			_generateResList(_defaultMaxResolution, 0);
		}
		else {
			if(doubleResolution != null) 
				_generateResList(resolution, doubleResolution);
			else 
				_generateResList(resolution, 0);	
		}
		
		if (zoomLvl < 0)
			zoomLvl = 0;
	}
	
	public boolean isDebugModeOn() {
		return this._debugMode;
	}
	
	public boolean isDestroyingMap() {
		return _destroying;
	}
	
	public boolean isMapDragging() {
		return this._dragging;
	}
	
	public boolean isMapLoading() {
		return this._loading;
	}
	
	public boolean isMapZooming() {
		return this._zooming;
	}

	public boolean isRegisterFeatureOverEnabled() {
		return registerFeatureOverEnabled;
	}
	
	public boolean isTiledMapBackgroundResource() {
		return mapTiledBackgroundResource;
	}
	
	public boolean isTouchingFeaturesEnabled() {
		return this._touchingFeaturesEnabled;
	}

	public void moveTo(double x, double y) {
		this.moveTo(x, y, this.getProjection());
	}
	public void moveTo(double x, double y, int zoom) {
		this.moveTo(x, y, this.getProjection(), zoom);
	}
	/**
	 * Accepts a point in any projection. It is converted to the max extent's projection, or
	 * labelled with the map projection when none is given, shifted so the view fits the max
	 * extent, stored in _center and finally converted to the map projection.
	 */
	public void moveTo(double x, double y, String projection) {
		
		Double xt = x, yt = y;
		String pt = projection;
		
		
		if(this._maxExtent != null && projection != null && this._maxExtent.getProjection().compareTo(projection) != 0) {
			double[] temp = Coordinates.changeProjection(x, y, projection, this._maxExtent.getProjection());
			xt = temp[0];
			yt = temp[1];
			
			pt = this._maxExtent.getProjection();
		}
		else if(projection == null) pt = this.getProjection();

		double[] maxExtentAtt = null;
		double maxHeight, maxWidth;

		if (this.getMaxExtent() != null) {
			// View bounds at the current zoom around the target, in the map projection.
			maxExtentAtt = this.calculateExtentArray(xt, yt, pt);
			
			double minX = maxExtentAtt[0];
			double minY = maxExtentAtt[1];
			double maxX = maxExtentAtt[2];
			double maxY = maxExtentAtt[3];
			
			Extent maxExtent = this.getMaxExtent();
			boolean envolvingArea = maxExtent.contains(minX, minY, maxX, maxY, this.getProjection(), true);
			if(!envolvingArea) {
				// Shift the center so the view stays inside the maximum extent
				maxHeight = maxY - minY;
				maxWidth = maxX - minX;
				// Example: max extent x -180..180 and a 100-unit-wide view whose minX is -200
				// moves xt 20 to the right. A view wider than the max extent is centered on it
				// instead.
				if (maxExtent.getWidth() >= maxWidth) {
					if (minX < maxExtent.getMinX()) {
						xt = maxExtent.getMinX() - minX + xt;
					}
					if (maxX > maxExtent.getMaxX()) {
						xt = xt - (maxX - maxExtent.getMaxX());
					}
				}
				else {
					xt = maxExtent.getCenter().getX();
				}
				
				if (maxExtent.getHeight() >= maxHeight) {
					if (minY < maxExtent.getMinY()) {
						yt = maxExtent.getMinY() - minY + yt;
					}
					if (maxY > maxExtent.getMaxY()) {
						yt = yt - (maxY - maxExtent.getMaxY());
					}
				}
				else {
					yt = maxExtent.getCenter().getY();
				}
			}
			
			// An existing _center is rewritten with setValues rather than replaced.
			if (this._center == null) {
				this._center = new Coordinates(xt, yt, pt);
			}
			else {
				this._center.setValues(xt, yt, pt);
			}

		}
		else {
			if (this._center == null) {
				this._center = new Coordinates(xt, yt, pt);
			} 
			else {
				this._center.setValues(xt, yt, pt);
			}

		}

		if(this._center.getProjection().compareTo(this.getProjection()) != 0) {
			this._center.changeProjection(this.getProjection());
		}

		// Rebuilds _extent and _maxPanExtent before the Google view and the layers are updated.
		this.updateExtent();

		// The Google view receives the center as LatLng, latitude from Y, after converting a new
		// Coordinates to the Google projection when needed.
		if(this.googleMapsViewVisible()) {
			LatLng toConvert = null;
			if(this._center.getProjection().compareTo(this.getGoogleView().getGoogleLayerProjection()) == 0) {
				toConvert = new LatLng(this._center.getY(), this._center.getX());
			}
			else {
				Coordinates newCoord = new Coordinates(this._center.getX(), this._center.getY(), this._center.getProjection());
				newCoord.changeProjection(this.getGoogleView().getGoogleLayerProjection());
				
				toConvert = new LatLng(newCoord.getY(), newCoord.getX());
			}
			
			this.getGoogleView().setCenter(toConvert);
		}
		
		this.redraw();
		
		// Fired after the redraw, carrying the updated extent.
		Event ev = new Event("extentchanged", this.getExtent());
		_events.trigger(ev);
	}
	/**
	 * Sets the zoom first, firing zoomchangedout when the level index fell (coarser) and
	 * zoomchangedin when it rose; going from 5 to 3 gives zoomchangedout. Scale limits are checked
	 * at that point, while _extent still holds the previous view, because updateExtent runs inside
	 * the move below.
	 */
	public void moveTo(double x, double y, String projection, int zoom) {
		int previousZoom = this.getZoomLvl();
		
		this._setZoomLvl(zoom);
		int hasZoomedTo = previousZoom - this.getZoomLvl();

		if (previousZoom != this.getZoomLvl()) {
			this._zoomChanged = true;
			if (hasZoomedTo > 0) {
				Event ev = new Event("zoomchangedout");
				this._events.trigger(ev);
				this.checkScaleConstraints();
			}
			if (hasZoomedTo < 0) {
				Event ev = new Event("zoomchangedin");
				this._events.trigger(ev);
				this.checkScaleConstraints();
			}
		}

		this.moveTo(x, y, projection);
		
		// Cleared once the move, and the events it fires, are done.
		this._zoomChanged = false;
	}
	/**
	 * Same steps as moveTo(x, y, projection) for a Coordinates object. The target comes from
	 * coordinates.clone() and is brought to the max extent's projection; a null projection means
	 * the map projection. _center is assigned a new object here rather than rewritten.
	 */
	public void moveTo(Coordinates coordinates) {
		Coordinates toMove = coordinates.clone();
		double newPosX, newPosY;

		if(this._maxExtent != null && toMove.getProjection() != null && this._maxExtent.getProjection().compareTo(toMove.getProjection()) != 0) {
			toMove.changeProjection(this._maxExtent.getProjection());
		}
		else if(toMove.getProjection() == null) toMove = new Coordinates(coordinates.getX(), coordinates.getY(), this.getProjection());

		if (this.getMaxExtent() != null) {
			// View extent at the current zoom around the target; calculateExtent converts toMove
			// to the map projection first when they differ.
			Extent ex = this.calculateExtent(toMove);
			
			Extent maxExtent = this.getMaxExtent();
			boolean envolvingArea = maxExtent.contains(ex);
			
			if(!envolvingArea) {
				// Shift the center so the view stays inside the maximum extent
				newPosX = toMove.getX();
				newPosY = toMove.getY();
				
				if (maxExtent.getWidth() >= ex.getWidth()) {
					if (ex.getMinX() < maxExtent.getMinX()) {
						newPosX += maxExtent.getMinX() - ex.getMinX();
					}
					if (ex.getMaxX() > maxExtent.getMaxX()) {
						newPosX -= ex.getMaxX() - maxExtent.getMaxX();
					}
				}
				else {
					newPosX = maxExtent.getCenter().getX();
				}
				
				if (maxExtent.getHeight() >= ex.getHeight()) {
					if (ex.getMinY() < maxExtent.getMinY()) {
						newPosY += maxExtent.getMinY() - ex.getMinY();
					}
					if (ex.getMaxY() > maxExtent.getMaxY()) {
						newPosY -= ex.getMaxY() - maxExtent.getMaxY();
					}
				}
				else {
					newPosY = maxExtent.getCenter().getY();
				}
				
				toMove.setX(newPosX);
				toMove.setY(newPosY);
				
				this._center = new Coordinates(newPosX, newPosY, toMove.getProjection());
			}
			else {
				this._center = toMove;
			}
		}
		else {
			this._center = toMove;
		}

		if(this._center.getProjection().compareTo(this.getProjection()) != 0) {
			this._center.changeProjection(this.getProjection());
		}

		this.updateExtent();

		if (this.googleMapsViewVisible()) {
			LatLng toConvert;
			
			Coordinates newCoord = new Coordinates(this._center.getX(), this._center.getY(), this._center.getProjection());
			if(newCoord.getProjection().compareTo(this.getGoogleView().getGoogleLayerProjection()) == 0) {
				toConvert = new LatLng(newCoord.getY(), newCoord.getX());
			}
			else {
				newCoord.changeProjection(this.getGoogleView().getGoogleLayerProjection());
				
				toConvert = new LatLng(newCoord.getY(), newCoord.getX());
			}
			
			this.getGoogleView().setCenter(toConvert);
		}
		
		this.redraw();
		
		Event ev = new Event("extentchanged", this.getExtent());
		_events.trigger(ev);
	}
	public void moveTo(Coordinates coordinates, int zoom) {
		int previousZoom = this.getZoomLvl();
		
		this._setZoomLvl(zoom);
		int hasZoomedTo = previousZoom - this.getZoomLvl();

		if (previousZoom != this.getZoomLvl()) {
			_zoomChanged = true;
			if (hasZoomedTo > 0) {
				Event ev = new Event("zoomchangedout");
				_events.trigger(ev);
				this.checkScaleConstraints();
			}
			if (hasZoomedTo < 0) {
				Event ev = new Event("zoomchangedin");
				_events.trigger(ev);
				this.checkScaleConstraints();
			}
		}

		this.moveTo(coordinates);
		
		_zoomChanged = false;
	}
	
	/**
	 * This and the lifecycle calls below forward the Activity event to each layer in list order,
	 * and do nothing once destroy has nulled the list.
	 */
	public void onDestroy() {
		if(_layers != null)
			for (int i = 0; i < _layers.size(); i++)
				_layers.get(i).onDestroy();
	}

	public void onPause() {
		if(_layers != null)
			for (int i = 0; i < _layers.size(); i++)
				_layers.get(i).onPause();
	}
	
	public void onRestart() {
		if(_layers != null)
			for (int i = 0; i < _layers.size(); i++)
				_layers.get(i).onRestart();
	}
	
	public void onResume() {
		if(_layers != null)
			for (int i = 0; i < _layers.size(); i++)
				_layers.get(i).onResume();
	}
	
	public void onStart() {
		if(_layers != null)
			for (int i = 0; i < _layers.size(); i++)
				_layers.get(i).onStart();
	}
	public void onStop() {
		if(_layers != null)
			for (int i = 0; i < _layers.size(); i++)
				_layers.get(i).onStop();
	}
	
	/**
	 * Runs only with requests enabled: resets the pending counter, starts a timeout thread if
	 * enabled, then for each layer updates its in-range state, displays it when in range and
	 * visible, refreshes visible non-Vector layers and fires refreshlayer. If nothing is pending
	 * afterwards the timer is terminated. Ends with a panel refresh.
	 */
	public void redraw() {
		if (this._doRequests) {
			if (_layers != null) {
				this.resetPendingLayerRequests();
				if (_loadTimeOutEnabled) {
					this._initTimeOutThread();
					this._timeOutThread.setDaemon(true);
					this._timeOutThread.start();
				}

				for (int i = 0; i < _layers.size(); i++) {
					Layer actLayer = _layers.get(i);

					boolean inRange = actLayer.calculateInRange();
					// display(false) is sent only when a layer leaves its range; display(true) is
					// sent on each redraw while it is in range and visible.
					if (actLayer.getInRange() != inRange) {
						actLayer.setInRange(inRange);
						
						if(!inRange) {
							actLayer.display(false);
						}
					}

					if (inRange && (actLayer.getVisibility())) {
						actLayer.display(true);
					}

					// Vector layers get no refresh call, but the refreshlayer event still fires
					// for them.
					if (_layers.get(i).getVisibility()) {
						if (!(_layers.get(i) instanceof Vector)) {
							_layers.get(i).refresh();
						}

						Event event = new Event("refreshlayer");
						this._events.trigger(event);
					}
				}

				if (_pendingLayerRequests == 0 && _loadTimeOutEnabled) {
					if(_timeOutThread != null && !_timeOutThread.isTerminated())
						_timeOutThread.terminateThread();
				}
			}
			
			this.refreshMap();
		}
	}
	
	/**
	 * Refreshes the overlay panel on screen: the Google view's when visible, mainPanel otherwise.
	 */
	public void refreshMap() {
		if(!this.googleMapsViewVisible() && this.getPanel() != null)
			this.getPanel().refreshPanel();
		else if(this.googleMapsViewVisible() && this.getGoogleView() != null)
			this.getGoogleView().getOverlayPanel().refreshPanel();
	}
	
	/**
	 * Destroys and removes the control when found, returning true. The removecontrol event is
	 * fired only in the branch where the control is not in the list.
	 */
	public boolean removeControl(Control control) {
		boolean success = false;
		int controlPosition = _controls.indexOf(control);
		if (controlPosition >= 0) {
			this._controls.get(controlPosition).destroy();
			this._controls.remove(controlPosition);
			success = true;
		} else {
			Event ev = new Event("removecontrol", control);
			_events.trigger(ev);
		}
		
		return success;
	}
	
	public void removeGraphicObject(GraphicObject graphic) {
		_graphicObjectList.remove(graphic);
	}
	
	public boolean removeLayer(Layer layer) {
		return this.removeLayer(layer, true);
	}
	/**
	 * onBeforeRemove runs while the layer is still listed, its own listeners are dropped, and the
	 * removelayer event fires before layer.destroy runs. During destroy the event and the refresh
	 * are skipped.
	 */
	public boolean removeLayer(Layer layer, boolean draw) {
		if (_layers != null) {
			int layerIndex = this._layers.indexOf(layer);
			if (layerIndex >= 0) {
				layer.onBeforeRemove();
				layer.getEvents().unregisterAll();

				this._layers.remove(layerIndex);

				if (!_destroying) {
					Event ev = new Event("removelayer", layer);
					_events.trigger(ev);
				}
				
				layer.destroy();
				
				if(!this._destroying) {
					if (draw) {
						this.refreshMap();
					}
				}
				
				return true;
			}
		}

		return false;
	}
	
	public void removeMapTipVisible(MapTip mapTip) {
		if(_destroying)
			return;
		
		if (_mapTipVisibleList != null)
			_mapTipVisibleList.remove(mapTip);
	}
	
	public void removeOverlayedElement() {
		_overlayedElements--;
	}
	
	/**
	 * Decrements; only a decrement from 0 is clamped back to 0 and terminates the timer. Going
	 * from 1 to 0 leaves the timer running.
	 */
	public void removePendingLayerRequests() {
		if (_layers != null) {
			_pendingLayerRequests--;
			
			if(_pendingLayerRequests < 0) {
				_pendingLayerRequests = 0;
				
				if(_timeOutThread != null && !_timeOutThread.isTerminated())
					_timeOutThread.terminateThread();
			}
		}
	}
	
	/**
	 * Removes the entry at the same index from all three parallel lists.
	 */
	public void removeScaleLimit(Layer layer) {
		int iIndex = this._constrainedScaleLayerList.indexOf(layer.getName());
		if(iIndex != -1) {
			this._constrainedScaleLayerList.remove(iIndex);
			this._constrainedScaleLimitList.remove(iIndex);
			this._constrainedScaleExceededList.remove(iIndex);
		}
	}
	
	public void resetPendingLayerRequests() {
		_pendingLayerRequests = 0;
		
		if(_timeOutThread != null && !_timeOutThread.isTerminated())
			_timeOutThread.terminateThread();
	}
	
	/**
	 * Leaves _baseLayerToRestore, which restoreMapPropertiesFromGoogle clears itself after using
	 * it.
	 */
	public void resetRestoreValues() {
		this._resolutionListToRestore = null;
		this._projectionToRestore = null;
		
		this._maxExtentToRestore = null;
	}
	
	/**
	 * Updates the layout size and the extents and fires resize, but does not redraw; setWidth and
	 * setHeight redraw when the map is not loading. Candidate sizes are cleared even without a
	 * change. _mainView must carry RelativeLayout.LayoutParams.
	 */
	public void resize(int width, int height) {
		boolean refresh = false;
		
		if (width != this._width) {
			this._width = width;
			refresh = true;
		}
		if (height != this._height) {
			this._height = height;
			refresh = true;
		}
		if (refresh) {
			RelativeLayout.LayoutParams optionsContainer = (RelativeLayout.LayoutParams)_mainView.getLayoutParams();
			
			optionsContainer.height = _height;
			optionsContainer.width = _width;
			
			_mainView.setLayoutParams(optionsContainer);
			
			Event ev = new Event("resize");
			_events.trigger(ev);
			this.updateExtent();
		}
		
		this.clearCandidateSize();
	}
	
	/**
	 * Undoes changeMapPropertiesForGoogle. The center comes from the Google view when it has one,
	 * longitude as X. Projection, resolutions and max extent are put back only when the saved
	 * projection differs from the Google one; the center is then shifted into the max extent and
	 * moved to at the current level. The saved base layer is restored last and cleared.
	 */
	public void restoreMapPropertiesFromGoogle() {
		if (this.getCenter() != null && this.getZoomLvl() != -1) {
			LatLng latLng = this.getGoogleView().getCenter();
			Coordinates coords;
			
			if(latLng != null)
				coords = new Coordinates(latLng.longitude, latLng.latitude, this.getGoogleView().getGoogleLayerProjection());
			else
				coords = this.getCenter();
			
			if(this.getProjectionToRestore() != null && this.getProjectionToRestore().compareTo(this.getGoogleView().getGoogleLayerProjection()) != 0) {			
				this.changeProjection(this.getProjectionToRestore());
				
				this.restoreResolutions();
				
				// Gets the value saved on the way in, which is null if the map had no max extent
				// then.
				this.setMaxExtent(this._maxExtentToRestore);
				
				if(this.getMaxExtent() != null) {
					Extent viewExtent = this.calculateExtent(coords, this.getZoomLvl());
					
					Extent ex =  new Extent(this.getMaxExtent().getMinX(), this.getMaxExtent().getMinY(), this.getMaxExtent().getMaxX(), this.getMaxExtent().getMaxY(), this.getMaxExtent().getProjection());
					if(ex.getProjection().compareTo(viewExtent.getProjection()) != 0)
						ex.changeProjection(viewExtent.getProjection());
					if (!(ex.contains(viewExtent))) {
						double resX = coords.getX();
						double resY = coords.getY();
						if (viewExtent.getMinX() < ex.getMinX())
							resX += (ex.getMinX() - viewExtent.getMinX());
						if (viewExtent.getMinY() < ex.getMinY())
							resY += (ex.getMinY() - viewExtent.getMinY());
						if (viewExtent.getMaxX() > ex.getMaxX())
							resX -= (viewExtent.getMaxX() - ex.getMaxX());
						if (viewExtent.getMaxY() > ex.getMaxY())
							resY -= (viewExtent.getMaxY() - ex.getMaxY());
						
						coords.setX(resX);
						coords.setY(resY);
					}
				}
				
				// reloadLayers is raised for the moveTo only when the level differs from the one
				// recorded on the way in.
				if(this.oldZoom != this.getZoomLvl()) {
					this.setReloadLayers(true);
				}
				
				this.moveTo(coords, this.getZoomLvl());
				
				if(this.oldZoom != this.getZoomLvl()) {
					this.setReloadLayers(false);
				}

				this.oldZoom = null;
			}
		}
		
		// Needs a current base layer, since its name is read.
		if(this.getBaseLayerToRestore() != null && this.getBaseLayerToRestore().getName().compareTo(this._baseLayer.getName()) != 0) {
			this.setBaseLayer(this.getBaseLayerToRestore());
			this.setBaseLayerToRestore(null);
		}
	}
	
	public void restoreResolutions() {
		this.changeResolutions(this._resolutionListToRestore);
	}
	
	public void setBaseLayer(Layer baseLayer) {
		this._baseLayer = baseLayer;
	}

	public void setCandidateSize(int newHeight, int newWidth) {		
		_candidateHeight = newHeight;
		_candidateWidth = newWidth;
	}
	
	public void setClearOnRedraw(boolean value) {
		clearPanelOnRedraw = value;
	}
	
	public void setClosestResolution(boolean closestResolution) {
		this._closestResolution = closestResolution;
	}
	
	public void setDebugMode(boolean value) {
		this._debugMode = value;
	}
	
	public void setDisableHardwareAcceleration(boolean value) {
		this.disableHardwareAcceleration = value;
	}
	public void setDiscriminateFeaturesByGeometryOnDraw(boolean value) {
		this.discriminateFeaturesByGeometryOnDraw = value;
	}
	
	public void setDiscriminateFeaturesByGeometryOnTouch(boolean value) {
		this.discriminateFeaturesByGeometryOnTouch = value;
	}
	
	public void setDragging(boolean value) {
		this._dragging = value;
	}
	
	public void setErrorLoadingLayersMsg(String message) {
		_errorLoadingLayersMsg = message;
	}
	
	/**
	 * Moves to the extent's center at the level that fits it. The center is read before
	 * getZoomForExtent converts ex in place, so it stays in the extent's original projection until
	 * moveTo converts it.
	 */
	public void setExtent(Extent ex) {
		this.moveTo(ex.getCenter(), this.getZoomForExtent(ex));
	}
	
	/**
	 * Changes only the height; the extents are rebuilt and the map redrawn unless it is still
	 * loading.
	 */
	public void setHeight(int height) {
		if (height != this._height) {
			this._height = height;

			RelativeLayout.LayoutParams optionsContainer = (RelativeLayout.LayoutParams)this._mainView.getLayoutParams();

			optionsContainer.height = this._height;
			this._mainView.setLayoutParams(optionsContainer);

			Event ev = new Event("resize");
			this._events.trigger(ev);
			this.updateExtent();

			if (!this.isMapLoading()) {
				this.redraw();
			}
		}
		this.clearCandidateSize();
	}
	
	/**
	 * Terminates a running timer when timeouts were enabled, before changing the flag.
	 */
	public void setLoadTimeOutEnabled(boolean value) {
		if(_loadTimeOutEnabled && _timeOutThread != null && !_timeOutThread.isTerminated())
			_timeOutThread.terminateThread();
		
		_loadTimeOutEnabled = value;
	}
	
	/**
	 * A null resource clears the panel backgrounds by passing 0. The != compares Integer objects
	 * by identity, so an equal but distinct Integer still reapplies the backgrounds.
	 */
	public void setMapBackgroundResource(Integer resource) {
		if (resource != mapBackgroundResource) {			
			mapBackgroundResource = resource;
			if (bitmapScreenView != null)
				bitmapScreenView.setBackgroundResource(mapBackgroundResource != null ? mapBackgroundResource : 0);
			if (_screenCaptureView != null)
				_screenCaptureView.setBackgroundResource(mapBackgroundResource != null ? mapBackgroundResource : 0);
			this.mainPanel.setBackgroundResourceId(mapBackgroundResource);
		}
	}
	
	/**
	 * Tiling is applied only when tiledImage is true; passing false leaves a tiling set earlier in
	 * place.
	 */
	public void setMapBackgroundResource(Integer resource, boolean tiledImage) {
		if (resource != mapBackgroundResource) {			
			mapBackgroundResource = resource;
			if (bitmapScreenView != null) {
				bitmapScreenView.setBackgroundResource(mapBackgroundResource != null ? mapBackgroundResource : 0);
				if(tiledImage && resource != null)
					bitmapScreenView.setBackgroundRepeat();
			}
			if (_screenCaptureView != null) {
				_screenCaptureView.setBackgroundResource(mapBackgroundResource != null ? mapBackgroundResource : 0);
				if(tiledImage && resource != null)
					_screenCaptureView.setBackgroundRepeat();
			}
				
			this.mainPanel.setBackgroundResourceId(mapBackgroundResource);
			if(tiledImage)
				this.mainPanel.setBackgroundTiled(tiledImage);
		}
	}
	
	public void setMapLoading(boolean loading) {
		this._loading = loading;
	}
	
	public void setMapPanelHeight(int requestHeight) {
		RelativeLayout.LayoutParams options = (RelativeLayout.LayoutParams) mainPanel.getLayoutParams();
		options.height = requestHeight;
		mainPanel.setLayoutParams(options);
	}
	
	public void setMapPanelWidth(int requestWidth) {
		RelativeLayout.LayoutParams options = (RelativeLayout.LayoutParams) mainPanel.getLayoutParams();
		options.width = requestWidth;
		mainPanel.setLayoutParams(options);
	}
	
	public void setMapZooming(boolean zooming) {
		this._zooming = zooming;
	}
	
	public void setMaxExtent(Extent ex) {
		this._maxExtent = ex;
	}
	
	/**
	 * A null definition restores LESS_DIFFERENCE.
	 */
	public void setNearestZoomDefinition(NearestZoomDefinitionType definition) {
		this.nearestZoomDefinition = definition == null ? NearestZoomDefinitionType.LESS_DIFFERENCE : definition;
	}
	
	/**
	 * Changes only the count; the resolution list is rebuilt only by a later _generateResList or
	 * similar call.
	 */
	public void setNumZoomLevels(int numZoomLvl) {
		_numZoomLvls = numZoomLvl;
	}
	
	/**
	 * Each value must be a Boolean: another type throws ClassCastException, which is logged and
	 * skips the remaining options.
	 */
	public void setOptions(NameValueList opts) {
		if(opts != null) {
			try {
				if (opts.getValue("discriminateFeaturesByGeometryOnDraw") != null)
					this.setDiscriminateFeaturesByGeometryOnDraw((Boolean)opts.getValue("discriminateFeaturesByGeometryOnDraw"));
				if (opts.getValue("discriminateFeaturesByGeometryOnTouch") != null)
					this.setDiscriminateFeaturesByGeometryOnTouch((Boolean)opts.getValue("discriminateFeaturesByGeometryOnTouch"));
				if (opts.getValue("disableHardwareAcceleration") != null)
					this.setDisableHardwareAcceleration((Boolean)opts.getValue("disableHardwareAcceleration"));
			}
			catch (Exception e) {
				Log.e("[Map]", "Error en la definici\ufffdn de opciones del mapa:\n" + (e.getMessage() != null ? e.getMessage() : e.toString()));
			}
		}
	}
	
	/**
	 * Out-of-range positions leave the selection unchanged; no coordinates or layers are
	 * reprojected.
	 */
	public void setProjectionFromList(int position) {
		if(position >= 0 && position < this.supportedProjectionList.size())
			selectedProjection = position;
	}
	
	/**
	 * An unknown name leaves the selection unchanged; nothing is reprojected.
	 */
	public void setProjectionFromList(String projection) {
		int position = this.supportedProjectionList.indexOf(projection);
		if(position >= 0)
			selectedProjection = position;
	}
	
	public void setReloadLayers(boolean reloadLayers) {
		this.reloadLayers = reloadLayers;
	}
	
	/**
	 * Keeps the caller's list and sorts it in place from largest to smallest, so [1, 4, 2] becomes
	 * [4, 2, 1]. zoomLvl is not adjusted and may now name another resolution or lie past the end.
	 */
	public void setResolutions(ArrayList<Double> resolutions) {
		Comparator<Double> cmto = Collections.reverseOrder();
		
		this._resolutionList = resolutions;
		
		Collections.sort(resolutions, cmto);	
		
		this._numZoomLvls = this._resolutionList.size();
	}
	
	public void setShowErrorLoadingMsg(boolean show) {
		_showErrorLoadingMsg = show;
	}
	
	/**
	 * Uses the given list object; the first entry is selected, or -1 when empty, which makes
	 * getProjection throw.
	 */
	public void setSupportedProjectionList(ArrayList<String> projections) {
		this.supportedProjectionList = projections;
		
		if(this.supportedProjectionList.size() > 0)
			this.selectedProjection = 0;
		else
			this.selectedProjection = -1;
	}
	
	/**
	 * An out-of-range index selects -1 rather than keeping the previous selection.
	 */
	public void setSupportedProjectionList(ArrayList<String> projections, int selectedProjection) {
		this.supportedProjectionList = projections;
		
		if(selectedProjection >= 0 && selectedProjection < this.supportedProjectionList.size())
			this.selectedProjection = selectedProjection;
		else
			this.selectedProjection = -1;
	}
	
	public void setTimeOut(int timeOutLimit) {
		_timeOut = timeOutLimit;
	}
	
	public void setTouchMoveDelayMinTime(long value) {
		_touchMoveDelayMinTime = value;
	}
	public void setTouchingFeaturesEnabledValue(boolean value) {
		this._touchingFeaturesEnabled = value;
	}
	
	public void setUpdateTilesOnScreenCaptureView(boolean value) {
		this.updateTilesOnScreenCaptureView = value;
	}
	
	/**
	 * Unlike setHeight this recomputes only _extent, not _maxPanExtent, then redraws unless
	 * loading.
	 */
	public void setWidth(int width) {
		RelativeLayout.LayoutParams optionsContainer;
		boolean refresh = false;

		if (width != this._width) {
			this._width = width;
			refresh = true;
		}
		if (refresh) {
			
			optionsContainer = (RelativeLayout.LayoutParams)_mainView.getLayoutParams();
			
			optionsContainer.width = _width;
			
			_mainView.setLayoutParams(optionsContainer);
			
			Event ev = new Event("resize");
			_events.trigger(ev);
			this.updateMapExtent();
			if (!this.isMapLoading()) {
				this.redraw();
				
			}
		}
		
		this.clearCandidateSize();
	}

	/**
	 * Replaces any previous message. It is drawn 10 pixels from the left and 20 above mid-height,
	 * and is removed after _messageTime milliseconds: a daemon thread waits, then the main thread,
	 * which draws the list, removes whichever message is current at that moment, unless the map
	 * has been destroyed.
	 */
	public void showMessage(String text) {
		if(_message != null)
			_graphicObjectList.remove(_message);
		
		// On a view 400 pixels high the text is placed at y 180.
		_message = new TextGraphicObject(text, 10, (this.getHeight() / 2) - 20);
		_graphicObjectList.add(_message);
		
		Thread messageTimeOut = new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(_messageTime);
				}
				catch (Exception e) {
				}
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (_graphicObjectList != null)
							_graphicObjectList.remove(_message);
					}
				});
			}
		};
		messageTimeOut.setDaemon(true);
		messageTimeOut.start();
	}
	
	/**
	 * _extent is rebuilt first because updateMaxPanExtent reads it through getExtent.
	 */
	public void updateExtent() {
		this.updateMapExtent();
		
		this.updateMaxPanExtent();
	}
	/**
	 * Recomputes _extent from _center, the resolution at zoomLvl and the view size, converting the
	 * center in place to the map projection. Center (0, 0), resolution 0.5 and 400 x 200 pixels
	 * give (-100, -50) to (100, 50). With no center or an invalid zoomLvl the cached extent,
	 * possibly null, is returned unchanged.
	 */
	public Extent updateMapExtent() {
		Coordinates mapCenter = this.getCenter();
		Extent toReturn = _extent;

		if (mapCenter != null) {
			if(this.getProjection().compareTo(mapCenter.getProjection()) != 0) {
				mapCenter.changeProjection(this.getProjection());
			}
			
			if (this._resolutionList.size() > 0 && this._resolutionList.size() > zoomLvl && zoomLvl >= 0) {
				double resolution = this._resolutionList.get(zoomLvl);
		
				double moduleX = 0;
				// getWidth returns 0 only when panel, layout and container all report 0; a
				// positive candidate width then stands in.
				if(this.getWidth() == 0 && this.getCandidateWidth() > 0)
					moduleX = this.getCandidateWidth();
				else 
					moduleX = this.getWidth();
				
				double moduleY = 0;
				if(this.getHeight() == 0 && this.getCandidateHeight() > 0)
					moduleY = this.getCandidateHeight();
				else 
					moduleY = this.getHeight();
				
				double xMax, xMin, yMin, yMax;
				xMin = mapCenter.getX() - ((resolution * moduleX) / 2);
				xMax = mapCenter.getX() + ((resolution * moduleX) / 2);
				yMin = mapCenter.getY() - ((resolution * moduleY) / 2);
				yMax = mapCenter.getY() + ((resolution * moduleY) / 2);
				
				if (toReturn != null) {
					toReturn.setValues(xMin, yMin, xMax, yMax, this.getProjection());
				} 
				else {
					toReturn = new Extent(xMin, yMin, xMax, yMax, this.getProjection());
					_extent = toReturn;
				}
			}
		}
		
		return toReturn;
	}
	/**
	 * Needs a non-null extent. The extent (-100, -50) to (100, 50) gives (-300, -150) to (300,
	 * 150).
	 */
	public Extent updateMaxPanExtent() {
		Extent toReturn = this.getExtent();
		Extent maxPanExtent = this._maxPanExtent;
		
		// The pan area extends the current extent by its own size on every side
		if(maxPanExtent == null) {
			maxPanExtent = new Extent(toReturn.getMinX() - toReturn.getWidth(), toReturn.getMinY() - toReturn.getHeight(), 
					toReturn.getMaxX() + toReturn.getWidth(), toReturn.getMaxY() + toReturn.getHeight(), toReturn.getProjection());
			this._maxPanExtent = maxPanExtent;
		}
		else {
			maxPanExtent.setValues(toReturn.getMinX() - toReturn.getWidth(), toReturn.getMinY() - toReturn.getHeight(), 
					toReturn.getMaxX() + toReturn.getWidth(), toReturn.getMaxY() + toReturn.getHeight(), toReturn.getProjection());
		}
		
		return maxPanExtent;
	}

	/**
	 * Changes only the zoom around the current center, and does nothing when the clamped level
	 * equals the current one. Otherwise the center is shifted so the new view fits the max extent,
	 * the Google view is recentered when visible, the extents are rebuilt and the map redrawn;
	 * zoomchangedout fires before the redraw, zoomchangedin after it, then zoomchanged and
	 * zoomextentchanged.
	 */
	public void zoomTo(int zoom) {
		int previousZoom = this.getZoomLvl();
		this._setZoomLvl(zoom);
		int hasZoomedTo = previousZoom - this.getZoomLvl();

		if (previousZoom != this.getZoomLvl()) {
			if(this._maxExtent != null) {
				// Needs _center; calculateExtent converts it in place to the map projection when
				// they differ.
				Extent viewExtent = this.calculateExtent(this._center, this.getZoomLvl());
				
				Extent ex =  new Extent(
						this._maxExtent.getMinX(), 
						this._maxExtent.getMinY(), 
						this._maxExtent.getMaxX(), 
						this._maxExtent.getMaxY(), 
						this._maxExtent.getProjection());
				if(ex.getProjection().compareTo(viewExtent.getProjection()) != 0)
					ex.changeProjection(viewExtent.getProjection());
				if (!(ex.contains(viewExtent))) {
					double resX = this._center.getX();
					double resY = this._center.getY();
					if (viewExtent.getMinX() < ex.getMinX())
						resX += (ex.getMinX() - viewExtent.getMinX());
					if (viewExtent.getMinY() < ex.getMinY())
						resY += (ex.getMinY() - viewExtent.getMinY());
					if (viewExtent.getMaxX() > ex.getMaxX())
						resX -= (viewExtent.getMaxX() - ex.getMaxX());
					if (viewExtent.getMaxY() > ex.getMaxY())
						resY -= (viewExtent.getMaxY() - ex.getMaxY());
					
					// The two-argument setValues keeps _center's projection.
					this._center.setValues(resX, resY);
					
					if (this.googleMapsViewVisible()) {
						LatLng toConvert;
						
						Coordinates newCoord = new Coordinates(this._center.getX(), this._center.getY(), this._center.getProjection());
						if(newCoord.getProjection().compareTo(this.getGoogleView().getGoogleLayerProjection()) == 0) {
							toConvert = new LatLng(newCoord.getY(), newCoord.getX());
						}
						else {
							newCoord.changeProjection(this.getGoogleView().getGoogleLayerProjection());
							
							toConvert = new LatLng(newCoord.getY(), newCoord.getX());
						}
						
						this.getGoogleView().setCenter(toConvert);
					}
				}
			}
		
			this.updateExtent();
			
			this._zoomChanged = true;
			if (hasZoomedTo > 0) {
				Event ev = new Event("zoomchangedout");
				this._events.trigger(ev);
				this.checkScaleConstraints();
			}
			this.redraw();
			if (hasZoomedTo < 0) {
				Event ev = new Event("zoomchangedin");
				this._events.trigger(ev);
				this.checkScaleConstraints();
			}
			Event event = new Event("zoomchanged");
			this._events.trigger(event);
			
			Event ev = new Event("zoomextentchanged", this.getExtent());
			this._events.trigger(ev);
			
			this._zoomChanged = false;
		}
	}
}
