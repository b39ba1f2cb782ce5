/*
 * Service connection for the user-recovery screen: on binding it stores the sync service, keeps
 * the screen on and starts the technician check task, then sets the bound flag; on disconnect it
 * clears that flag.
 */
package app.ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.view.Window;
import android.view.WindowManager;

import com.sylerio.plaguemanagement.RecoverUser;
import com.sylerio.plaguemanagement.services.SynchronizeService;

public class RecoverUserServiceConnection implements ServiceConnection {

	public final RecoverUser recoverUser;

	public RecoverUserServiceConnection(final RecoverUser recoverUser) {
		this.recoverUser = recoverUser;
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		// Bound to the sync service, cast the IBinder and get the service instance
		SynchronizeService.SyncBinder binder = (SynchronizeService.SyncBinder) service;
		recoverUser.service = binder.getService();
		final Window window = recoverUser.getWindow();
		if (window != null) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The service field is already set when the check task starts, and the bound flag is set
		// only after the task has been launched.
		new RecoverUser.CheckTechnicianTask(recoverUser).execute();
		recoverUser.bound = true;
	}

	@Override
	public void onServiceDisconnected(ComponentName arg0) {
		recoverUser.bound = false;		
	}

}
