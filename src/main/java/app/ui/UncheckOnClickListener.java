/*
 * Dialog button listener that unchecks the fill-unmeasured checkbox if present, sets its caption's
 * enabled state to match the checkbox, and then dismisses the dialog.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.View;

import com.sylerio.plaguemanagement.MeasureSelectorBase;

public class UncheckOnClickListener implements DialogInterface.OnClickListener {

	public final MeasureSelectorBase measureSelector;

	public UncheckOnClickListener(final MeasureSelectorBase measureSelector) {
		this.measureSelector = measureSelector;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (measureSelector.fillUnmeasuredCheck != null) {
			measureSelector.fillUnmeasuredCheck.setChecked(false);
			final View caption = measureSelector.fillUnmeasuredCaption;
			if (caption != null) caption.setEnabled(measureSelector.fillUnmeasuredCheck.isEnabled());
		}
		// Dismissal happens even when there is no checkbox to reset.
		dialog.dismiss();
	}

}
