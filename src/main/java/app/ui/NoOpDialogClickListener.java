/*
 * Dialog button listener for a measure selector whose click handler takes no action for any
 * button.
 */
package app.ui;

import android.content.DialogInterface;

import com.sylerio.plaguemanagement.MeasureSelectorBase;

public class NoOpDialogClickListener implements DialogInterface.OnClickListener {

    public NoOpDialogClickListener(MeasureSelectorBase selector) {

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Nothing to do.
    }
}
