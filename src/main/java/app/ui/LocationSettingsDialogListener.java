package app.ui;

import android.content.Intent;
import android.provider.Settings;

import c.a.a.g_2;

public class LocationSettingsDialogListener extends g_2.b_2 {

	public final int requestCode;
	public final LocationTracker owner;
	
	public LocationSettingsDialogListener(LocationTracker owner, int requestCode) {
		this.owner = owner;
		this.requestCode = requestCode;
	}
	
	@Override
	public void a(g_2 dlg) { 
		if ( owner.locatorListener != null ) {
			owner.locatorListener.onLocateFailed(requestCode);
		}
			
		dlg.dismiss();
	}
	
	@Override
	public void c(g_2 dlg) { 
		dlg.dismiss();

		if ( owner.locatorListener != null ) {
			owner.locatorListener.onStatusChanged2(requestCode);
		}
			
		owner.activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
    		owner.requestCode);
	}
}
