/*
 * Dialog callback that runs the synchronizer's database-clearing task. The task's completion
 * callback tells the synchronizer to finish syncing.
 */
package app.ui;

import com.sylerio.plaguemanagement.SynchronizeBase;

public class SynchronizeStartHandler implements DialogUtils.Callback {

    public final SynchronizeBase synchronizer;

    public SynchronizeStartHandler(final SynchronizeBase synchronizer) {
        this.synchronizer = synchronizer;
    }

    @Override
    public void onHandle(final Object param) {
        // A task is created and executed on each invocation, and its inner callback decides when
        // finishSync runs.
        new SynchronizeBase.ClearDatabaseTask(synchronizer,
                new DialogUtils.Callback() {

                    @Override
                    public void onHandle(final Object param) {
                        synchronizer.finishSync();
                    }

                }
        ).execute();
    }

}
