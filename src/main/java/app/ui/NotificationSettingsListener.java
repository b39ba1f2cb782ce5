/*
 * Dialog callback that sends the user to the system settings for this app's notifications. The
 * data passed to onHandle is ignored; the choice of screen depends only on the Android version of
 * the device.
 */
package app.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.sylerio.plaguemanagement.MainBase;

/**
 * Opens the system notification settings of the app, so the user can enable the notifications
 * that synchronization needs.
 */
public class NotificationSettingsListener implements DialogUtils.Callback {

	public final MainBase mainActivity;

	public NotificationSettingsListener(MainBase mainActivity) {
		this.mainActivity = mainActivity;
	}

	@Override
	public void onHandle(Object data) {
		Intent intent;
		// The per-app notification settings action and its package extra exist from Android 8.0
		// (API 26). Older systems instead get the app details screen, addressed by a package: URI.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
			intent.putExtra(Settings.EXTRA_APP_PACKAGE, mainActivity.getPackageName());
		} else {
			intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
					Uri.fromParts("package", mainActivity.getPackageName(), null));
		}
		mainActivity.startActivity(intent);
	}
}
