/*
 * Base class for requests that run on an AsyncTask while a progress dialog is shown. The worker
 * shows the dialog before running, then tries the listener's cache and falls back to runRequest on
 * the background thread. It hides the dialog and reports to the listener afterwards. Cancelling
 * the dialog tells the listener and cancels the worker.
 */
package app.mapinfo.presenter;

import android.os.AsyncTask;
import android.util.Log;

import app.dialog.DialogController;
import app.mapinfo.RequestRunner;

public abstract class AsyncRequestTask extends ProgressDialogTask {
    public Worker worker;
    public RequestParams params;

    @Override
    public void onDialogCancelled() {
        // The listener is told first, then cancel(true) interrupts the background thread.
        if (this.worker != null) {
            if (this.listener != null)
                this.listener.onCancelled();
            this.worker.cancel(true);
        }
    }

    public abstract class Worker extends AsyncTask<String, Integer, Object> {

        public Exception error;

        public abstract Object runRequest(String... params);

        @Override
        public Object doInBackground(String... params) {
            Object result = null;
            try {
                // A non-null cached value skips the request; null falls through to runRequest.
                if (listener != null && listener instanceof CachedResultProvider) {
                    result = ((CachedResultProvider)listener).loadCached();
                }
                if (result == null)
                    result = runRequest(params);
            } catch (Exception e) {
                error = e;
                Log.e(this.getClass().getSimpleName(), "Request error", e);
            }

            return result;
        }

        @Override
        public void onPostExecute(Object result) {
            super.onPostExecute(result);

            // Returns early if the task was cancelled.
            if (isCancelled())
                return;

            // With no listener the dialog is only hidden. A null result with an error gives
            // onError type 0. A non-null result gives onSuccess, with the dialog hidden after it.
            // A null result with no error gives onError type -1.
            if (listener == null)
                updateDialog(false);
            else if (result == null && error != null) {
                updateDialog(false);
                listener.onError(result, 0, error.getMessage(), error);
            } else {
                if (result != null) {
                    listener.onSuccess(result);
                    updateDialog(false);
                } else {
                    updateDialog(false);
                    listener.onError(result, -1, "", null);
                }
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            updateDialog(true);
        }
    }

    /**
     * A negative dialogId means no dialog is shown, as checked in updateDialog.
     */
    public AsyncRequestTask(DialogController dialog, RequestRunner.ResultListener listener, int dialogId, RequestParams params) {
        this.dialogId = dialogId;
        this.listener = listener;
        this.dialog = dialog;
        this.params = params;
    }

    public abstract static class RequestParams { }

    /**
     * Interface para obtener el resultado desde memoria local
     * Si devuelve un valor, se omite la peticion
     */
    public interface CachedResultProvider extends RequestRunner.ResultListener {

        public Object loadCached();
    }
}
