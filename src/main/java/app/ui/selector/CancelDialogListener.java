package app.ui.selector;

import android.content.DialogInterface;

import com.sylerio.plaguemanagement.activity.DataLoadBaseActivity;

/**
 * On dialog cancel, notifies the load task's cancel callback with null, cancels it with
 * interruption, and closes the activity.
 */
public class CancelDialogListener implements DialogInterface.OnCancelListener {
	public final DataLoadBaseActivity activity;
	public final String message;

	public CancelDialogListener(DataLoadBaseActivity activity, String message) {
		this.activity = activity;
		this.message = message;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		final DataLoadBaseActivity context = this.activity;

		if (context.loadTask != null) {
			// The callback runs before cancel so it sees the task before cancellation.
			if (context.loadTask.cancelCallback != null) context.loadTask.cancelCallback.onHandle(null);
			context.loadTask.cancel(true);
		}
		context.finish();
	}
}
