/*
 * Dialog button handler for the fill-unmeasured option. When the selector's plague validation
 * passes, the checkbox and its caption are locked; otherwise the box is unchecked. The dialog is
 * dismissed in both cases.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.View;

import com.sylerio.plaguemanagement.MeasureSelectorBase;

public class MeasureToggleClickListener implements DialogInterface.OnClickListener {

	public final MeasureSelectorBase measureSelector;

	public MeasureToggleClickListener(final MeasureSelectorBase measureSelector) {
		this.measureSelector = measureSelector;
	}

	public void onClick(DialogInterface dialog, int which) {
		if (measureSelector.validatePlagues(true, true)) {
			if (measureSelector.fillUnmeasuredCheck != null) {
				measureSelector.fillUnmeasuredCheck.setEnabled(false);
				final View caption = measureSelector.fillUnmeasuredCaption;
				if (caption != null) caption.setEnabled(false);
			}
		}
		else {
			measureSelector.fillUnmeasuredCheck.setChecked(false);
			View caption = measureSelector.fillUnmeasuredCaption;
			// The caption follows the checkbox's enabled state rather than being forced on.
			if (caption != null) caption.setEnabled(measureSelector.fillUnmeasuredCheck.isEnabled());
		}
		dialog.dismiss();
	}

}
