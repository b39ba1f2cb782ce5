/*
 * Shared base for the route map tests. Before each test it sets an SDK sandbox feature flag off,
 * records hosting activities, grants fine location and syncs ana's data through the server rule.
 * After each test it winds down any activity that was opened. open starts RouteMapActivity and
 * waits for the embedded RouteMap to hold its plots and route layer. The helpers then find
 * features, turn them into pixels, replay touches and pump the main looper. seedNewPoint adds an
 * unsynced plot to route 500 for the editing tests.
 */
package com.sylerio.plaguemanagement.routemap;

import com.sylerio.plaguemanagement.ApplicationBase;
import com.sylerio.plaguemanagement.SyncRun;
import com.sylerio.plaguemanagement.RouteMap;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.Pixel;
import com.android.gsl_map_lib.layer.Vector;

import com.rennera.ada.q.Insert;
import com.rennera.ada.q.Select;
import com.rennera.ada.q.Update;
import com.sylerio.plaguemanagement.activity.RouteMapActivity;
import com.sylerio.plaguemanagement.model.context.DataContext;
import com.sylerio.plaguemanagement.model.entities.Plot;
import com.sylerio.plaguemanagement.model.entities.Route;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import com.sylerio.plaguemanagement.testing.StubServerRule;

/**
 * Route map tests: the stand-in server on 18080, ana's data synced from it by the app's sync, and
 * the route map started with the extras StartRoute gives it.
 */
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class RouteMapTestSupport {

    @Rule
    public final StubServerRule stub = new StubServerRule();

    // Set by open, or by tests that build the activity themselves; closeHost winds it down.
    public ActivityController<RouteMapActivity> controller;
    public RouteMapActivity host;

    @Before
    public void prepareHost() throws Exception {
        // Robolectric's ActivityThread has no system context for the SDK sandbox check of the
        // activities that LocalActivityManager starts, and its shadow does not record their parent.
        Class<?> flags = Class.forName("com.android.sdksandbox.flags.FakeFeatureFlagsImpl");
        // Loaded by reflection; the fake, with the flag off, is installed as Flags.FEATURE_FLAGS
        // before any activity is built.
        Object fake = flags.getConstructor().newInstance();
        flags.getMethod("setFlag", String.class, boolean.class)
                .invoke(fake, "com.android.sdksandbox.flags.sandbox_activity_sdk_based_context", false);
        ReflectionHelpers.setStaticField(Class.forName("com.android.sdksandbox.flags.Flags"), "FEATURE_FLAGS", fake);
        // Registered before any activity is built, so onActivityPreCreated sees RouteMapActivity
        // before the RouteMap it hosts.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new ParentRecorder());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // ana's data as the app's sync stores it: route 500 with plots 1000 and 1001.
        SyncRun.syncAs("ana", "ana-pass", "7001", "Cooperativa del Ebro");
    }

    @After
    public void closeHost() {
        // Null when a test never opened an activity or failed before doing so.
        if (controller != null) {
            // Steps through pause and stop before destroy, in lifecycle order.
            controller.pause().stop().destroy();
        }
    }

    /** A point created on route 500 before and not yet synced: local negative id, modified. */
    public static void seedNewPoint(Long id, double x, double y) {
        // Writes go to the application's DataContext, the one the map reads.
        DataContext data = ApplicationBase.getDataContext();
        Plot plot = plot(id, "Nuevo punto", 100L, x, y);
        // Modified 1 together with a negative id is what RouteMapToolsTest queries as a new plot
        // ("modified = 1 AND swofi_id < 0").
        plot.setModified(1);
        plot.setAssignedTo(500L);
        new Insert().into(Plot.class).values(plot).execute(data.plotSet);
        // Takes the first stored route, which is route 500 in the synced data.
        Route route = (Route) new Select().from(Route.class).execute(data.routeSet).get(0);
        route.getPlotElementList().add(plot);
        // The id is appended after a space, so for id -5 the order ends with " -5".
        route.setPlotOrder(route.getPlotOrder() + " " + id);
        new Update(Route.class).set(route).execute(data.routeSet);
    }

    // Builds an unsaved plot whose location is GeoJSON Point text, with x as longitude first.
    public static Plot plot(Long id, String name, Long cropId, double x, double y) {
        Plot plot = new Plot();
        plot.setId(id);
        plot.setName(name);
        plot.setCropId(cropId);
        plot.setMeasured(0);
        plot.setModified(0);
        plot.setAssignedTo(0L);
        // For example, x -0.877 and y 41.652 give {"type":"Point","coordinates":[-0.877,41.652]}.
        plot.setDbLocation("{\"type\":\"Point\",\"coordinates\":[" + x + "," + y + "]}");
        return plot;
    }

    /** Opens the route map with the extras that StartRoute gives it, and waits for its plots. */
    public RouteMap open(Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RouteMapActivity.class).putExtras(extras);
        controller = Robolectric.buildActivity(RouteMapActivity.class, intent).setup();
        host = controller.get();
        // RouteMap is created inside the host after setup returns, so open waits for its
        // reference, its plots and its route layer.
        waitFor(() -> host.getMapActivityReference() != null && !map().plots.isEmpty()
                && map().getFacade().getMapFacade().getMap().getLayerByName(map().getFacade().getRouteLayerName()) != null);
        return map();
    }

    public RouteMap map() {
        // Null until the hosted RouteMap has been created.
        return host.getMapActivityReference();
    }

    // Linear search by id that returns null when the id is absent, which tests use to assert that
    // a feature is hidden.
    public static com.android.gsl_map_lib.Feature feature(com.android.gsl_map_lib.layer.Vector layer, String id) {
        for (int i = 0; i < layer.getNumFeatures(); i++) {
            if (id.equals(layer.getFeature(i).getId())) {
                return layer.getFeature(i);
            }
        }
        return null;
    }

    public static Pixel pixelOf(RouteMap map, String featureId) {
        Vector layer = (Vector) map.getMap().getLayerByName(map.getFacade().getRouteLayerName());
        // The centre of the feature's bounds, in screen pixels; a missing feature throws
        // NullPointerException here.
        return map.getMap().getPixelFromCoord(feature(layer, featureId).getGeometry().getBounds().getCenter());
    }

    /** A finger on the map: down at the first point, moving through the others, up at the last. */
    public static void touch(Map map, float... xy) {
        // xy holds x, y pairs, and at least one pair is required.
        View panel = map.getMainPanel();
        // What the screen shows first: Robolectric lays views out but does not draw them.
        View screen = panel.getRootView();
        // Drawn once into a throwaway bitmap so the map has rendered before the events arrive.
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        long now = SystemClock.uptimeMillis();
        panel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        // Moves start at the second pair, so a single pair is a plain tap. Times grow by 200 ms
        // per index: with three pairs, the moves come at +400 and +800 and the up at +1200.
        for (int i = 2; i < xy.length; i += 2) {
            panel.dispatchTouchEvent(MotionEvent.obtain(now, now + 200 * i, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
        }
        panel.dispatchTouchEvent(MotionEvent.obtain(now, now + 200 * xy.length, MotionEvent.ACTION_UP,
                xy[xy.length - 2], xy[xy.length - 1], 0));
        // A tap is confirmed once the double tap time has gone by.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        // Then idles until the work posted by the tap has run.
        waitFor(() -> true);
    }

    /** Runs the main looper until the condition holds, while background work finishes. */
    public static void waitFor(BooleanSupplier condition) {
        // 1500 tries with a 10 ms sleep give about 15 seconds of sleeping before the timeout.
        for (int i = 0; i < 1500; i++) {
            // Idles before checking, so waitFor(() -> true) runs pending main-looper work exactly
            // once.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Rethrown unchecked, so callers need no throws clause.
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("Timed out waiting for the route map");
    }

    /** Gives each activity that LocalActivityManager starts the activity that hosts it. */
    public static class ParentRecorder implements Application.ActivityLifecycleCallbacks {
        /**
         * The last RouteMapActivity seen, recorded before the RouteMap it hosts is created.
         */
        public Activity host;

        @Override
        public void onActivityPreCreated(Activity activity, Bundle state) {
            // Pre-created runs before onCreate, so the parent is already set when RouteMap starts.
            if (activity instanceof RouteMapActivity) {
                host = activity;
            } else if (activity instanceof RouteMap) {
                shadowOf(activity).setParent(host);
            }
        }

        /**
         * The remaining callbacks are required by the interface and do nothing.
         */
        @Override
        public void onActivityCreated(Activity activity, Bundle state) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle state) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
