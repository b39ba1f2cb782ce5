/*
 * Cancel listener that unchecks the fill-unmeasured checkbox when its dialog is cancelled, and
 * does nothing when the checkbox is absent.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.View;

import com.sylerio.plaguemanagement.MeasureSelectorBase;

public class UncheckOnCancelListener implements DialogInterface.OnCancelListener {

	public final MeasureSelectorBase measureSelector;

	public UncheckOnCancelListener(final MeasureSelectorBase measureSelector) {
		this.measureSelector = measureSelector;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (measureSelector.fillUnmeasuredCheck != null) {
			measureSelector.fillUnmeasuredCheck.setChecked(false);
			final View caption = measureSelector.fillUnmeasuredCaption;
			// The caption is not forced on; it mirrors the checkbox's enabled state.
			if (caption != null) caption.setEnabled(measureSelector.fillUnmeasuredCheck.isEnabled());
		}
	}

}
