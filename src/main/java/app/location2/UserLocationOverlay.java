/*
 * Keeps the user's position marker as one feature on a vector layer named "userLocation", on the
 * map taken from the controller's facade. It also exposes the marker's icon resource and position
 * text through a marker icon factory. attach reuses an existing layer with that name, so every
 * overlay attached to the same map adds its feature to one shared layer. If the controller, facade
 * or map is missing, attach returns early and no feature is created, so isVisible is false and
 * getLocation returns null.
 */
package app.location2;

import com.android.gsl_map_lib.Facade;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.layer.Vector;
import com.sylerio.plaguemanagement.RouteMapBase;

public class UserLocationOverlay {
    public Map map;
    public Vector layer;
    public Feature feature;
    public Integer iconResId;
    public String iconText;
    public RouteMapController.MarkerIconFactory iconFactory;

    /**
     * Uses "TOP" as the icon position.
     */
    public UserLocationOverlay(RouteMapBase activity, RouteMapController mapController, int iconResId, Vector.StyleHandler styleHandler) {
        attach(activity, mapController, iconResId, "TOP", styleHandler);
    }

    public UserLocationOverlay(RouteMapBase activity, RouteMapController mapController, int iconResId, String iconPosition, Vector.StyleHandler styleHandler) {
        attach(activity, mapController, iconResId, iconPosition, styleHandler);
    }

    public void attach(RouteMapBase activity, RouteMapController mapController, final int iconResId, String iconPosition, Vector.StyleHandler styleHandler) {
        if (mapController == null)
            return;

        Facade mapFacade = mapController.getMapFacade();
        if (mapFacade == null)
            return;

        map = mapFacade.getMap();
        if (map != null) {
            Layer existingLayer = map.getLayerByName("userLocation");
            // The cast assumes any layer named "userLocation" is a Vector; another layer type
            // would throw ClassCastException.
            if (existingLayer != null)
                layer = (Vector)existingLayer;
            else {
                layer = new Vector("userLocation");
                map.addLayer(layer);
            }

            // The style handler is set on the shared layer, so it also applies to features added
            // by other overlays.
            if (styleHandler != null)
                layer.setStyleHandler(styleHandler);

            // The feature starts with no geometry and cannot be selected.
            feature = new Feature(null);
            feature.setSelectable(false);

            // After these two checks both fields hold the arguments of the latest attach call,
            // null position text included.
            if (this.iconResId == null || this.iconResId.intValue() != iconResId)
                this.iconResId = iconResId;
            if (this.iconText == null || !this.iconText.equals(iconPosition))
                this.iconText = iconPosition;
            layer.addFeature(feature);
        }
    }

    public boolean isVisible() { return feature != null && feature.getVisibility(); }
    /**
     * Casts the feature geometry to a Point, only while the feature is visible.
     */
    public Point getLocation() {
        if (isVisible()) {
            Feature f = feature;
            return (Point)f.getGeometry();
        }
        return null;
    }
    public Vector getLayer() { return this.layer; }

    /**
     * The factory is created once. It reads iconResId and iconText on every call, so a later
     * attach is reflected; iconType and isBookmark are ignored.
     */
    public RouteMapController.MarkerIconFactory getIconFactory() {
        if (this.iconFactory == null)
            this.iconFactory = new RouteMapController.MarkerIconFactory() {
                @Override
                public int getMarkerIconResId(String iconType, boolean isBookmark) { return iconResId; }
                @Override
                public String getMarkerPosition(String iconType, boolean isBookmark) { return iconText; }
            };

        return this.iconFactory;
    }
}
