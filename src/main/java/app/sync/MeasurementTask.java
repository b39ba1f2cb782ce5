/*
 * Abstract measurement task that only passes its progress bar, two text views and measurements
 * unchanged to MeasurementSyncTask.
 */
package app.sync;

import android.widget.ProgressBar;
import android.widget.TextView;

import com.sylerio.plaguemanagement.model.entities.Measurement;

public abstract class MeasurementTask extends MeasurementSyncTask {

    public MeasurementTask(ProgressBar progressBar, TextView statusView, TextView messageView, Measurement[] measures) {
        super(progressBar, statusView, messageView, measures);
    }
}
