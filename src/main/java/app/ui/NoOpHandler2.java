/*
 * Callback with an empty handler; both its argument and the selector passed to the constructor are
 * ignored.
 */
package app.ui;

import com.sylerio.plaguemanagement.MeasureSelectorBase;

public class NoOpHandler2 implements DialogUtils.Callback {

	public NoOpHandler2(final MeasureSelectorBase measureSelector) {
	}

	@Override
	public void onHandle(Object nullObject) {
		// No op.
	}

}
