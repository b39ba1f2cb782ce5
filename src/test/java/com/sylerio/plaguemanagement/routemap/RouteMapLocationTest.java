/*
 * Checks the route map's location handling from end to end. With fine location denied, the
 * activity asks for it. Once it is granted, the map shows the last GPS position and follows each
 * new one. Dragging the map stops the following, and the location button starts it again. fix and
 * assertCentredOn are shared helpers that build GPS locations and check the map centre in
 * EPSG:4326 degrees.
 */
package com.sylerio.plaguemanagement.routemap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.geometry.Point;
import com.sylerio.plaguemanagement.RouteMap;
import com.sylerio.plaguemanagement.activity.RouteMapActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RouteMapLocationTest extends RouteMapTestSupport {

    @Test
    public void locatesTheUserWhenAllowedAndFollowsUntilTheMapIsMoved() {
        // RouteMapTestSupport grants fine location before every test; denying it again here makes
        // the activity request it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        ShadowLocationManager location = shadowOf(manager);
        // GPS must be enabled and hold a last known location, which the map shows as the user's
        // first position.
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        location.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(-0.879, 41.651));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RouteMapActivity.class).putExtra("route_id", 500L);
        // Built here instead of through open, which would wait for plots rather than for the
        // permission request.
        controller = Robolectric.buildActivity(RouteMapActivity.class, intent).setup();
        host = controller.get();
        // The map, its facade and the permission request all appear after setup returns, so the
        // test waits for all three.
        waitFor(() -> map() != null && map().getFacade() != null && shadowOf(host).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = shadowOf(host).getLastRequestedPermission();
        // The same code is handed back to onRequestPermissionsResult below.
        assertEquals(9998, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));

        // Granted in the shadow as well, so any permission check the app makes after the callback
        // also passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        host.onRequestPermissionsResult(9998, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        RouteMap map = map();
        waitFor(() -> !map.plots.isEmpty() && map.getFacade().getUserLocation() != null);
        Point user = map.getFacade().getUserLocation();
        // x is longitude and y is latitude, matching the arguments given to fix above.
        assertEquals(-0.879, user.getX(), 1e-9);
        assertEquals(41.651, user.getY(), 1e-9);

        // Following: each new fix moves the map with the user.
        assertTrue(map.getFacade().eventsRegistered);
        // waitFor(() -> true) idles the main looper once, which delivers the new location to the
        // map.
        location.simulateLocation(fix(-0.876, 41.653));
        waitFor(() -> true);
        assertCentredOn(map, -0.876, 41.653);

        // Moving the map by hand stops following; the location button takes it up again.
        touch(map.getMap(), 100, 100, 140, 140, 180, 180);
        // A drag through three points counts as moving the map by hand, so the facade drops its
        // location events.
        assertFalse(map.getFacade().eventsRegistered);
        location.simulateLocation(fix(-0.874, 41.655));
        waitFor(() -> true);
        // Cloned before reprojecting, so the map's own centre keeps its projection.
        Coordinates moved = map.getMap().getCenter().clone();
        moved.changeProjection("EPSG:4326");
        // moved.getX() + 0.874 is the distance from the new longitude; more than 1e-4 degrees
        // shows the map did not follow.
        assertTrue(Math.abs(moved.getX() + 0.874) > 1e-4);

        // The button registers the events again and centres on the newest position, -0.874,
        // 41.655.
        map.locationButton.performClick();
        waitFor(() -> true);
        assertTrue(map.getFacade().eventsRegistered);
        assertCentredOn(map, -0.874, 41.655);
    }

    /**
     * Arguments come longitude first to match map x and y. Accuracy and the current time are set
     * along with the position.
     */
    public static Location fix(double longitude, double latitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(longitude);
        fix.setLatitude(latitude);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    /**
     * A tolerance of 1e-5 degrees is about a metre of latitude.
     */
    public static void assertCentredOn(RouteMap map, double x, double y) {
        Coordinates center = map.getMap().getCenter().clone();
        center.changeProjection("EPSG:4326");
        assertEquals(x, center.getX(), 1e-5);
        assertEquals(y, center.getY(), 1e-5);
    }
}
