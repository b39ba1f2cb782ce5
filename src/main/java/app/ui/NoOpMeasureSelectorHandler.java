/*
 * Callback built with a measure selector that does nothing when invoked, whatever parameter it
 * receives.
 */
package app.ui;

import com.sylerio.plaguemanagement.MeasureSelectorBase;

public class NoOpMeasureSelectorHandler implements DialogUtils.Callback {

    public NoOpMeasureSelectorHandler(final MeasureSelectorBase selector) {

    }

    @Override
    public void onHandle(final Object param) {
        // Nothing to do.
    }

}
