/*
 * After a permission request, sets the measure activity's camera and location flags from what the
 * system actually granted, adjusts the shared locator listener count, and rebuilds the field
 * views.
 */
package app.ui;

import android.Manifest;

import com.sylerio.plaguemanagement.ApplicationBase;
import com.sylerio.plaguemanagement.PlagueMeasureBase;

/**
 * Callback for PlagueMeasureBase, checks permissions after request.
 */
public class PermissionCheckCallback implements DialogUtils.Callback {
    public final PlagueMeasureBase measureActivity;

    @Override
    public void onHandle(Object result) {
        measureActivity.editMode = true;
        measureActivity.cameraPermitted = DialogUtils.arePermissionsGranted(measureActivity, new String[]{Manifest.permission.CAMERA});

        measureActivity.locationPermitted = DialogUtils.arePermissionsGranted(measureActivity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
        // When location is granted but no location manager exists, the shared listener count drops
        // by one and never below zero: 2 becomes 1, 0 stays 0.
        if (measureActivity.locationPermitted && ApplicationBase.getLocationManager() == null) {
            int locatorListeners = ApplicationBase.locatorListeners;
            if (locatorListeners > 0)
                ApplicationBase.locatorListeners = --locatorListeners;
        }

        measureActivity.setupFieldViews();
        measureActivity.permissionRequestPending = false;
    }

    public PermissionCheckCallback(PlagueMeasureBase measureActivity) {
        this.measureActivity = measureActivity;
    }
}
