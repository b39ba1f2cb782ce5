/*
 * Ties the location tracker to a map: accepted locations move or zoom the map through
 * MapController, and failures show alert dialogs. locate either reuses a fresh lastLocation or
 * asks the fused client for its last location, routing the result through success or failure
 * callbacks into handleLocation or showErrorDialog. resetLocation and locationStale work together:
 * once a location is rejected, the map falls back to the previous one and the next locate queries
 * again instead of reusing it. The force flag marks user-triggered searches, which center the map
 * and show errors that unforced searches keep quiet.
 */
package app.location;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.provider.Settings;
import android.util.Log;

import app.config.ConfigResources;
import app.dialog.AlertBuilderHolder;
import app.dialog.AlertHolder;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;

import java.lang.reflect.Constructor;

public class DialogLocationTracker extends LocationTracker {

    /**
     * Map side driven by the tracker; isWithinExtent decides which locations are accepted at all.
     */
    public interface MapController {
        void setSearching(boolean val);
        void moveTo(Location location, boolean allowReposition);
        void zoomTo(Location location, int defaultZoom);
        void centerOn(Location location);
        boolean isLocating();
        boolean isWithinExtent(Location location);
    }

    /**
     * Created through its first public constructor with no arguments and then cast to
     * AlertBuilderHolder.
     */
    public Class<? extends AlertHolder> alertClass = AlertBuilderHolder.class;
    public boolean zoomFirst = false;
    public MapController mapController;
    /**
     * Set by resetLocation and cleared by any accepted location; while true, locate ignores
     * lastLocation and queries the client.
     */
    public boolean locationStale = false;

    /**
     * Meant as the tracker's filter: returning false keeps the tracker from storing the location,
     * and a null or out-of-extent location, or a missing map controller, also rolls the map back
     * through resetLocation.
     */
    public LocationFilter locationListener = new LocationFilter() {

        @Override
        public boolean onLocationChanged(Location location) {
            if(location == null || mapController == null || !mapController.isWithinExtent(location)) {
                resetLocation();
                return false;
            }
            // Zooms to the configured first-location level only when the map is not already in
            // locating mode and zoomFirst was not requested.
            if(!mapController.isLocating() && !zoomFirst) {
                int defaultZoom = ConfigResources.getConfigInteger(activity, "config_zoomLevelFirstLocation");
                mapController.zoomTo(location, defaultZoom);
            }
            lastLocation = location;
            if(mapController != null) {
                mapController.setSearching(true);
                mapController.moveTo(location, true);
            }
            locationStale = false;
            return true;
        }

    };

    /**
     * Passed to showErrorDialog by ordinal.
     */
    public enum LocationError {
        UNABLE_LOCATE, LOCATION_OUT_OF_EXTEXT
    }

    public DialogLocationTracker(Activity activity, int priority, MapController mapController) {
        super(activity, priority);
        this.mapController = mapController;
    }

    /**
     * @param zoomFirst when true, the first location does not change the zoom level
     */
    public DialogLocationTracker(Activity activity, int priority, MapController mapController, boolean zoomFirst) {
        this(activity, priority, mapController);
        this.zoomFirst = zoomFirst;
    }

    /**
     * errorType must be an ordinal of LocationError; any other value makes values()[errorType]
     * throw ArrayIndexOutOfBoundsException.
     */
    public void showErrorDialog(int errorType) {
        AlertHolder tmpAlert = null;
        try {
            Constructor<?>[] constructors = alertClass.getConstructors();
            tmpAlert = (AlertHolder) constructors[0].newInstance();
        } catch (Exception e) {
            Log.e(DialogLocationTracker.class.getSimpleName(), e.getMessage(), e);
        }
        // If the holder cannot be created, no dialog appears.
        if (tmpAlert == null) {
            return;
        }

        final Activity activity = this.activity;

        ((AlertBuilderHolder) tmpAlert).builder = new AlertDialog.Builder(activity);
        // Each case fills the title, message and buttons from configurable strings; only the
        // unable-to-locate alert offers a way into the system location settings.
        switch (LocationError.values()[errorType]) {
            case UNABLE_LOCATE:
                String title = ConfigResources.getConfigString(activity, "alert_dialog_title_unable_locate");
                ((AlertBuilderHolder) tmpAlert).builder.setTitle(title);
                String message = ConfigResources.getConfigString(activity, "alert_dialog_msg_unable_locate");
                ((AlertBuilderHolder) tmpAlert).builder.setMessage(message);

                String noButton = ConfigResources.getConfigString(activity, "alert_dialog_button_no");
                ((AlertBuilderHolder) tmpAlert).builder.setNegativeButton(noButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                String yesButton = ConfigResources.getConfigString(activity, "alert_dialog_button_yes");
                ((AlertBuilderHolder) tmpAlert).builder.setPositiveButton(yesButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the device location settings; 10000 is the request code the
                        // activity receives in onActivityResult.
                        DialogLocationTracker.this.activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 10000);
                    }
                });
                ((AlertBuilderHolder) tmpAlert).builder.setCancelable(true);
                ((AlertBuilderHolder) tmpAlert).builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                });
                break;
            case LOCATION_OUT_OF_EXTEXT:
                String title2 = ConfigResources.getConfigString(activity, "alert_dialog_title_outofextent");
                ((AlertBuilderHolder) tmpAlert).builder.setTitle(title2);
                String message2 = ConfigResources.getConfigString(activity, "alert_dialog_msg_outofextent");
                ((AlertBuilderHolder) tmpAlert).builder.setMessage(message2);

                String okButton = ConfigResources.getConfigString(activity, "alert_dialog_button_ok");
                ((AlertBuilderHolder) tmpAlert).builder.setPositiveButton(okButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                ((AlertBuilderHolder) tmpAlert).builder.setCancelable(true);
                ((AlertBuilderHolder) tmpAlert).builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                });
                break;
            default:
                return;
        }

        AlertBuilderHolder alert = (AlertBuilderHolder) tmpAlert;
        AlertDialog dialog = alert.builder.create();
        dialog.show();
    }

    /**
     * Turns off the searching state. If an earlier location exists, it moves back to it without
     * repositioning and marks it stale; with no earlier location, only the searching state
     * changes.
     */
    public void resetLocation() {
        if(mapController != null) {
            mapController.setSearching(false);
            if(lastLocation != null) {
                mapController.moveTo(lastLocation, false);
                locationStale = true;
            }

        }
    }

    /**
     * A fresh lastLocation is handled directly without being stored again. Otherwise a query is
     * made only while updates are running, so before requestUpdates succeeds the call does
     * nothing.
     */
    public void locate(final boolean force) { // force search by user action

        if(lastLocation != null && !locationStale) {
            handleLocation(lastLocation, force, false);
        } else if(updating){ // need to initiate search

            // Treats a last-known location at least maxAgeMs old as missing; e.g. with maxAgeMs
            // 60000, a location taken 90000 ms ago becomes null. A missing location shows the
            // error dialog when the search was forced or the connection failed; otherwise
            // handleLocation gets it, which does nothing for null when not forced.
            final LocationResultCallback successCallback = new LocationResultCallback() {
                @Override
                public void onHandle(Object result) {
                    Location lastKnown = (Location) result;
                    if(lastKnown != null) {
                        long locationAge = System.currentTimeMillis() - lastKnown.getTime();
                        if(locationAge >= maxAgeMs) {
                            lastKnown = null;
                        }
                    }

                    if(lastKnown == null && (force || connectionFailed)) {
                        showErrorDialog(LocationError.UNABLE_LOCATE.ordinal());
                    } else {
                        handleLocation(lastKnown, force,true);
                    }
                }
            };
            // Receives -1 for a SecurityException or -2 from the handlers; unforced searches with
            // a working connection stay silent, and all others show the error dialog.
            final LocationResultCallback failureCallback = new LocationResultCallback() {
                @Override
                public void onHandle(Object result) {
                    if(!force && !connectionFailed) {
                        handleLocation(null, force,true);
                    } else {
                        showErrorDialog(LocationError.UNABLE_LOCATE.ordinal());
                    }
                }
            };
            // The success listener is scoped to the activity, so it is dropped when the activity
            // stops; the failure listener runs on the main thread.
            try {
                if(updating) {
                    Task<Location> task = locationClient.getLastLocation();
                    task.addOnSuccessListener(activity, new LocationSuccessHandler(this, successCallback, failureCallback));
                    task.addOnFailureListener(TaskExecutors.MAIN_THREAD, new LocationFailureHandler(this, failureCallback));
                }
            } catch (SecurityException e) {
                e.printStackTrace();
                failureCallback.onHandle(-1); //security exception
            }

        }
    }

    /**
     * Only in-extent locations reach the map; with storeLocation they also become lastLocation and
     * clear the stale flag. A forced search centers on the location, and an unforced one zooms to
     * the configured level unless zoomFirst is set. An out-of-extent location shows an error only
     * when forced.
     */
    public void handleLocation(Location newLocation, boolean force, boolean storeLocation) {
        if(newLocation != null) {
            if(mapController != null && mapController.isWithinExtent(newLocation)) {
                if (storeLocation) {
                    lastLocation = newLocation;
                    if(mapController != null) {
                        mapController.setSearching(true);
                        mapController.moveTo(newLocation, true);
                    }
                    locationStale = false;
                }
                if(force) {
                    mapController.centerOn(newLocation);
                } else if(!zoomFirst) {
                    int defaultZoom = ConfigResources.getConfigInteger(activity, "config_zoomLevelFirstLocation");
                    mapController.zoomTo(newLocation, defaultZoom);
                }
            } else if(force) {
                // show out of extent error
                showErrorDialog(LocationError.LOCATION_OUT_OF_EXTEXT.ordinal());
            }
        }
        // A forced search that ended without a usable location, while the map is locating, rolls
        // the map back to the previous location.
        if(force && mapController != null && mapController.isLocating() && (newLocation == null || !mapController.isWithinExtent(newLocation))) {
            resetLocation();
        }
    }

}
