/*
 * Reloads plot or enclosure data when the map emits one of three configured event types. A visible
 * plots layer takes priority over the enclosures layer; if neither is visible, nothing happens.
 * Within the allowed scale, the event's extent (or the map's current one) is copied, converted to
 * EPSG:4326, widened by the controller and requested for that layer. Beyond that scale, the app is
 * told the limit was exceeded.
 */
package app.location2;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.layer.CustomVector;

public class PlotsVisibilityListener implements ActionListener {
    public final RouteMapController owner;
    public final String firstEvent;
    public final String secondEvent;
    public final String thirdEvent;

    public PlotsVisibilityListener(RouteMapController owner, String firstEvent, String secondEvent, String thirdEvent) {
        this.owner = owner;
        this.firstEvent = firstEvent;
        this.secondEvent = secondEvent;
        this.thirdEvent = thirdEvent;
    }

    @Override
    public boolean actionPerformed(Event e) {
        if (e.getType().compareTo(firstEvent) == 0 || e.getType().compareTo(secondEvent) == 0 || e.getType().compareTo(thirdEvent) == 0) {

            if (owner.plotsLayer.getVisibility() || owner.enclosuresLayer.getVisibility()) {
                CustomVector referenceLayer;

                if (owner.plotsLayer.getVisibility()) {
                    referenceLayer = owner.plotsLayer;
                } else {
                    referenceLayer = owner.enclosuresLayer;
                }

                Double maxScale = owner.appInterface.getMaxPlotsScale();
                // A null maximum means there is no scale limit; otherwise the map scale must not
                // exceed it.
                if (maxScale == null || owner.getMapFacade().getMap().getMapScale() <= maxScale) {

                    Extent extent = (Extent) e.getObject();
                    if (extent == null) {
                        extent = owner.getMapFacade().getMap().getExtent();
                    }
                    // The extent is cloned so the projection change does not alter the event's
                    // extent or the map's own extent.
                    extent = extent.clone();
                    extent.changeProjection("EPSG:4326");

                    // Any earlier load task is closed and the layer's data extent cleared before
                    // the new request.
                    if (owner.loadTask != null) {
                        owner.loadTask.close();
                        referenceLayer.clearDataExtent();
                    }
                    owner.requestPlotsForExtent(owner.expandExtent(extent), referenceLayer);

                } else {
                    owner.appInterface.onPlotsScaleExceeded(referenceLayer);
                }
            }

        }
        return false;
    }
}
