/*
 * Runs a subclass's data loading on a background thread through an AsyncTask while a progress
 * dialog is shown, then reports the outcome on the main thread. startLoading asks needsLoading
 * first; when no load is needed, onDataLoaded is called at once. Otherwise LoadTask runs the pre
 * callback to show the dialog, the background callback to call loadData, and the post callback to
 * dismiss the dialog and call onDataLoaded or onLoadFailed. The dataLoaded flag carries loadData's
 * result from the background thread to the post callback.
 */
package com.sylerio.plaguemanagement.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.DialogUtils;
import app.ui.selector.CancelDialogListener;

public abstract class DataLoadBaseActivity extends AppCompatActivity {

    /**
     * Created lazily by the first load and reused by later loads; its cancel listener is a
     * CancelDialogListener bound to this activity.
     */
    public ProgressDialog progressDialog;
    /**
     * Non-null only while a load is in flight; the post callback clears it.
     */
    public LoadTask loadTask;
    public boolean dataLoaded = false;

    public abstract String getLoadingMessage();

    public void startLoading() {
        if (needsLoading()) {
            loadTask = new LoadTask(new DialogUtils.Callback() {
                @Override
                public void onHandle(Object o) {
                    // Runs on the main thread from onPreExecute, so creating and showing the
                    // dialog here is allowed.
                    if (progressDialog == null) {
                        progressDialog = DialogUtils.createProgressDialog(
                                DataLoadBaseActivity.this, null, null,
                                false, true);
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.setOnCancelListener(
                                new CancelDialogListener(DataLoadBaseActivity.this, null));
                    }

                    // A null message keeps whatever message the dialog already shows.
                    String loadingMessage = getLoadingMessage();
                    if (progressDialog != null) {
                        if (loadingMessage != null) {
                            progressDialog.setMessage(loadingMessage);
                        }
                        if (!progressDialog.isShowing()) {
                            progressDialog.show();
                        }
                    }
                }
            }, new DialogUtils.Callback() {
                @Override
                public void onHandle(Object arg) {
                    // This runs on the background thread, so loadData must not touch views. Its
                    // result, together with the task's success flag, decides the outcome below.
                    dataLoaded = loadData();
                }
            }, new DialogUtils.Callback() {
                @Override
                public void onHandle(Object arg1) {
                    boolean success = (boolean) arg1;
                    // success is false if loadData throws, because the exception is caught
                    // in doInBackground before the assignment.
                    if (success && dataLoaded) {
                        // On success onDataLoaded runs while the dialog is still up, and the
                        // dialog is dismissed afterwards; on failure the dialog is dismissed
                        // before onLoadFailed is called.
                        onDataLoaded();
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    } else {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        onLoadFailed();
                    }
                    loadTask = null;
                }
            }, null);
            loadTask.execute();
        } else {
            onDataLoaded();
        }
    }

    public abstract boolean loadData();

    public void onLoadFailed() {}

    public abstract boolean needsLoading();

    public abstract void onDataLoaded();

    /**
     * Wraps AsyncTask so that each stage delegates to an optional callback, and null callbacks are
     * skipped. The post callback receives a Boolean that is true only when the task was not
     * cancelled and the background callback returned without throwing.
     */
    public static class LoadTask extends AsyncTask<Void, Void, Boolean> {

        public DialogUtils.Callback preCallback, backgroundCallback, postCallback, cancelCallback;

        public LoadTask(DialogUtils.Callback backgroundCallback,
                        DialogUtils.Callback postCallback) {
            // The two-argument form leaves the pre and cancel callbacks null.
            this(null, backgroundCallback, postCallback, null);
        }

        public LoadTask(DialogUtils.Callback preCallback,
                        DialogUtils.Callback backgroundCallback,
                        DialogUtils.Callback postCallback,
                        DialogUtils.Callback cancelCallback) {
            this.preCallback = preCallback;
            this.backgroundCallback = backgroundCallback;
            this.postCallback = postCallback;
            this.cancelCallback = cancelCallback;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            if (preCallback != null) {
                preCallback.onHandle(null);
            }
        }

        @Override
        public Boolean doInBackground(Void... params) {
            boolean success = false;

            try {
                if (backgroundCallback != null) {
                    backgroundCallback.onHandle(null);
                }
                // Reached only when the callback returns normally, including when there is no
                // background callback at all.
                success = true;
            } catch (Exception e) {
                // A failure in the background work is reported as an unsuccessful load
            }

            return success;
        }

        @Override
        public void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            if (postCallback != null) {
                postCallback.onHandle((!isCancelled() && aBoolean));
            }
        }

    }

}
