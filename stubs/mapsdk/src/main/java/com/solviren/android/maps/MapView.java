package com.solviren.android.maps;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.view.View;
import android.widget.ZoomButtonsController;

import map.render.GeoPoint;
import map.render.MercatorProjection;
import map.render.NetworkMonitor;
import map.render.Projection;
import map.render.TileCacheManager;
import map.render.TileLoader;
import map.render.c0;
import map.render.o0;
import map.render.q;

/**
 * Stand-in for the map SDK's MapView (the SDK is a renderer that no registry serves): a plain
 * view with a center, a zoom level and the parts that MapActivity and map.render use, under the
 * field names they call. It draws no map.
 */
public class MapView extends View {

    public static final int MIN_ZOOM = 2;
    public static final int MAX_ZOOM = 18;

    /** Map center. */
    public GeoPoint l = new GeoPoint(0, 0);
    public int zoomLevel = MIN_ZOOM;
    public final MercatorProjection projection = new MercatorProjection(this);

    public Context b;
    public q c_4 = new q(this);
    public o0 n;
    public TileLoader f;
    public TileCacheManager m_2;
    public c0 G = new c0();
    public NetworkMonitor H;
    public ZoomButtonsController i;
    public boolean g;
    public Handler I;
    public Bitmap t;
    public Object e, o, K, C, h;

    public MapView(Context context) {
        super(context);
        b = context;
        H = new NetworkMonitor(context);
        if (context instanceof Activity) {
            m_2 = new TileCacheManager(context);
        }
        if (context instanceof MapActivity) {
            ((MapActivity) context).a(this);
        }
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    public int getMapWidth() {
        return getWidth();
    }

    public int getMapHeight() {
        return getHeight();
    }

    public Projection getProjection() {
        return projection;
    }

    public Point getFocalPoint() {
        return new Point(getWidth() / 2, getHeight() / 2);
    }

    /** Called when the activity resumes: lets the tile loader go on. */
    public void b() {
        if (f != null) {
            f.resume();
        }
        invalidate();
    }
}
