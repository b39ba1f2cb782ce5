/*
 * Asks the user to confirm removing a field's reminder and, on confirmation, deletes it from the
 * database and from the activity's in-memory state. It is built with the activity, the field and
 * the bell icon, and the reminder dialog uses it as its delete-button callback. The outer handler
 * only opens a confirmation dialog, and the nested callback does the work, so nothing is removed
 * unless the user presses the delete label.
 */
package app.ui;

import android.content.Context;
import android.widget.ImageView;

import com.sylerio.plaguemanagement.ApplicationBase;
import com.sylerio.plaguemanagement.PlagueMeasureBase;
import com.sylerio.plaguemanagement.model.entities.Field;
import com.sylerio.plaguemanagement.model.entities.FieldNotification;
import com.sylerio.plaguemanagement.xarxaficat.R;

public class DeleteReminderHandler implements DialogUtils.Callback {

    public final PlagueMeasureBase activity;

    public final Field field;

    public final ImageView view;

    public DeleteReminderHandler(final PlagueMeasureBase activity,
                                 final Field field,
                                 final ImageView view) {
        this.activity = activity;
        this.field = field;
        this.view = view;
    }

    /**
     * The incoming parameter is ignored. Passing null as the cancel callback means that cancelling
     * the confirmation leaves everything untouched.
     */
    @Override
    public void onHandle(final Object param) {
        // Confirm with user.
        DialogUtils.showSimpleDialog(
                activity,
                activity.getString(R.string.delete_field_notification_dialog_title),
                activity.getString(R.string.delete_field_notification_dialog_message),
                new DialogUtils.Callback() {
                    @Override
                    public void onHandle(final Object param) {
                        final PlagueMeasureBase activity = DeleteReminderHandler.this.activity;
                        final Field field = DeleteReminderHandler.this.field;
                        final ImageView bell = DeleteReminderHandler.this.view;

                        // Get the field notification of the field.
                        FieldNotification fieldNotification = activity.getFieldNotification(field);
                        // With no stored notification there is nothing to delete, so confirming
                        // does nothing.
                        if (fieldNotification != null) {
                            // Delete the field notification from the database.
                            if (ApplicationBase.getDataContext().deleteFieldNotification(fieldNotification)) {
                                // Update notification icon.
                                activity.showNotificationDate(bell, null);
                                // The map entry is removed and the changed flag set only after the
                                // database delete reports success. The icon is cleared by passing
                                // a null date.
                                activity.fieldNotifications.remove(field.getId());
                                activity.fieldNotificationsChanged = true;
                            } else {
                                // On failure the icon, the map and the flag are left as they were.
                                DialogUtils.showToast(
                                        (Context) activity,
                                        activity.getString(R.string.error_deleting_field_notification),
                                        (Integer) null);
                            }
                        }
                    }
                },
                null, // On cancel
                activity.getString(R.string.delete_text),
                activity.getString(R.string.dialog_cancel)
        );
    }

}
