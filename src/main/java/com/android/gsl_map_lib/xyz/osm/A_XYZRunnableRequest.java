/*
 * A pool task that keeps the Future returned on submit, so that the controller can cancel it
 * whether it is still queued or already running.
 */
package com.android.gsl_map_lib.xyz.osm;

import java.util.concurrent.Future;

public abstract class A_XYZRunnableRequest implements Runnable {

	public boolean cancelledRequest = false;

	public Future<?> future = null;
	
	public boolean mInterruptOnCancelTask = false;
	
	/**
	 * Cancella la richiesta.
	 */
	public synchronized void cancelRequest() {
		// Only a Future that is still live is cancelled and flagged. The destroy hook runs in
		// every case, even when no Future was ever set.
		if (future != null && !future.isDone() && !future.isCancelled()) {
			cancelledRequest = true;
			if(future != null){
				future.cancel(getInterruptOnCancelTask());
			}
		}
		this.destroy();
	}
	
	public void destroy() {
	}

	public boolean getInterruptOnCancelTask() {
		return mInterruptOnCancelTask;
	}

	public void setFuture(Future<?> future) {
		this.future = future;
	}

	public void setInterruptOnCancelTask(boolean mInterruptOnCancelTask) {
		this.mInterruptOnCancelTask = mInterruptOnCancelTask;
	}
}
