/*
 * Runnable that closes the clear-database task's progress dialog first and then, if one is set,
 * runs its completion callback with a null argument.
 */
package app.ui;

import com.sylerio.plaguemanagement.SynchronizeBase;

public class DismissAndCallbackTask implements Runnable {

	public final SynchronizeBase.ClearDatabaseTask holder;

	public DismissAndCallbackTask(final SynchronizeBase.ClearDatabaseTask holder) {
		this.holder = holder;
	}

	@Override
	public void run() {
		holder.progressDialog.dismiss();
		if (holder.onDone != null) holder.onDone.onHandle(null);
	}

}
