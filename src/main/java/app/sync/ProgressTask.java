/*
 * Abstract task that only passes a progress bar and two text views to SyncBaseTask.
 */
package app.sync;

import android.widget.ProgressBar;
import android.widget.TextView;

public abstract class ProgressTask extends SyncBaseTask {

    public ProgressTask(ProgressBar progressBar, TextView statusView, TextView messageView) {
        super(progressBar, statusView, messageView);
    }
}
