/*
 * Handles a delete tap on a field notification row, using the row position stored in the view tag
 * R.id.item_pos and ignoring views without one. After the user confirms in a dialog, it deletes
 * the item through the data context. On success it removes the item from the adapter list,
 * notifies the adapter, refreshes the activity and sets statusChanged; on failure it shows an
 * error toast.
 */
package app.ui.selector;

import android.app.Activity;
import android.view.View;

import app.ui.DialogUtils;

import com.sylerio.plaguemanagement.ApplicationBase;
import com.sylerio.plaguemanagement.xarxaficat.R;

public class DeleteNotificationClickListener implements View.OnClickListener {
	public final FieldNotificationAdapter adapter;

	public DeleteNotificationClickListener(FieldNotificationAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void onClick(View view) {
		final Integer position = (Integer) view.getTag(R.id.item_pos);
		if (position != null) {
			final Activity activity = adapter.activity;
			final String title = activity.getString(R.string.delete_field_notification_dialog_title);
			final String message = activity.getString(R.string.delete_field_notification_dialog_message);
			final String confirmText = activity.getString(R.string.delete_text);
			final String cancelText = activity.getString(R.string.dialog_cancel);

			DialogUtils.showSimpleDialog(activity, title, message, new DialogUtils.Callback() {
				@Override
				public void onHandle(Object result) {
					boolean isDeleted = ApplicationBase.getDataContext().deleteFieldNotification(adapter.getItem(position));
					if (!isDeleted) {
						DialogUtils.showToast(adapter.activity, adapter.activity.getString(R.string.error_deleting_field_notification), null);
					}
					else {
						// intValue() selects List.remove(int), removing by index; passing the
						// Integer would call remove(Object) and look for an equal element instead.
						if (adapter.items != null) adapter.items.remove(position.intValue());
						adapter.notifyDataSetChanged();
						adapter.activity.refreshView();
						adapter.activity.statusChanged = true;
					}
				}
			}, null, confirmText, cancelText);
		}
	}
}
