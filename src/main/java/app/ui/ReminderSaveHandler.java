/*
 * Saves a field's reminder when the dialog's save button is pressed, creating one if the field has
 * none. It reads the weeks from the picker at that moment and writes through the application's
 * data context. On success it updates the bell icon, the activity's per-field map and the changed
 * flag. On failure it rolls the in-memory values back and shows an error toast.
 */
package app.ui;

import android.content.Context;
import android.widget.ImageView;
import android.widget.NumberPicker;

import com.sylerio.plaguemanagement.ApplicationBase;
import com.sylerio.plaguemanagement.PlagueMeasureBase;
import com.sylerio.plaguemanagement.model.entities.Field;
import com.sylerio.plaguemanagement.model.entities.FieldNotification;
import com.sylerio.plaguemanagement.xarxaficat.R;

import java.util.Date;

public class ReminderSaveHandler implements DialogUtils.Callback {

    public final PlagueMeasureBase activity;
    public final Field field;
    public final ImageView view;
    public final Date date;
    public final NumberPicker picker;

    public ReminderSaveHandler(final PlagueMeasureBase activity,
                               final Field field,
                               final ImageView view,
                               final Date date,
                               final NumberPicker picker) {
        this.activity = activity;
        this.field = field;
        this.view = view;
        this.date = date;
        this.picker = picker;
    }

    @Override
    public void onHandle(final Object result) {
        final PlagueMeasureBase activity = this.activity;
        final Field field = this.field;
        final ImageView bell = this.view;
        final Date date = this.date;
        final int weeks = this.picker.getValue();

        // Get or create the field notification of field.
        FieldNotification fieldNotification = activity.getFieldNotification(field);
        Date oldDate = null;
        int oldWeeks = 0;
        // A new reminder gets the dialog's base date and is tied to the activity's current plot,
        // its current plague and this field. An existing reminder keeps its own base date.
        if (fieldNotification == null) {
            fieldNotification = new FieldNotification();
            fieldNotification.setBaseDate(date);
            fieldNotification.plotId = activity.plot.getId();
            fieldNotification.plagueId = activity.plague.getId();
            fieldNotification.fieldId = field.getId();
        } else {
            oldDate = fieldNotification.getBaseDate();
            oldWeeks = fieldNotification.getWeeks();
        }

        // Save to the database.
        fieldNotification.setWeeks(weeks);
        if (ApplicationBase.getDataContext().updateFieldNotification(fieldNotification)) {
            // Update notification icon.
            activity.showNotificationDate(bell, fieldNotification.notificationDate);
            activity.fieldNotifications.put(field.getId(), fieldNotification);
            activity.fieldNotificationsChanged = true;
        } else {
            // For an existing reminder, this restores its earlier base date and weeks. For a new
            // one it leaves a null date and zero weeks, and the object is not added to the map.
            fieldNotification.setBaseDate(oldDate);
            fieldNotification.setWeeks(oldWeeks);
            DialogUtils.showToast(
                    (Context) activity,
                    activity.getString(R.string.error_updating_field_notification),
                    (Integer) null);
        }
    }
}
