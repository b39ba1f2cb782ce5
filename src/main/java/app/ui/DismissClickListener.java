/*
 * Dialog button listener whose only action is to dismiss the clicked dialog, whichever button was
 * pressed.
 */
package app.ui;

import android.content.DialogInterface;

import com.sylerio.plaguemanagement.MeasureSelectorBase;

public class DismissClickListener implements DialogInterface.OnClickListener {

	public DismissClickListener(final MeasureSelectorBase measureSelector) {
	}

	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

}
