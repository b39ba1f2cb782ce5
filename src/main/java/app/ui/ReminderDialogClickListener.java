/*
 * Opens the reminder dialog for a field when its bell icon is clicked. It fills a custom layout
 * with the reminder's start date and a weeks picker. It then wires the save, cancel and delete
 * buttons to separate callback objects that share the bell, the field and the picker.
 * ReminderPickerSetup configures the picker later from the shown dialog. The save handler reads
 * the picker's value only when the user confirms.
 */
package app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.sylerio.plaguemanagement.PlagueMeasureBase;
import com.sylerio.plaguemanagement.model.entities.Field;
import com.sylerio.plaguemanagement.model.entities.FieldNotification;
import com.sylerio.plaguemanagement.xarxaficat.R;

import java.util.Date;

public class ReminderDialogClickListener implements View.OnClickListener {

    public final PlagueMeasureBase activity;

    public final Field field;

    public ReminderDialogClickListener(final PlagueMeasureBase activity, final Field field) {
        this.activity = activity;
        this.field = field;
    }

    @Override
    public void onClick(View v) {
        final PlagueMeasureBase activity = this.activity;
        final Field field = this.field;
        final ImageView bell = (ImageView) v;

        // Prepare the initial date and change weeks.
        Date date = new Date();
        int weeks = 0;
        final LayoutInflater li = activity.getLayoutInflater();
        final View customView = li.inflate(R.layout.reminder_dialog_content, null);

        TextView lastChangeDate = (TextView) customView.findViewById(R.id.reminder_last_change_date);
        FieldNotification fieldNotification = activity.getFieldNotification(field);
        if (fieldNotification != null) {
            date = fieldNotification.getBaseDate();
            weeks = fieldNotification.getWeeks();
        }
        // The last-change line is optional in the layout, so it is filled only when that view
        // exists. The formatted text is passed with the ": " separator to buildBoldText.
        if (lastChangeDate != null) {
            String text = String.format(
                        activity.getString(R.string.reminder_creation_date_text),
                        DialogUtils.displayDateFormat.format(date));
            lastChangeDate.setText(DialogUtils.buildBoldText(text, ": "));
        }

        // Initialize number picker.
        NumberPicker numberPicker = (NumberPicker) customView
                .findViewById(R.id.reminder_weeks_number);
        // Weeks range from zero to the activity's configured maximum. Zero keeps saving disabled
        // once the setup callback has run.
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(activity.reminderMaxWeeks);

        // Setup field measurement date.
        TextView dateText = (TextView) customView.findViewById(R.id.reminder_date);

        // The delete label is null when the field has no reminder. The base date chosen above goes
        // to both the save handler and the picker setup.
        DialogUtils.showCustomDialog(
                // The activity and dialog title.
                activity,
                activity.getString(R.string.pheromone_change_reminder_dialog_title),
                null,
                // Save button callback.
                new ReminderSaveHandler(activity, field, bell, date, numberPicker),
                // Cancel button callback.
                new EmptyPlagueMeasureHandler(activity),
                // Delete button callback.
                new DeleteReminderHandler(activity, field, bell),
                // Labels of the buttons.
                activity.getString(R.string.dialog_ok),
                activity.getString(R.string.dialog_cancel),
                activity.getFieldNotification(field) != null ?
                        activity.getString(R.string.delete_text) : null,
                false,
                null,
                // Custom view to show.
                customView,
                // Observer of event fired by dialog.
                new ReminderPickerSetup(activity, date, dateText, numberPicker, weeks));
    }
}
