/*
 * Dismisses the dialog whose button was clicked, for any button; unlike cancel, a dismiss does not
 * trigger the dialog's cancel listener.
 */
package app.ui;

import android.content.DialogInterface;

import com.sylerio.plaguemanagement.MainBase;

/**
 * Dismisses dialogs when confirmed in MainBase.
 */
public class DismissListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    public DismissListener(MainBase mainActivity) {}
}
