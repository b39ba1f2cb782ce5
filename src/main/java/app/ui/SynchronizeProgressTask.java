/*
 * Measurement upload task that hands its progress widgets and limits to the base task. It also
 * keeps the synchronizer and the measurement batch, so the retry and run handlers can restart
 * synchronization with the same batch.
 */
package app.ui;

import android.widget.ProgressBar;
import android.widget.TextView;

import com.sylerio.plaguemanagement.SynchronizeBase;
import com.sylerio.plaguemanagement.model.entities.Measurement;

import app.sync.MeasurementUploadTask;

public class SynchronizeProgressTask extends MeasurementUploadTask {

    public final SynchronizeBase synchronizer;

    public final Measurement[] measurements;

    public SynchronizeProgressTask(final SynchronizeBase synchronizer,
                                   final ProgressBar bar,
                                   final TextView percentText,
                                   final TextView statusLabel,
                                   final int maxMeasurements,
                                   final int maxPictures,
                                   final Measurement[] measurements) {
        // The base constructor receives the progress bar, the two text views and the measurement
        // and picture maxima.
        super(bar, percentText, statusLabel, maxMeasurements, maxPictures);
        this.synchronizer = synchronizer;
        this.measurements = measurements;
    }

}
