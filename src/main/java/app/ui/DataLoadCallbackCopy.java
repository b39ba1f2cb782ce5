/*
 * Adapts an async request's outcomes to item listeners and tags each call with the timestamp given
 * at construction. Success forwards a non-null result, an error forwards only the error type, and
 * cancellation reaches the start listener with a null item. Null listeners are skipped.
 */
package app.ui;

import android.content.Context;

import app.mapinfo.presenter.AsyncRequestTask;

public final class DataLoadCallbackCopy implements AsyncRequestTask.CachedResultProvider {

	public final Context context;
	public final DialogUtils.ItemEventListener callback;
	public final long timestamp;
	public final DialogUtils.ItemEventListener onErrorCallback;
	public final DialogUtils.ItemEventListener onStartCallback;

	public DataLoadCallbackCopy(final Context context, final DialogUtils.ItemEventListener callback, final long timestamp,
			final DialogUtils.ItemEventListener onErrorCallback, final DialogUtils.ItemEventListener onStartCallback) {
		this.context = context;
		this.callback = callback;
		this.timestamp = timestamp;
		this.onErrorCallback = onErrorCallback;
		this.onStartCallback = onStartCallback;
	}

	@Override
	public void onCancelled() {
		if (onStartCallback != null) onStartCallback.accept(null, timestamp);
	}

	@Override
	public void onError(Object result, int errorType, String errorMessage, Throwable e) {
		if (onErrorCallback != null) onErrorCallback.accept(errorType, timestamp);
	}

	@Override
	public Object loadCached() {
		// Returns null when the network is available and -1 otherwise, so a non-null cached value
		// appears only when offline.
		if (DialogUtils.isNetworkAvailable(context)) return null;
		else return -1;
	}

	@Override
	public void onSuccess(Object result) {
		// Exceptions thrown by the success listener are caught and printed here instead of
		// propagating into the request task.
		try {
			if (result != null && callback != null) callback.accept(result, timestamp);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
