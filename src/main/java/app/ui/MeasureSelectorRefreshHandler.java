/*
 * Dialog callback that ignores its parameter and asks the selector to scroll to its first
 * unmeasured item.
 */
package app.ui;

import com.sylerio.plaguemanagement.MeasureSelectorBase;

public class MeasureSelectorRefreshHandler implements DialogUtils.Callback {

    public final MeasureSelectorBase selector;

    public MeasureSelectorRefreshHandler(final MeasureSelectorBase selector) {
        this.selector = selector;
    }

    @Override
    public void onHandle(final Object param) {
        selector.scrollToFirstUnmeasured();
    }
}
