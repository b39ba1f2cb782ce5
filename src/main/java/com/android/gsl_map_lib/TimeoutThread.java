/*
 * Runs a background countdown that, unless terminated first, calls the map's request-timeout
 * handler once the given time has passed. The time is consumed in steps of a percentage of the
 * total, 40 by default, so the real wait is rounded up to a whole number of steps.
 */
package com.android.gsl_map_lib;

import android.util.Log;

public class TimeoutThread extends Thread {
    public int                 _timeOutCount = 0;
    public int                 _timeOutStep = 0;
    public Map                 _map = null;
    public boolean             _terminated = false;
    public int                 _waitPercentage = 40;

    public TimeoutThread(Map map, int timeout) {
        this.setName("LoadLayerTimeOutThread_" + this.getId());
        _map = map;
        _timeOutCount = timeout;
        // With a timeout of 1000 at 40 percent, the step is 400. run then sleeps three times, 1200
        // in all, as the count goes 600, 200, -200.
        _timeOutStep = (int) Math.round(_timeOutCount * this.getWaitPercentage());
        _terminated = false;
    }

    private double getWaitPercentage() {
        return (_waitPercentage / 100.0);
    }

    public void clearThread() {
        _map = null;
        try {
            this.finalize();
        } catch (Throwable e) {
            Log.e("[TimeoutThread]", "Error on clear Thread");
            e.printStackTrace();
        }
    }

    public boolean isTerminated() {
        return _terminated;
    }

    public void run() {
        try {
            if (_map != null) {
				while (_timeOutCount > 0 && !_terminated) {
					sleep(_timeOutStep);
					_timeOutCount -= _timeOutStep;
				}
				if (!_terminated) {
					_map._requestsTimeOut();
				}
			}
		} catch (InterruptedException e) {
        }
        this.clearThread();
    }

    /**
     * Accepts 1 to 100. The step is recomputed from the count as it stands, which is lower than
     * the original timeout once run has begun.
     */
    public void setWaitPercentage(int percentage) {
        if (percentage > 0 && percentage <= 100) {
            _waitPercentage = percentage;
            _timeOutStep = (int) Math.round(_timeOutCount * this.getWaitPercentage());
        } else {
            Log.e("[TimeoutThread]", "Wrong percentage value: " + percentage);
        }
    }

    /**
     * The interrupt wakes a sleeping run, which leaves its loop through the caught exception and
     * skips the timeout handler.
     */
    public void terminateThread() {
        _terminated = true;
        this.interrupt();
    }
}
