/*
 * Callback that asks the user to confirm deleting one field notification and, on confirmation,
 * deletes it through the data context. Only a successful delete removes it from the route screen's
 * list and refreshes the notification button; a failed delete leaves both as they are and shows an
 * error toast.
 */
package app.ui;

import android.content.Context;

import com.sylerio.plaguemanagement.ApplicationBase;
import com.sylerio.plaguemanagement.StartRouteBase;
import com.sylerio.plaguemanagement.model.entities.FieldNotification;
import com.sylerio.plaguemanagement.xarxaficat.R;

public class DeleteFieldNotificationHandler implements DialogUtils.Callback {

	public final StartRouteBase routeBase;
	public final FieldNotification notification;

	public DeleteFieldNotificationHandler(final StartRouteBase routeBase, final FieldNotification notification) {
		this.routeBase = routeBase;
		this.notification = notification;
	}

	@Override
	public void onHandle(Object nullObject) {
		// The cancel button gets no callback, so cancelling only closes the dialog.
		DialogUtils.showSimpleDialog(
				routeBase,
				routeBase.getString(R.string.delete_field_notification_dialog_title),
				routeBase.getString(R.string.delete_field_notification_dialog_message),
				new DialogUtils.Callback() {

					@Override
					public void onHandle(Object nullObject) {
						if (ApplicationBase.getDataContext().deleteFieldNotification(notification)) {
							routeBase.fieldNotifications.remove(notification);
							routeBase.updateNotificationButton();
						} else {
							DialogUtils.showToast((Context) routeBase, routeBase.getString(R.string.error_deleting_field_notification), (Integer) null);
						}
					}

				}, null, routeBase.getString(R.string.delete_text), routeBase.getString(R.string.dialog_cancel));
	}

}
