/*
 * Reacts to the location permission outcome by configuring the route map screen hosted inside a
 * RouteMapFragment. Each handler looks up that fragment in the RouteMapActivity's component
 * registry and takes the activity its local activity manager currently holds as the map. It then
 * shows or hides the map's location button. Both handlers share the map's initialLoadStarted flag,
 * so the initial load task starts once, whichever handler runs first.
 */
package com.sylerio.plaguemanagement.activity;

import android.view.View;

import app.ui.RouteMapLocationListener;
import app.activitytab.LocalActivityFragment;
import app.activitytab.RouteMapFragment;
import app.location2.LocationButtonController;
import app.tabs.ComponentRegistry;

import com.sylerio.plaguemanagement.RouteMap;
import com.sylerio.plaguemanagement.RouteMapBase;

public abstract class BaseMapLocationActivity extends BaseLocationActivity {

    public BaseMapLocationActivity() {
        new BaseMapLocationActivity.EmptyHolder();
    }

    @Override
    public void onLocationPermissionDenied() {
        RouteMapBase activity = null;
        // Casting this to RouteMapActivity requires the subclass to be one, otherwise a
        // ClassCastException is thrown; a null registry, missing fragment or missing current
        // activity skips all work.
        ComponentRegistry registry = ((RouteMapActivity) this).componentRegistry;
        if (registry != null) {
            LocalActivityFragment routeMapFragment =
                    (RouteMapFragment) registry.findFragment(RouteMapFragment.class);
            if (routeMapFragment != null &&
                    routeMapFragment.localActivityManager != null) {
                activity = (RouteMap) routeMapFragment.localActivityManager.getCurrentActivity();
            }
        }
        if (activity != null) {
            if (activity.locationButton != null) {
                activity.locationButton.setVisibility(View.GONE);
            }
            // Without location the map still needs its data, so the initial load starts here
            // unless an earlier call already set initialLoadStarted.
            if (!activity.initialLoadStarted) {
                new RouteMapBase.InitialLoadTask(activity).execute();
            }
            activity.initialLoadStarted = true;
        }
    }

    @Override
    public void onLocationPermissionGranted() {
        RouteMap activity = null;
        ComponentRegistry registry = ((RouteMapActivity) this).componentRegistry;
        if (registry != null) {
            LocalActivityFragment routeMapFragment =
                    (RouteMapFragment) registry.findFragment(RouteMapFragment.class);
            if (routeMapFragment != null && routeMapFragment.localActivityManager != null &&
                routeMapFragment.localActivityManager.getCurrentActivity() != null) {
                activity = (RouteMap) routeMapFragment.localActivityManager.getCurrentActivity();
            }
        }
        if (activity != null) {
            // When the map has location enabled, any existing controller is released before a new
            // one replaces it, so repeated grants leave one controller on the map.
            if (activity.locationEnabled) {
                if (activity.locationController != null) {
                    activity.locationController.release();
                }
                Boolean firstTime = false;
                // useRouteLocationListener picks the controller type; both get the same parent,
                // facade and button, and whichever is built gets centerOnFirstLocation set before
                // locate(false) is called.
                if (activity.useRouteLocationListener) {
                    activity.locationController = new RouteMapLocationListener(
                            activity, activity.getParent(), activity.getFacade(), activity.locationButton,
                            firstTime, 0);
                } else {
                    activity.locationController = new LocationButtonController(
                            activity.getParent(), activity.getFacade(), activity.locationButton,
                            firstTime, 0);
                }
                activity.locationController.centerOnFirstLocation = true;
                activity.locationController.locate(false);
            }
            if (activity.locationButton != null) {
                // bringToFront raises the now visible button above its sibling views on the map.
                activity.locationButton.setVisibility(View.VISIBLE);
                activity.locationButton.bringToFront();
            }
            if (!activity.initialLoadStarted) {
                new RouteMapBase.InitialLoadTask(activity).execute();
            }
            activity.initialLoadStarted = true;
        }
    }

    public static class EmptyHolder {}

}
