/*
 * Keeps the list of MapView instances an activity hosts and drives their lifecycle from the
 * activity callbacks. Views join through a(MapView) and leave through b(MapView), and every
 * callback walks the copy returned by a(), so removing a view during a loop is harmless. onPause
 * stops and drops each view's TileLoader, and onResume builds a fresh g0 over the view's
 * TileCacheManager when field f is empty, so after a resume each view has a loader in f. onStop
 * empties only the MEMORY cache, and onDestroy stops, closes, unregisters and nulls each view's
 * helpers before removing the view.
 */
package com.solviren.android.maps;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ZoomButtonsController;

import map.render.b0;
import map.render.c0;
import map.render.f_2;
import map.render.g0;
import map.render.NetworkMonitor;
import map.render.o0;
import map.render.q;
import map.render.TileCache;
import map.render.TileCacheManager;
import map.render.TileLoader;

import java.util.ArrayList;

/**
 * This is the activity that contains and manages one or
 * more MapViews.
 */
public abstract class MapActivity extends Activity {
    /**
     * Hosted views in the order they were added; the field is public and unsynchronized, so the
     * callbacks read it only through the copy from a().
     */
    public ArrayList<MapView> b = new ArrayList<MapView>();

    /**
     * Cleans up activity overhead attempting to ensure no memory leaks.
     */
    @Override
    public void onDestroy() {
        // Loops over a copy because the removal at the end of each pass calls b(mv), which edits
        // the live list; iterating b itself would throw ConcurrentModificationException.
        for (MapView mv : a()) {
            if (mv != null) {
                o0 handlerComponent = mv.n;
                if (handlerComponent != null) {
                    f_2.b(handlerComponent.k);
                    handlerComponent.a = null;
                    mv.n = null;
                }
                q viewHelper = mv.c_4;
                if (viewHelper != null) {
                    viewHelper.b = null;
                    viewHelper.c_4 = null;
                    mv.c_4 = null;
                }
                TileLoader tileLoader = mv.f;
                if (tileLoader != null) {
                    // The loader is stopped before f is cleared, since once f is null nothing here
                    // can reach the loader to stop it.
                    tileLoader.stop();
                    mv.f = null;
                }
                TileCacheManager cacheManager = mv.m_2;
                if (cacheManager != null) {
                    cacheManager.close();
                    mv.m_2 = null;
                }
                mv.e = null;
                c0 registry = mv.G;
                // Each entry's a() runs before the list is cleared, so every entry registered at
                // this point is visited once.
                for (b0 entry : registry.a) {
                    entry.a();
                }
                registry.a.clear();
                if (mv.o != null) {
                    mv.o = null;
                }
                NetworkMonitor receiverHelper = mv.H;
                if (receiverHelper != null) {
                    // The flag guards the call, and the catch covers a receiver the framework
                    // already dropped, for which unregisterReceiver throws
                    // IllegalArgumentException; the flag is reset even when the call throws.
                    if (receiverHelper.registered) {
                        try {
                            receiverHelper.context.unregisterReceiver(receiverHelper.networkReceiver);
                        } catch (Exception e) {
                            // receiver was not registered any more
                        }
                        receiverHelper.registered = false;
                    }
                    mv.H = null;
                }
                ZoomButtonsController zoomController = mv.i;
                if (zoomController != null) {
                    // Hidden before the reference is dropped so its buttons are not left on
                    // screen; g is reset to false with it.
                    zoomController.setVisible(false);
                    mv.i = null;
                    mv.g = false;
                }
                mv.K = null;
                Handler handler = mv.I;
                if (handler != null) {
                    f_2.b(handler);
                    mv.I = null;
                }
                mv.C = null;
                mv.h = null;
                Bitmap bitmap = mv.t;
                if (bitmap != null) {
                    // recycle frees the pixel memory, and the field is nulled so nothing later
                    // draws the recycled bitmap, which would throw.
                    bitmap.recycle();
                    mv.t = null;
                }
                mv.destroyDrawingCache();
                Context context = mv.b;
                // Only a view whose context is a MapActivity is removed, and it is removed from
                // that activity's list, which need not be this one.
                if (context instanceof MapActivity) {
                    ((MapActivity) context).b(mv);
                }
            }
        }
        super.onDestroy();
    }

    /**
     * Cancels any tile loading while the MapActivity is paused
     */
    @Override
    public void onPause() {
        // Nulling f after stop is what makes the next onResume build a new loader.
        for (MapView mv : a()) {
            TileLoader tileLoader = mv.f;
            if (tileLoader != null) {
                tileLoader.stop();
                mv.f = null;
            }
        }
        super.onPause();
    }

    /**
     * Initializes the tile loader to be used when the MapActivity is resumed.
     */
    @Override
    public void onResume() {
        for (MapView mv : a()) {
            if (mv.f == null) {
                mv.f = new g0(mv, mv.m_2);
            }
            // b() is called on every view, whether or not its loader was just created.
            mv.b();
        }

        super.onResume();
    }

    /**
     * Clears the in memory tile cache
     */
    @Override
    public void onStop() {
        for (MapView mv : a()) {
            TileCacheManager cacheManager = mv.m_2;
            if (cacheManager != null) {
                // Only the cache returned for MEMORY is cleared; the manager itself stays open for
                // the next start.
                TileCache memoryCache = cacheManager.getCache(TileCacheManager.CacheType.MEMORY);
                if (memoryCache != null) {
                    memoryCache.clear();
                }
            }
        }
        super.onStop();
    }

    public final ArrayList<MapView> a() {
        // Shallow copy: the list is new but the MapView objects are shared, so callers may add or
        // remove views while iterating it.
        return (ArrayList<MapView>) b.clone();
    }

    /**
     * No duplicate check: adding a view twice makes every callback handle it twice, and each
     * b(MapView) call removes one occurrence.
     */
    public void a(final MapView mapView) {
        b.add(mapView);
    }

    public void b(final MapView mapView) {
        b.remove(mapView);
    }
}
