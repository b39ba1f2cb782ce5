/*
 * When the selection dialog is cancelled, clears the activity's reference to it and then either
 * runs the callback given at construction or, when there is none, finishes the sync.
 */
package app.ui;

import android.content.DialogInterface;

import com.sylerio.plaguemanagement.SynchronizeBase;

/**
 * Handles synchronization cancel action, resetting dialog and finishing sync.
 */
public class SyncCancelListener implements DialogInterface.OnCancelListener {
    public final SynchronizeBase syncActivity;
    public final DialogUtils.Callback onCancelCallback;

    @Override
    public void onCancel(DialogInterface dialog) {
        // The reference is cleared first, so the callback or finishSync sees no open dialog.
        syncActivity.selectionDialog = null;
        if (onCancelCallback != null)
            onCancelCallback.onHandle(null);
        else
            syncActivity.finishSync();
    }

    public SyncCancelListener(SynchronizeBase syncActivity, DialogUtils.Callback onCancelCallback) {
        this.syncActivity = syncActivity;
        this.onCancelCallback = onCancelCallback;
    }
}
