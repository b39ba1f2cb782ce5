/*
 * Dialog button listener that calls an optional callback with a null argument and then cancels the
 * dialog, so any cancel listener on that dialog also runs.
 */
package app.ui;

import android.content.DialogInterface;

import com.sylerio.plaguemanagement.MeasureSelectorBase;

public class CancelCallbackClickListener implements DialogInterface.OnClickListener {

	public final DialogUtils.Callback callback;

	public CancelCallbackClickListener(final MeasureSelectorBase measureSelector, final DialogUtils.Callback callback) {
		this.callback = callback;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (callback != null) callback.onHandle(null);
		dialog.cancel();
	}

}
