/*
 * Routes map events to the route map by comparing each event's type with the seven type strings
 * given at construction. Map tip events fill a feature's tip view, zoom and extent events refresh
 * the route map's view state, a ready event finishes map setup once, and refresh events repaint
 * the map. A pending-redraw event only sets redrawPending, which the next extent event consumes to
 * force the overlay to be redrawn. The handler returns false for every event.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.layer.Vector;
import app.location2.RouteMapController;
import com.sylerio.plaguemanagement.RouteMapBase;
import com.sylerio.plaguemanagement.activity.RouteMapActivity;
import com.sylerio.plaguemanagement.xarxaficat.R;

import java.util.List;

/**
 * Listens for map control events to manage tooltips, zoom, pan, refresh, and rendering.
 */
public class RouteMapEventListener implements ActionListener {
    public final RouteMapBase routeMap;
    public final String mapTipType, zoomChangedType, extentChangedType, extentSettledType, mapReadyType, viewRefreshType, pendingRedrawType;
    /**
     * Set by a pending-redraw event and cleared by every extent-changed or extent-settled event,
     * whether or not a redraw happened.
     */
    public boolean redrawPending;

    @Override
    public boolean actionPerformed(Event evt) {
        // A tip event without an object is not handled by this branch.
        if (evt.getType().equals(mapTipType) && evt.getObject()!=null) {
            Feature f = (Feature)evt.getObject();
            ViewGroup mapTipContent = (ViewGroup) f.getMapTipContent();
            if (mapTipContent != null) {
                TextView titleView = (TextView) mapTipContent.findViewById(R.id.maptip_title);
                TextView descriptionView = (TextView) mapTipContent.findViewById(R.id.maptip_description);
                boolean hasTitle = f.getAttributeValue(routeMap.getString(R.string.constant_json_title_attribute_name)) != null;
                if (hasTitle && titleView != null)
                    titleView.setText(f.getAttributeValue(routeMap.getString(R.string.constant_json_title_attribute_name)).toString());
                // Both text views are hidden here and shown again below only when their attribute
                // is present, so a missing title or description leaves its view hidden while its
                // text keeps whatever it held.
                if (titleView != null)
                    titleView.setVisibility(View.GONE);
                String description = (String) f.getAttributeValue(routeMap.getString(R.string.constant_json_description_attribute_name));
                boolean hasDescription = description != null;
                if (hasDescription && descriptionView != null)
                    descriptionView.setText(description);
                if (descriptionView != null)
                    descriptionView.setVisibility(View.GONE);
                // Measuring is only offered for features whose id has no "_"
                View measureView = mapTipContent.findViewById(R.id.maptip_measure);
                if (measureView != null)
                    measureView.setVisibility(!f.getId().contains("_") ? View.VISIBLE : View.GONE);
                if (hasTitle && titleView != null)
                    titleView.setVisibility(View.VISIBLE);
                if (hasDescription && descriptionView != null)
                    descriptionView.setVisibility(View.VISIBLE);
                // The tip button gets the feature id as its tag; the copy button gets the
                // description only when there is one, otherwise its tag is left as it was.
                View tipButton = mapTipContent.findViewById(R.id.maptip_button);
                if (tipButton != null)
                    tipButton.setTag(f.getId());
                View copyButton = mapTipContent.findViewById(R.id.copy_btn);
                if (copyButton != null && description != null)
                    copyButton.setTag(description);
            }
        } else if (evt.getType().compareTo(zoomChangedType) == 0) {
            // Zoom events only matter when the map reports a real zoom change.
            if (routeMap.getMap().getZoomChanged())
                routeMap.onMapViewChanged();
        }
        else if ((evt.getType().compareTo(extentChangedType) == 0) || (evt.getType().compareTo(extentSettledType) == 0)) {
            // The flag is captured first and cleared at the end, so one pending-redraw event
            // causes at most one forced redraw.
            final boolean redraw = redrawPending;
            routeMap.onMapViewChanged();
            RouteMapController facade = routeMap.getFacade();
            facade.refreshPointAndLineStyles(facade.getRouteLayerName(), false, routeMap.poiIconFactory, false);
            // Forced redraws apply only with a non-NORMAL base layer and a visible Google Maps
            // view: cached geometry bounds and label pixel positions of every feature in every
            // Vector layer are cleared so the overlay recomputes them.
            if (redraw && (routeMap.baseLayerType != RouteMapController.BaseLayerType.NORMAL) && routeMap.getMap().googleMapsViewVisible()) {
                List<Layer> currentLayers = routeMap.getMap().getLayers();
                for (Layer layer : currentLayers) {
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
            redrawPending = false;
        }
        else if (evt.getType().compareTo(mapReadyType) == 0) {
            // Setup runs once: mapInitialized blocks repeats, and a ready event arriving while the
            // map has zero width or height is ignored so a later one can finish setup.
            if ((routeMap.getMap() != null) && !routeMap.mapInitialized && (routeMap.getMap().getHeight() > 0) && (routeMap.getMap().getWidth() > 0)) {
                boolean continueLocating = routeMap.shouldContinueLocating();
                if (!continueLocating) {
                    if (routeMap.locationMarker != null) {
                        if (routeMap.baseLayerType != RouteMapController.BaseLayerType.NORMAL) {
                            // Zooms one level away and back, leaving the level unchanged: level 0
                            // goes to 1 then 0, level 5 to 4 then 5; a negative level only
                            // re-applies itself.
                            final int zoomLvl = routeMap.getMap().getZoomLvl();
                            if (zoomLvl == 0)
                                routeMap.getMap().zoomTo(zoomLvl+1);
                            else if (zoomLvl > 0)
                                routeMap.getMap().zoomTo(zoomLvl-1);
                            routeMap.getMap().zoomTo(zoomLvl);
                        }
                    }
                }
                if (routeMap.getParent() instanceof RouteMapActivity)
                    ((RouteMapActivity)routeMap.getParent()).onMapReady();
                routeMap.mapInitialized = true;
            }
        }
        else if (evt.getType().compareTo(viewRefreshType) == 0) {
            // Refreshes are skipped while the activity is hidden or before setup finished; the
            // Google map object is updated before the map itself refreshes.
            if (routeMap.activityVisible && routeMap.mapInitialized) {
                if (routeMap.getMap().googleMapsViewVisible())
                    routeMap.getMap().getGoogleView().getGoogleMapObject().updateView();
                routeMap.getMap().refreshMap();
            }
        } else if (evt.getType().compareTo(pendingRedrawType) == 0) {
            this.redrawPending = true;
        }
        return false;
    }

    public RouteMapEventListener(RouteMapBase routeMap, String mapTipType, String zoomChangedType, String extentChangedType, String extentSettledType, String mapReadyType, String viewRefreshType, String pendingRedrawType) {
        this.routeMap = routeMap;
        this.mapTipType = mapTipType;
        this.zoomChangedType = zoomChangedType;
        this.extentChangedType = extentChangedType;
        this.extentSettledType = extentSettledType;
        this.mapReadyType = mapReadyType;
        this.viewRefreshType = viewRefreshType;
        this.pendingRedrawType = pendingRedrawType;
        this.redrawPending = false;
    }
}
