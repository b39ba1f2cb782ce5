/*
 * Retry callback that repeats the clearing step by running a new ClearDatabaseTask for the
 * synchronizer. The sync is finished from the task's completion callback.
 */
package app.ui;

import com.sylerio.plaguemanagement.SynchronizeBase;

public class SynchronizeStartRetryHandler implements DialogUtils.Callback {

    public final SynchronizeBase synchronizer;

    public SynchronizeStartRetryHandler(final SynchronizeBase synchronizer) {
        this.synchronizer = synchronizer;
    }

    @Override
    public void onHandle(final Object param) {
        // A new task instance is built for every retry rather than reusing one.
        new SynchronizeBase.ClearDatabaseTask(
                synchronizer,
                new DialogUtils.Callback() {

                    @Override
                    public void onHandle(final Object param) {
                        synchronizer.finishSync();
                    }

                }
        ).execute();
    }

}
