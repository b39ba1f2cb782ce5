/*
 * Reports a failed last-location task to the callback as code -2, then releases one pending slot
 * on the tracker.
 */
package app.location;

import com.google.android.gms.tasks.OnFailureListener;

public class LocationFailureHandler implements OnFailureListener {

    public final LocationTracker tracker;
    public final LocationTracker.LocationResultCallback callback;

    public LocationFailureHandler(LocationTracker tracker, LocationTracker.LocationResultCallback callback) {
        this.tracker = tracker;
        this.callback = callback;
    }

    /**
     * The exception itself is not passed on; callers only see -2.
     */
    @Override
    public void onFailure(Exception e) {
        if (callback != null) {
            callback.onHandle(-2);
        }
        tracker.releasePending();
    }
}
