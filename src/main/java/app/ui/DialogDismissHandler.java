/*
 * Handles a dialog button click by passing null to the stored callback first and only then
 * dismissing the dialog.
 */
package app.ui;

import android.content.DialogInterface;

import com.sylerio.plaguemanagement.MeasureSelectorBase;

public class DialogDismissHandler implements DialogInterface.OnClickListener {

	public final DialogUtils.Callback handler;

	public DialogDismissHandler(MeasureSelectorBase msa, DialogUtils.Callback handler){
		this.handler = handler;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		handler.onHandle(null);
		dialog.dismiss();
	}
}
