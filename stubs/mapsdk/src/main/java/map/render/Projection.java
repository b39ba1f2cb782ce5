package map.render;

import android.graphics.Point;

/**
 * Stand-in for the map SDK's screen projection (the SDK is a renderer that no registry serves),
 * with the members that MercatorProjection implements and FlingAnimation calls.
 */
public interface Projection {

    int getResolution(int zoomLevel);

    int getZoomLevelFor(BoundingBox rect, int viewWidth, int viewHeight);

    Point toPixels(GeoPoint gp, Point reuse);

    GeoPoint fromPixels(int x, int y);
}
