/*
 * Marks the measure activity as editable with camera and location allowed without asking the
 * system, makes sure a locator is running, shows a view for each stored photo of the current
 * measurement and then rebuilds the field views.
 */
package app.ui;

import com.sylerio.plaguemanagement.ApplicationBase;
import com.sylerio.plaguemanagement.PlagueMeasureBase;
import com.sylerio.plaguemanagement.model.entities.Measurement;
import com.sylerio.plaguemanagement.model.entities.MeasurementPhoto;

import java.util.List;

/**
 * Callback for PlagueMeasureBase that enables editing and location and loads the measurement photos.
 */
public class MeasureLoadCallback implements DialogUtils.Callback {
    public final PlagueMeasureBase measureActivity;

    @Override
    public void onHandle(Object result) {
        measureActivity.editMode = true;
        measureActivity.cameraPermitted = true;

        // The locator is started only when location was not yet allowed and no location manager
        // exists, and restarted when it has no listeners; both checks read state before
        // locationPermitted is set below.
        if (!measureActivity.locationPermitted && ApplicationBase.getLocationManager() == null)
            ApplicationBase.startLocator(measureActivity);
        if (ApplicationBase.getLocatorListeners() == 0)
            ApplicationBase.restartLocator();
        measureActivity.locationPermitted = true;

        Measurement currentMeasurement = measureActivity.currentMeasurement;
        if (currentMeasurement != null && currentMeasurement.getPhotos() != null && measureActivity.currentMeasurement.getPhotos().size() > 0) {
            List<MeasurementPhoto> photos = measureActivity.currentMeasurement.getPhotos();
            for (MeasurementPhoto photo : photos)
                measureActivity.addPhotoView(photo, true);
        }

        // Runs after the permission flags and photo views are set, and the pending-request flag is
        // cleared last.
        measureActivity.setupFieldViews();
        measureActivity.permissionRequestPending = false;
    }

    public MeasureLoadCallback(PlagueMeasureBase measureActivity) {
        this.measureActivity = measureActivity;
    }
}
