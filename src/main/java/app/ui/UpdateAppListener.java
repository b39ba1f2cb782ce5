/*
 * Dialog button listener that closes the dialog, then opens the store page for this app's own
 * package name.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.sylerio.plaguemanagement.MainBase;

/**
 * Opens the app's store page, so the user can install the version that the server asks for.
 */
public class UpdateAppListener implements DialogInterface.OnClickListener {

	public final MainBase mainActivity;

	public UpdateAppListener(MainBase mainActivity) {
		this.mainActivity = mainActivity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Dismissed first, so the dialog closes even when no activity can handle the store link.
		dialog.dismiss();
		try {
			mainActivity.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=" + mainActivity.getPackageName())));
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
}
