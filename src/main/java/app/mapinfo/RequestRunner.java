/*
 * Starts geo queries on a background thread pool and defines the callbacks that report their
 * outcome.
 */
package app.mapinfo;

import android.os.AsyncTask;

import app.dialog.DialogController;
import app.mapinfo.presenter.GeoQueryTask;

public class RequestRunner {
    /**
     * Ejecutar peticion con barra de progreso (AsyncTask)
     */
    public GeoQueryTask requestGeoQuery(DialogController dialogController, ResultListener listener, int dialogId, GeoQueryTask.GeoQueryParams requestParams) {
        GeoQueryTask requestTask = new GeoQueryTask(dialogController, listener, dialogId, requestParams);
        // The worker is an inner instance of the task, so it reads that task's params and
        // listener.
        requestTask.worker = requestTask.new QueryWorker();
        // The thread pool executor lets several queries run in parallel; the empty argument array
        // is unused by the query worker.
        requestTask.worker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);

        return requestTask;
    }


    /**
     * onSuccess gets a non-null result. onError gets type 0 with the exception, or type -1 with an
     * empty message when no result came back. onCancelled fires when the progress dialog is
     * cancelled.
     */
    public interface ResultListener {
        void onSuccess(Object result);
        void onError(Object result, int type, String message, Throwable e);
        void onCancelled();
    }
}
