/*
 * Upload task that keeps a reference to the SynchronizeBase activity alongside the progress bar
 * and texts that PlotUploadTask drives. The activity field is public and final, so it is set once
 * here and never replaced.
 */
package app;

import android.widget.ProgressBar;
import android.widget.TextView;

import com.sylerio.plaguemanagement.SynchronizeBase;
import app.sync.PlotUploadTask;

/**
 * Plot upload task bound to SynchronizeBase; PlotUploadTask.onPostExecute hands its result back
 * to the activity through it.
 */
public class RouteModificationsUploadTask extends PlotUploadTask {
    public final SynchronizeBase activity;

    public RouteModificationsUploadTask(SynchronizeBase activity, ProgressBar progressBar, TextView progressTitle, TextView progressMessage) {
        super(progressBar, progressTitle, progressMessage);
        // Only stores the activity; all progress behaviour comes from PlotUploadTask.
        this.activity = activity;
    }
}
