/*
 * Answers the map controller's callbacks by reading and updating fields of one RouteMapBase, so
 * the controller and the activity share its layer lists, custom polygons, visibility map and
 * bitmap cache. registerLayer and removeLayerFromMap maintain provisionalLayers,
 * saveCustomPolygonToLayer looks layers up there to attach bitmap canvases, and onViewChanged
 * hides scale-limited layers or forces an overlay redraw before handing off to onMapViewChanged.
 */
package app.ui;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.NameValueList;
import com.android.gsl_map_lib.geometry.CustomPolygon;
import com.android.gsl_map_lib.layer.CustomVector;
import com.android.gsl_map_lib.layer.Vector;
import com.sylerio.plaguemanagement.ApplicationBase;
import com.sylerio.plaguemanagement.RouteMapBase;
import com.sylerio.plaguemanagement.model.entities.Plot;
import app.location2.RouteMapController;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements AppInterface for RouteMapController, handling plots, map events, and layer management.
 */
public class RouteMapFacadeCallback implements RouteMapController.AppInterface {
    public final RouteMapBase routeMap;

    @Override
    public RouteMapBase getMapActivityReference() {
        return routeMap;
    }

    /**
     * Returns the same plot instance it was given, after the activity's adjustPlot has been
     * applied to it.
     */
    @Override
    public Plot adjustPlot(Plot plot) {
        routeMap.adjustPlot(plot);
        return plot;
    }

    @Override
    public void onMapMoved() {
        if (routeMap.locationController != null)
            routeMap.locationController.setLocationMode(false);
    }

    @Override
    public void onCustomPolygonRemoved(CustomPolygon pol) {
        // Removes the polygon from the list.
        if (routeMap.customPolygons != null)
            routeMap.customPolygons.remove(pol);
    }

    /**
     * Creates the polygon list on first use. With bitmap references enabled, the polygon gets the
     * canvas of the most recently registered CustomVector layer with the given name, since
     * registerLayer inserts at the front, or a null canvas when none matches; provisionalLayers
     * must then already exist.
     */
    @Override
    public void saveCustomPolygonToLayer(CustomPolygon pol, String layerName) {
        if (routeMap.customPolygons == null)
            routeMap.customPolygons = new ArrayList<>();

        // Attach the new graphic to the bitmap reference canvas of its layer, if there is one
        CustomVector cv = null;
        if (routeMap.bitmapReferenceEnabled) {
            for (Layer l : routeMap.provisionalLayers) {
                if (l.getName().equals(layerName) && l instanceof CustomVector) {
                    cv = (CustomVector) l;
                    break;
                }
            }
            pol.setBitmapCanvas((cv != null) ? cv.getBitmapReferenceCanvas() : null);
        }
        routeMap.customPolygons.add(pol);
    }

    @Override
    public boolean isHistoryEnabled() {
        return false;
    }

    @Override
    public void cacheBitmap(int cacheId, Bitmap bitmap) {
        routeMap.application.cacheBitmap(cacheId, bitmap);
    }

    /**
     * Returns null for an id that has not been cached.
     */
    @Override
    public Bitmap getCachedBitmap(int cacheId) {
        ApplicationBase application = routeMap.application;
        return application.bitmapCache.containsKey(cacheId) ? application.bitmapCache.get(cacheId) : null;
    }

    @Override
    public Double getMaxPlotsScale() {
        return routeMap.getMaxPlotsScale();
    }

    @Override
    public void onViewChanged() {
        // Above the plots scale limit, for example a map scale of 10000 with a limit of 5000,
        // visible scale-limited layers are hidden; below it, or with no limit, a non-NORMAL base
        // layer with a visible Google view gets its feature bounds and label pixels cleared and
        // the overlay redrawn. onMapViewChanged runs in every case.
        Double maxPlotsScale = routeMap.getMaxPlotsScale();
        if (maxPlotsScale != null && routeMap.getMap().getMapScale() > maxPlotsScale) {
            for (Layer l : routeMap.scaleLimitedLayers) {
                // Visibility comes from layerVisibility, as written by the layer checkboxes, when
                // that map exists, and a name missing from it would fail on unboxing; otherwise
                // the layer's own visibility is used.
                boolean visible = (routeMap.layerVisibility != null) ? routeMap.layerVisibility.get(l.getName()) : l.getVisibility();
                if (visible)
                    routeMap.hideLayer(l);
            }
        } else if ((routeMap.baseLayerType != RouteMapController.BaseLayerType.NORMAL) && routeMap.getMap().googleMapsViewVisible()) {
            for (Layer layer : routeMap.getMap().getLayers()) {
                if (layer instanceof Vector) {
                    Vector v = (Vector)layer;
                    for (int f=0; f<v.getNumFeatures(); f++) {
                        v.getFeature(f).getGeometry().clearBounds();
                        v.getFeature(f).clearLabelComputedPixels();
                    }
                }
            }
            routeMap.getMap().getGoogleView().redrawOverlay();
        }
        routeMap.onMapViewChanged();
    }

    @Override
    public RouteMapController.MarkerIconFactory getPoiIconFactory() {
        return routeMap.poiIconFactory;
    }

    @Override
    public void registerLayer(Layer l) {
        if (routeMap.provisionalLayers == null)
            routeMap.provisionalLayers = new ArrayList<>();
        // New layers go to the front of provisionalLayers, so lookups by name find the latest one
        // first.
        routeMap.provisionalLayers.add(0, l);

        // Create a bitmap reference canvas sized to the content view (or the map) for custom vector layers
        if (l instanceof CustomVector) {
            final ViewGroup contentView = routeMap.contentView;
            // Width and height fall back separately to the map's size when the content view is
            // missing or not yet laid out; for example a 0 by 0 content view before layout takes
            // the map's full size. The reference is sized height first.
            int width = 0, height = 0;
            if (contentView != null) {
                width = contentView.getWidth();
                height = contentView.getHeight();
            }
            if (width <= 0)
                width = routeMap.getFacade().getMapFacade().getMap().getWidth();
            if (height <= 0)
                height = routeMap.getFacade().getMapFacade().getMap().getHeight();
            ((CustomVector) l).updateBitmapReference(height, width);
        }
    }

    @Override
    public void onPlotsScaleExceeded(Layer l) {
        routeMap.hideLayer(l);
    }

    @Override
    public RouteMapController.BaseLayerType getBaseLayer() {
        return routeMap.baseLayerType;
    }

    @Override
    public ArrayList<ImageButton> getAppMapButtons() {
        return routeMap.appMapButtons;
    }

    @Override
    public ArrayList<View> getAppMapViews() {
        return routeMap.appMapViews;
    }

    @Override
    public ArrayList<NameValueList> getAppMapButtonsProperties() {
        return routeMap.appMapButtonsProperties;
    }

    public String getActiveFilter() {
        return routeMap.activeFilter;
    }

    @Override
    public String getPlotFeatureType(Plot p, String dbId, String label) {
        // Uses the label as the feature type; the plot and database id are not consulted.
        return label;
    }

    public String getMeasureFilterName() {
        return routeMap.measureFilterName;
    }

    public String getMonitoringFilterName() {
        return routeMap.monitoringFilterName;
    }

    @Override
    public void removeLayerFromMap(Layer l) {
        // Only the provisional list is changed here; removing a layer that is not listed has no
        // effect.
        List<Layer> provLayers = routeMap.provisionalLayers;
        if (provLayers != null && !provLayers.isEmpty())
            routeMap.provisionalLayers.remove(l);
    }

    @Override
    public RouteMapBase getRouteMapReference() {
        return routeMap;
    }

    public RouteMapFacadeCallback(RouteMapBase rm) {
        this.routeMap = rm;
    }
}
