/*
 * Location controller for the route map that records whether the GPS fix is held and centres the
 * map on the user's first position. The fix callbacks only toggle the route map's gpsFixLost flag.
 * A location update acts only while the route map is waiting for its first position during user
 * location. In that case it dismisses the locating dialog, then either moves and zooms the map or
 * reports that no location is available, and in both cases it drops the pending location timeout.
 */
package app.ui;

import android.app.Activity;
import android.location.Location;
import android.widget.ImageView;

import com.android.gsl_map_lib.geometry.Point;
import com.sylerio.plaguemanagement.RouteMapBase;
import com.sylerio.plaguemanagement.xarxaficat.R;

import app.location2.LocationButtonController;
import app.location2.MeasureControl;

public class RouteMapLocationListener extends LocationButtonController {

    public final RouteMapBase routeMap;

    public RouteMapLocationListener(final RouteMapBase routeMap,
                                    final Activity activity,
                                    final MeasureControl measureControl,
                                    final ImageView locationButton,
                                    final Boolean controlEnabled,
                                    final int minSatellites) {
        super(activity, measureControl, locationButton, controlEnabled, minSatellites);
        this.routeMap = routeMap;
    }

    @Override
    public void onFixStatusChanged(int satellites) {
        routeMap.gpsFixLost = false;
    }

    @Override
    public void onFixLost(int satellites) {
        routeMap.gpsFixLost = true;
    }

    @Override
    public void onLocationUpdated(final Location location) {
        // A successful pass clears firstLocationPending, so later updates skip this block. After a
        // failed pass the flag stays set and the next update tries again.
        if (routeMap.firstLocationPending && routeMap.locatingUser) {

            // Clear previous dialogs.
            if (routeMap.locatingDialog != null && routeMap.locatingDialog.isShowing()) {
                routeMap.locatingDialog.dismiss();
            }

            // Check that a location can be obtained.
            boolean locationAvailable = routeMap.isLocationAvailable();
            if (locationAvailable) {
                routeMap.firstLocationPending = false;

                // Selected the location to take, obtained location or last location known.
                Point point = location == null ?
                        routeMap.mapController.getUserLocation() :
                        new Point(location.getLongitude(), location.getLatitude(), "EPSG:4326");

                // At first we move to the map to the last known location, and then up to a
                // zoom level appropriate to show the control points.
                boolean positioned = false;
                // A null update falls back to the map controller's last user location, and GPS
                // coordinates go in as longitude then latitude in EPSG:4326. If neither is
                // available, the map is neither moved nor zoomed.
                if (point != null) {
                    routeMap.mapController.setMapCoordinates(
                            point.getX(),
                            point.getY(),
                            point.getProjection(),
                                routeMap.getResources().getInteger(
                                        R.integer.config_zoomLevelFirstLocation));
                    positioned = true;
                }

                // Zoom to the best level to watch control points, if we are locating the user.
                if (positioned) {
                    try {
                        // The Google layer's resolution at the configured zoom index is converted
                        // to the map's own zoom level. The map zooms in to that level only when it
                        // is currently further out, and never zooms out here.
                        int initialZoomLevel = routeMap.getResources().getInteger(
                                R.integer.config_initial_google_zoom_level);
                        int initialResolutionLevel = routeMap.getMap()
                                .getZoomForResolution(routeMap.getMap()
                                        .getGoogleView()
                                        .getGoogleLayer()
                                        .getResolutions()
                                        .get(initialZoomLevel));
                        if (routeMap.getMap().getZoomLvl() < initialResolutionLevel) {
                            routeMap.getMap().zoomTo(initialResolutionLevel);
                        }
                    } catch (Exception e) {
                        // A failure here is printed and leaves the map at the first-location zoom,
                        // for example a configured index outside the resolution list.
                        e.printStackTrace();
                    }
                }
            } else {
                LocationTracker.LocateError dialogType = LocationTracker.LocateError.UNABLE_LOCATE;
                // The error dialog is requested by passing the enum's ordinal as the dialog id.
                routeMap.showDialog(LocationTracker.LocateError.UNABLE_LOCATE.ordinal());
            }

            // Cancel the pending location timeout.
            if (routeMap.locationTimeoutHandler != null) {
                // Removing the runnable stops the timeout from firing now that an update has
                // arrived, and both references are then cleared.
                if (routeMap.locationTimeoutRunnable != null) {
                    routeMap.locationTimeoutHandler.removeCallbacks(routeMap.locationTimeoutRunnable);
                }
                routeMap.locationTimeoutHandler = null;
            }
            routeMap.locationTimeoutRunnable = null;
            routeMap.locationTimeoutHandler = null;
        }
    }

}
