/*
 * Lists FieldNotification items through DialogUtils.BaseListAdapter and holds the owning selection
 * activity, which the delete and select click listeners reach through the activity field to
 * refresh the screen or record the chosen row.
 */
package app.ui.selector;

import android.content.Context;

import app.ui.DialogUtils;

import com.sylerio.plaguemanagement.activity.FieldNotificationSelectionActivity;
import com.sylerio.plaguemanagement.model.entities.FieldNotification;

import java.util.List;

public class FieldNotificationAdapter extends DialogUtils.BaseListAdapter<FieldNotification> {

	public final FieldNotificationSelectionActivity activity;
	
	public FieldNotificationAdapter(FieldNotificationSelectionActivity activity, Context context, List<FieldNotification> items) {
		super(context, items);
		this.activity = activity;
	}
}
