package app.ui;

import android.widget.ProgressBar;
import android.widget.TextView;

import com.sylerio.plaguemanagement.SynchronizeBase;
import app.sync.PlotUploadTask;

/**
 * Progress task bound to SynchronizeBase.
 */
public class SyncProgressTracker extends PlotUploadTask {
    public final SynchronizeBase syncActivity;

    public SyncProgressTracker(SynchronizeBase syncActivity, ProgressBar progressBar, TextView progressTitle, TextView progressMessage) {
        super(progressBar, progressTitle, progressMessage);
        // Only stores the activity; all progress behaviour comes from PlotUploadTask.
        this.syncActivity = syncActivity;
    }
}
