/*
 * Receives fused locations and keeps the best one in lastLocation. Each location must pass an
 * accuracy cap, then a better-than-previous test by time, accuracy and provider, and finally the
 * installed LocationFilter before it is stored. Time and accuracy limits are read from
 * configuration in the constructor. requestUpdates starts the stream once the client, request and
 * callback fields are assigned, and the updating flag it sets gates later queries. pendingLock is
 * a counter that the result handlers decrement under its own lock.
 */
package app.location;

import android.app.Activity;
import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;

import app.config.ConfigResources;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

public class LocationTracker implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,  LocationListener {

    /**
     * Returning false vetoes storing the location in lastLocation.
     */
    public interface LocationFilter {
        boolean onLocationChanged(Location location);
    }

    public Activity activity;
    public int priority;

    public LocationRequest locationRequest;
    public FusedLocationProviderClient locationClient;
    public LocationCallback locationCallback;

    public Location lastLocation; // last known location
    public LocationFilter locationFilter;

    public long newerTimeMs;
    public long maxAgeMs;
    public int maxAccuracy;
    public int updateInterval;
    public int fastestInterval;
    /**
     * Set only when a connection error has no resolution; locate then reports missing locations
     * even for unforced searches.
     */
    public boolean connectionFailed = false;
    /**
     * True once updates were requested; a SecurityException resets it.
     */
    public boolean updating = false;

    public final PendingCount pendingLock = new PendingCount();

    public interface LocationResultCallback {
        /**
         * Process the found location
         * @param data location if success otherwise error code(-1: security error, -2: not found)
         */
        void onHandle(Object data);
    }


    public LocationTracker(Activity activity, int priority) {
        this.activity = activity;
        this.priority = priority;

        // Times are configured in seconds and stored in milliseconds, e.g. a configured 120
        // becomes 120000; maxAccuracy is not scaled.
        this.newerTimeMs = (ConfigResources.getConfigInteger(this.activity, "config_location_locationNewerTime") * 1000);
        this.maxAgeMs = (ConfigResources.getConfigInteger(this.activity, "config_location_maxLastKnownLocationAge") * 1000);
        this.maxAccuracy = ConfigResources.getConfigInteger(this.activity, "config_location_maxLocationAccuracy");
        this.updateInterval = (ConfigResources.getConfigInteger(this.activity, "config_location_updateInterval") * 1000);
        this.fastestInterval = (ConfigResources.getConfigInteger(this.activity, "config_location_fastestInterval") * 1000);
    }

    @Override
    public void onConnected(Bundle bundle) {
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // With a resolution, the activity is asked to resolve it under request code 9000, and
        // connectionFailed stays unchanged.
        if(connectionResult.hasResolution()) {
            try {
                connectionResult.startResolutionForResult(activity, 9000);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        } else {
            connectionFailed = true;
        }
    }

    public void requestUpdates() {
        try {
            // Runs at most once while updating is true, and only after the client, request and
            // callback are all set.
            if(!updating && locationClient != null && locationRequest != null && locationCallback != null) {
                updating = true;
                locationClient.requestLocationUpdates(locationRequest, locationCallback, null);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
            updating = false;
        }
    }

    public Location getLastKnownLocation() {
        return lastLocation;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Locations are dropped when no filter is installed or when the reported accuracy radius
        // reaches maxAccuracy; a location without accuracy passes this check.
        if (locationFilter == null || (location.hasAccuracy() && location.getAccuracy() >= this.maxAccuracy)) {
            return;
        }

        Location previous = lastLocation;

        boolean isBetterLocation = false;
        if(previous == null) {
            isBetterLocation = true;
        } else {

            // Does new location time differ significantly from the old one?
            long timeDelta = location.getTime() - previous.getTime();
            boolean isNewer = timeDelta > newerTimeMs;
            boolean isOlder = timeDelta < -newerTimeMs;
            boolean isNewTime = timeDelta > 0; // new location is later than the previous one

            if(isNewer) {
                isBetterLocation = true; // newer location is true but maybe inaccurate
            } else if(isOlder) {
                isBetterLocation = false; // significantly older location is rejected
            } else { // difference is around difference interval

                // Check if there is more accurate location
                int accuracyDelta = (int) (location.getAccuracy() - previous.getAccuracy());
                // Example with newerTimeMs 120000: previous location at 0 ms with accuracy 20 m,
                // new one at 60000 ms with 50.7 m from the same provider. timeDelta is 60000
                // (neither newer nor older) and accuracyDelta is (int) 30.7 = 30, so it is less
                // accurate but not significantly, and the third rule accepts it.
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                // Check if the old and new location are from the same provider
                String lProvider = location.getProvider();
                // Two null providers count as the same.
                boolean isFromSameProvider = (lProvider == null) ? previous.getProvider() == null : lProvider.equals(previous.getProvider());

                if (isMoreAccurate) {
                    isBetterLocation = true; // more accurate location is true
                } else if (isNewTime && !isLessAccurate) {
                    isBetterLocation = true; // newer and not less accurate
                } else if (isNewTime && !isSignificantlyLessAccurate && isFromSameProvider) {
                    isBetterLocation = true; // location is newer and worse but not significantly
                }

            }

        }
        // The filter runs last and may still reject the location; only then is it stored.
        if(isBetterLocation && locationFilter.onLocationChanged(location)) {
            lastLocation = location;
        }
    }

    /**
     * Never lets the count go below zero.
     */
    public void releasePending() {
        synchronized (pendingLock) {
            if(pendingLock.count > 0) {
                pendingLock.count--;
            }
        }
    }

    /**
     * Mutable counter that also serves as the lock guarding it.
     */
    public static class PendingCount {
        public int count = 0;
    }

}
