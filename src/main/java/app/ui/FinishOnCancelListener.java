/*
 * Finishes the login activity when a dialog is cancelled, so cancelling closes the screen as well
 * as the dialog.
 */
package app.ui;

import android.content.DialogInterface;

import com.sylerio.plaguemanagement.LoginBase;

public class FinishOnCancelListener implements DialogInterface.OnCancelListener{

	public final LoginBase loginActivity;

	public FinishOnCancelListener(LoginBase mainActivity){
		this.loginActivity = mainActivity;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		loginActivity.finish();
	}
}
