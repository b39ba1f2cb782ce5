package map.render;

import com.solviren.android.maps.MapView;

/**
 * Stand-in for the map SDK's animation base (the SDK is a renderer that no registry serves):
 * step() advances the animation, stop() runs the given end action.
 */
public abstract class MapAnimation {

    public MapView mapView;
    public Runnable onStopRunnable;

    public MapAnimation(MapView mapView, Runnable onStopRunnable) {
        this.mapView = mapView;
        this.onStopRunnable = onStopRunnable;
    }

    public MapAnimation(MapView mapView) {
        this(mapView, null);
    }

    public abstract boolean step();

    public void start() {
    }

    public void stop() {
        if (onStopRunnable != null) {
            onStopRunnable.run();
        }
    }
}
