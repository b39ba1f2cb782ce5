/*
 * Callback that starts synchronization on the progress task's synchronizer, passing that task's
 * own measurement batch.
 */
package app.ui;

public class SynchronizeRunHandler implements DialogUtils.Callback {

    public final SynchronizeProgressTask task;

    public SynchronizeRunHandler(final SynchronizeProgressTask task) {
        this.task = task;
    }

    @Override
    public void onHandle(final Object param) {
        task.synchronizer.startSynchronization(task.measurements);
    }
}
