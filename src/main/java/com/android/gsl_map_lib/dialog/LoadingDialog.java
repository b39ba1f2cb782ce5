/*
 * Spinner-style progress dialog. Its static show method builds one, applies title, message,
 * indeterminate and cancel settings, then shows it.
 */
package com.android.gsl_map_lib.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Spinner dialog shown while the map layers load.
 */
public class LoadingDialog extends ProgressDialog {

	public LoadingDialog(Context context) {
		super(context);
		setProgressStyle(ProgressDialog.STYLE_SPINNER);
	}

	/**
	 * Creates and shows a loading dialog.
	 */
	public static LoadingDialog show(Context context, CharSequence title, CharSequence message,
			boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		LoadingDialog dialog = new LoadingDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(indeterminate);
		dialog.setCancelable(cancelable);
		// The listener is set before show, so a cancel right after display is still reported; a
		// null listener means none.
		dialog.setOnCancelListener(cancelListener);
		dialog.show();
		return dialog;
	}
}
