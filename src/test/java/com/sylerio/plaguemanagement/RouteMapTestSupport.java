package com.sylerio.plaguemanagement;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.rennera.ada.q.Insert;
import com.sylerio.plaguemanagement.activity.RouteMapActivity;
import com.sylerio.plaguemanagement.model.context.DataContext;
import com.sylerio.plaguemanagement.model.entities.Crop;
import com.sylerio.plaguemanagement.model.entities.Plot;
import com.sylerio.plaguemanagement.model.entities.Route;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.sylerio.plaguemanagement.testing.StubServerRule;

/**
 * Route map tests: the stand-in server on 18080, the route of its seed stored as the sync stores
 * it, and the route map started as StartRoute starts it.
 */
public abstract class RouteMapTestSupport {

    @ClassRule
    public static final StubServerRule SERVER = new StubServerRule();

    public ActivityController<RouteMapActivity> controller;
    public RouteMapActivity host;

    @Before
    public void prepareHost() throws Exception {
        // Robolectric's ActivityThread has no system context for the SDK sandbox check of the
        // activities that LocalActivityManager starts, and its shadow does not record their parent.
        Class<?> flags = Class.forName("com.android.sdksandbox.flags.FakeFeatureFlagsImpl");
        Object fake = flags.getConstructor().newInstance();
        flags.getMethod("setFlag", String.class, boolean.class)
                .invoke(fake, "com.android.sdksandbox.flags.sandbox_activity_sdk_based_context", false);
        ReflectionHelpers.setStaticField(Class.forName("com.android.sdksandbox.flags.Flags"), "FEATURE_FLAGS", fake);
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new ParentRecorder());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        seedRoute();
    }

    @After
    public void closeHost() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** Route 500 of the server's seed with its plots 1000 and 1001 and their crops. */
    public static void seedRoute() {
        DataContext data = ApplicationBase.getDataContext();
        new Insert().into(Crop.class).values(crop(100L, "Manzano", "Golden")).execute(data.cropSet);
        new Insert().into(Crop.class).values(crop(101L, "Melocotonero", "Miraflores")).execute(data.cropSet);
        List<Plot> plots = new ArrayList<>();
        plots.add(plot(1000L, "Finca del Ebro", 100L, -0.88, 41.65));
        plots.add(plot(1001L, "Huerta Norte", 101L, -0.874, 41.654));
        List<Long> ids = new ArrayList<>();
        for (Plot plot : plots) {
            new Insert().into(Plot.class).values(plot).execute(data.plotSet);
            ids.add(plot.getId());
        }
        Route route = new Route();
        route.setId(500L);
        route.setName("Ruta Ebro");
        route.setPlots(ids);
        route.setPlotElementList(plots);
        route.setPlotOrder("1000 1001");
        route.setEnableCreation(true);
        route.setDbGeometry("{\"type\":\"MultiLineString\",\"coordinates\":[[[-0.88,41.65],[-0.877,41.652],[-0.874,41.654]]]}");
        new Insert().into(Route.class).values(route).execute(data.routeSet);
    }

    public static Crop crop(Long id, String species, String variety) {
        Crop crop = new Crop();
        crop.setId(id);
        crop.setName(species + " " + variety);
        crop.setSpecies(species);
        crop.setVariety(variety);
        return crop;
    }

    public static Plot plot(Long id, String name, Long cropId, double x, double y) {
        Plot plot = new Plot();
        plot.setId(id);
        plot.setName(name);
        plot.setCropId(cropId);
        plot.setMeasured(0);
        plot.setModified(0);
        plot.setAssignedTo(0L);
        plot.setDbLocation("{\"type\":\"Point\",\"coordinates\":[" + x + "," + y + "]}");
        return plot;
    }

    /** Opens the route map with the extras that StartRoute gives it, and waits for its plots. */
    public RouteMap open(Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RouteMapActivity.class).putExtras(extras);
        controller = Robolectric.buildActivity(RouteMapActivity.class, intent).setup();
        host = controller.get();
        waitFor(() -> host.getMapActivityReference() != null && !map().plots.isEmpty()
                && map().getFacade().getMapFacade().getMap().getLayerByName(map().getFacade().getRouteLayerName()) != null);
        return map();
    }

    public RouteMap map() {
        return host.getMapActivityReference();
    }

    /** Runs the main looper until the condition holds, while background work finishes. */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("Timed out waiting for the route map");
    }

    /** Gives each activity that LocalActivityManager starts the activity that hosts it. */
    public static class ParentRecorder implements Application.ActivityLifecycleCallbacks {
        public Activity host;

        @Override
        public void onActivityPreCreated(Activity activity, Bundle state) {
            if (activity instanceof RouteMapActivity) {
                host = activity;
            } else if (activity instanceof RouteMap) {
                shadowOf(activity).setParent(host);
            }
        }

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
