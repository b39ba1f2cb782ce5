package map.render;

import com.solviren.android.maps.MapView;

/**
 * Stand-in for the map SDK's tile loader (the SDK is a renderer that no registry serves), under
 * the shortened name MapActivity calls: it loads tiles from the view's cache only and fetches none.
 */
public class g0 implements TileLoader {

    public final MapView mapView;
    public final TileCacheManager cacheManager;
    public boolean paused;
    public boolean stopped;

    public g0(MapView mapView, TileCacheManager cacheManager) {
        this.mapView = mapView;
        this.cacheManager = cacheManager;
    }

    @Override
    public void load(Tile tile) {
        if (!paused && !stopped && cacheManager != null && cacheManager.get(tile) != null) {
            mapView.postInvalidate();
        }
    }

    @Override
    public void pause() {
        paused = true;
    }

    @Override
    public void resume() {
        paused = false;
    }

    @Override
    public void cancel() {
    }

    @Override
    public void stop() {
        stopped = true;
    }
}
