/*
 * Abstract map controller for a route screen. The constructor builds a drawn-features layer, the
 * draw, move, distance and area controls, and the selection strategy. activateTool and
 * deactivateTool switch one editing or measuring mode at a time. Plot or enclosure polygons for
 * the visible extent are fetched through asynchronous geo queries, turned into features by
 * processPlotsResponse, and added through getOrCreateVectorLayer. styleHandler and
 * refreshPointAndLineStyles resize markers and line widths as the map resolution changes, and
 * saveMovedFeatures writes moved points back into the plot and route tables. Shared state such as
 * toolActive, requestId, requestedExtent and coordinatesByFeatureId links these paths, and most
 * styling and loading paths call appInterface, so it must be set before layers load or styles
 * refresh.
 */
package app.location2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.location.Location;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import app.ui.DataLoadCallback;
import app.ui.DataLoadCallbackCopy;
import app.ui.DialogUtils;
import app.ui.MapUtils;

import app.mapinfo.presenter.AsyncRequestTask;
import app.mapinfo.presenter.GeoQueryTask;

import app.util.StringUtils;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.CustomFeature;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Facade;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.Geometry;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.NameValueList;
import com.android.gsl_map_lib.Strategy;
import com.android.gsl_map_lib.control.DrawFeatures;
import com.android.gsl_map_lib.control.MeasureArea;
import com.android.gsl_map_lib.control.MeasureDistance;
import com.android.gsl_map_lib.control.MoveFeature;
import com.android.gsl_map_lib.control.ViewSelector;
import com.android.gsl_map_lib.format.CustomGeoJSON;
import com.android.gsl_map_lib.format.GeoJSON;
import com.android.gsl_map_lib.geometry.CustomPolygon;
import com.android.gsl_map_lib.geometry.LinearRing;
import com.android.gsl_map_lib.geometry.MultiPolygon;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.geometry.Polygon;
import com.android.gsl_map_lib.graphicobject.Marker;
import com.android.gsl_map_lib.layer.CustomVector;
import com.android.gsl_map_lib.layer.Image;
import com.android.gsl_map_lib.layer.Vector;
import com.android.gsl_map_lib.strategy.SelectExcludingFeatures;
import com.android.gsl_map_lib.strategy.SelectFeatures;
import com.sylerio.plaguemanagement.Application;
import com.sylerio.plaguemanagement.ApplicationBase;
import com.sylerio.plaguemanagement.RouteMapBase;
import com.sylerio.plaguemanagement.model.entities.Crop;
import com.sylerio.plaguemanagement.model.entities.MapImage;
import com.sylerio.plaguemanagement.model.entities.Plot;
import com.sylerio.plaguemanagement.model.entities.Route;
import com.sylerio.plaguemanagement.xarxaficat.R;
import com.rennera.ada.Entity;
import com.rennera.ada.ObjectSet;
import com.rennera.ada.exceptions.AdaFrameworkException;
import com.rennera.ada.q.Select;
import com.rennera.ada.q.Update;

import geojson.FeatureCollection;
import geojson.GeoJSONObject;
import geojson.GeoJSONParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Every member is public, so host screens and helpers such as SelectionMoveFeature and
 * MarkerLoadTask, which receive this controller, can read and change its state directly.
 */
public abstract class RouteMapController {

	/**
	 * Every map, layer and event call made by this class goes through this facade.
	 */
	public Facade facade;

	/**
	 * Base layer selectors; setBaseLayer activates one of them.
	 */
	public ViewSelector normalViewSelector;
	public ViewSelector googleViewSelector;
	/**
	 * Not assigned here, so it stays null until set from outside. requestPlotsForExtent compares a
	 * layer with plotsLayer by identity to choose the plots query; any other layer gets the
	 * enclosures query.
	 */
	public CustomVector plotsLayer;
	public CustomVector enclosuresLayer;

	/**
	 * Host callbacks for bitmaps, icon factories, base layer type and activity references; the
	 * style handler and loading code dereference it without a null check.
	 */
	public AppInterface appInterface;

	/**
	 * Set by loadRouteFeatures; while null, getRouteLayerName falls back to the route layer name
	 * resource.
	 */
	public String routeLayerName = null;

	public ActionListener genericActionListener;
	/**
	 * The outstanding geo query. It is closed before a new one starts and set to null when a
	 * response, a failure or a load error arrives.
	 */
	public AsyncRequestTask loadTask;

	//Layer of the last extent request
	public Layer lastExtentLayer;
	//Last requested extent
	public Extent requestedExtent;

	//Keys of the plot features already added
	public List<String> addedPlotKeys;

	/**
	 * Keeps setMapEventsEnabled idempotent, so mapEventListener is registered at most once for
	 * each event name.
	 */
	public boolean eventsRegistered = false;

	/**
	 * The "feature_index" attribute of the feature last selected through the excluding strategy,
	 * or -1 when that feature had none.
	 */
	public int selectedFeatureIndex = -1;

	/**
	 * Read by the selection strategy and by getFeatureStyleType, so it changes both what can be
	 * selected and how temporary points are styled.
	 */
	public ToolType toolActive = ToolType.NONE;

	/**
	 * Filled by computeResolutions after an offline image is placed; null until then.
	 */
	public ArrayList<Double> resolutions = null;
	
	/**
	 * Draw control for new points. Its features go into drawnFeaturesLayer, which
	 * getOrCreateVectorLayer keeps as the last layer.
	 */
	public DrawFeatures drawFeatures = null;
	public Vector drawnFeaturesLayer = null;
	public MoveFeature moveFeatureControl = null;

	public MeasureDistance measureDistanceControl = null;
	public MeasureArea measureAreaControl = null;

	/**
	 * Created on the first updateUserLocation call and reused afterwards.
	 */
	public UserLocationOverlay userLocationOverlay;
	/**
	 * When set, moved points are written into this route's plot list and the route row is marked
	 * modified; when null, plots are looked up by id and edits need editingEnabled.
	 */
	public Route route = null;
	/**
	 * Coordinates of each feature before it was moved, keyed by feature id. saveMovedFeatures
	 * compares them with the current geometry and always clears the map at the end.
	 */
	public HashMap<String, Coordinates> coordinatesByFeatureId = new HashMap<String, Coordinates>();
	/**
	 * Incremented once for each point feature when features are indexed; loadRouteFeatures
	 * overwrites it with the total feature count when there is no route.
	 */
	public int changedFeatureCount = 0;
	/**
	 * Default strategy added to every vector layer created by getOrCreateVectorLayer when no
	 * strategy is passed.
	 */
	public Strategy selectStrategy = null;

	/**
	 * Scale limits handed to every CustomFeature that addPlotFeaturesFromJson creates.
	 */
	public Double googleMaxScale;
	public Double normalMaxScale;
	/**
	 * When true, custom polygons of layers with an app interface are handed to appInterface for
	 * drawing.
	 */
	public boolean customPolygonRendering = false;

	/**
	 * At most one tool is active; activateTool sets the value and deactivateTool resets it to
	 * NONE.
	 */
	public enum ToolType {
		NONE,
		CREATEPOINT,
		MOVEPOINT,
		ERASEPOINT,
		MEASURE_DISTANCE,
		MEASURE_AREA
	}

	/**
	 * Chooses both the selector that setBaseLayer activates and which resolution lists the resize
	 * code reads.
	 */
	public enum BaseLayerType {
		NORMAL,
		GOOGLE,
		GOOGLE_HYBRID
	}

	/**
	 * These resource strings serve both as feature attribute names and as style type names
	 * returned by getFeatureStyleType.
	 */
	public String halfMeasuredType;
	public String measuredType;
	public String historyType;
	public String cropFilterName;
	public String measurementCounterName;

	/**
	 * Only consulted by updatePlotLocation when no route is loaded.
	 */
	public boolean editingEnabled;

	/**
	 * Fractions of the extent size. setLayerVisible grows the map extent by extentAdjustment, and
	 * requestPlotsForExtent grows the result again by extentOffset. For example, with 0.1 and 0.5
	 * and a 100-wide extent from 0, the first step gives -10 to 110 and the second gives -70 to
	 * 170.
	 */
	public double extentAdjustment = 0;
	public double extentOffset = 0;

	/**
	 * Fallback anchors used when the icon factory gives no marker position.
	 */
	public String defaultMarkerPosition = "TOP";
	public String defaultMarkerPositionSelected = "TOP";

	/**
	 * False from the start of a request until processPlotsResponse adds features. Only a loaded
	 * extent lets requestPlotsForExtent skip a new query.
	 */
	public boolean extentLoaded = false;

	/**
	 * Millisecond timestamp of the current request, or -1 when none is pending. Callbacks ignore
	 * any operation id that differs, so late answers to replaced requests are dropped.
	 */
	public long requestId = -1;
	public Date lastRequestDate;

	public RouteMapController(Facade mapFacade, ViewSelector normalViewSelector
			,ViewSelector googleViewSelector)
	{
		// With no strategy type, the other constructor falls back to a plain SelectFeatures
		// strategy.
		this(mapFacade, normalViewSelector, googleViewSelector, null);
	}

	public RouteMapController(Facade mapFacade, ViewSelector normalViewSelector
			,ViewSelector googleViewSelector, SelectType selectStrategyType)
	{
		// The config values are read before the controls are built. The drawn-features layer is
		// added here, before any vector layer from getOrCreateVectorLayer, and each new layer
		// moves it back to the last position.
		facade = mapFacade;

		this.normalViewSelector = normalViewSelector;
		this.googleViewSelector = googleViewSelector;

		final Context context = mapFacade.getMap().getContext();

		customPolygonRendering = context.getResources().getBoolean(R.bool.config_enable_custom_polygon_rendering);

		// These strings must parse as doubles; otherwise Double.parseDouble throws and
		// construction fails.
		googleMaxScale = Double.parseDouble(ApplicationBase.getAppContext().getString(R.string.config_max_scale_google_custom_feature));
		normalMaxScale = Double.parseDouble(ApplicationBase.getAppContext().getString(R.string.config_max_scale_normal_custom_feature));

		halfMeasuredType = context.getResources().getString(R.string.constant_wmsclient_geoJSONStringTypeHalfMeasured);
		measuredType = context.getResources().getString(R.string.constant_wmsclient_geoJSONStringTypeMeasured);
		historyType = context.getString(R.string.constant_wmsclient_geoJSONStringTypeHistory);
		cropFilterName = context.getString(R.string.crop_filter_name);
		measurementCounterName = context.getString(R.string.constant_wmsclient_geoJSONStringMeasurementCounter);

		final String tipoInfo = context.getString(R.string.constant_wmsclient_geoJSONStringTypeGeneric);
		final String tipoInfoSecundario = context.getString(R.string.constant_wmsclient_geoJSONStringTypeGeneric);

		// Both extent factors come from string resources, so a non-numeric value throws
		// NumberFormatException here.
		extentAdjustment = Double.parseDouble(context.getResources()
				.getString(R.string.config_plots_request_extent_adjustment));

		extentOffset = Double.parseDouble(context.getResources()
				.getString(R.string.config_plots_request_extent_offset));

		String strDrawnFeatures = StringUtils.getString(mapFacade, R.string.constant_wmsclient_drawn_features_layer_name);
		drawnFeaturesLayer = new Vector(strDrawnFeatures);
		mapFacade.getMap().addLayer(drawnFeaturesLayer);

		// The drawn layer shares the route style handler, so newly drawn points are resized on
		// zoom the same way as route points.
		drawnFeaturesLayer.setStyleHandler(styleHandler);

		drawFeatures = new DrawFeatures(drawnFeaturesLayer, true, false);
		drawFeatures.setIgnoreFeatureTaps(true);
		mapFacade.getMap().addControl(drawFeatures);

		// Every feature drawn with the control gets its type attribute overwritten with the
		// new-point type value, which is how the style code tells these points apart.
		drawFeatures.setOverrideFeatureAttributes(true);
		drawFeatures.setFeatureAttribute(context.getString(R.string.constant_wmsclient_geoJSONStringType), context.getString(R.string.constant_wmsclient_geoJSONStringTypePoiNew));

		// The move control is given this controller, so it can reach the controller's shared
		// state.
		moveFeatureControl = new SelectionMoveFeature(this, false);
		
		mapFacade.getMap().addControl(moveFeatureControl);

		// The distance line is drawn anti-aliased with round caps and a 5 px stroke in the measure
		// colour.
		Paint distanceLinePaint = new Paint();
		distanceLinePaint.setAntiAlias(true);
		distanceLinePaint.setColor(facade.getMap().getContext().getResources().getColor(R.color.map_measure_control_color ));
		distanceLinePaint.setStrokeCap(Cap.ROUND);
		distanceLinePaint.setStrokeWidth(5f);
		
		// The vertex paint comes from createMeasurePaint, which is public and not final, so a
		// subclass can override it.
		Paint distanceCirclePaint = createMeasurePaint();

		measureDistanceControl = new MeasureDistance(false, distanceLinePaint, distanceCirclePaint);		
		mapFacade.getMap().addControl(measureDistanceControl);

		Paint areaLinePaint = new Paint();
		areaLinePaint.setAntiAlias(true);
		// The area is filled with the measure colour at alpha 125 of 255, about half transparent,
		// so the map stays visible under it.
		areaLinePaint.setStyle(Style.FILL);
		areaLinePaint.setColor(facade.getMap().getContext().getResources().getColor(R.color.map_measure_control_color ));
		areaLinePaint.setAlpha(125);
		areaLinePaint.setStrokeCap(Cap.ROUND);
		areaLinePaint.setStrokeWidth(5f);

		Paint areaCirclePaint = createMeasurePaint();
		
		measureAreaControl = new MeasureArea(false, areaLinePaint, areaCirclePaint );
		mapFacade.getMap().addControl(measureAreaControl);

		// The choice of strategy changes how taps select features on every layer created later
		// with the default strategy.
		if (selectStrategyType == null) {
			selectStrategy = new SelectFeatures(true);
		} else {
			switch (selectStrategyType) {
			case SelectFeatures:
				selectStrategy = new SelectFeatures(true);
				break;
			case SelectExcludingFeatures:


				// This excluding strategy replaces the library's selection step so that it can
				// honour the active tool, toggle off a feature that is tapped again, and record
				// the selected feature's index.
				selectStrategy = new SelectExcludingFeatures(true, true, true)
				{
					@Override
					public void _selectFeature(Feature feature) {
						final String id = feature.getId();						
						boolean sameFeature = false;

						int numberOfLayers = this._layers.size();

						//While erasing or moving points only temporary points can be selected.
						if (!RouteMapController.this.isTemporaryId(id) && (RouteMapController.this.getToolActive() == ToolType.ERASEPOINT
								|| RouteMapController.this.getToolActive() == ToolType.MOVEPOINT))
						{
							return;
						}

						for (int i = 0; i < numberOfLayers; i++) {
							Layer layer = this._layers.get(i);

							// Only layers whose type string is "Vector" are cleared; other layers
							// keep their selection.
							if(layer.getType().compareTo("Vector")==0){
								// Without unselectAlreadySelected, the library flags decide
								// whether only features sharing the tapped id or all features of
								// the layer are unselected.
								if (!this.unselectAlreadySelected){
									if (!this.unselectAllFeatures){
										((Vector)layer).unselectFeatures(id);
									}
									else{
										((Vector)layer).unselectFeatures();
									}
								} else {
									Vector routeLayer = (Vector)layer;
									int indexFeature=0;
									int numberOfFeatures = routeLayer.getNumFeatures();

									// Every selected feature is unselected. If one of them is the
									// tapped feature, the tap only removes the selection.
									while (indexFeature < numberOfFeatures){
										Feature item = routeLayer.getFeature(indexFeature);
										if (item.isSelected()){
											if (item.getId().compareTo(id) == 0) {
												sameFeature = true;
											}
											item.unselect();
										}
										indexFeature++;
									}
								}
							}
						}
						// For example, tapping a selected plot a second time leaves nothing
						// selected, and tapping another plot moves the selection to it.
						if (!sameFeature) {
							feature.select();
							// The index comes from the "feature_index" attribute set while loading
							// or indexing; features without it give -1.
							Integer featureIndex = (Integer)feature.getAttributeValue("feature_index");
							RouteMapController.this.selectedFeatureIndex = featureIndex != null ? featureIndex : -1;
							// The selection event is fired on the map after selectedFeatureIndex
							// is updated, so listeners can read the new index.
							feature.getLayer().getMap().getEvents().trigger(new Event("featureselected", feature));
						}
					}
				};				

				break;            
			default:
				selectStrategy = new SelectFeatures(true);
			}
		}	

	}

	/**
	 * Returns the same line width list for every controller and layer.
	 */
	public static int getLineResizeSizeArrayId(RouteMapController controller, String layerName) {
		return R.array.map_line_resize_size_list;
	}

	/**
	 * -1 tells the style handler to leave touch tolerance unchanged on the user location layer;
	 * other layers use the point tolerance list.
	 */
	public static int getTouchToleranceArrayId(RouteMapController controller, String layerName) {
		return layerName != null && layerName.equals("userLocation") ? -1
				: R.array.map_point_touch_tolerance_list;
	}

	/**
	 * Maptips are turned off and current selections cleared on the route, plots and enclosures
	 * layers, so no tip is left open while a tool is in use. Missing layers are skipped.
	 */
	public void activateTool(ToolType eventType, ImageView pushedButton, MarkerIconFactory iconFactory) {

		//Disable maptips while on tools.
		Vector layer = (Vector)facade.getMap().getLayerByName(getRouteLayerName());

		if (layer != null) {
			layer.unselectFeatures();
			layer.enableShowMaptip(false);
		}
		if (plotsLayer != null) {
			plotsLayer.unselectFeatures();
			plotsLayer.enableShowMaptip(false);
		}
		if (enclosuresLayer != null) {
			enclosuresLayer.unselectFeatures();
			enclosuresLayer.enableShowMaptip(false);
		}
		if (pushedButton != null) {
			pushedButton.setSelected(true);
		}					
		// Set before any control is activated or styles are refreshed, because getFeatureStyleType
		// and the selection strategy read the current tool.
		this.toolActive = eventType;

		boolean hideTextInfoViews = false;
		Context context = null;
		if (pushedButton != null) {
			// The pushed button's context is used when there is one; otherwise the map's context
			// shows the tool messages.
			context = pushedButton.getContext();
		} else {
			context = getMapFacade().getMap().getContext();
		}
		
		switch(eventType)
		{
		// Selection is turned off on all three layers so that taps reach the draw control instead
		// of selecting features.
		case CREATEPOINT:					
			if (layer != null) {
				layer.enableFeatureSelection(false);
			}
			if (plotsLayer != null) {
				plotsLayer.enableFeatureSelection(false);
			}
			if (enclosuresLayer != null) {
				enclosuresLayer.enableFeatureSelection(false);
			}				
			drawFeatures.activate();
			
			DialogUtils.showToast(null, null, null);					
			break;

		// Selection stays enabled in move mode, because a temporary point has to be tapped first;
		// the selection strategy limits which points can be picked.
		case MOVEPOINT:
			moveFeatureControl.activate();
			
			DialogUtils.showToast(null, null, null);
			hideTextInfoViews = true;
			break;

		// Erase mode only changes the state and styles here; the actual removal is handled
		// elsewhere, using the selection limited to temporary points.
		case ERASEPOINT:
			DialogUtils.showToast(null, null, null);
			hideTextInfoViews = true;
			break;

		// Both measuring tools turn off feature selection so taps on features go to the measure
		// control.
		case MEASURE_DISTANCE:
			if (layer != null) {
				layer.enableFeatureSelection(false);
			}
			if (plotsLayer != null) {
				plotsLayer.enableFeatureSelection(false);
			}
			if (enclosuresLayer != null) {
				enclosuresLayer.enableFeatureSelection(false);
			}
			measureDistanceControl.activate();

			DialogUtils.showToast(context, context.getString(R.string.measure_distance_tool_active_msg), Toast.LENGTH_LONG); 
						
			hideTextInfoViews = true;
			break;

		case MEASURE_AREA:
			if (layer != null) {
				layer.enableFeatureSelection(false);
			}
			if (plotsLayer != null) {
				plotsLayer.enableFeatureSelection(false);
			}
			if (enclosuresLayer != null) {
				enclosuresLayer.enableFeatureSelection(false);
			}
			measureAreaControl.activate();

			DialogUtils.showToast(context, context.getString(R.string.measure_area_tool_active_msg), Toast.LENGTH_LONG);
			hideTextInfoViews = true;
			break;

		default:
		}

		// The route styles are rebuilt with forceRefresh true, because the tool now changes which
		// type getFeatureStyleType gives temporary points, even when the marker size has not
		// changed.
		if (hideTextInfoViews && iconFactory != null) {
			refreshPointAndLineStyles(getRouteLayerName(), false, iconFactory, true);
		}
	}
		
	/**
	 * Undoes activateTool for the given tool, which should be the one that was activated, since
	 * toolActive is not checked. Maptips come back on for all three layers.
	 */
	public void deactivateTool(ToolType toolType, ImageView pushedButton, MarkerIconFactory iconFactory) {
		Vector layer = (Vector)facade.getMap().getLayerByName(getRouteLayerName());

		if (layer != null) {
			layer.enableShowMaptip(true);
		}
		if (plotsLayer != null) {
			plotsLayer.enableShowMaptip(true);
		}
		if (enclosuresLayer != null) {
			enclosuresLayer.enableShowMaptip(true);
		}

		DialogUtils.showToast(null, null, null);
		boolean refreshPointAndLineStyles = false;

		// Selection is re-enabled only for the tools that turned it off on activation. Move and
		// erase never disabled it, and the default branch, which covers NONE, re-enables it
		// anyway.
		switch(toolType)
		{
		case CREATEPOINT:
			if (layer != null) {
				layer.enableFeatureSelection(true);
			}
			if (plotsLayer != null) {
				plotsLayer.enableFeatureSelection(true);
			}
			if (enclosuresLayer != null) {
				enclosuresLayer.enableFeatureSelection(true);
			}
			drawFeatures.deactivate();
			break;

		case MOVEPOINT:
			moveFeatureControl.deactivate();
			refreshPointAndLineStyles = true;
			break;

		case ERASEPOINT:
			refreshPointAndLineStyles = true;
			break;

		case MEASURE_AREA:
			if (layer != null) {
				layer.enableFeatureSelection(true);
			}
			if (plotsLayer != null) {
				plotsLayer.enableFeatureSelection(true);
			}
			if (enclosuresLayer != null) {
				enclosuresLayer.enableFeatureSelection(true);
			}
			measureAreaControl.deactivate();
			break;

		case MEASURE_DISTANCE:
			if (layer != null) {
				layer.enableFeatureSelection(true);
			}
			if (plotsLayer != null) {
				plotsLayer.enableFeatureSelection(true);
			}
			if (enclosuresLayer != null) {
				enclosuresLayer.enableFeatureSelection(true);
			}
			measureDistanceControl.deactivate();
			break;

		default:
			if (layer != null) {
				layer.enableFeatureSelection(true);
			}
			if (plotsLayer != null) {
				plotsLayer.enableFeatureSelection(true);
			}
			if (enclosuresLayer != null) {
				enclosuresLayer.enableFeatureSelection(true);
			}
		}

		if (pushedButton != null) {
			pushedButton.setSelected(false);
		}					
		// The tool is reset before the refresh below, so temporary points go back to their normal
		// style.
		this.toolActive = ToolType.NONE;					

		if (refreshPointAndLineStyles && iconFactory != null) {
			refreshPointAndLineStyles(getRouteLayerName(), false, iconFactory, true);
		}
	}
		
	/**
	 * When the map's context is a RouteMapBase activity, the move is posted to its UI thread. For
	 * any other context, the map moves at once on the calling thread.
	 */
	public void setMapCoordinates(final double centerx, final double centery, final String epsg, final int zoomLvl)
	{	
		Context mapActivity = null;

		if(getMapFacade().getMap().getContext() instanceof RouteMapBase)
		{
			mapActivity = ((RouteMapBase) getMapFacade().getMap().getContext());
		}

		if(mapActivity==null)
		{
			moveMapTo(centerx, centery, epsg, zoomLvl);
		}
		else
		{
			((RouteMapBase)getMapFacade().getMap().getContext()).runOnUiThread(new Runnable()
			{	
				@Override
				public void run() {
					moveMapTo(centerx, centery, epsg, zoomLvl);
				}
			});
		}
	}

	/**
	 * Stores the route layer name and adds the features, replacing any existing ones. With a route
	 * loaded, every feature gets its "feature_index" and each point adds one to
	 * changedFeatureCount. Without a route, the indices are rebuilt and the counter becomes the
	 * layer's total feature count.
	 */
	public void loadRouteFeatures(final String name, ArrayList<Feature> features)
	{
		routeLayerName = name.toString();
		final CustomVector layer = (CustomVector) getOrCreateVectorLayer(name, features, true,false, true, null);

		// A null layer means getOrCreateVectorLayer failed and logged the error, so nothing else
		// is indexed.
		if (layer == null) {
			return;
		}

		if (this.route != null) {

			int numberOfFeatures = layer.getNumFeatures();

			for(int index = 0; index < numberOfFeatures ; index++){
				final Feature feature = layer.getFeature(index);

				if(feature != null){
					feature.setAttribute("feature_index",index);
				}		

				if (isPointFeature(feature)) {
					changedFeatureCount++;
				}
			}
		} else {
			updateFeatureIndices();
			changedFeatureCount = layer.getNumFeatures();
		}

	}

	public void centerOnLocation(Location location) {
		// Nothing happens while the map is missing or being torn down. Otherwise the longitude is
		// used as x and the latitude as y in EPSG:4326, and -1 keeps the current zoom.
		if (facade.getMap() == null || facade.getMap().isDestroyingMap()) {
			return;
		}

		setMapCoordinates(location.getLongitude(), location.getLatitude(), "EPSG:4326", -1);
	}	

	/**
	 * The layer must be a CustomVector. An outstanding query is closed when the layer it was
	 * loading is hidden, or when another layer is shown, and the passed layer's data extent is
	 * then cleared.
	 */
	public void setLayerVisible(Layer layer, boolean visible)
	{
		if (loadTask != null && lastExtentLayer != null) {
			if ((lastExtentLayer.equals(layer) && !visible)
					|| (!lastExtentLayer.equals(layer) && visible)) {

				loadTask.close();
				((CustomVector)layer).clearDataExtent();
			}
		}
		layer.setVisibility(visible);

		//Request the features within the expanded map extent when the layer is shown.
		if (visible) {
			Extent layerExtent = ((CustomVector)layer).getDataExtent();

			//If layer is different than last extent layer or there is no extent for the layer then there is no requested extent.
			if ((lastExtentLayer != null && !lastExtentLayer.equals(layer)) || layerExtent == null) {
				requestedExtent = null;
			}

			// The visible extent is grown by extentAdjustment here and by extentOffset inside the
			// request, so small pans stay within the loaded area.
			requestPlotsForExtent(expandExtent(getMapFacade().getExtent()), layer);

		} else {
			// Hiding the layer unselects its features and clears cached geometry bounds, so a
			// hidden feature keeps no selection or tip.
			int numberOfFeatures = ((CustomVector)layer).getNumFeatures();

			for (int index = 0; index < numberOfFeatures; index++) {
				Feature feature = ((CustomVector)layer).getFeature(index);

				if(feature.isSelected()) {
					feature.unselect();
				}

				feature.getGeometry().clearBounds();
			}
		}
	}

	/**
	 * Builds a selectable, navigable feature from the plot's stored GeoJSON geometry, read in
	 * EPSG:4326. It returns null when the plot has no location or the geometry cannot be parsed,
	 * and malformed JSON throws JSONException to the caller. The feature id is the plot id as a
	 * string.
	 */
	public Feature createPlotFeature(GeoJSON geojson, Plot plot, List<String> keys) throws JSONException
	{
		final String titleKey = StringUtils.getString(facade, R.string.constant_json_title_attribute_name);
		final String descriptionKey = StringUtils.getString(facade, R.string.constant_json_description_attribute_name);
		final String selectableKey = StringUtils.getString(facade, R.string.constant_wmsclient_geoJSONStringSelectable);
		final String navigableKey = StringUtils.getString(facade, R.string.constant_wmsclient_geoJSONStringNavigable);
		final String typeKey = StringUtils.getString(facade, R.string.constant_wmsclient_geoJSONStringType);
		final String speciesKey = StringUtils.getString(facade, R.string.constant_wmsclient_geoJSONStringSpecies);

		final String dbLocation = plot.getDbLocation();
		Geometry geometry = null;

		if (dbLocation != null)
		{
			geometry = geojson.parseGeometry(new JSONObject(dbLocation), "EPSG:4326");
		}

		if (geometry == null)
		{
			return null;
		}

		NameValueList properties = new NameValueList();
		properties.addValue(selectableKey, true);
		properties.addValue(navigableKey, true);

		// A measured value of -1 marks the plot as half measured and 1 as measured; any other
		// value, such as 0, adds neither flag.
		if (plot.getMeasured().intValue() == -1)
		{
			properties.addValue(halfMeasuredType, true);
		}
		else if (plot.getMeasured().intValue() == 1)
		{
			properties.addValue(measuredType, true);
		}

		ObjectSet cropSet = ApplicationBase.getDataContext().cropSet;
		String type;

		try
		{
			// The crop is looked up by the plot's crop id, and only the first match is used.
			List<Entity> result = new Select().from(Crop.class).where("swofi_id = " + plot.getCropId())
					.execute(cropSet);

			Crop crop = null;

			if (result != null && result.size() > 0)
			{
				crop = (Crop) result.get(0);
			}

			if (crop != null && crop.getSpecies() != null)
			{
				// The species is passed through resolveFeatureTypeName. A species that lowercases
				// to none of the route, secondary or new-point strings gives the generic type.
				type = resolveFeatureTypeName(crop.getSpecies());
				properties.addValue(speciesKey, crop.getSpecies());
			}
			else
			{
				type = resolveFeatureTypeName(null);
			}

			properties.addValue(descriptionKey, getCropDescription(crop));
		}
		catch (AdaFrameworkException e)
		{
			e.printStackTrace();
			// When the crop query fails, the generic type is used and no description or species is
			// added.
			type = resolveFeatureTypeName(null);
		}

		properties.addValue(titleKey, plot.getName());
		properties.addValue(cropFilterName, "" + plot.cropId);

		if (plot.hasMeasurementHistory)
		{
			properties.addValue(historyType, true);
		}

		// The measurement counter and type are always set, so the style handler always finds a
		// type attribute on plot features.
		properties.addValue(measurementCounterName, plot.measurementCounter);
		properties.addValue(typeKey, type);

		Feature feature = new Feature(StringUtils.builder("").append(plot.getId()).toString(), geometry, properties);
		feature.setTouchable(true);

		return feature;
	}

	/**
	 * Starts one asynchronous geo query for the grown map extent and the given layer, replacing
	 * any earlier query. Plots and enclosures differ only in the callback class and the operation
	 * resource sent.
	 */
	public final void requestPlotsForExtent(final Extent mapExtent, final Layer layer) {
		// For example, once -70..170 has loaded, a pan to an extent of -10..110 is contained in it
		// and no new query is sent.
		if (mapExtent == null
			|| (requestedExtent != null && extentLoaded && requestedExtent.contains(mapExtent)))
		{
			return;
		}

		final RouteMapBase context = (RouteMapBase)getMapFacade().getMap().getContext();
		final Application application = ((Application)context.getApplication());

		if(loadTask != null)
		{
			// Closing the previous task, together with the new requestId, keeps answers for the
			// old extent from being applied.
			loadTask.close();
		}

		lastExtentLayer = layer;
		// The stored extent is the map extent grown by extentOffset on each side. Example: minX 0,
		// width 100, offset 0.5 gives minX -50 and maxX 150 when maxX is 100. The query itself is
		// sent with this grown extent.
		final double minx = mapExtent.getMinX() - (mapExtent.getWidth() * extentOffset);
		final double miny = mapExtent.getMinY() - (mapExtent.getHeight() * extentOffset);
		final double maxx = mapExtent.getMaxX() + (mapExtent.getWidth() * extentOffset);
		final double maxy = mapExtent.getMaxY() + (mapExtent.getHeight() * extentOffset);
		final String projection = mapExtent.getProjection();

		//The requested extent is the map extent enlarged by the configured offset.
		requestedExtent = new Extent(minx, miny, maxx, maxy, projection);

		// Cleared until processPlotsResponse adds features, so a query that has not answered yet
		// never satisfies the containment shortcut.
		extentLoaded = false;

		lastRequestDate = new Date();
		// The new id is read by every callback created below, as well as by processPlotsResponse
		// and showLoadError, which reset it to -1.
		requestId = lastRequestDate.getTime();

		final boolean plots = layer == plotsLayer;

		if (plots) {
			final DataLoadCallback plotsRequestActionListener = new DataLoadCallback(context, new DialogUtils.ItemEventListener() {
					@Override
					public void accept(Object parameter, long operationId) {			
						// A response tagged with an older id belongs to a replaced request and is
						// ignored.
						if (operationId != requestId) {
							return;
						}

						try {
							// An Integer -1 reports a failed load: the request state is cleared
							// before the error is shown, so the next extent request can start.
							if(parameter instanceof Integer && (Integer)parameter == -1) {loadTask = null; requestId = -1; showLoadError();
							} else if (parameter instanceof String) {
								// A String payload is the GeoJSON body to parse into the layer.
								processPlotsResponse((String)parameter, layer);
							} else {
								showLoadError();
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
				, requestId

				//Error handler
				,new DialogUtils.ItemEventListener() {
					@Override
					public void accept(Object parameter, long operationId) {
						// Error handler; it is also guarded by the id so that a failure of a
						// closed request shows nothing.
						if (operationId != requestId) {
							return;
						}

						showLoadError();
					}
				}

				,new DialogUtils.ItemEventListener() {
					@Override
					public void accept(Object parameter, long operationId) {
						// Third listener: it dismisses the loading dialog for the current request
						// only.
						if (operationId != requestId) {
							return;
						}

						context.dismissLoading();
					}
				}
			);

			// When no year has been chosen, the default request year from resources is used.
			String currentYear = DialogUtils.getCurrentYear();
			if (currentYear == null) {
				currentYear = context.getString(R.string.config_default_plots_enclosures_request_year_value);
			}

			GeoQueryTask.GeoQueryParams params = new GeoQueryTask.GeoQueryParams(MapUtils.interleaveRahValues(context, "316")
							, requestedExtent
							, context.getString(R.string.config_url_plot_info)
							, projection
							, context.getString(R.string.config_plots_prov_code_intersect_bbox_operation)
							, context.getString(R.string.config_prov_code)
							, currentYear);

			// The task is kept in loadTask so the next request or a visibility change can close
			// it.
			loadTask = application.dataLayer.requestGeoQuery(null,plotsRequestActionListener, R.string.alert_dialog_msg_loading_plots_intersect_bbox, params);
		} else {
			// Same flow as for plots, using DataLoadCallbackCopy and the enclosures operation.
			final DataLoadCallbackCopy enclosuresRequestActionListener = new DataLoadCallbackCopy(context, new DialogUtils.ItemEventListener() {
				@Override
				public void accept(Object parameter, long operationId) {						
					if (operationId != requestId) {
						return;
					}

					try {
						if(parameter instanceof Integer && (Integer)parameter == -1) {loadTask = null; requestId = -1;showLoadError();
						} else if (parameter instanceof String) {
							processPlotsResponse((String)parameter, layer);
						} else {
							showLoadError();
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
			, requestId
			
			//Error handler
			,new DialogUtils.ItemEventListener() {
                @Override
                public void accept(Object parameter, long operationId) {
                    if (operationId != requestId) {
                        return;
                    }
                    showLoadError();
                }
		    }

            ,new DialogUtils.ItemEventListener() {
                @Override
                public void accept(Object parameter, long operationId) {
                    if (operationId != requestId) {
                        return;
                    }

                    context.dismissLoading();
                }
            }
            );

			String currentYear = DialogUtils.getCurrentYear();
			if (currentYear == null) {
				currentYear = context.getString(R.string.config_default_plots_enclosures_request_year_value);
			}

			GeoQueryTask.GeoQueryParams params = new GeoQueryTask.GeoQueryParams(MapUtils.interleaveRahValues(context, "316")
					, requestedExtent
					, context.getString(R.string.config_url_plot_info)
					, projection
					, context.getString(R.string.config_enclosures_prov_code_intersect_bbox_operation)
					, context.getString(R.string.config_prov_code)
					, currentYear);

			loadTask = application.dataLayer.requestGeoQuery(null, enclosuresRequestActionListener, R.string.alert_dialog_msg_loading_plots_intersect_bbox, params);
		}
	}

	/**
	 * Parses a GeoJSON feature collection from strJson into new features appended to the list.
	 * Nothing happens when the list or the JSON is null, or the JSON is not a collection, and
	 * every error is only printed.
	 */
	public void addFeaturesFromJson(List<Feature> features, String strJson, Long requestId
			, GeoJSON geojson)
	{
		if(features == null)
		{
			return;
		}

		try
		{
			final String idKey = facade.getMap().getContext().getString(R.string.constant_json_id_attribute_name);
			final String titleKey = facade.getMap().getContext().getString(R.string.constant_json_title_attribute_name);
			final String descriptionKey = facade.getMap().getContext().getString(R.string.constant_json_description_attribute_name);
			final String selectableKey = facade.getMap().getContext().getString(R.string.constant_wmsclient_geoJSONStringSelectable);
			final String navigableKey = facade.getMap().getContext().getString(R.string.constant_wmsclient_geoJSONStringNavigable);
			final String typeKey = facade.getMap().getContext().getString(R.string.constant_wmsclient_geoJSONStringType);
			final String typeValue = facade.getMap().getContext().getString(R.string.constant_secondary_point_feature_type);

			JSONObject obj = null;

			if(strJson!=null)
			{
				obj = (JSONObject) new JSONTokener(strJson).nextValue();
			}

			if(obj == null)
			{
				return;
			}

			GeoJSONObject geoJsonObject = GeoJSONParser.parse(obj);
			NameValueList properties = new NameValueList();

			// An exception in the loop ends parsing there, but features already appended stay in
			// the list.
			if(geoJsonObject.isFeatureCollection())
			{
				try
				{
					final FeatureCollection collection = (FeatureCollection)geoJsonObject;
					final int featureCount = collection.featureCount();
					JSONObject geometry = null;

					for(int i = 0; i < featureCount; i++)
					{
						Feature feature = null;
						GeoJSONObject featureObject = collection.getFeature(i);
						properties = new NameValueList();

						geometry = featureObject.getGeometry();

						// Features without geometry are skipped but still use up an index, so
						// fallback ids keep their collection position.
						if(geometry == null)
						{
							continue;
						}

						final Geometry geom = geojson.parseGeometry(geometry, "EPSG:4326");

						// Every feature gets the result of resolving the secondary point type
						// name; which type comes out depends on resolveFeatureTypeName's lowercase
						// comparison.
						properties.addValue(typeKey, resolveFeatureTypeName(typeValue));

						String id;

						if(featureObject.hasProperty(idKey))
						{
							// The id property must be a string; a value of another type throws and
							// ends the loop through the inner catch.
							id = "" + (String)featureObject.getProperty(idKey);
						}
						else
						{
							// Without an id property, the id joins the request id and the index,
							// e.g. request 42 and index 3 give "42_3".
							id = "" + requestId.longValue() + "_" + i;
						}

						// A feature becomes selectable and navigable only when it has a
						// description or a title to show.
						Boolean navigable = false;

						if(featureObject.hasProperty(descriptionKey))
						{
							navigable = true;

							properties.addValue(descriptionKey
									, (String)featureObject.getProperty(descriptionKey));
						}

						if(featureObject.hasProperty(titleKey))
						{
							navigable = true;

							properties.addValue(titleKey, (String)featureObject.getProperty(titleKey));
						}

						properties.addValue(selectableKey, navigable);
						properties.addValue(navigableKey, navigable);

						feature = new Feature(id, geom, properties);
						feature.setTouchable(true);

						features.add(feature);
					}

				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}

			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Creates the user location overlay on the first call. Later calls update its icon id and show
	 * its feature again if it was hidden, and the point moves to the new position only while the
	 * overlay is visible.
	 */
	public void updateUserLocation(RouteMapBase activity, Location location, int iconResId, boolean centerOnUpdate)
	{
		// Longitude becomes x and latitude y of the point geometry.
		final double xWgs84 = location.getLongitude();
		final double yWgs84 = location.getLatitude();

		if(userLocationOverlay == null)
		{
			userLocationOverlay = new UserLocationOverlay(activity, this, iconResId, styleHandler);
		}
		else
		{
			if(userLocationOverlay.iconResId==null || userLocationOverlay.iconResId != iconResId)
			{		
				userLocationOverlay.iconResId=iconResId;
			}

			if(!userLocationOverlay.isVisible())
			{
				if(userLocationOverlay.feature!=null)
				{
					userLocationOverlay.feature.setVisibility(true);
				}
			}
		}

		if(userLocationOverlay.isVisible())
		{
			userLocationOverlay.feature.setGeometry(new Point(xWgs84, yWgs84));
		}

	}

	/**
	 * Returns the style type that decides a feature's icon and size. Temporary points in erase or
	 * move mode keep typeNameListName. Otherwise the order is half measured, measured, history
	 * (only when the app enables it), the typeValueListName attribute, and finally the labeling
	 * attribute.
	 */
	public String getFeatureStyleType(Feature feature, String attributeNameForLabeling, String typeNameListName, String typeValueListName)
	{
		String attrVal = null;
		String type = typeNameListName;

		if(attributeNameForLabeling!=null)
		{
			Object o = feature.getAttributeValue(attributeNameForLabeling);

			if(o!=null)
			{
				attrVal = o.toString();
			}
		}

		ToolType currentToolActive = this.getToolActive();

		// The branch is skipped only when the feature is temporary and the tool is erase or move,
		// so those points keep the default type and stand out from saved points.
		if(!isTemporaryId(feature.getId())
				|| !(currentToolActive == ToolType.ERASEPOINT
				|| currentToolActive == ToolType.MOVEPOINT))
		{
			if(feature.getAttributeValue(halfMeasuredType)!=null)
			{
				// The flag attributes are cast to Boolean, so a non-Boolean value there throws.
				if((Boolean)feature.getAttributeValue(halfMeasuredType))
				{
					type = halfMeasuredType;
					return type;
				}
			}

			if(feature.getAttributeValue(measuredType)!=null)
			{
				if((Boolean)feature.getAttributeValue(measuredType))
				{
					type = measuredType;
					return type;
				}
			}

			if((appInterface!=null ? appInterface.isHistoryEnabled() : false)
					&& feature.getAttributeValue(historyType) != null
					&& (Boolean)feature.getAttributeValue(historyType))
			{
				type = historyType;
				return type;
			}

			// The style handler passes the species key here, so a plot's species takes priority
			// over its type attribute. For example, a measured plot gives measuredType, and an
			// unmeasured plot with a species gives that species.
			if(feature.getAttributeValue(typeValueListName)!=null)
			{
				type = (String)feature.getAttributeValue(typeValueListName);
			}
			else
			{
				type = attrVal;
			}
		}

		return type;
	}

	/**
	 * The check callbacks return a resolution index, or -1 when no change is needed, and
	 * changeStyleForNewResolution applies the sizes for the indices it receives.
	 */
	public Vector.StyleHandler styleHandler = new Vector.StyleHandler() {

		@Override
		public void changeStyleForNewResolution(Vector vector, int pointResolutionIndex, int lineResolutionIndex)
		{
			if (vector == null)
			{
				return;
			}

			// Negative indices mean that neither points nor lines need new sizes.
			if (pointResolutionIndex < 0 && lineResolutionIndex < 0)
			{
				return;
			}

			final Context context = vector.getMap().getContext();
			int[] pointSizes = null;

			if (pointResolutionIndex >= 0)
			{
				final String name = vector.getName();
				// The sizes come in dp and are converted to pixels. The user location layer has
				// its own width list, and the secondary list is read with the same index, so it
				// must be at least as long as the main list.
				int[] resizeWidths = MapUtils.dpToPx(context.getResources().getIntArray(name != null && name.equals("userLocation")
						? R.array.map_user_location_resize_width_list
						: R.array.map_point_resize_size_list), context);
				int[] secondaryResizeWidths = MapUtils.dpToPx(context.getResources()
						.getIntArray(R.array.map_secondary_point_resize_size_list), context);

				// An index past the list leaves pointSizes null, and point markers are not
				// touched.
				if (pointResolutionIndex < resizeWidths.length)
				{
					pointSizes = new int[]{resizeWidths[pointResolutionIndex], secondaryResizeWidths[pointResolutionIndex]};
				}
			}

			final boolean resizePoints = pointSizes != null && pointSizes.length >= 2;
			final boolean resizeLines = lineResolutionIndex >= 0;

			if (!resizePoints && !resizeLines)
			{
				return;
			}

			//Markers built for an icon are shared by the features using that icon.
			final HashMap<Integer, Marker> markersByIcon = new HashMap<>();
			final String typeKey = context.getString(R.string.constant_wmsclient_geoJSONStringType);
			final String layerName = vector.getName();

			Integer newSize = null;
			Integer newSecondarySize = null;

			// Both sizes are read only when resizing points, so the unboxing further down runs
			// only after the resizePoints check.
			if (resizePoints)
			{
				newSize = pointSizes[0];
				newSecondarySize = pointSizes[1];
			}

			// The user location layer takes its icons from the overlay; every other layer uses the
			// app's POI icon factory.
			final MarkerIconFactory iconFactory = layerName != null && layerName.equals("userLocation")
					? userLocationOverlay.getIconFactory()
					: getAppInterface().getPoiIconFactory();
			final String speciesKey = context.getString(R.string.constant_wmsclient_geoJSONStringSpecies);
			final String genericNewType = context.getString(R.string.constant_wmsclient_geoJSONStringTypeGenericNew);

			int numFeatures = vector.getNumFeatures();

			for (int i = 0; i < numFeatures; i++)
			{
				try
				{
					final Feature feature = vector.getFeature(i);
					// The species key is passed as the type-value attribute, so point icons follow
					// species first (see getFeatureStyleType).
					final String type = getFeatureStyleType(feature, typeKey, genericNewType, speciesKey);

					// Lines and polygons only get new stroke widths and never markers, so the loop
					// continues after them.
					if (feature.getGeometry() != null && (feature.getGeometry().isLineType()
							|| feature.getGeometry().getType().compareTo("Polygon") == 0))
					{
						if (resizeLines)
						{
							int[] resizeWidths = MapUtils.dpToPx(context.getResources()
									.getIntArray(getLineResizeSizeArrayId(RouteMapController.this, layerName))
									, context.getApplicationContext());
							int[] selectedResizeWidths = MapUtils.dpToPx(context.getResources()
									.getIntArray(getLineResizeSizeArrayId(RouteMapController.this, layerName))
									, context.getApplicationContext());

							applyLineStrokeWidths(feature, lineResolutionIndex, resizeWidths, selectedResizeWidths);
						}

						continue;
					}

					if (!resizePoints || iconFactory == null)
					{
						continue;
					}

					// Secondary points get the secondary size; every other type gets the main
					// size.
					final int markerSize = selectSizeByType(type, newSize.intValue(), newSecondarySize.intValue());
					final int iconResId = iconFactory.getMarkerIconResId(type, false);
					Marker marker;

					// Unselected markers are shared by every feature using the same icon during
					// this call, so each icon is decoded and scaled at most once.
					if (markersByIcon.containsKey(iconResId))
					{
						marker = markersByIcon.get(iconResId);
					}
					else
					{
						Bitmap bitmap = getAppInterface().getCachedBitmap(iconResId);

						// Decoded bitmaps are cached through appInterface by resource id, so later
						// calls skip decoding.
						if (bitmap == null)
						{
							bitmap = BitmapFactory.decodeResource(context.getResources(), iconResId);
							getAppInterface().cacheBitmap(iconResId, bitmap);
						}

						marker = new Marker(bitmap);
						int width = marker.getGraphic().getWidth();

						// A gap of one pixel or less is left alone, so rounding in the dp
						// conversion does not cause a rescale.
						if (Math.abs(markerSize - width) > 1)
						{
							int height = marker.getGraphic().getHeight();
							// Non-square icons keep their aspect ratio; for example, a 48x64 icon
							// scaled to 32 becomes 32x42, because 32/48*64 = 42.67 is truncated.
							int scaledHeight = height == width ? markerSize : (int) ((float) markerSize / width * height);
							marker.setBitmap(Bitmap.createScaledBitmap(marker.getGraphic(), markerSize, scaledHeight, true), true);
						}

						String position = iconFactory.getMarkerPosition(type, false);

						if (position == null)
						{
							position = defaultMarkerPosition;
						}

						marker.setMarkerPosition(position);
						markersByIcon.put(iconResId, marker);
					}

					feature.setIconImage(marker);

					final int selectedIconResId = iconFactory.getMarkerIconResId(type, true);
					Bitmap selectedBitmap = getAppInterface().getCachedBitmap(selectedIconResId);

					if (selectedBitmap == null)
					{
						selectedBitmap = BitmapFactory.decodeResource(context.getResources(), selectedIconResId);
						getAppInterface().cacheBitmap(selectedIconResId, selectedBitmap);
					}

					// Selected markers are built for each feature rather than shared, and are
					// scaled in the same way.
					Marker selectedMarker = new Marker(selectedBitmap);
					int selectedWidth = selectedMarker.getGraphic().getWidth();

					if (Math.abs(markerSize - selectedWidth) > 1)
					{
						int selectedHeight = selectedMarker.getGraphic().getHeight();
						int scaledHeight = selectedHeight == selectedWidth ? markerSize
								: (int) ((float) markerSize / selectedWidth * selectedHeight);
						selectedMarker.setBitmap(Bitmap.createScaledBitmap(selectedMarker.getGraphic(), markerSize, scaledHeight, true), true);
					}

					String selectedPosition = iconFactory.getMarkerPosition(type, true);

					if (selectedPosition == null)
					{
						selectedPosition = defaultMarkerPositionSelected;
					}

					selectedMarker.setMarkerPosition(selectedPosition);
					feature.setSelectedIconImage(selectedMarker);

					// -1 from getTouchToleranceArrayId leaves the user location feature's
					// tolerance unchanged.
					if (getTouchToleranceArrayId(RouteMapController.this, layerName) > -1)
					{
						int[] tolerances = MapUtils.dpToPx(context.getResources()
								.getIntArray(getTouchToleranceArrayId(RouteMapController.this, layerName)), context);

						if (pointResolutionIndex < tolerances.length)
						{
							feature.setTouchingTolerance(tolerances[pointResolutionIndex]);
						}
					}

					// The open tip of a selected feature is updated because its marker size has
					// just changed.
					if (feature.isSelected() && feature.getMapTip() != null)
					{
						feature.updateMaptip();
					}

					getAppInterface().getMapActivityReference();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				catch (OutOfMemoryError error)
				{
					error.printStackTrace();
					System.gc();
				}
			}
		}

		// Finds the line resolution index for the current base layer and compares the target width
		// with the selected-style stroke width of the first line or polygon feature. It returns -1
		// when they already match or no level applies; a layer without such features still gets
		// the index.
		@Override
		public int checkLineStyleChangeForNewResolution(Vector vector)
		{
			final Context context = vector.getMap().getContext();

			if (context == null)
			{
				return -1;
			}

			final String layerName = vector.getName();
			int resolutionIndex = findResolutionIndex(context.getResources()
					.getStringArray(getAppInterface().getBaseLayer().equals(BaseLayerType.NORMAL)
					? R.array.map_line_resize_resolution_list
					: R.array.map_line_resize_resolution_google_list));

			if (resolutionIndex >= 0)
			{
				int[] resizeWidths = MapUtils.dpToPx(context.getResources()
						.getIntArray(getLineResizeSizeArrayId(RouteMapController.this, layerName))
						, context.getApplicationContext());

				if (resolutionIndex < resizeWidths.length)
				{
					int newSize = resizeWidths[resolutionIndex];
					Feature feature = null;
					float currentWidth = 0;
					int numFeatures = vector.getNumFeatures();

					for (int i = 0; i < numFeatures; i++)
					{
						if (vector.getFeature(i).getGeometry() != null && (vector.getFeature(i).getGeometry().isLineType()
								|| vector.getFeature(i).getGeometry().getType().compareTo("Polygon") == 0))
						{
							feature = vector.getFeature(i);
							currentWidth = feature.getSelectedStyle().getStrokeWidth();
							break;
						}
					}

					if (feature != null && newSize == currentWidth)
					{
						return -1;
					}

					return resolutionIndex;
				}
			}

			return -1;
		}

		// Returns -1 when the first non-line feature's unselected marker graphic is already as
		// wide as the target. If there is no such feature, marker or graphic, the index is
		// returned so the markers get built.
		@Override
		public int checkPointStyleChangeForNewResolution(Vector vector)
		{
			if (vector == null)
			{
				return -1;
			}

			final Context context = vector.getMap().getContext();

			if (context == null)
			{
				return -1;
			}

			int resolutionIndex = findResolutionIndex(context.getResources()
					.getStringArray(getAppInterface().getBaseLayer().equals(BaseLayerType.NORMAL)
					? R.array.map_point_resize_resolution_list
					: R.array.map_point_resize_resolution_google_list));

			if (resolutionIndex >= 0)
			{
				final String layerName = vector.getName();
				Feature feature = null;
				int[] resizeWidths = MapUtils.dpToPx(context.getResources().getIntArray(layerName != null && layerName.equals("userLocation")
						? R.array.map_user_location_resize_width_list
						: R.array.map_point_resize_size_list), context);

				if (resolutionIndex < resizeWidths.length)
				{
					int newSize = resizeWidths[resolutionIndex];
					int numFeatures = vector.getNumFeatures();

					for (int i = 0; i < numFeatures; i++)
					{
						if (vector.getFeature(i).getGeometry() != null && !vector.getFeature(i).getGeometry().isLineType())
						{
							feature = vector.getFeature(i);
							break;
						}
					}

					// When a marker is present, this reduces to: the graphic exists and its width
					// equals newSize.
					if (feature != null && feature.getUnselectedMarker() != null
							&& (feature.getUnselectedMarker() == null || feature.getUnselectedMarker().getGraphic() != null)
							&& (feature.getUnselectedMarker() == null || feature.getUnselectedMarker().getGraphic() == null
							|| newSize == feature.getUnselectedMarker().getGraphic().getWidth()))
					{
						return -1;
					}

					return resolutionIndex;
				}
			}

			return -1;
		}
	};
		
	public boolean isUserLocationActive() {
		// False until an overlay exists; after that, it follows the overlay's visibility.
		return userLocationOverlay!=null ? userLocationOverlay.isVisible() : false;
	}		

	/**
	 * Forwards map dragging, gesture dragging and gesture zooming to appInterface.onMapMoved; it
	 * receives only the events registered by setMapEventsEnabled.
	 */
	public ActionListener mapEventListener = new ActionListener() {

		@Override
		public boolean actionPerformed(Event event) {

			if(event.getType().compareTo(getMapFacade().getMap().getContext()
					.getString(R.string.constant_wmsclient_eventMapDragging))==0
					|| event.getType().compareTo(getMapFacade().getMap().getContext()
							.getString(R.string.constant_wmsclient_eventMapGestureDragging))==0
							|| event.getType().compareTo(getMapFacade().getMap().getContext()
									.getString(R.string.constant_wmsclient_eventMapGestureZooming))==0)
			{
				appInterface.onMapMoved();
			}		


			return false;
		}
	};

	/**
	 * Expects a plot row with this id and takes the first match; when appInterface is set, the
	 * plot it returns replaces the loaded one.
	 */
	public Plot getPlotById(Long id) {

		Select sel = new Select().from(Plot.class).where("swofi_id = "+id);
		List<Entity> entities = sel.execute(ApplicationBase.getDataContext().plotSet);
		Plot plot = (Plot) entities.get(0);

		if(appInterface!=null) {
			plot = appInterface.adjustPlot(plot);
		}
		return plot;

	}

	/**
	 * Calls that would not change the registration state return early, so listeners are never
	 * registered twice or removed when absent.
	 */
	public void setMapEventsEnabled(boolean enabled) {
		if(enabled)
		{
			if(this.eventsRegistered)
			{
				return;
			}

			this.eventsRegistered = true;

			facade.getMap().getEvents().register(this.mapEventListener, facade.getMap().getContext().getString(R.string.constant_wmsclient_eventMapDragging));
			facade.getMap().getEvents().register(this.mapEventListener, facade.getMap().getContext().getString(R.string.constant_wmsclient_eventMapGestureZooming));
			facade.getMap().getEvents().register(this.mapEventListener, facade.getMap().getContext().getString(R.string.constant_wmsclient_eventMapGestureDragging));
		}
		else
		{
			if(!this.eventsRegistered)
			{
				return;
			}

			this.eventsRegistered = false;
			facade.getMap().getEvents().unregister(this.mapEventListener, facade.getMap().getContext().getString(R.string.constant_wmsclient_eventMapDragging));
			facade.getMap().getEvents().unregister(this.mapEventListener, facade.getMap().getContext().getString(R.string.constant_wmsclient_eventMapGestureZooming));
			facade.getMap().getEvents().unregister(this.mapEventListener, facade.getMap().getContext().getString(R.string.constant_wmsclient_eventMapGestureDragging));
		}

	}

	/**
	 * Clears the request state first, so a new extent request can start at once. A null response
	 * changes nothing else. Otherwise the GeoJSON is turned into bordered, low-priority features
	 * that replace the layer's content; an empty result shows a toast, and a parse failure shows
	 * the load error.
	 */
	public void processPlotsResponse(String response, Layer layer) {
		loadTask = null;
		requestId=-1;

		boolean succeed = false;

		final Activity context = (RouteMapBase)getMapFacade().getMap().getContext();
		if (response != null) {
			// Custom polygons are handed to the app only for the plots or enclosures layers, and
			// only when the layer has an app interface.
			boolean appInterfaceEnabled = layer.equals(plotsLayer) || layer.equals(enclosuresLayer)
					? ((CustomVector)layer).hasAppInterface() : false;

			final String nameKey = context.getString(R.string.constant_json_property_provincia);
			final String municipioKey = context.getString(R.string.constant_json_property_municipio);
			final String agregadoKey = context.getString(R.string.constant_json_property_agregado);
			final String zonaKey = context.getString(R.string.constant_json_property_zona);
			final String poligonoKey = context.getString(R.string.constant_json_property_poligono);
			final String parcelaKey = context.getString(R.string.constant_json_property_parcela);
			final String recintoKey = context.getString(R.string.constant_json_property_recinto);
			final String selectableKey = context.getString(R.string.constant_wmsclient_geoJSONStringSelectable);
			final String navigableKey = context.getString(R.string.constant_wmsclient_geoJSONStringNavigable);
			final String typeKey = facade.getMap().getContext().getString(R.string.constant_wmsclient_geoJSONStringType);

			Extent layerExtent = null;
			List<Feature> layerFeatures = null;
			boolean parsed = true;

			try
			{
				JSONObject obj = null;
				GeoJSON geojson = null;
				GeoJSONObject geoJsonObject = null;

				if (response != null)
				{
					obj = (JSONObject) new JSONTokener(response).nextValue();
				}

				if (obj != null)
				{
					geojson = new CustomGeoJSON();
					geoJsonObject = GeoJSONParser.parse(obj);
				}

				if(geoJsonObject != null && geoJsonObject.isFeatureCollection())
				{
					//A failing feature stops the parsing but the features read until then are kept.
					try
					{
						final FeatureCollection collection = (FeatureCollection)geoJsonObject;
						final String crsStr = collection.getCRSString();

						final String descriptionKey =
								facade.getMap().getContext().getString(R.string.constant_json_description_attribute_name);
						final int featureCount = collection.featureCount();
						JSONObject geometry = null;
						String desc;

						for (int i = 0; i < featureCount; i++)
						{
							final GeoJSONObject featureObject = collection.getFeature(i);
							geometry = featureObject.getGeometry();

							if(geometry == null)
							{
								continue;
							}

							final NameValueList properties = new NameValueList();
							// Geometries are read in the collection's CRS, or in EPSG:4326 when it
							// declares none.
							String epsg = crsStr;

							if (epsg == null)
							{
								epsg = "EPSG:4326";
							}

							final Geometry geom = geojson.parseGeometry(geometry, epsg);
							desc = "";

							// The cadastral parts are Integer properties joined with "-" in fixed
							// order; for example, only province 8, municipality 19 and parcel 7
							// give "8-19-7".
							if (featureObject.hasProperty(nameKey))
							{
								desc += "" + (Integer) featureObject.getProperty(nameKey);
							}

							if (featureObject.hasProperty(municipioKey))
							{
								desc += ((desc.isEmpty() ? "" : "-") + (Integer) featureObject.getProperty(municipioKey));
							}

							if (featureObject.hasProperty(agregadoKey))
							{
								desc += ((desc.isEmpty() ? "" : "-") + (Integer) featureObject.getProperty(agregadoKey));
							}

							if (featureObject.hasProperty(zonaKey))
							{
								desc += ((desc.isEmpty() ? "" : "-") + (Integer) featureObject.getProperty(zonaKey));
							}

							if (featureObject.hasProperty(poligonoKey))
							{
								desc += ((desc.isEmpty() ? "" : "-") + (Integer) featureObject.getProperty(poligonoKey));
							}

							if (featureObject.hasProperty(parcelaKey))
							{
								desc += ((desc.isEmpty() ? "" : "-") + (Integer) featureObject.getProperty(parcelaKey));
							}

							if (featureObject.hasProperty(recintoKey))
							{
								desc += ((desc.isEmpty() ? "" : "-") + (Integer) featureObject.getProperty(recintoKey));
							}    

							// Only features with a description get a selectable flag, and none is
							// navigable.
							if (desc != null && !desc.isEmpty())
							{
								properties.addValue(descriptionKey, desc);
								properties.addValue(selectableKey, true);
								properties.addValue(navigableKey, false);
							}

							// The type combines the feature type prefix with the layer name, so
							// plots and enclosures are styled per layer.
							properties.addValue(typeKey, RouteMapBase.featureTypePrefix + "_" + layer.getName());

							if (layerFeatures == null)
							{
								layerFeatures = new ArrayList<>();
							}

							final BorderFeature feature = new BorderFeature(this, geom, properties);
							feature.setTouchable(true);
							feature.setDrawBorder(true);
							
							if (geom instanceof CustomPolygon && customPolygonRendering && appInterfaceEnabled)
							{
								getAppInterface().saveCustomPolygonToLayer((CustomPolygon)geom, layer.getName());
							}

							feature.setTouchPriority(Feature.TouchPriority.LOW);
							
							layerFeatures.add(feature);

							// The layer extent is the merged bounds of every parsed feature,
							// cloned from the first, so the stored data extent covers everything
							// loaded.
							final Extent featureExtent = geom.getBounds();

							if (featureExtent != null)
							{
								if (layerExtent == null)
								{
									layerExtent = featureExtent.clone();
								}
								else
								{
									layerExtent = MapUtils.mergeExtents(layerExtent, featureExtent);
								}
							}
						}
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				parsed = false;
			}

			if (parsed)
			{
				if (layerFeatures != null && !layerFeatures.isEmpty())
				{
					if (layer instanceof CustomVector)
					{
						// The extent is marked loaded only when features arrive, so an empty
						// answer lets the next pan query again.
						extentLoaded = true;

						final CustomVector customVectorLayer = (CustomVector) layer;

						if (!layerFeatures.isEmpty()) {
							// The old content and data extent are dropped before the new ones are
							// set, and features are added without deleting again, with index
							// attributes set.
							customVectorLayer.removeAllFeatures();
							customVectorLayer.clearDataExtent();
						}

						customVectorLayer.setDataExtent(layerExtent);
						this.getOrCreateVectorLayer(layer.getName(), new ArrayList<>(layerFeatures), false, true, true, null);
					}
				}
				else if (layerFeatures == null || layerFeatures.isEmpty())
				{
					// The empty-result toast names the element kind by comparing layer names with
					// the plots and enclosures layers.
					String actualLayerElementName = ApplicationBase.getAppContext().getString(R.string.default_layer_element_name);

					if (layer.getName() != null) {
						if (layer.getName().equals(plotsLayer.getName())) {
							actualLayerElementName = ApplicationBase.getAppContext().getString(R.string.plot_layer_element_name);
						} else if (layer.getName().equals(enclosuresLayer.getName())) {
							actualLayerElementName = ApplicationBase.getAppContext().getString(R.string.enclosures_layer_element_name);
						}
					}

					DialogUtils.showToast(context, String.format(context.getString(R.string.no_plots_in_extent)
							, actualLayerElementName), Toast.LENGTH_LONG);
				}

				//Still ok if no plots in extent.
				succeed = true;
			}
		}

		// Reached only for a response that could not be parsed: the request state is cleared
		// again, and the error toast and dialog dismissal run.
		if(!succeed && response != null)
		{
			loadTask = null;
			requestId = -1;

			final RouteMapBase routeMap = (RouteMapBase)getMapFacade().getMap().getContext();

			if (routeMap != null)
			{
				DialogUtils.showToast(routeMap, routeMap.getString(R.string.load_plot_info_request_error), Toast.LENGTH_LONG);
				routeMap.dismissLoading();
			}
		}
	}

	//Resizes the point markers and the line widths of a layer for the current map resolution.
	public final void refreshPointAndLineStyles(String layerName, boolean addUserLocation, final MarkerIconFactory iconFactory, boolean forceRefresh)
	{
		// Points and lines are handled in two passes. The point pass only starts a MarkerLoadTask
		// when needed; the line pass sets stroke widths at once and redraws the layer.
		final RouteMapBase activity = getAppInterface().getRouteMapReference();
		final String typeKey = activity.getString(R.string.constant_wmsclient_geoJSONStringType);

		int findResolutionArrayId = getAppInterface().getBaseLayer().equals(BaseLayerType.NORMAL)?
				R.array.map_point_resize_resolution_list
				:R.array.map_point_resize_resolution_google_list;

		if(facade != null && facade.getMap() != null)
		{
			// The level comes from the point resolution list of the current base layer; a negative
			// result skips the point pass.
			int iFoundZoomLevel = findResolutionIndex(activity.getResources().getStringArray(findResolutionArrayId));

			if(iFoundZoomLevel >= 0)
			{
				Vector layer = (Vector)facade.getMap().getLayerByName(layerName);
				if(layer != null)
				{
					int[] resizeWidths = DialogUtils.dpToPxInts(activity.getResources().getIntArray(R.array.map_point_resize_size_list), activity);
					int[] secondaryResizeWidths = DialogUtils.dpToPxInts(activity.getResources().getIntArray(R.array.map_secondary_point_resize_size_list), activity);

					if (iFoundZoomLevel < resizeWidths.length)
					{
						int newSize = resizeWidths[iFoundZoomLevel];
						int newSecondarySize = secondaryResizeWidths[iFoundZoomLevel];
						int numFeatures = layer.getNumFeatures();
						Feature feature = null;
						for(int i = 0; i < numFeatures ; i++)
						{
							if(layer.getFeature(i).getGeometry() != null && !layer.getFeature(i).getGeometry().isLineType())
							{
								feature = layer.getFeature(i);
								break;
							}
						}

						// The marker task runs when forced, when the layer has no non-line
						// feature, when that feature has no marker or graphic, or when its width
						// differs from the target size.
						if (forceRefresh || feature == null || feature.getUnselectedMarker() == null
								|| (feature.getUnselectedMarker() != null && feature.getUnselectedMarker().getGraphic() == null)
								|| (feature.getUnselectedMarker() != null && feature.getUnselectedMarker().getGraphic() != null
								&& newSize != feature.getUnselectedMarker().getGraphic().getWidth()))
						{
							(new MarkerLoadTask(this, activity, layer, typeKey, newSize, newSecondarySize
									, iconFactory, activity, true, R.array.map_point_touch_tolerance_list
									, iFoundZoomLevel, addUserLocation))
											.execute();
						}
					}
				}
			}
		}

		// Lines use their own resolution list, so their level can differ from the point level.
		findResolutionArrayId = getAppInterface().getBaseLayer().equals(BaseLayerType.NORMAL)?
				R.array.map_line_resize_resolution_list
				:R.array.map_line_resize_resolution_google_list;

		final RouteMapBase routeMapActivity = getAppInterface().getRouteMapReference();

		int iFoundZoomLevel = findResolutionIndex(routeMapActivity.getResources()
				.getStringArray(findResolutionArrayId)
		);

		if(iFoundZoomLevel>=0){

			Vector layer = (Vector)facade.getMap().getLayerByName(layerName);
			if(layer != null)
			{
				int numFeatures = layer.getNumFeatures();
				for(int i = 0; i < numFeatures ; i++)
				{
					final Feature feature = layer.getFeature(i);

					// Only line geometries are resized here; points were handled above.
					if (!feature.getGeometry().isLineType()) {
						continue;
					}

					int[] resizeWidths = DialogUtils.dpToPxInts(routeMapActivity.getResources()
							.getIntArray(R.array.map_line_resize_size_list)
							, routeMapActivity.getApplicationContext());

					int[] unselectedResizeWidths = DialogUtils.dpToPxInts(routeMapActivity.getResources()
							.getIntArray(R.array.map_line_resize_size_list)
							, routeMapActivity.getApplicationContext());

					applyLineStrokeWidths(feature, iFoundZoomLevel, resizeWidths, unselectedResizeWidths);
				}

				layer.refresh();
			}
		}
	}
	
	/**
	 * Only an exact match with the secondary point type gets the secondary size; any other type,
	 * or null, gets the main size.
	 */
	public int selectSizeByType(String tipoList, int newSize, int newSecondarySize)
	{
		final String typeInfoSecundario = StringUtils.getString(getMapFacade(), R.string.constant_secondary_point_feature_type);			
		
		if(tipoList != null)
		{
			if(tipoList.compareTo(typeInfoSecundario) == 0)
			{
				return newSecondarySize;
			}
			else
			{
				return newSize;
			}
		}
		
		return newSize;
	}
	
	/** Gets the correct resolution index by comparing with the given resolution list.
	 * Returns -2 when resolutions is null. */
	public final int findResolutionIndex(String[] resolutions)
	{
		double mapScale = getMapFacade().getMap().getResolution();

		if(resolutions != null)
		{
			// -2 stays when the loop finds no level, meaning the map resolution is finer than
			// every entry.
			int iFound = -2;
			int iZoom = 0;

			// The list must be sorted in descending order and hold numeric strings. For
			// ["100","50","25"], a map resolution of 60 gives 0, 50 gives 1, 10 gives 2 through
			// the -2 case, and 200 gives -1, which is clamped to 0.
			for(String res : resolutions)
			{
				double zoomDouble = Double.parseDouble(res);

				if(mapScale > zoomDouble)
				{
					iFound = iZoom - 1;
					break;
				}// Incluimos el limite superior en el siguiente nivel
				else if(mapScale==zoomDouble)
				{
					iFound = iZoom;
					break;
				}

				iZoom++;
			}

			//Clamp to the first or the last level.
			if(iFound == -1)
			{
				iFound = 0;
			}
			else if(iFound == -2)
			{
				iFound = resolutions.length - 1;
			}

			return iFound;
		}
		else
		{
			return -2;
		}
	}

	/**
	 * Grows each side by the adjustment factor times the size; for example, 0.1 on minX 0 and
	 * width 100 gives -10 to 110.
	 */
	public Extent expandExtent(Extent extent){
		return new Extent(extent.getMinX()-(extent.getWidth()*this.extentAdjustment)
				,extent.getMinY()-(extent.getHeight()*this.extentAdjustment)
				,extent.getMaxX()+(extent.getWidth()*this.extentAdjustment)
				,extent.getMaxY()+(extent.getHeight()*this.extentAdjustment)
				,extent.getProjection());
	}

	/**
	 * Uses the feature's bounds, then its geometry's bounds, and finally a zero-size EPSG:4326
	 * extent at the plot location. Bounds are cloned so callers can change the result without
	 * moving the feature. The result is null when none of these is available.
	 */
	public Extent getFeatureExtent(Feature feature, Plot plot) {

		Extent featureExtent = null;

		if (feature != null) {
			if (feature.getBounds() != null) {
				featureExtent = feature.getBounds().clone();
			} else if (feature.getGeometry() != null && feature.getGeometry().getBounds() != null) {
				featureExtent = feature.getGeometry().getBounds().clone();
			}
		}

		if (featureExtent == null) {
			if (plot != null && plot.getLocation() != null) {
				featureExtent = new Extent(plot.getLocation().x, plot.getLocation().y, plot.getLocation().x, plot.getLocation().y, "EPSG:4326");
			}
		}

		return featureExtent;
	}

	/**
	 * Returns the named layer, creating a hidden CustomVector the first time with its load
	 * listener and selection strategy. It then adds the features, optionally replacing existing
	 * ones, and can index them. Setup is done only at creation, so appInterfaceEnabled and
	 * strategy are ignored for layers that already exist. Errors are logged and give null.
	 */
	public final Layer getOrCreateVectorLayer(final String name, ArrayList<Feature> features
			, boolean deleteExisting, boolean checkindexAttribute
			, final boolean appInterfaceEnabled, Strategy strategy)
	{
		try
		{			
			CustomVector vLayer;

			final Layer layerRetrieved = facade.getMap().getLayerByName(name);

			if(layerRetrieved!=null)
			{
				// An existing layer under this name must be a CustomVector, or the cast throws and
				// null is returned.
				vLayer = (CustomVector)layerRetrieved;
			}
			else
			{
				vLayer = new CustomVector(name);

				if (customPolygonRendering && appInterfaceEnabled) {
					vLayer.setAppInterface(getAppInterface());
				}

				// Marker bitmaps are shared among features and cached through appInterface, so
				// deleting features must not recycle them.
				vLayer.setRecicleMarkerBitmapsOnDelete(false);
				
				// New layers stay hidden until the data-loaded event, when styles are refreshed
				// and the layer is reordered and shown.
				vLayer.setVisibility(false, false);

				facade.getMap().addLayer(vLayer, false);

				if (drawnFeaturesLayer != null) {
					//Workaround para que la capa de draw Features sea la última
					facade.getMap().changeLayerPosition(drawnFeaturesLayer, facade.getMap().getNumLayers() - 1);
				}
				
				final CustomVector vectorRef = vLayer;
				final String loadedEventName = facade.getMap().getContext().getString(R.string.constant_wmsclient_eventDataLoaded);

				ActionListener listener = new ActionListener() {

					@Override
					public boolean actionPerformed(Event evt) {
						if(evt.getType().compareTo(loadedEventName)==0)
						{
							// When data has loaded, the styles are refreshed without forcing, so
							// markers are rebuilt only when their size differs.
							refreshPointAndLineStyles(name, false, getAppInterface().getPoiIconFactory(), false);
							reorderRouteLayer();
							vectorRef.setVisibility(true);
						}
						
						return false;
					}
					
				};

				vLayer.getEvents().register(listener, 
						loadedEventName);
				
				// Every new layer gets exactly one strategy, either the one passed in or the
				// shared default.
				if (strategy != null) {
					vLayer.addStrategy(strategy);
				} else {
					vLayer.addStrategy(selectStrategy);
				}

				vLayer.setUnselectFeaturesOnMapClick(true);
			}

			if(features!=null)
			{
				facade.addFeatureList(features, name, deleteExisting);
			} else {
				// With no features, only the layer order is fixed, keeping the user location layer
				// above the route.
				reorderRouteLayer();
			}

			int numberOfFeatures = 0;

			// A layer not yet attached to a map has no features to index.
			if(vLayer.getMap()!=null)
			{
				numberOfFeatures = vLayer.getNumFeatures();

				if (checkindexAttribute) {
					for(int index = 0; index < numberOfFeatures ; index++){
						final Feature feature = vLayer.getFeature(index);

						if(feature != null){
							feature.setAttribute("feature_index",index);
						}

						if (isPointFeature(feature)) {
							changedFeatureCount++;
						}
					}
				}
			}

			return vLayer;
		}
		catch (Exception ex)
		{
			Log.e(getClass().getName(), ex.getMessage(),ex);
		}

		return null;
	}

	/**
	 * Joins the species and variety with a space, e.g. species "Pear" and variety "Conference"
	 * give "Pear Conference". It returns an empty string when the crop is null or its name is
	 * empty, and skips any empty part.
	 */
	public String getCropDescription(Crop crop)
	{    	
		String cropDescription = "";

		if (crop != null && !crop.getName().isEmpty())
		{
			cropDescription = StringUtils.builder("")
					.append(crop.getSpecies() != null && !crop.getSpecies().isEmpty() ? crop.getSpecies() : "")
					.append(crop.getVariety() != null && !crop.getVariety().isEmpty() ? StringUtils.builder(" ")
							.append(crop.getVariety())
							.toString()
							: "")
					.toString();
		}

		return cropDescription;
	}

	/**
	 * Maps a raw type to one of four style types. Only the input is lowercased, so a match needs
	 * the resource values to be lowercase. A null input or no match gives the generic type.
	 */
	public String resolveFeatureTypeName(final String type) {

		String resolvedValue = StringUtils.getString(getMapFacade(), R.string.constant_wmsclient_geoJSONStringTypeRoute);
		final String defaultValue = StringUtils.getString(getMapFacade(), R.string.constant_wmsclient_geoJSONStringTypeGeneric);
		final String typeInfo = StringUtils.getString(getMapFacade(), R.string.constant_wmsclient_geoJSONStringTypeGenericNew);
		final String typeInfoSecundario = StringUtils.getString(getMapFacade(), R.string.constant_secondary_point_feature_type);
		final String secondaryPointFeatureType = StringUtils.getString(getMapFacade(), R.string.constant_wmsclient_geoJSONStringTypeSecondary);

		if (type != null) {
			if (type.toLowerCase().compareTo("route") == 0) {
				resolvedValue = resolvedValue;
			} else if (type.toLowerCase().compareTo(typeInfoSecundario) == 0){
				resolvedValue = secondaryPointFeatureType;
			} else if (type.toLowerCase().compareTo(typeInfo) == 0){
				resolvedValue = typeInfo;
			} else {
				resolvedValue = defaultValue;
			}
		} else {
			resolvedValue = defaultValue;
		}

		return resolvedValue;
	}

	public void unselectRouteFeatures() {
		Vector layer = (Vector)facade.getMap().getLayerByName(getRouteLayerName());

		if (layer != null) {
			layer.unselectFeatures();
		}
	}

	public final void moveMapTo(double centerx, double centery, String epsg, final int zoomLvl) {
		// Any negative zoom level keeps the current zoom and only recentres the map.
		if(zoomLvl>-1)
		{
			getMapFacade().getMap().moveTo(new Coordinates(centerx, centery, epsg), zoomLvl);
		}
		else
		{
			getMapFacade().getMap().moveTo(new Coordinates(centerx, centery, epsg));
		}
	}

	public void setBaseLayer(BaseLayerType baseLayerType) {

		// For both non-normal base layers, the hybrid flag is set before googleViewSelector is
		// activated, and only when the view and its layer exist.
		switch (baseLayerType) {
		case NORMAL:
			normalViewSelector.activate();
			break;
		case GOOGLE_HYBRID:
			if (googleViewSelector.getMap().getGoogleView() != null && googleViewSelector.getMap().getGoogleView().getGoogleLayer() != null) {
				googleViewSelector.getMap().getGoogleView().getGoogleLayer().setHybridView(true);
			}
			googleViewSelector.activate();
			break;
		case GOOGLE:
			if (googleViewSelector.getMap().getGoogleView() != null && googleViewSelector.getMap().getGoogleView().getGoogleLayer() != null) {
				googleViewSelector.getMap().getGoogleView().getGoogleLayer().setHybridView(false);
			}
			googleViewSelector.activate();
			break;
		}
	}

	/**
	 * eventsEnabled is passed as forceRefresh, so true rebuilds route markers even when their size
	 * is unchanged.
	 */
	public void refreshRouteStyles(MarkerIconFactory markerIconFactory, boolean eventsEnabled) {
		refreshPointAndLineStyles(getRouteLayerName(), false, markerIconFactory, eventsEnabled);
	}

	/**
	 * Rebuilds the resolutions list from an extent and its zoom level; a zoom level outside the
	 * map's range leaves the list unchanged. The current resolution is the larger of the per-pixel
	 * width and height, the levels above it double it, and the levels below halve it.
	 */
	public void computeResolutions(Extent mapExtent, int zoomLevel) {
		if(zoomLevel < 0 || zoomLevel >= facade.getMap().getNumZoomLevels()) {
			return;
		}

		if(resolutions == null) {
			resolutions = new ArrayList<>();
		} else if(resolutions.size() > 0) {
			resolutions.clear();
		}

		final int resolutionCount = facade.getMap().getResolutions().size();
		// For example, 0.01 wide over 1000 px and 0.005 high over 800 px gives max(1e-5, 6.25e-6)
		// = 1e-5. With zoom 2 and 5 levels, the list becomes 4e-5, 2e-5, 1e-5, 5e-6, 2.5e-6.
		double resolution = Math.max(mapExtent.getWidth() / facade.getMap().getWidth(), mapExtent.getHeight() / facade.getMap().getHeight());

		//Levels above the current one double the resolution per level.
		for (int i = 0; i < zoomLevel; i++) {
			resolutions.add(Math.pow(2, zoomLevel - i) * resolution);
		}

		//The current level and the following ones halve the previous resolution.
		int level = zoomLevel;
		while (true) {
			resolutions.add(resolution);

			if (++level >= resolutionCount) {
				return;
			}

			// level - 1 is the index of the entry just added, so each new entry is half of the
			// previous one.
			resolution = resolutions.get(level - 1) / 2;
		}
	}

	/**
	 * Every style of the feature gets the width at the index, and the selected style gets the
	 * width from the fourth array. An index outside either array skips that part.
	 */
	public final void applyLineStrokeWidths(Feature feature, int resolutionIndex, int[] resizeWidths, int[] unselectedResizeWidths) {
		if (resizeWidths == null || resolutionIndex >= resizeWidths.length) {
			return;
		}

		int styleCount = feature.getNumStyles();

		for (int i = 0; i < styleCount; i++) {
			feature.getStyle(i).setStrokeWidth(resizeWidths[resolutionIndex]);
		}

		if (unselectedResizeWidths != null && resolutionIndex < unselectedResizeWidths.length) {
			feature.getSelectedStyle().setStrokeWidth(unselectedResizeWidths[resolutionIndex]);
		}
	}

	/**
	 * Places the offline image using its bounding box as EPSG:900913 coordinates, read in the
	 * order ulx, uly, lrx, lry. A missing offline layer is logged and nothing changes.
	 */
	public void updateOfflineImage(MapImage mapImage) {
		String offlineLayerName = this.getMapFacade().getMap().getContext().getResources().getString(R.string.constant_wmsclient_offline_layer_name);
		double[] bounds = mapImage.getBoundingGeometry().getBoundingBox();		
		double ulx =  bounds[0];
		double uly =  bounds[1];
		double lrx =  bounds[2];
		double lry =  bounds[3];
		Integer imageWidth = mapImage.getWidth();
		Integer imageHeight = mapImage.getHeight();

		Image imageLayer = (Image)facade.getMap().getLayerByName(offlineLayerName);

		if (imageLayer == null) {
			Log.e(getClass().getSimpleName(), "No existe una capa con el nombre: " + offlineLayerName);
			return;
		}

		Bitmap bitmap = mapImage.getBitmap();
		if ( bitmap != null ) {
			imageLayer.setImageBitmap( bitmap );
		}		
		imageLayer.setImageExtent(new Extent(ulx, uly, lrx, lry, "EPSG:900913"));
		imageLayer.setImageSize(imageWidth, imageHeight);

		// This is the full square world extent of that spherical Mercator projection.
		Extent maxExtent = new Extent(-20037508.34, -20037508.34, 20037508.34, 20037508.34, "EPSG:900913");	
		imageLayer.setMaxExtent(maxExtent);

		// The map extent is cloned before reprojecting to EPSG:4326, so the live map extent is
		// untouched while computeResolutions runs.
		Extent changdefExtent = facade.getMap().getExtent().clone();

		if(changdefExtent.getProjection()!= null && changdefExtent.getProjection().compareTo("EPSG:4326")!=0)
		{
			changdefExtent.changeProjection("EPSG:4326");
		}

		computeResolutions(changdefExtent, facade.getMap().getZoomLvl());
	}

	/**
	 * A null index leaves the current selection index unchanged.
	 */
	public final void setSelectedFeatureIndex(Integer index) {
		if (index != null) {
			selectedFeatureIndex = index;
		}
	}

	/**
	 * Adds plot features from GeoJSON to the list. When all six cadastral parts are present they
	 * form a key, e.g. "50-297-0-0-12-34" plus "-5" with an enclosure, which becomes the
	 * description and is added only once per drawing of the route layer through addedPlotKeys.
	 * The colour index wraps around the plot colour count, e.g. 7 with 5 colours gives 2.
	 */
	public void addPlotFeaturesFromJson(List<Feature> features, String strJson, Plot plot, GeoJSON geojson
			, Integer colorIndex, String polygonLayerName, boolean useCustomFeatures)
	{
		// Features are added in collection order, and an exception ends the loop but keeps those
		// already added. Features without geometry or with an already seen cadastral key are
		// skipped.
		final Long plotId = plot.getId();
		final String plotName = plot.getName();

		try
		{
			final String idKey = facade.getMap().getContext().getString(R.string.constant_json_id_attribute_name);
			final String titleKey = facade.getMap().getContext().getString(R.string.constant_json_title_attribute_name);
			final String descriptionKey = facade.getMap().getContext().getString(R.string.constant_json_description_attribute_name);
			final String selectableKey = facade.getMap().getContext().getString(R.string.constant_wmsclient_geoJSONStringSelectable);
			final String navigableKey = facade.getMap().getContext().getString(R.string.constant_wmsclient_geoJSONStringNavigable);
			final String typeKey = facade.getMap().getContext().getString(R.string.constant_wmsclient_geoJSONStringType);
			final String provinceKey = facade.getMap().getContext().getString(R.string.constant_wmsclient_geoJSONStringProvince);
			final String municipalityKey = facade.getMap().getContext().getString(R.string.constant_wmsclient_geoJSONStringMunicipality);
			final String aggregateKey = facade.getMap().getContext().getString(R.string.constant_wmsclient_geoJSONStringAggregate);
			final String zoneKey = facade.getMap().getContext().getString(R.string.constant_wmsclient_geoJSONStringZone);
			final String polygonKey = facade.getMap().getContext().getString(R.string.constant_wmsclient_geoJSONStringPolygon);
			final String plotKey = facade.getMap().getContext().getString(R.string.constant_wmsclient_geoJSONStringPlot);
			final String enclosureKey = facade.getMap().getContext().getString(R.string.constant_wmsclient_geoJSONStringEnclosure);
			final String plotIdKey = facade.getMap().getContext().getString(R.string.constant_wmsclient_geoJSONStringPlotId);

			final int colorCount = RouteMapBase.PlotColor.values().length;
			// A null colour index gives colour 0.
			final int typeIndex = colorIndex != null ? colorIndex.intValue() % colorCount : 0;

			JSONObject obj = null;

			if(strJson != null)
			{
				obj = (JSONObject) new JSONTokener(strJson).nextValue();
			}

			if(obj == null)
			{
				return;
			}

			GeoJSONObject geoJsonObject = GeoJSONParser.parse(obj);

			if(!geoJsonObject.isFeatureCollection())
			{
				return;
			}

			final FeatureCollection collection = (FeatureCollection)geoJsonObject;
			final int featureCount = collection.featureCount();

			for(int i = 0; i < featureCount; i++)
			{
				final GeoJSONObject featureObject = collection.getFeature(i);
				final NameValueList properties = new NameValueList();
				final JSONObject geometry = featureObject.getGeometry();

				if(geometry == null)
				{
					continue;
				}

				final Geometry geom = geojson.parseGeometry(geometry, "EPSG:4326");

				String featureKey = null;

				if(featureObject.hasProperty(provinceKey) && featureObject.hasProperty(municipalityKey)
						&& featureObject.hasProperty(aggregateKey) && featureObject.hasProperty(zoneKey)
						&& featureObject.hasProperty(polygonKey) && featureObject.hasProperty(plotKey))
				{
					featureKey = new StringBuilder().append(featureObject.getPropertyAsString(provinceKey))
							.append("-").append(featureObject.getPropertyAsString(municipalityKey))
							.append("-").append(featureObject.getPropertyAsString(aggregateKey))
							.append("-").append(featureObject.getPropertyAsString(zoneKey))
							.append("-").append(featureObject.getPropertyAsString(polygonKey))
							.append("-").append(featureObject.getPropertyAsString(plotKey))
							.append(featureObject.hasProperty(enclosureKey) ? "-" + featureObject.getPropertyAsString(enclosureKey) : "")
							.toString();

					// The key list is created lazily and never cleared here, so a key skips its
					// feature in every later call as well.
					if(addedPlotKeys == null)
					{
						addedPlotKeys = new ArrayList<>();
					}

					//Each plot is added only once.
					if(addedPlotKeys.contains(featureKey))
					{
						continue;
					}

					addedPlotKeys.add(featureKey);
				}

				// The app chooses the plot feature type and gets the colour-indexed type as its
				// default.
				properties.addValue(typeKey, appInterface.getPlotFeatureType(plot, featureKey, RouteMapBase.featureTypePrefix + "_" + typeIndex));
				properties.addValue(plotIdKey, plot.getId());

				String id;

				if(featureObject.hasProperty(idKey))
				{
					id = "" + (String)featureObject.getProperty(idKey);
				}
				else
				{
					// Without an id property, the id combines the plot id, the type prefix and the
					// index in the collection.
					id = plotId.longValue() + "_" + RouteMapBase.featureTypePrefix + "_" + i;
				}

				boolean hasDescription;

				// The cadastral key takes priority over a description property, and the plot's
				// name over a title property.
				if(featureKey != null)
				{
					properties.addValue(descriptionKey, featureKey);
					hasDescription = true;
				}
				else if(featureObject.hasProperty(descriptionKey))
				{
					properties.addValue(descriptionKey, (String)featureObject.getProperty(descriptionKey));
					hasDescription = true;
				}
				else
				{
					hasDescription = false;
				}

				boolean hasTitle;

				if(plotName != null)
				{
					properties.addValue(titleKey, plotName);
					hasTitle = true;
				}
				else if(featureObject.hasProperty(titleKey))
				{
					properties.addValue(titleKey, (String)featureObject.getProperty(titleKey));
					hasTitle = true;
				}
				else
				{
					hasTitle = false;
				}

				properties.addValue(selectableKey, hasTitle || hasDescription);
				properties.addValue(navigableKey, false);

				Feature feature;

				// Custom features are used only for custom polygons when requested; everything
				// else uses the border-limited feature below.
				if(geom instanceof CustomPolygon && useCustomFeatures)
				{
					feature = new CustomFeature(id, geom, properties, googleMaxScale, normalMaxScale);
				}
				else
				{
					feature = new Feature(id, geom, properties) {
						//Borders are only drawn for lines and polygons.
						@Override
						public void setDrawBorder(boolean drawBorder) {
							// For example, a Point geometry never draws a border, even though
							// setDrawBorder(true) is called just after.
							if (!_geometry.isLineType()) {
								Geometry geometry = _geometry;
								if (!(geometry instanceof LinearRing) && !(geometry instanceof Polygon)
										&& !(geometry instanceof MultiPolygon)) {
									drawBorder = false;
								}
							}
							_drawBorder = drawBorder;
						}
					};
				}

				feature.setTouchable(true);
				feature.setDrawBorder(true);

				// Custom polygons are handed to the app for polygonLayerName even when plain
				// features were built for them.
				if(geom instanceof CustomPolygon)
				{
					getAppInterface().saveCustomPolygonToLayer((CustomPolygon)geom, polygonLayerName);
				}

				features.add(feature);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Fits the offline image to EPSG:4326 bounds at a fixed width of 100, with the height taken
	 * from the aspect ratio; for example, bounds 0.2 wide and 0.1 high give 100x50. Null bounds or
	 * a missing layer change nothing.
	 */
	public void updateOfflineImageExtent(double[] bounds) {
		if (bounds == null) {
			return;
		}
		String offlineLayerName = this.getMapFacade().getMap().getContext().getResources().getString(R.string.constant_wmsclient_offline_layer_name);
		double ulx =  bounds[0];
		double uly =  bounds[1];
		double lrx =  bounds[2];
		double lry =  bounds[3];
		double layoutWidth = Math.abs(bounds[0] - bounds[2]);
		double layoutHeight = Math.abs(bounds[1] - bounds[3]);
		Integer imageWidth = 100;
		Integer imageHeight = (int)((layoutHeight/layoutWidth) * imageWidth);

		Image imageLayer = (Image)facade.getMap().getLayerByName(offlineLayerName);

		if (imageLayer == null) {
			return;
		}
		
		imageLayer.setImageExtent(new Extent(ulx, uly, lrx, lry, "EPSG:4326"));
		
		imageLayer.setImageSize(imageWidth, imageHeight);

		Extent changdefExtent = facade.getMap().getExtent().clone();

		if(changdefExtent.getProjection()!= null && changdefExtent.getProjection().compareTo("EPSG:4326")!=0)
		{
			changdefExtent.changeProjection("EPSG:4326");
		}

		computeResolutions(changdefExtent, facade.getMap().getZoomLvl());
	}

	/**
	 * True only for a geometry whose type equals "Point", ignoring case.
	 */
	public boolean isPointFeature(Feature feature) {
		if(feature != null && feature.getGeometry() != null) {
			if(feature.getGeometry().getType().equalsIgnoreCase("Point")) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Writes a moved point back to its plot in EPSG:4326 and returns whether it was stored. The
	 * feature id must be a numeric plot id. Plots are taken from the loaded route, or else looked
	 * up by id when editing is enabled.
	 */
	public boolean updatePlotLocation(Feature feature, double x, double y, String projection) {

		String id = feature.getId();

		if (route != null) {

			Date originalModificationDate = route.getModDate();
			Integer originalModified = route.getModified();

			Coordinates coordinates = new Coordinates(x, y, projection);

			// Coordinates in another projection are converted, so the stored location is always
			// EPSG:4326.
			if (projection.compareTo("EPSG:4326") != 0) {
				coordinates.changeProjection("EPSG:4326");
			}

			List<Plot> result = this.route.getPlotElementList();

			Plot plot = null;

			for (Plot item : result) {
				if (item.getId().longValue() == Long.parseLong(id)) {
					plot = item;
					break;
				}
			}

			// A feature whose id is not among the route's plots is not saved.
			if (plot == null) {
				return false;
			}

			com.sylerio.plaguemanagement.model.Point originalPoint = plot.getLocation();
			Integer originalPlotModified = plot.getModified();

			try {
				com.sylerio.plaguemanagement.model.Point geoLocation = new com.sylerio.plaguemanagement.model.Point();
				geoLocation.setCoordinates(new double[]{coordinates.getX(), coordinates.getY()});
				geoLocation.setType("Point");
				plot.setLocation(geoLocation);
				// The plot is flagged as modified and its point as moved, and its status is set to
				// 2 before the update.
				plot.setModified(1);
				plot.setPointMoved(1);
				plot.setStatus(2);

				new Update(Plot.class)
				.set(plot)
				.execute(ApplicationBase.getDataContext().plotSet);

				// The route row is marked modified with a new modification time, so the change is
				// tracked at route level as well.
				route.setModified(1);
				route.setModificationDate(new Date().getTime());
				route.setStatus(2);

				new Update(Route.class).set(route).execute(ApplicationBase.getDataContext().routeSet);

				return true;

			} catch (AdaFrameworkException e) {
				// On a database failure, the in-memory location, modified flags and modification
				// date are set back to their earlier values, and the method returns false.
				e.printStackTrace();
				plot.setLocation(originalPoint);
				plot.setModified(originalPlotModified);
				route.setModified(originalModified);
				route.setModificationDate(originalModificationDate.getTime());
			}

		} else {

			// With no route, moves are saved only while editing is enabled.
			if (!editingEnabled) {
				return false;
			}

			Coordinates coordinates = new Coordinates(x, y, projection);

			if (projection.compareTo("EPSG:4326") != 0) {
				coordinates.changeProjection("EPSG:4326");
			}

			Plot plot = null;

			try {
				final String filter = "swofi_id = " + id;

				List<Entity> result = new Select().from(Plot.class)
						.where(filter)
						.execute(ApplicationBase.getDataContext().plotSet);

				if (result != null && !result.isEmpty()) {
					plot = (Plot) result.get(0);
				}

			} catch (AdaFrameworkException e) {
				e.printStackTrace();
			}

			if (plot != null) {

				com.sylerio.plaguemanagement.model.Point originalPoint = plot.getLocation();
				Integer originalPlotModified = plot.getModified();

				try {
					com.sylerio.plaguemanagement.model.Point geoLocation = new com.sylerio.plaguemanagement.model.Point();
					geoLocation.setCoordinates(new double[]{coordinates.getX(), coordinates.getY()});
					geoLocation.setType("Point");
					plot.setLocation(geoLocation);
					plot.setModified(1);
					plot.setPointMoved(1);
					plot.setStatus(2);

					new Update(Plot.class)
							.set(plot)
							.execute(ApplicationBase.getDataContext().plotSet);

				} catch (AdaFrameworkException e) {
					// The earlier location and modified flag are restored before reporting
					// failure.
					e.printStackTrace();
					plot.setLocation(originalPoint);
					plot.setModified(originalPlotModified);

					return false;
				}

				return true;
			}

		}

		return false;
	}

	/**
	 * Redraws the route with the app's current filter; when asked, the map is then fitted to the
	 * plot, or to the whole route when there is no plot.
	 */
	public void refreshMap(Long plotId, boolean center) {
		RouteMapBase routeMap = getAppInterface().getRouteMapReference();
		routeMap.refreshMap();
		if (center) {
			routeMap.zoomToBoundingBox(0, getMapHeight());
		}
	}

	public void clearDrawnFeatures() {
		drawFeatures.getLayer().removeAllFeatures();
		drawFeatures.getLayer().refresh();
	}

	public final void moveMapToInternal() {
	}

	/**
	 * An id that parses as a negative long is temporary, e.g. "-3"; "12", "abc" or null are not.
	 */
	public boolean isTemporaryId(String id) {
		Long roleId = null;
		boolean isTemporaryId = false;
		Long defaultValue = null;

		try {
			roleId = Long.parseLong(id);
		} catch(NumberFormatException ex) {
			roleId = defaultValue;
		}

		if (roleId != null && roleId < 0) {
			isTemporaryId = true;
		}

		return isTemporaryId;
	}

	/**
	 * Compares each moved route feature with its saved original in the original's projection.
	 * Unchanged entries are dropped, and changed ones are persisted through updatePlotLocation. A
	 * failed save puts the feature back at its old position and adds its id to an alert, e.g. "12,
	 * 15". The stored originals are always cleared at the end.
	 */
	public void saveMovedFeatures() {
		boolean saved = true;

		String failedFeatures = "";

		Vector layer = (Vector)facade.getMap().getLayerByName(this.getRouteLayerName());

		if (layer != null) {
			int numberOfFeatures = layer.getNumFeatures();

			for (int i = 0; i < numberOfFeatures; i++) {
				Feature layerFeature = layer.getFeature(i);
				if (coordinatesByFeatureId.containsKey(layerFeature.getId())) {

					// Moved features must have Point geometries.
					Point point = (Point)layerFeature.getGeometry();
					Coordinates newCoordinates = new Coordinates(point.getX(), point.getY(), point.getProjection());
					Coordinates oldCoordinates = coordinatesByFeatureId.get(layerFeature.getId());

					// When the projections differ, a copy of the new point is converted into the
					// original's projection before comparing and saving.
					if (newCoordinates.getProjection().compareTo(oldCoordinates.getProjection()) != 0) {
						newCoordinates = newCoordinates.clone();
						newCoordinates.changeProjection(oldCoordinates.getProjection());

						if (newCoordinates.getX() == oldCoordinates.getX() && newCoordinates.getY() == oldCoordinates.getY()) {
							coordinatesByFeatureId.remove(layerFeature.getId());
							continue;
						} else {
							coordinatesByFeatureId.put(layerFeature.getId(), newCoordinates);
							if (!updatePlotLocation(layerFeature, newCoordinates.getX(), newCoordinates.getY(), newCoordinates.getProjection())) {
								//Restore the previous location of the feature that could not be saved.
								failedFeatures = StringUtils.builder(failedFeatures).append(failedFeatures.compareTo("") != 0 ? ", " : "").append(layerFeature.getId()).toString();
								// The original is converted into the map projection before it
								// becomes the feature's geometry again.
								oldCoordinates.changeProjection(getMapFacade().getMap().getProjection());
								layerFeature.setGeometry(new Point(oldCoordinates.getX(), oldCoordinates.getY(), oldCoordinates.getProjection()));
								saved = false;
							}
						} 

					} else {
						if (newCoordinates.getX() == oldCoordinates.getX() &&  newCoordinates.getY() == oldCoordinates.getY()) {

							coordinatesByFeatureId.remove(layerFeature.getId());
							continue;
						} else {
							coordinatesByFeatureId.put(layerFeature.getId(), newCoordinates);
							if (!updatePlotLocation(layerFeature, newCoordinates.getX(), newCoordinates.getY(), newCoordinates.getProjection())) {
								failedFeatures = StringUtils.builder(failedFeatures).append(failedFeatures.compareTo("") != 0 ? ", " : "").append(layerFeature.getId()).toString();
								// Here both are already in the same projection, so the original
								// can be restored directly.
								layerFeature.setGeometry(new Point(oldCoordinates.getX(), oldCoordinates.getY(), oldCoordinates.getProjection()));
								saved = false;
							}
						}
					}
				}
			}

			if (!saved) {
				DialogUtils.showAlert(getMapFacade().getMap().getContext(), StringUtils.getString(getMapFacade(), R.string.alert_dialog_title_move_feature),
						getMapFacade().getMap().getContext().getString(R.string.alert_dialog_update_database_error)
						+ getMapFacade().getMap().getContext().getString(R.string.alert_dialog_move_update_database_error)
						+ failedFeatures);
			}
		}
		coordinatesByFeatureId.clear();
	}

	public Paint createMeasurePaint()
	{
		return null;
	}

	/**
	 * Chooses, in the constructor, between the library's plain strategy and the tool-aware
	 * excluding one.
	 */
	public enum SelectType
	{
		SelectFeatures,
		SelectExcludingFeatures;
	}

	/**
	 * Maps a style type and selection state to a drawable resource id and a marker position; a
	 * null position makes callers use the default.
	 */
	public interface MarkerIconFactory
	{
		public int getMarkerIconResId(String typeListKey, boolean selected);
		public String getMarkerPosition(String typeListKey, boolean selected);
	}

	/**
	 * Host services used by this controller: getCachedBitmap and cacheBitmap form a bitmap cache
	 * keyed by resource id, getBaseLayer chooses the resolution lists, and getRouteMapReference
	 * provides the activity used for resources.
	 */
	public interface AppInterface
	{
		Bitmap getCachedBitmap(int resId);

		Plot adjustPlot(Plot plot);

		String getPlotFeatureType(Plot plot, String plotKey, String defaultType);

		void onMapMoved();

		void cacheBitmap(int resId, Bitmap bitmap);

		void registerLayer(Layer layer);

		void onCustomPolygonRemoved(CustomPolygon polygon);

		void saveCustomPolygonToLayer(CustomPolygon polygon, String layerName);

		void removeLayerFromMap(Layer layer);

		boolean isHistoryEnabled();

		void onViewChanged();

		void onPlotsScaleExceeded(Layer layer);

		ArrayList<ImageButton> getAppMapButtons();

		ArrayList<NameValueList> getAppMapButtonsProperties();

		ArrayList<View> getAppMapViews();

		BaseLayerType getBaseLayer();

		RouteMapBase getMapActivityReference();

		Double getMaxPlotsScale();

		MarkerIconFactory getPoiIconFactory();

		RouteMapBase getRouteMapReference();
	}

	/**
	 * Sets "feature_index" to each route feature's position in its layer; errors are only printed.
	 */
	public void updateFeatureIndices() {
		try {
			Vector routeLayer = (Vector)getMapFacade().getMap().getLayerByName(getRouteLayerName());

			if(routeLayer != null) {
				int numberOfFeatures = routeLayer.getNumFeatures();

				for(int index = 0; index < numberOfFeatures ; index++) {
					final Feature feature = routeLayer.getFeature(index);

					if(feature != null) {
						feature.setAttribute("feature_index",index);
					}
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	public int getMapWidth() {
		return facade.getMap().getActualWidth();
	}

	public int getMapHeight() {
		return facade.getMap().getActualHeight();
	}

	public String getRouteLayerName() {
		// Falls back to the route layer name resource until loadRouteFeatures sets a name.
		return routeLayerName != null ? routeLayerName
				: StringUtils.getString(getMapFacade(), R.string.constant_wmsclient_route_layer_name);
	}

	public CustomVector getPlotsLayer() {
		return plotsLayer;
	}

	public CustomVector getEnclosuresLayer() {
		return enclosuresLayer;
	}

	public Facade getMapFacade() {
		return facade;
	}

	public AppInterface getAppInterface() {
		return appInterface;
	}

	public ToolType getToolActive() {
		return this.toolActive;
	}

	public Point getUserLocation() {
		// Null while no overlay exists or the overlay is hidden.
		return isUserLocationActive() ? userLocationOverlay.getLocation() : null;
	}
	
	/**
	 * Clears the request state so the next extent request is not ignored, then shows the plot load
	 * error and closes the loading dialog.
	 */
	public void showLoadError() {
		loadTask = null;
		requestId = -1;

		final RouteMapBase context = (RouteMapBase)getMapFacade().getMap().getContext();

		if(context != null) {
			DialogUtils.showToast(context, context.getString(R.string.load_plot_info_request_error), Toast.LENGTH_LONG);
			context.dismissLoading();
		}	
	}
	
	/**
	 * When the user location overlay's index is below the route layer's, it is moved to the route
	 * layer's index; with no route layer, it goes to the last index. Without an overlay, nothing
	 * changes.
	 */
	public final void reorderRouteLayer() {
		Vector overlayLayer = userLocationOverlay != null ? userLocationOverlay.getLayer() : null;
		Vector layer = (Vector)facade.getMap().getLayerByName(getRouteLayerName());

		if (overlayLayer != null) {
			int lastLayerPosition = facade.getMap().getNumLayers() - 1;

			if (layer != null) {
				lastLayerPosition = facade.getMap().getLayerPosition(layer);
			}

			if (lastLayerPosition > facade.getMap().getLayerPosition(overlayLayer)) {
				facade.getMap().changeLayerPosition(overlayLayer, lastLayerPosition);
			}
		}
	}
}
