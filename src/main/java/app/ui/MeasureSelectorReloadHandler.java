/*
 * Dialog callback that ignores its parameter and tells the selector to finalize the current
 * measurement.
 */
package app.ui;

import com.sylerio.plaguemanagement.MeasureSelectorBase;

public class MeasureSelectorReloadHandler implements DialogUtils.Callback {

    public final MeasureSelectorBase selector;

    public MeasureSelectorReloadHandler(final MeasureSelectorBase selector) {
        this.selector = selector;
    }

    @Override
    public void onHandle(final Object param) {
        selector.finalizeMeasurement();
    }
}
