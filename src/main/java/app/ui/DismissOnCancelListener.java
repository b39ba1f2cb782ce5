/*
 * Gives a dialog the cancel-to-dismiss behaviour. The LocationTracker argument is ignored and no
 * state is kept.
 */
package app.ui;

import android.content.DialogInterface;

/** Dismisses the dialog when it is cancelled.
 */
public class DismissOnCancelListener implements DialogInterface.OnCancelListener {

    public DismissOnCancelListener(LocationTracker locationTracker) { }

    @Override
    public void onCancel(DialogInterface dialog) {
        dialog.dismiss();
    }

}
