/*
 * Callback that does nothing when invoked. The reminder dialog uses it as its cancel-button
 * callback.
 */
package app.ui;

import com.sylerio.plaguemanagement.PlagueMeasureBase;

public class EmptyPlagueMeasureHandler implements DialogUtils.Callback {

    public EmptyPlagueMeasureHandler(final PlagueMeasureBase activity) {

    }

    @Override
    public void onHandle(final Object param) {

    }
}
