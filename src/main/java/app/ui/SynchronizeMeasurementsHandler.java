/*
 * Dialog callback that starts synchronization with a null measurement array, ignoring its own
 * parameter.
 */
package app.ui;

import com.sylerio.plaguemanagement.SynchronizeBase;
import com.sylerio.plaguemanagement.model.entities.Measurement;

public class SynchronizeMeasurementsHandler implements DialogUtils.Callback {

    public final SynchronizeBase synchronizer;

    public SynchronizeMeasurementsHandler(final SynchronizeBase synchronizer) {
        this.synchronizer = synchronizer;
    }

    /**
     * The cast gives null the Measurement[] type, so the call resolves to that parameter.
     */
    @Override
    public void onHandle(final Object param) {
        // Proceed to sync everything.
        synchronizer.startSynchronization((Measurement[])null);
    }
}
