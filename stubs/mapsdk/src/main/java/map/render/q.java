package map.render;

import com.solviren.android.maps.MapView;

/**
 * Stand-in for the map SDK's zoom helper (the SDK is a renderer that no registry serves), under
 * the shortened name its callers use: a() zooms the map in, b() zooms it out.
 */
public class q {

    public MapView b;
    public Object c_4;

    public q(MapView mapView) {
        b = mapView;
    }

    public void a() {
        zoomBy(1);
    }

    public void b() {
        zoomBy(-1);
    }

    public void zoomBy(int levels) {
        if (b != null) {
            b.zoomLevel = Math.max(MapView.MIN_ZOOM, Math.min(MapView.MAX_ZOOM, b.zoomLevel + levels));
            b.invalidate();
        }
    }
}
