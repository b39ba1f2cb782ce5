/*
 * Makes a dialog button cancel the dialog. Cancelling, unlike dismissing, also fires the dialog's
 * cancel listener.
 */
package app.ui;

import android.content.DialogInterface;

import com.sylerio.plaguemanagement.MeasureSelectorBase;

public class CancelDialogClickListener implements DialogInterface.OnClickListener {

	public CancelDialogClickListener(MeasureSelectorBase owner) {
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
