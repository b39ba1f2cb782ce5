/*
 * Pans the map along a fling gesture, with an Android Scroller supplying positions over time. Each
 * step advances the scroller, turns the offset since the last step into a point through the map's
 * projection and assigns it to the view's l field. Stop assigns any pending point and redraws.
 */
package map.render;

import android.widget.Scroller;

import com.solviren.android.maps.MapView;

/**
 * @hide
 */
public class FlingAnimation extends MapAnimation {

    public Scroller scroller;
    public int lastScrollX;
    public int lastScrollY;
    public GeoPoint pendingCenter;


    public FlingAnimation(MapView mapView, Runnable onStopRunnable) {
        super(mapView, onStopRunnable);
    }


    public FlingAnimation(MapView mapView) {
        super(mapView);
        scroller = new Scroller(mapView.getContext());
    }


    @Override
    public boolean step() {
        /*
         * Advance the scroller and apply changes to the map:
         */
        boolean isFinished = !scroller.computeScrollOffset();
        // Applied before the finish check so the scroller's last position still moves the map.
        applyScrollToMap();

        // computeScrollOffset returns false once the fling has ended, so false here ends the
        // animation.
        if (isFinished) {
            return false;
        } else {
            return true;
        }
    }


    public final void applyScrollToMap() {
        Projection pj = mapView.getProjection();

        /*
         * Compute delta from last applied position:
         */
        int dx = lastScrollX + mapView.getFocalPoint().x - scroller.getCurrX();
        int dy = lastScrollY + mapView.getFocalPoint().y - scroller.getCurrY();
        // Stored after the delta so each step moves only by the change since the previous one;
        // with last 0, focal x 240 and current 30, dx is 210.
        lastScrollX = scroller.getCurrX();
        lastScrollY = scroller.getCurrY();

        /*
         * Panning to new map center.
         */
        GeoPoint center = pj.fromPixels(dx, dy);
        mapView.l = center;
        MapEventLog.log(22);
    }


    @Override
    public void start() {
        MapEventLog.log(21);
    }


    @Override
    public void stop() {
        if (pendingCenter != null) {
            mapView.l = pendingCenter;
            mapView.invalidate();
        }
        // Cleared so a later stop does not reapply the same point.
        pendingCenter = null;
        MapEventLog.log(23);
    }

}
