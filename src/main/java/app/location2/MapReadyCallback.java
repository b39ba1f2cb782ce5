/*
 * Receives the Google map when it is ready, hands it to the viewer's Google layer, marks it ready
 * and forces a reload. If the viewer has stored both a width and a height, the map load starts
 * with them.
 */
package app.location2;

import com.sylerio.plaguemanagement.mapviewer.GenericMapViewer;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

public class MapReadyCallback implements OnMapReadyCallback {
    public final GenericMapViewer viewer;

    public MapReadyCallback(GenericMapViewer viewer) {
        this.viewer = viewer;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        viewer.googleLayer.getGoogleMapObject().setGoogleMap(googleMap);
        viewer.googleLayer.getGoogleMapObject().setMapReady(true);
        viewer.forceReload = true;
        if (viewer.pendingHeight != null && viewer.pendingWidth != null) {
            viewer.startMapLoad(viewer.pendingWidth, viewer.pendingHeight);
        }
    }
}
