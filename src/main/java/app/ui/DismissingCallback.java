/*
 * Positive-button handler for a material dialog that dismisses the dialog first and then runs the
 * optional callback with null.
 */
package app.ui;

import com.afollestad.materialdialogs.MaterialDialog;

public final class DismissingCallback extends MaterialDialog.ButtonCallback {

	public final DialogUtils.Callback callback;

	public DismissingCallback(final DialogUtils.Callback callback) {
		this.callback = callback;
	}

	@Override
	public void onPositive(final MaterialDialog dialog) {
		dialog.dismiss();
		if (callback != null) callback.onHandle(null);
	}

}
