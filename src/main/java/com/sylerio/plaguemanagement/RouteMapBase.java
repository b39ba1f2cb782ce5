/*
 * An abstract map screen for a route, a list of plots or a single plot, with filters, information
 * layers and point-editing tools. onCreate wires the buttons. onMapReady then builds the
 * MeasureControl on the UI thread, and once the controller exists InitialLoadTask fills plots,
 * route and varietiesByCrop. When the task ends, refreshFilters runs and the facade draws the map.
 * The tool buttons go through onToolSelected, which either switches tools at once or opens the
 * route dialog. That dialog ends in confirmRoute or cancelRoute. Unconfirmed edits live in
 * newPlots and in the controller's coordinatesByFeatureId, and both are shared by the create,
 * move, confirm and cancel paths.
 */
package com.sylerio.plaguemanagement;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.NameValueList;
import com.android.gsl_map_lib.control.ViewSelector;
import com.android.gsl_map_lib.format.CustomGeoJSON;
import com.android.gsl_map_lib.format.GeoJSON;
import com.android.gsl_map_lib.google_lib.GSLMapView;
import com.android.gsl_map_lib.geometry.CustomPolygon;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.layer.CustomVector;
import com.android.gsl_map_lib.layer.Google;
import com.android.gsl_map_lib.layer.Vector;
import com.android.gsl_map_lib.widget.MapLayout;
import com.rennera.ada.Entity;
import com.rennera.ada.q.Delete;
import com.rennera.ada.q.Insert;
import com.rennera.ada.q.Select;
import com.rennera.ada.q.Update;
import com.sylerio.plaguemanagement.activity.RouteMapActivity;
import com.sylerio.plaguemanagement.mapviewer.GenericMapViewer;
import com.sylerio.plaguemanagement.model.context.DataContext;
import com.sylerio.plaguemanagement.model.entities.Crop;
import com.sylerio.plaguemanagement.model.entities.Plot;
import com.sylerio.plaguemanagement.model.entities.Route;
import com.sylerio.plaguemanagement.xarxaficat.R;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import app.location.DialogLocationTracker;
import app.location2.LocationButtonController;
import app.location2.MapFacade;
import app.location2.MapReadyCallback;
import app.location2.MeasureControl;
import app.location2.PlotsVisibilityListener;
import app.location2.RouteMapController;
import app.location2.ViewOrderListener;
import app.ui.CancelRouteClickListener;
import app.ui.CheckBoxToggleListener;
import app.ui.ClearFilterClickListener;
import app.ui.ConfirmRouteClickListener;
import app.ui.ControlPointTitleTask;
import app.ui.DialogUtils;
import app.ui.FeatureStyleProvider;
import app.ui.LayerCheckedChangeListener;
import app.ui.OpenFilterClickListener;
import app.ui.PermissionRequestHandler;
import app.ui.PlotInfoLoadingCancelListener;
import app.ui.RouteLabelAdapter;
import app.ui.RouteMapDialogCallback;
import app.ui.RouteMapDismissListener;
import app.ui.RouteMapEventListener;
import app.ui.RouteMapFacadeCallback;
import app.ui.RouteMapTitleRunnable;
import app.ui.ControlPointsMapTitleRunnable;
import app.ui.SuffixTrimSpinnerAdapter;
import app.ui.ToolDialogShowListener;
import app.ui.VarietySpinnerListener;
import app.ui.selector.RouteMapFinishCallback;

/**
 * Map of a route, of a list of plots or of one plot, hosted by RouteMapActivity. Extras: route_id,
 * plot_id, plot_id_list and creation_enabled. It draws the plots and the route line on the WMS base
 * map, filters them (MapFilterActivity), shows the plot information layers, edits the route's
 * points (create, move, erase, kept until the route changes are confirmed), measures, and follows
 * the user's location.
 */
public abstract class RouteMapBase extends GenericMapViewer {

    /** Prefix of the feature types of plot parcels and of the plot information layers. */
    public static String featureTypePrefix = "plot";

    /**
     * refreshFilters copies each constant's colorResId in declaration order into filterColors, so
     * a list index there equals the constant's ordinal: index 0 is GREEN and index 3 is RED.
     */
    public enum PlotColor {
        GREEN(R.color.plot_color_green), ORANGE(R.color.plot_color_orange), BLUE(R.color.plot_color_blue),
        RED(R.color.plot_color_red);

        /**
         * Android colour resource id, not a resolved colour value.
         */
        public final int colorResId;

        PlotColor(int colorResId) {
            this.colorResId = colorResId;
        }
    }

    /** Screens opened from the map; the filter (MapFilterActivity) answers to request code 2. */
    public enum RouteMapAction {
        /**
         * openMeasureSelector uses MEASURE.ordinal(), which is 0, as its request code, so
         * reordering these constants changes the code the host receives.
         */
        MEASURE, MAP_FILTER
    }

    public ApplicationBase application;
    public MeasureControl mapController;
    /**
     * Starts as the NORMAL base layer, matching the normal view selector that setUpController
     * activates.
     */
    public RouteMapController.BaseLayerType baseLayerType = RouteMapController.BaseLayerType.NORMAL;
    public RouteMapController.MarkerIconFactory poiIconFactory;
    public MapLayout mapView;
    public ViewGroup contentView;
    public View mapButton, secondaryMapButton, mapImage, scaleToolView, clearButton;
    public ImageView locationButton;
    public boolean showScaleTool = false, refreshOnUpdate = false, resizeOnUpdate = false;
    public boolean activityVisible, mapInitialized, initialLoadStarted, bitmapReferenceEnabled;
    public boolean locationEnabled = true, useRouteLocationListener = true;
    /**
     * shouldContinueLocating is true only while both locatingUser and firstLocationPending hold.
     */
    public boolean locatingUser = true, firstLocationPending = true, gpsFixLost;
    public LocationButtonController locationController;
    public Dialog locatingDialog, routeDialog, loadingDialog;
    public MaterialDialog activeDialog;
    public Handler locationTimeoutHandler;
    public Runnable locationTimeoutRunnable;
    public Object locationMarker;
    public String measuredFeatureType, halfMeasuredFeatureType;

    public Route route;
    /**
     * Null when the intent has no plot_id extra; otherwise the extra's value.
     */
    public Long plotId;
    /**
     * The plot named by plot_id. When it is set, zoomToBoundingBox fits this plot alone and the
     * host title comes from ControlPointTitleTask.
     */
    public Plot controlPoint;
    /**
     * Every plot drawn on the map. InitialLoadTask replaces the whole list, and created points
     * stay here until cancelRoute removes them.
     */
    public List<Plot> plots = new ArrayList<>();
    /** Plots created with the CREATEPOINT tool and not yet confirmed. */
    public List<Plot> newPlots = new ArrayList<>();
    /**
     * Maps each species to strings of the form variety + "-" + crop id. getFilterValue matches the
     * suffix, and createPoint splits on the last '-', so an entry like "Early-12" carries crop id
     * 12.
     */
    public java.util.Map<String, List<String>> varietiesByCrop = new HashMap<>();

    public String measureFilterName, monitoringFilterName, activeFilter, selectedFilter;
    public ArrayList<String> selectedValues;
    /**
     * Maps a filter name to its ordered values. A value's index in this list is the colour index
     * refreshMap passes for a plot.
     */
    public HashMap<String, List<String>> filterValues = new HashMap<>();
    public HashMap<String, List<Integer>> filterColors = new HashMap<>();
    public List<String> filterOrder = new ArrayList<>();
    public List<String> fixedOptionsFilters = new ArrayList<>();

    /**
     * Maps a layer name to the visibility the user chose. It is edited by the layer dialog and
     * applied to the map only in applyLayerVisibility.
     */
    public java.util.Map<String, Boolean> layerVisibility = new HashMap<>();
    /**
     * Holds the plots and enclosures layers added in setUpController; these are the rows offered
     * in the layer dialog.
     */
    public List<Layer> scaleLimitedLayers = new ArrayList<>();
    public List<Layer> provisionalLayers;
    public List<CustomPolygon> customPolygons;
    public ArrayList<ImageButton> appMapButtons = new ArrayList<>();
    public ArrayList<NameValueList> appMapButtonsProperties = new ArrayList<>();
    public ArrayList<View> appMapViews = new ArrayList<>();
    /**
     * Filled in onCreate for the five tool types. NONE has no entry, which is why switchTool
     * checks for NONE before looking a button up.
     */
    public final HashMap<RouteMapController.ToolType, View> toolButtons = new HashMap<>();

    /**
     * Reads the species picked in the create-point dialog view; createPoint treats null as an
     * incomplete form.
     */
    public abstract String getSelectedCategory(View v);

    /**
     * Reads the variety entry, which must keep its "-" + crop id suffix for createPoint to accept
     * it.
     */
    public abstract String getSelectedVariety(View v);

    public static Map getMap(RouteMapBase routeMap) {
        return routeMap.map;
    }

    @Override
    public DialogLocationTracker getLocatorMap() {
        // The route map locates through its location button controller.
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (ApplicationBase) getApplication();
        // The -1 default is never returned, because the extra is read only after hasExtra confirms
        // it exists.
        plotId = getIntent().hasExtra("plot_id") ? getIntent().getLongExtra("plot_id", -1L) : null;
        measuredFeatureType = getString(R.string.constant_wmsclient_geoJSONStringTypeMeasured);
        halfMeasuredFeatureType = getString(R.string.constant_wmsclient_geoJSONStringTypeHalfMeasured);
        measureFilterName = getString(R.string.route_map_filter_measure);
        poiIconFactory = new FeatureStyleProvider(this);
        setContentView(R.layout.route_map);
        contentView = (ViewGroup) findViewById(R.id.route_map_content);
        locationButton = (ImageView) findViewById(R.id.route_map_locate);
        clearButton = findViewById(R.id.route_map_clear_filter);
        clearButton.setOnClickListener(new ClearFilterClickListener(this));
        findViewById(R.id.route_map_filter).setOnClickListener(new OpenFilterClickListener(this));
        findViewById(R.id.route_map_layers).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLayerDialog();
            }
        });
        boolean creationEnabled = getIntent().getBooleanExtra("creation_enabled", false);
        int[] ids = {R.id.route_map_create_point, R.id.route_map_move_point, R.id.route_map_erase_point,
                R.id.route_map_measure_distance, R.id.route_map_measure_area};
        // The buttons map to ToolType.values()[i + 1], so the order of ids must follow the
        // ToolType constants from the second one on. The first three, create, move and erase, are
        // the ones hidden without creation_enabled.
        for (int i = 0; i < ids.length; i++) {
            final RouteMapController.ToolType type = RouteMapController.ToolType.values()[i + 1];
            View button = findViewById(ids[i]);
            // Editing tools need a route that allows creating points.
            button.setVisibility(i < 3 && !creationEnabled ? View.GONE : View.VISIBLE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onToolSelected(type);
                }
            });
            toolButtons.put(type, button);
        }
    }

    /**
     * Runs on the map loader's thread once the base layers are read; the controller and listeners
     * are set up on the UI thread.
     */
    @Override
    public void onMapReady(final Map map) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // setUpController returns early if a controller already exists, so a repeated
                // ready callback builds nothing twice.
                setUpController(map);
            }
        });
    }

    /** The map tip of a plot: its title and description, and buttons to measure it and to copy. */
    public View newMapTip() {
        // Both buttons read their own tag as a String, so the tag must be set before a click. The
        // measure button's tag goes to openMeasureSelector as a feature id, and the copy button's
        // tag is the copied text.
        View mapTip = LayoutInflater.from(this).inflate(R.layout.route_map_maptip, null);
        mapTip.findViewById(R.id.maptip_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMeasureSelector((String) v.getTag());
            }
        });
        mapTip.findViewById(R.id.copy_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // The clip label is null; only the tag text is placed on the clipboard.
                clipboard.setPrimaryClip(ClipData.newPlainText(null, (String) v.getTag()));
                DialogUtils.showToastRes(RouteMapBase.this, R.string.route_map_copied);
            }
        });
        return mapTip;
    }

    public void setUpController(Map map) {
        // Runs at most once per screen and does nothing after destruction, so a late map callback
        // cannot attach listeners to a dead activity.
        if (destroyed || mapController != null) {
            return;
        }
        mapView = (MapLayout) map.getMainView();
        MapFacade facade = new MapFacade(map);
        // There are two selectors, NORMAL and GOOGLE. Only NORMAL is activated here, and
        // MeasureControl receives both so it can switch between base views.
        ViewSelector normalViewSelector = new ViewSelector("NORMAL");
        ViewSelector googleViewSelector = new ViewSelector("GOOGLE");
        map.addControl(normalViewSelector);
        map.addControl(googleViewSelector);
        normalViewSelector.activate();
        mapController = new MeasureControl(facade, normalViewSelector, googleViewSelector,
                RouteMapController.SelectType.SelectExcludingFeatures);
        mapController.appInterface = new RouteMapFacadeCallback(this);
        // Point editing in the controller follows the same creation_enabled extra that hides or
        // shows the edit buttons in onCreate.
        mapController.editingEnabled = getIntent().getBooleanExtra("creation_enabled", false);
        mapController.plotsLayer = (CustomVector) mapController.getOrCreateVectorLayer(
                getString(R.string.plot_layer_element_name), null, false, false, true, null);
        mapController.enclosuresLayer = (CustomVector) mapController.getOrCreateVectorLayer(
                getString(R.string.enclosures_layer_element_name), null, false, false, true, null);
        // Both layers start hidden in layerVisibility and appear in the layer dialog. Their
        // data-loaded event closes the progress dialog that applyLayerVisibility opens when a
        // layer is shown.
        for (Layer layer : new Layer[]{mapController.plotsLayer, mapController.enclosuresLayer}) {
            scaleLimitedLayers.add(layer);
            layerVisibility.put(layer.getName(), false);
            layer.getEvents().register(new ActionListener() {
                @Override
                public boolean actionPerformed(Event event) {
                    dismissLoading();
                    return false;
                }
            }, getString(R.string.constant_wmsclient_eventDataLoaded));
        }

        // The Google base layer waits for its map; the WMS base layer is in use meanwhile.
        GSLMapView googleView = new GSLMapView(this);
        googleView.onCreate(null);
        googleLayer = new Google(getString(R.string.route_map_google_layer), googleView);
        map.getGoogleView().setGoogleLayer(googleLayer);
        googleLayer.getGoogleMapObject().getMapAsync(new MapReadyCallback(this));

        // The first varargs list is given to the listener itself, and the second registers it for
        // the same event types.
        registerMapEvents(new RouteMapEventListener(this, "onbeforeshowmaptip", "zoomchanged", "extentchanged",
                "zoomextentchanged", "resize", "refreshlayer", "viewchanged"), "onbeforeshowmaptip", "zoomchanged",
                "extentchanged", "zoomextentchanged", "resize", "refreshlayer", "viewchanged");
        registerMapEvents(new PlotsVisibilityListener(mapController, "extentchanged", "zoomextentchanged", "resize"),
                "extentchanged", "zoomextentchanged", "resize");
        registerMapEvents(new ViewOrderListener(mapController), "mapviewresized", "addoverlayedelement", "viewchanged");
        // All three editing events share one listener, and onEditEvent separates them by event
        // type and active tool.
        registerMapEvents(new ActionListener() {
            @Override
            public boolean actionPerformed(Event event) {
                return onEditEvent(event);
            }
        }, "featureselected", "beginfeaturemove", "mapclicked");

        // The user's location is asked for through the host; its answer starts the initial load.
        new PermissionRequestHandler(this, this).onHandle(null);
    }

    /**
     * Registers the same listener once per type on the map's event bus, so one listener object can
     * serve several event types.
     */
    public void registerMapEvents(ActionListener listener, String... types) {
        for (String type : types) {
            getMap().getEvents().register(listener, type);
        }
    }

    public MeasureControl getFacade() {
        return mapController;
    }

    /**
     * Returns the plot unchanged in this class.
     */
    public Plot adjustPlot(Plot plot) {
        return plot;
    }

    /**
     * Double.valueOf parses the configured string and throws NumberFormatException if it is not a
     * number.
     */
    public Double getMaxPlotsScale() {
        return Double.valueOf(getString(R.string.config_max_plots_scale));
    }

    public boolean hasMapInfoButton() {
        return false;
    }

    /**
     * Returns null for a species with no crops loaded.
     */
    public List<String> getCropVarieties(String species) {
        return varietiesByCrop.get(species);
    }

    /**
     * Records the hidden state even before the controller exists, so the layer dialog shows it
     * unchecked.
     */
    public void hideLayer(Layer layer) {
        layerVisibility.put(layer.getName(), false);
        if (mapController != null) {
            mapController.setLayerVisible(layer, false);
        }
    }

    public void onMapViewChanged() {
        // Nothing of the route map follows the view: the information layers follow it through
        // PlotsVisibilityListener.
    }

    /**
     * Location counts as available when either the GPS or the network provider is enabled.
     */
    public boolean isLocationAvailable() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public boolean shouldContinueLocating() {
        return locatingUser && firstLocationPending;
    }

    /**
     * Clearing the field turns a second call into a no-op, which matters because both the
     * data-loaded listener and other paths call it.
     */
    public void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    @Override
    public Dialog onCreateDialog(int id) {
        // Dialogs come from the host when this screen runs inside a RouteMapActivity; otherwise
        // there is no dialog for any id.
        return getParent() instanceof RouteMapActivity ? ((RouteMapActivity) getParent()).onCreateDialog(id) : null;
    }

    @Override
    public void onResume() {
        super.onResume();
        activityVisible = true;
    }

    @Override
    public void onPause() {
        // The flag is cleared before the superclass pauses, so code running during the pause
        // already sees the screen as hidden.
        activityVisible = false;
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The location controller is released before the superclass tears the screen down.
        if (locationController != null) {
            locationController.release();
        }
        super.onDestroy();
    }

    /** The value a plot takes in the given filter: its measure state or its crop's species. */
    public String getFilterValue(Plot plot, String filter) {
        // filterValues must already hold the measure filter's values from refreshFilters. Measured
        // 1 maps to index 0 and -1 to index 1, while null, 0 or anything else maps to index 2.
        if (filter.equals(measureFilterName)) {
            int measured = plot.getMeasured() == null ? 0 : plot.getMeasured();
            return filterValues.get(filter).get(measured == 1 ? 0 : measured == -1 ? 1 : 2);
        }
        // Any filter other than the measure filter is treated as the crop filter. For crop id 7,
        // "X-7" matches and "X-17" does not, because the suffix includes the '-'.
        for (java.util.Map.Entry<String, List<String>> species : varietiesByCrop.entrySet()) {
            for (String variety : species.getValue()) {
                if (variety.endsWith("-" + plot.getCropId())) {
                    return species.getKey();
                }
            }
        }
        // A plot whose crop is in no species list gets no value, so refreshMap skips it whenever a
        // filter with selected values is active.
        return null;
    }

    /** Rebuilds the filters from the plots on the map and shows whether one is applied. */
    public void refreshFilters() {
        String cropFilterName = getString(R.string.crop_filter_name);
        List<String> species = new ArrayList<>();
        // Species are gathered from the plots actually on the map, not all crops, so the crop
        // filter offers only species present here.
        for (Plot plot : plots) {
            String value = getFilterValue(plot, cropFilterName);
            if (value != null && !species.contains(value)) {
                species.add(value);
            }
        }
        Collections.sort(species);
        filterOrder = new ArrayList<>();
        filterOrder.add(getString(R.string.route_map_filter_none));
        filterOrder.add(measureFilterName);
        filterOrder.add(cropFilterName);
        filterValues.clear();
        // A mutable copy of the resource array, whose order must follow getFilterValue's 1, -1 and
        // other mapping.
        filterValues.put(measureFilterName, new ArrayList<>(java.util.Arrays.asList(
                getResources().getStringArray(R.array.route_map_measure_filter_values))));
        filterValues.put(cropFilterName, species);
        filterColors.clear();
        // Every filter gets the same four colours in PlotColor order, so value index 0 is always
        // green.
        for (String name : filterValues.keySet()) {
            List<Integer> colors = new ArrayList<>();
            for (PlotColor color : PlotColor.values()) {
                colors.add(color.colorResId);
            }
            filterColors.put(name, colors);
        }
        fixedOptionsFilters = new ArrayList<>(Collections.singletonList(measureFilterName));
        activeFilter = selectedFilter;
        // The clear button is shown exactly when a filter is selected.
        clearButton.setVisibility(selectedFilter != null ? View.VISIBLE : View.GONE);
    }

    /** Draws the route line and the plots that pass the selected filter. */
    public void refreshMap() {
        if (mapController == null) {
            return;
        }
        // The route layer is rebuilt whole, so every plot's outline is added again.
        mapController.addedPlotKeys = null;
        GeoJSON geojson = new CustomGeoJSON();
        String layerName = mapController.getRouteLayerName();
        ArrayList<Feature> features = new ArrayList<>();
        ArrayList<Feature> points = new ArrayList<>();
        try {
            // The route line is added only when the route has a non-empty geometry. It is parsed
            // as EPSG:4326, given the id "route_" plus the route id, and marked not selectable so
            // editing taps skip it.
            if (route != null && route.getDbGeometry() != null && !route.getDbGeometry().isEmpty()) {
                NameValueList properties = new NameValueList();
                properties.addValue(getString(R.string.constant_wmsclient_geoJSONStringType),
                        getString(R.string.constant_wmsclient_geoJSONStringTypeRoute));
                properties.addValue(getString(R.string.constant_wmsclient_geoJSONStringSelectable), false);
                features.add(new Feature("route_" + route.getId(), geojson.parseGeometry(
                        new JSONObject(route.getDbGeometry()), "EPSG:4326"), properties));
            }
            for (Plot plot : plots) {
                // With no filter every plot is drawn with colour index 0. With a filter, a plot
                // whose value is not among selectedValues is skipped. For example, under the
                // measure filter a plot measured -1 gets the second value and index 1.
                String value = selectedFilter != null ? getFilterValue(plot, selectedFilter) : null;
                if (selectedFilter != null && selectedValues != null && !selectedValues.contains(value)) {
                    continue;
                }
                int colorIndex = value != null ? filterValues.get(selectedFilter).indexOf(value) : 0;
                mapController.addPlotFeaturesFromJson(features, plot.getGeometry(), plot, geojson, colorIndex,
                        layerName, false);
                // Point features go in a separate list and are appended after all outlines, so in
                // the layer's feature list every point follows every polygon.
                Feature feature = mapController.createPlotFeature(geojson, plot, null);
                if (feature != null) {
                    feature.setMapTipContent(newMapTip());
                    points.add(feature);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        features.addAll(points);
        mapController.loadRouteFeatures(layerName, features);
    }

    /** Fits the map to the opened plot, or to the route and its plots, in a map of the given height. */
    public void zoomToBoundingBox(int offset, int height) {
        Map map = getMap();
        if (map == null || mapController == null) {
            return;
        }
        Extent extent = null;
        // Only controlPoint is fitted when one is set; otherwise the extents of all plots are
        // merged into one.
        for (Plot plot : controlPoint != null ? Collections.singletonList(controlPoint) : plots) {
            Extent plotExtent = mapController.getFeatureExtent(null, plot);
            if (plotExtent != null) {
                extent = extent == null ? plotExtent : app.ui.MapUtils.mergeExtents(extent, plotExtent);
            }
        }
        if (extent == null) {
            return;
        }
        Coordinates center = extent.getCenter();
        int zoom = getResources().getInteger(R.integer.config_zoomLevelFirstLocation);
        // A single point has zero width and height, so it keeps the configured first-location
        // zoom. A larger extent uses the smaller of that zoom and the fitting zoom, over height
        // minus offset pixels but at least 1; for example, 800 and 100 give 700.
        if (extent.getWidth() > 0 || extent.getHeight() > 0) {
            zoom = Math.min(zoom, map.getZoomForExtent(mapController.expandExtent(extent), map.getWidth(),
                    Math.max(1, height - offset)));
        }
        mapController.setMapCoordinates(center.getX(), center.getY(), center.getProjection(), zoom);
    }

    public void resizeMap(int width, int height) {
        Map map = getMap();
        // Ignored until the map view exists, and for any size of zero or less.
        if (map != null && mapView != null && width > 0 && height > 0) {
            map.resize(width, height);
            runOnUiThread(new com.sylerio.plaguemanagement.ApplyHeightRunnable(this, height, 0));
        }
    }

    /** Opens the measures of a plot whose map tip asked for it; the result comes back to the host. */
    public void openMeasureSelector(String featureId) {
        Intent intent = new Intent(this, MeasureSelector.class);
        intent.putExtra("plotID", featureId);
        // The activity is started from the parent, so the result arrives at the host with request
        // code 0.
        getParent().startActivityForResult(intent, RouteMapAction.MEASURE.ordinal());
    }

    public void showLayerDialog() {
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        for (Layer layer : scaleLimitedLayers) {
            LinearLayout row = new LinearLayout(this);
            CheckBox checkBox = new CheckBox(this);
            // The check box carries its layer as its tag, and the row keeps the check box under
            // item_cb, so the listeners can find both without other lookups.
            checkBox.setTag(layer);
            checkBox.setChecked(Boolean.TRUE.equals(layerVisibility.get(layer.getName())));
            checkBox.setOnCheckedChangeListener(new LayerCheckedChangeListener(this, container));
            TextView name = new TextView(this);
            name.setText(layer.getName());
            row.addView(checkBox);
            row.addView(name);
            row.setTag(R.id.item_cb, checkBox);
            row.setOnClickListener(new CheckBoxToggleListener(this));
            container.addView(row);
        }
        activeDialog = new MaterialDialog.Builder(this).title(R.string.route_map_layers)
                .customView(container, true).positiveText(R.string.alert_dialog_ok)
                .callback(new RouteMapDialogCallback(this)).build();
        // Visibility is applied on dismiss, so both OK and back apply what the check boxes now
        // show.
        activeDialog.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(android.content.DialogInterface dialog) {
                applyLayerVisibility();
            }
        });
        activeDialog.show();
    }

    /** Shows the chosen information layers; a shown layer asks the plot information service. */
    public void applyLayerVisibility() {
        for (Layer layer : scaleLimitedLayers) {
            boolean visible = Boolean.TRUE.equals(layerVisibility.get(layer.getName()));
            // Only layers whose map state differs from the chosen state are touched. Each newly
            // shown layer opens a loading dialog that its data-loaded event dismisses.
            if (visible != layer.getVisibility()) {
                mapController.setLayerVisible(layer, visible);
                if (visible) {
                    String message = getString(R.string.loading_plot_information_msg);
                    loadingDialog = DialogUtils.showProgressDialog(this, null, message, true, true);
                    loadingDialog.setOnCancelListener(new PlotInfoLoadingCancelListener(this, message));
                }
            }
        }
    }

    /** A tool button: leaving a tool with unconfirmed route changes asks to confirm them first. */
    public void onToolSelected(RouteMapController.ToolType type) {
        if (mapController == null) {
            return;
        }
        RouteMapController.ToolType active = mapController.getToolActive();
        // Tapping the active tool's own button turns tools off. For example, with MOVEPOINT
        // active, tapping MOVEPOINT gives NONE as the next tool.
        RouteMapController.ToolType next = active == type ? RouteMapController.ToolType.NONE : type;
        // Pending created points or saved original positions mean unconfirmed changes. Otherwise
        // the switch is immediate and nothing is asked.
        if ((active == RouteMapController.ToolType.CREATEPOINT && !newPlots.isEmpty())
                || (active == RouteMapController.ToolType.MOVEPOINT && !mapController.coordinatesByFeatureId.isEmpty())) {
            showRouteDialog(active, null, next);
        } else {
            switchTool(active, next);
        }
    }

    public void switchTool(RouteMapController.ToolType active, RouteMapController.ToolType next) {
        // Same tool in and out does nothing, which keeps the erase tool active after its per-point
        // dialog.
        if (active == next) {
            return;
        }
        if (active != RouteMapController.ToolType.NONE) {
            mapController.deactivateTool(active, null, poiIconFactory);
            toolButtons.get(active).setSelected(false);
        }
        if (next != RouteMapController.ToolType.NONE) {
            mapController.activateTool(next, null, poiIconFactory);
            toolButtons.get(next).setSelected(true);
        }
    }

    public void showRouteDialog(RouteMapController.ToolType firstOption, Feature feature,
                                RouteMapController.ToolType secondOption) {
        View view = LayoutInflater.from(this).inflate(R.layout.route_map_route_dialog, null);
        ((TextView) view.findViewById(R.id.route_dialog_message)).setText(feature != null
                ? R.string.route_map_erase_point_question : R.string.route_map_confirm_changes_question);
        // Both listeners get this screen cast to RouteMap, so a subclass other than RouteMap fails
        // here with ClassCastException.
        view.findViewById(R.id.route_dialog_confirm).setOnClickListener(
                new ConfirmRouteClickListener((RouteMap) this, firstOption, feature, secondOption));
        view.findViewById(R.id.route_dialog_cancel).setOnClickListener(
                new CancelRouteClickListener((RouteMap) this, firstOption, feature, secondOption));
        routeDialog = new AlertDialog.Builder(this).setView(view).create();
        routeDialog.show();
    }

    /** Stores the tool's changes: the created points, the moved points or the erased point. */
    public void confirmRoute(RouteMapController.ToolType firstOption, Feature feature,
                             RouteMapController.ToolType secondOption) {
        DataContext dataContext = ApplicationBase.getDataContext();
        // Each new plot is inserted, added to the route's plot ids and appended to the
        // space-separated plot order. For example, "3 5" with id -4 becomes "3 5 -4", and an empty
        // order becomes "-4" after trim. This branch needs a loaded route.
        if (firstOption == RouteMapController.ToolType.CREATEPOINT) {
            for (Plot plot : newPlots) {
                new Insert().into(Plot.class).values(plot).execute(dataContext.plotSet);
                route.getPlots().add(plot.getId());
                route.setPlotOrder((route.getPlotOrder() + " " + plot.getId()).trim());
            }
            route.getPlotElementList().addAll(newPlots);
            newPlots.clear();
            saveRoute();
        } else if (firstOption == RouteMapController.ToolType.MOVEPOINT) {
            // Moved points are stored by the controller, which works from its own saved
            // coordinates.
            mapController.saveMovedFeatures();
        } else if (firstOption == RouteMapController.ToolType.ERASEPOINT && feature != null) {
            // Iterates a copy so the matched plot can be removed from plots inside the loop. The
            // match compares the feature id with the plot id as text.
            for (Plot plot : new ArrayList<>(plots)) {
                if (String.valueOf(plot.getId()).equals(feature.getId())) {
                    List<Entity> erased = new ArrayList<>();
                    erased.add(plot);
                    new Delete().from(Plot.class).where(erased).execute(dataContext.plotSet);
                    plots.remove(plot);
                    route.getPlots().remove(plot.getId());
                    route.getPlotElementList().remove(plot);
                    // Padding with spaces removes only the whole id. " 3 -4 5 " loses " -4 " and
                    // becomes "3 5", and id 4 cannot cut into 14.
                    route.setPlotOrder((" " + route.getPlotOrder() + " ").replace(" " + plot.getId() + " ", " ").trim());
                }
            }
            saveRoute();
            refreshMap();
        }
        // The tool switch happens only after the changes are stored, so the second option starts
        // from a saved state.
        switchTool(firstOption, secondOption);
    }

    /** Drops the tool's changes: created points go, moved points go back, the erase is not done. */
    public void cancelRoute(RouteMapController.ToolType firstOption, Feature feature,
                            RouteMapController.ToolType secondOption) {
        if (firstOption == RouteMapController.ToolType.CREATEPOINT) {
            // Unconfirmed plots leave plots as well as newPlots, and the redraw removes their
            // markers.
            plots.removeAll(newPlots);
            newPlots.clear();
            refreshMap();
        } else if (firstOption == RouteMapController.ToolType.MOVEPOINT) {
            Vector layer = (Vector) getMap().getLayerByName(mapController.getRouteLayerName());
            // Every feature with a saved original position gets a new Point at that position in
            // the stored projection. Clearing the map afterwards ends the pending move.
            for (int i = 0; i < layer.getNumFeatures(); i++) {
                Coordinates original = mapController.coordinatesByFeatureId.get(layer.getFeature(i).getId());
                if (original != null) {
                    layer.getFeature(i).setGeometry(new Point(original.getX(), original.getY(), original.getProjection()));
                }
            }
            mapController.coordinatesByFeatureId.clear();
            layer.refresh();
        } else if (feature != null) {
            // For an erase that is not confirmed, the selected feature is unselected and the plot
            // stays.
            feature.unselect();
        }
        switchTool(firstOption, secondOption);
    }

    public void saveRoute() {
        // Marks the route as modified with the current time in milliseconds and status 2, then
        // writes the whole route row.
        route.setModified(1);
        route.setModificationDate(System.currentTimeMillis());
        route.setStatus(2);
        new Update(Route.class).set(route).execute(ApplicationBase.getDataContext().routeSet);
    }

    /** Map events of the editing tools: a drawn point, a point about to move, a point to erase. */
    public boolean onEditEvent(Event event) {
        RouteMapController.ToolType tool = mapController.getToolActive();
        Feature feature = event.getObject() instanceof Feature ? (Feature) event.getObject() : null;
        // Only the first move of a feature records its position, so after several drags cancel
        // restores where the point was before any of them.
        if (event.getType().equals("beginfeaturemove") && tool == RouteMapController.ToolType.MOVEPOINT
                && !mapController.coordinatesByFeatureId.containsKey(feature.getId())) {
            Point point = (Point) feature.getGeometry();
            mapController.coordinatesByFeatureId.put(feature.getId(),
                    new Coordinates(point.getX(), point.getY(), point.getProjection()));
        } else if (event.getType().equals("featureselected") && tool == RouteMapController.ToolType.ERASEPOINT) {
            // Passing the erase tool as both options means switchTool sees the same tool after
            // either answer and leaves erasing active for the next point.
            showRouteDialog(tool, feature, tool);
        } else if (event.getType().equals("mapclicked") && tool == RouteMapController.ToolType.CREATEPOINT) {
            // The drawing control adds the point after this listener; the dialog follows it.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (mapController.drawnFeaturesLayer.getNumFeatures() > 0) {
                        showCreatePointDialog();
                    }
                }
            });
        }
        // Every branch returns false, whatever the event.
        return false;
    }

    public void showCreatePointDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.route_map_tool_dialog, null);
        Spinner category = (Spinner) view.findViewById(R.id.tool_custom_dialog_text_category_spinner);
        Spinner variety = (Spinner) view.findViewById(R.id.tool_custom_dialog_text_variety_spinner);
        // Species are offered sorted. The variety list starts empty and is filled by
        // VarietySpinnerListener when a species is chosen.
        List<String> species = new ArrayList<>(varietiesByCrop.keySet());
        Collections.sort(species);
        category.setAdapter(new RouteLabelAdapter((RouteMap) this, this, android.R.layout.simple_spinner_item, species));
        variety.setAdapter(new SuffixTrimSpinnerAdapter((RouteMap) this, this, android.R.layout.simple_spinner_item,
                new ArrayList<String>()));
        category.setOnItemSelectedListener(new VarietySpinnerListener((RouteMap) this, variety, view));
        final Dialog dialog = new AlertDialog.Builder(this).setTitle(R.string.route_map_create_point).setView(view).create();
        dialog.setOnShowListener(new ToolDialogShowListener((RouteMap) this, RouteMapController.ToolType.CREATEPOINT,
                view, this));
        dialog.setOnCancelListener(new RouteMapDismissListener(this));
        // Dismissal comes after both creation and cancel, so either way the drawn point is cleared
        // from the drawing layer.
        dialog.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(android.content.DialogInterface d) {
                mapController.clearDrawnFeatures();
            }
        });
        view.findViewById(R.id.custom_dialog_negative_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        // The dialog is kept as the view's tag so createPoint can dismiss it after adding the
        // plot.
        view.setTag(dialog);
        dialog.show();
    }

    /**
     * Adds a new plot of the chosen crop at the drawn point. It is kept with a local negative id,
     * assigned to the route, until the route changes are confirmed; the next sync uploads it.
     */
    public void createPoint(Context context, View view) {
        String species = getSelectedCategory(view);
        String variety = getSelectedVariety(view);
        Vector drawn = mapController.drawnFeaturesLayer;
        // Any missing piece shows the incomplete-form toast and keeps the dialog open: no species,
        // no variety, a variety without '-', or no drawn point.
        if (species == null || variety == null || variety.lastIndexOf('-') < 0 || drawn.getNumFeatures() == 0) {
            DialogUtils.showToastRes(context, R.string.route_map_create_point_incomplete);
            return;
        }
        // The last drawn feature is used and converted to EPSG:4326 before it is written as a
        // GeoJSON Point of x then y.
        Point point = (Point) drawn.getFeature(drawn.getNumFeatures() - 1).getGeometry();
        Coordinates coordinates = new Coordinates(point.getX(), point.getY(), point.getProjection());
        coordinates.changeProjection("EPSG:4326");
        DataContext dataContext = ApplicationBase.getDataContext();
        Plot plot = new Plot();
        // Takes the current sequence id and stores one less, so a sequence of -5 gives this plot
        // -5 and the next plot -6.
        plot.setId(dataContext.getSequenceId());
        dataContext.setSequenceId(plot.getId() - 1);
        // With species "Pear" and variety "Early-12", the name is "Pear Early" and the crop id is
        // 12. A suffix that is not a number throws NumberFormatException.
        plot.setName(species + " " + variety.substring(0, variety.lastIndexOf('-')));
        plot.setCropId(Long.valueOf(variety.substring(variety.lastIndexOf('-') + 1)));
        plot.setDbLocation("{\"type\":\"Point\",\"coordinates\":[" + coordinates.getX() + "," + coordinates.getY() + "]}");
        plot.setMeasured(0);
        plot.setModified(1);
        // The plot is assigned to the route's id, or to 0 when no route is open.
        plot.setAssignedTo(route != null ? route.getId() : 0L);
        // The plot goes in newPlots as pending and in plots so refreshMap draws it.
        newPlots.add(plot);
        plots.add(plot);
        refreshMap();
        ((Dialog) view.getTag()).dismiss();
    }

    /**
     * Loads the route, the plot list or the plot of the extras and the crops, then draws them and
     * sets the host's title.
     */
    public static class InitialLoadTask extends AsyncTask<Void, Void, List<Plot>> {

        public final RouteMapBase routeMap;

        public InitialLoadTask(RouteMapBase routeMap) {
            this.routeMap = routeMap;
        }

        @Override
        public List<Plot> doInBackground(Void... params) {
            List<Plot> plots = new ArrayList<>();
            try {
                DataContext dataContext = ApplicationBase.getDataContext();
                Intent intent = routeMap.getIntent();
                java.util.Map<String, List<String>> varieties = new HashMap<>();
                // Crops without a species are left out. Each other crop adds its variety and id,
                // joined by '-', under its species.
                for (Entity entity : new Select().from(Crop.class).execute(dataContext.cropSet)) {
                    Crop crop = (Crop) entity;
                    if (crop.getSpecies() != null) {
                        if (!varieties.containsKey(crop.getSpecies())) {
                            varieties.put(crop.getSpecies(), new ArrayList<String>());
                        }
                        varieties.get(crop.getSpecies()).add(crop.getVariety() + "-" + crop.getId());
                    }
                }
                // Assigned from the background thread before onPostExecute runs, which then reads
                // it on the UI thread.
                routeMap.varietiesByCrop = varieties;
                long routeId = intent.getLongExtra("route_id", 0L);
                // Every route is read, and only the one whose id equals route_id is kept, along
                // with its plot list. With no route_id extra, nothing matches.
                for (Entity entity : new Select().from(Route.class).execute(dataContext.routeSet)) {
                    if (intent.hasExtra("route_id") && ((Route) entity).getId() == routeId) {
                        routeMap.route = (Route) entity;
                        plots.addAll(routeMap.route.getPlotElementList());
                    }
                }
                long[] plotIds = intent.getLongArrayExtra("plot_id_list");
                for (int i = 0; plotIds != null && i < plotIds.length; i++) {
                    // Plots from plot_id_list come through the controller, so this task must start
                    // after setUpController has built it.
                    plots.add(routeMap.mapController.getPlotById(plotIds[i]));
                }
                if (routeMap.plotId != null) {
                    routeMap.controlPoint = routeMap.mapController.getPlotById(routeMap.plotId);
                    // The single plot is drawn only when neither the route nor the list supplied
                    // any plot; otherwise it is just the zoom target.
                    if (plots.isEmpty()) {
                        plots.add(routeMap.controlPoint);
                    }
                }
            } catch (Exception e) {
                // On failure the plots gathered before the error are still returned.
                e.printStackTrace();
            }
            return plots;
        }

        @Override
        public void onPostExecute(List<Plot> plots) {
            // Skips all drawing when the screen is gone or has no controller.
            if (routeMap.destroyed || routeMap.mapController == null) {
                return;
            }
            // With nothing to show, a dialog whose callbacks finish the host is shown, and nothing
            // is drawn.
            if (plots.isEmpty()) {
                RouteMapActivity host = (RouteMapActivity) routeMap.getParent();
                DialogUtils.showCustomDialog(host, null, routeMap.getString(R.string.route_map_no_plots),
                        new RouteMapFinishCallback(host), null, null, null, null, null, false,
                        new RouteMapFinishCallback(host), null, null);
                return;
            }
            routeMap.plots = plots;
            routeMap.mapController.route = routeMap.route;
            // Filters are rebuilt before drawing because getFilterValue reads filterValues during
            // the refresh.
            routeMap.refreshFilters();
            routeMap.getFacade().refreshMap(routeMap.plotId, true);
            // The title comes from the single plot if one was opened, then from the route, and
            // otherwise from the plot list.
            routeMap.runOnUiThread(routeMap.controlPoint != null ? new ControlPointTitleTask(routeMap)
                    : routeMap.route != null ? new RouteMapTitleRunnable(routeMap) : new ControlPointsMapTitleRunnable(routeMap));
        }
    }

    /** Background work bound to the route map, such as restyling a layer's markers. */
    public abstract static class BackgroundTask extends AsyncTask<Void, Void, Void> {

        /**
         * Subclasses reach the screen's fields and controller through this reference.
         */
        public final RouteMapBase routeMap;

        public BackgroundTask(RouteMapBase routeMap) {
            this.routeMap = routeMap;
        }
    }

    /**
     * Spinner adapter over a list of values; each value is shown as formatItem gives it, which by
     * default is its label.
     */
    public static class OptionAdapter extends ArrayAdapter<Object> {

        /**
         * The same list is handed to the superclass, so changes to it are seen by both without a
         * copy.
         */
        public final List items;

        @SuppressWarnings("unchecked")
        public OptionAdapter(Context context, int resource, List items) {
            super(context, resource, items);
            this.items = items;
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }

        public Object getValue(int position) {
            return items.get(position);
        }

        /**
         * Returns the value itself, so by default the shown text is the value's toString.
         */
        public Object toLabel(Object value) {
            return value;
        }

        public Object formatItem(Object value) {
            return toLabel(value);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return label(super.getView(position, convertView, parent), position);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return label(super.getDropDownView(position, convertView, parent), position);
        }

        public View label(View view, int position) {
            // The row view must be a TextView, as simple_spinner_item and its drop-down are. A
            // null label shows as empty text.
            Object text = formatItem(items.get(position));
            ((TextView) view).setText(text != null ? text.toString() : "");
            return view;
        }
    }
}
