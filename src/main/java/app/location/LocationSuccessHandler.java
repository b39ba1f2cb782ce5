/*
 * Handles a successful last-location task: a non-null location first runs through the tracker's
 * filtering and is then given to the success callback. In every case one pending slot is released
 * afterwards.
 */
package app.location;

import android.location.Location;

import com.google.android.gms.tasks.OnSuccessListener;

public class LocationSuccessHandler implements OnSuccessListener<Location> {

    public final LocationTracker tracker;
    public final LocationTracker.LocationResultCallback successCallback;
    public final LocationTracker.LocationResultCallback failureCallback;

    public LocationSuccessHandler(LocationTracker tracker, LocationTracker.LocationResultCallback successCallback, LocationTracker.LocationResultCallback failureCallback) {
        this.tracker = tracker;
        this.successCallback = successCallback;
        this.failureCallback = failureCallback;
    }

    @Override
    public void onSuccess(Location location) {
        // A null location, which the task returns when none is known, reaches no callback; the
        // failure callback gets -2 only when no success callback was supplied.
        if (location != null) {
            if(successCallback != null) {
                tracker.onLocationChanged(location);
                successCallback.onHandle(location);
            } else if(failureCallback != null) {
                failureCallback.onHandle(-2);
            }
        }
        tracker.releasePending();
    }
}
