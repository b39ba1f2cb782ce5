/*
 * Retry callback that restarts synchronization with the same measurement batch held by its
 * progress task.
 */
package app.ui;

public class SynchronizeRetryHandler implements DialogUtils.Callback {

    public final SynchronizeProgressTask task;

    public SynchronizeRetryHandler(final SynchronizeProgressTask task) {
        this.task = task;
    }

    @Override
    public void onHandle(final Object param) {
        task.synchronizer.startSynchronization(task.measurements);
    }
}
