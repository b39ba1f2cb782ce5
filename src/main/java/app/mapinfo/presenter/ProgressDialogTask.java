/*
 * Shows and removes a progress dialog through a DialogController and sends user cancellation to
 * onDialogCancelled, which subclasses override. The handle returned when showing is what later
 * removes the request.
 */
package app.mapinfo.presenter;

import android.content.DialogInterface;

import app.dialog.DialogController;
import app.mapinfo.RequestRunner;

public class ProgressDialogTask {
    public DialogController dialog;
    public RequestRunner.ResultListener listener;
    public int dialogHandle;
    public int dialogId;

    /**
     * Hides the dialog, then runs the cancel hook; in AsyncRequestTask that hook notifies the
     * listener and cancels the worker.
     */
    public void close() {
        updateDialog(false);
        onDialogCancelled();
    }

    public void updateDialog(boolean showDialog) {
        // A negative dialogId or null controller means no dialog. Exceptions from the controller
        // are printed and swallowed, so the request continues.
        if (dialogId >= 0 && dialog != null) {
            try {
                if (showDialog)
                    dialogHandle = dialog.showDialog(dialogId, new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            onDialogCancelled();
                        }
                    });
                else
                    dialog.removeRequest(dialogHandle);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing by default.
     */
    public void onDialogCancelled() {}
}
