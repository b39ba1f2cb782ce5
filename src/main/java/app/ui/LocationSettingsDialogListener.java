/*
 * Handles the buttons of a location-settings prompt for a LocationTracker. The negative button
 * reports failure, and the positive button reports the request and opens the system location
 * settings screen.
 */
package app.ui;

import android.content.Intent;
import android.provider.Settings;

import com.afollestad.materialdialogs.MaterialDialog;

public class LocationSettingsDialogListener extends MaterialDialog.ButtonCallback {

	public final int requestCode;
	public final LocationTracker owner;
	
	public LocationSettingsDialogListener(LocationTracker owner, int requestCode) {
		this.owner = owner;
		this.requestCode = requestCode;
	}
	
	@Override
	public void onNegative(MaterialDialog dlg) { 
		// locatorListener is optional, and with none set the dialog is only closed.
		if ( owner.locatorListener != null ) {
			owner.locatorListener.onLocateFailed(requestCode);
		}
			
		dlg.dismiss();
	}
	
	@Override
	public void onPositive(MaterialDialog dlg) { 
		dlg.dismiss();

		if ( owner.locatorListener != null ) {
			owner.locatorListener.onLocationSettingsRequested(requestCode);
		}
			
		// The activity result comes back under owner.requestCode, while the listener callbacks
		// above use this listener's own requestCode.
		owner.activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
    		owner.requestCode);
	}
}
