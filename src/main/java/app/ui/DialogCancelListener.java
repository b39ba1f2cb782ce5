/*
 * Cancels the dialog whose button was clicked, for any which value, so the dialog's cancel
 * handling runs rather than a plain dismiss.
 */
package app.ui;

import android.content.DialogInterface;

import com.sylerio.plaguemanagement.PlagueMeasureBase;

/**
 * Cancels dialogs in PlagueMeasureBase.
 */
public class DialogCancelListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    public DialogCancelListener(PlagueMeasureBase measureActivity) {}
}
