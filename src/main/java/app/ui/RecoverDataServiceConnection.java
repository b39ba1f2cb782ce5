/*
 * Service connection that, once bound to the sync service, stores the service on the recovery
 * screen, sets the progress texts and keeps the screen on, then checks who owns the local data
 * before recovering it. The logged-in login is compared with the user name of the first stored
 * plague. A mismatch shows an error with an intent flag, and a match starts a database recovery
 * task. The bound flag is set after all of this, even when preparation fails.
 */
package app.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.view.Window;
import android.view.WindowManager;

import app.sync.DataBaseRecoveryTask;
import com.sylerio.plaguemanagement.ApplicationBase;
import com.sylerio.plaguemanagement.RecoverDataBase;
import com.sylerio.plaguemanagement.model.entities.Measurement;
import com.sylerio.plaguemanagement.model.entities.Plague;
import com.sylerio.plaguemanagement.services.SynchronizeService;
import com.sylerio.plaguemanagement.xarxaficat.R;
import com.rennera.ada.Entity;
import com.rennera.ada.exceptions.AdaFrameworkException;
import com.rennera.ada.q.Select;

import java.util.List;

public class RecoverDataServiceConnection implements ServiceConnection {

	public final RecoverDataBase recoverBase;

	public RecoverDataServiceConnection(final RecoverDataBase recoverBase) {
		this.recoverBase = recoverBase;
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		// Bound to the sync service, cast the IBinder and get the service instance
		SynchronizeService.SyncBinder binder = (SynchronizeService.SyncBinder) service;
		recoverBase.service = binder.getService();
		recoverBase.getProgressTitleView().setText(R.string.sync_data);
		recoverBase.getProgressMessageView().setText(R.string.sync_data_base_recovery);
		try {
			final Window window = recoverBase.getWindow();
			if (window != null) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			final String login = ApplicationBase.getCurrentUser().getLogin();
			final List<Entity> existingPlagues = new Select().from(Plague.class).execute(ApplicationBase.getDataContext().plagueSet);
			// With no stored plagues the user name stays equal to the login, so an empty plague
			// table always passes the ownership check.
			String userName = login;
			if (existingPlagues != null && existingPlagues.size() > 0 ) {
				final Plague plague = (Plague) existingPlagues.get(0);
				userName = plague.getUserName();
			}
			if (login.compareTo(userName) != 0) {
				Intent intent = new Intent();
				intent.putExtra("result_logged_user_not_owner", true);
				// The error text includes the stored owner's name, and the intent marks the logged
				// user as not the owner.
				recoverBase.showError(String.format(recoverBase.getString(R.string.sync_error_user_logged_not_owner), userName), intent);
			} else {
				final DataBaseRecoveryTask recoverTask = new RecoverDataTask(recoverBase, recoverBase.progressBar, recoverBase.progressTitleView, recoverBase.progressMessageView);
				recoverTask.execute(new Measurement[]{});	
			}
		} catch (AdaFrameworkException e) {
			e.printStackTrace();
			// A data-access failure while reading plagues shows a generic preparation error with
			// no result intent.
			recoverBase.showError(recoverBase.getString(R.string.sync_error_prepare_data), null);	
		}
		recoverBase.bound = true;
	}

	@Override
	public void onServiceDisconnected(ComponentName arg0) {
		recoverBase.bound = false;		
	}

}
