/*
 * Wires the positive button of an already-shown text-input dialog so that an entry is accepted
 * only when it is not empty. On click, it queries the shared data context for measurements of the
 * selector's plot with negative ids. If any exist, or the query fails, a second warning dialog
 * must be confirmed before the callback gets the text and the input dialog closes; otherwise the
 * callback runs at once. A text watcher keeps the button enabled only while the field holds text.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.sylerio.plaguemanagement.ApplicationBase;
import com.sylerio.plaguemanagement.MeasureSelectorBase;
import com.sylerio.plaguemanagement.xarxaficat.R;
import com.rennera.ada.exceptions.AdaFrameworkException;

public class ConfirmDialogShowListener implements DialogInterface.OnShowListener {

	public final MeasureSelectorBase measureSelector;
	public final AlertDialog dialog;
	public final EditText inputField;
	public final DialogUtils.Callback onConfirmCallback;

	public ConfirmDialogShowListener(final MeasureSelectorBase measureSelector, final AlertDialog dialog, final EditText inputField, final DialogUtils.Callback onConfirmCallback) {
		this.measureSelector = measureSelector;
		this.dialog = dialog;
		this.inputField = inputField;
		this.onConfirmCallback = onConfirmCallback;
	}

	@Override
	public void onShow(DialogInterface d) {
		final Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		// Setting the button's own click listener after show replaces the builder's default
		// handler, so the dialog stays open when the input is rejected.
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				/** Check if valid */
				final String text = inputField.getText().toString();
				if (!text.isEmpty()) {
					boolean measuresMadeExist = false;
					try {
						/** Check if we would lose our current measurements. */
						ApplicationBase.getDataContext().measurementSet.clear();
						// The shared set is cleared first so the size check counts only this
						// query's rows; for plot 7 the filter reads (swofi_id < 0) AND
						// (swofi_plot_id = 7), highest id first.
						ApplicationBase.getDataContext().measurementSet.fill("(swofi_id < 0) AND (swofi_plot_id = " + measureSelector.plot.getId() + ")", null, "swofi_id DESC");
						if (ApplicationBase.getDataContext().measurementSet != null && ApplicationBase.getDataContext().measurementSet.size() > 0 ) {
							measuresMadeExist = true;
						}
					} catch (AdaFrameworkException e) {
						e.printStackTrace();
						measuresMadeExist = true;
					}
					// Emptied again so the rows loaded for this check are not left in the shared
					// set.
					ApplicationBase.getDataContext().measurementSet.clear();
					// A failed query sets the flag, so the dialog still asks before
					// continuing.
					if (measuresMadeExist) {
						// Runs only when the warning is confirmed: it passes the entered text on,
						// then closes the input dialog.
						final DialogUtils.Callback confirmDialogCallback = new DialogUtils.Callback() {

							@Override
							public void onHandle(Object nullObject) {
								onConfirmCallback.onHandle(text);
								dialog.dismiss();
							}

						};
						/** Confirm we are going to remove them. */
						new AlertDialog.Builder(measureSelector, DialogUtils.getAlertDialogThemeResource().intValue())
								.setTitle(R.string.warning_title)
								.setMessage(R.string.dialog_set_unable_to_measure_data_loss)
								.setPositiveButton(R.string.alert_dialog_button_continue, new DialogDismissHandler(measureSelector, confirmDialogCallback))
								.setNegativeButton(android.R.string.cancel, new CancelDialogClickListener(measureSelector)).show();
					} else {
						onConfirmCallback.onHandle(text);
						dialog.dismiss();
					}
				} else {
					// Any toast still showing is cancelled before the new error toast is stored on
					// the selector and shown.
					measureSelector.cancelToast();
					measureSelector.toast = Toast.makeText(ApplicationBase.getAppContext(), R.string.error_setting_plot_able_to_measure, Toast.LENGTH_SHORT);
					measureSelector.toast.show();
				}
			}

		});

		// The initial state matches the current text, and the watcher below updates it after each
		// edit.
		okButton.setEnabled(inputField.getText().length() > 0);

		inputField.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				okButton.setEnabled(s.length() > 0);
			}

		});
	}

}
