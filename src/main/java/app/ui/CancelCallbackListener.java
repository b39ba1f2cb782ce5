/*
 * Turns a dialog cancel into callback.onHandle(null). The owner argument is not stored.
 */
package app.ui;

import android.content.DialogInterface;

import com.sylerio.plaguemanagement.MeasureSelectorBase;

public class CancelCallbackListener implements DialogInterface.OnCancelListener {

	public final DialogUtils.Callback callback;
	
	public CancelCallbackListener(MeasureSelectorBase owner, DialogUtils.Callback callback) {
		this.callback = callback;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		// With a null callback, cancelling does nothing.
		if ( callback != null ) {
			callback.onHandle(null);
		}
	}
}
