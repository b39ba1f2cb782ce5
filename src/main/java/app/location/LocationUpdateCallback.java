/*
 * Forwards the newest location of each fused-location batch to the tracker's onLocationChanged,
 * where it is filtered; availability changes are ignored.
 */
package app.location;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

public class LocationUpdateCallback extends LocationCallback {

    public final LocationTracker tracker;

    public LocationUpdateCallback(LocationTracker tracker) {
        super();
        this.tracker = tracker;
    }

    @Override
    public void onLocationResult(LocationResult locationResult) {
        // Only the last location of a batch is used; earlier ones in the result are skipped.
        tracker.onLocationChanged(locationResult.getLastLocation());
    }

    @Override
    public void onLocationAvailability(LocationAvailability availability) {
    }
}
