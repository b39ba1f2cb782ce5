/*
 * Prepares the reminder dialog once it is shown by keeping the save button and the due-date label
 * in step with the weeks picker. A single inner callback computes the due date as the base date
 * plus seven days per week and toggles the button. It runs from the picker's change listener and
 * also once directly for the starting value.
 */
package app.ui;

import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.internal.MDButton;
import com.sylerio.plaguemanagement.PlagueMeasureBase;
import com.sylerio.plaguemanagement.xarxaficat.R;

import java.util.Calendar;
import java.util.Date;

public class ReminderPickerSetup implements DialogUtils.Callback {

    public final PlagueMeasureBase activity;

    public final Date date;

    public final TextView dateLabel;

    public final NumberPicker picker;

    public final int weeks;

    public ReminderPickerSetup(final PlagueMeasureBase activity,
                               final Date date,
                               final TextView dateLabel,
                               final NumberPicker picker,
                               final int weeks) {
        this.activity = activity;
        this.date = date;
        this.dateLabel = dateLabel;
        this.picker = picker;
        this.weeks = weeks;
    }

    @Override
    public void onHandle(final Object dialogObj) {
        // The parameter is cast to MaterialDialog, so any other type throws ClassCastException
        // here.
        final MaterialDialog dialog = (MaterialDialog)dialogObj;
        final MDButton positiveButton = dialog.getActionButton(DialogAction.POSITIVE);

        final DialogUtils.Callback listener = new DialogUtils.Callback() {
            @Override
            public void onHandle(final Object param) {
                Integer numberWeeks = (Integer) param;
                if (numberWeeks != null) {
                    // Compute new maximum date to change pheromone.
                    positiveButton.setEnabled(numberWeeks > 0);
                    if (numberWeeks > 0) {
                        Calendar dateCal = Calendar.getInstance();
                        dateCal.setTime(date);
                        int day = dateCal.get(Calendar.DAY_OF_YEAR);
                        // Calendar is lenient by default, so days past the year's end roll over.
                        // For example, day 360 plus 2 weeks gives day 374, which becomes day 9 of
                        // the next year in a 365-day year.
                        dateCal.set(Calendar.DAY_OF_YEAR, day + (numberWeeks * 7));

                        dateLabel.setVisibility(View.VISIBLE);
                        String text = String.format(activity.getString(R.string.reminder_date_text),
                                DialogUtils.displayDateFormat.format(dateCal.getTime()));
                        dateLabel.setText(DialogUtils.buildBoldText(text, ": "));
                    } else {
                        dateLabel.setVisibility(View.INVISIBLE);
                    }
                }
            }
        };

        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(final NumberPicker picker,
                                      final int oldVal,
                                      final int newVal) {
                listener.onHandle(newVal);
            }
        });
        // NumberPicker.setValue does not notify the change listener, so the handler is called
        // directly to set the initial label and button state.
        picker.setValue(weeks);
        listener.onHandle(weeks);
    }
}
