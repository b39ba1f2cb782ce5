/*
 * Holds a request string, an events manager and status flags for one download. run calls
 * _downloadImage with the request when one is set and marks the thread not done. clearThread drops
 * the request, connection and image, destroys the events manager and marks the thread done.
 */
package com.android.gsl_map_lib;

import android.graphics.Bitmap;
import android.util.Log;

import java.net.HttpURLConnection;

public class RequesterThread extends Thread {
	public String _request;
	public HttpURLConnection _conn;
	public boolean _ignoreResponse = false;
	public boolean _cancelled = false;
	public EventsManager _events;
	public Bitmap _img;
	public Integer _contentSize;
	public boolean _done;
	public boolean _debugMode;

	/**
	 * Both constructors reset every field and create a new EventsManager; the second also sets the
	 * debug flag.
	 */
	public RequesterThread(String request) {
		this._request = null;
		this._conn = null;
		this._ignoreResponse = false;
		this._cancelled = false;
		this._events = null;
		this._img = null;
		this._contentSize = null;
		this._done = false;
		this._debugMode = false;
		this._request = request;
		this._events = new EventsManager();
	}

	public RequesterThread(String request, boolean debugMode) {
		this._request = null;
		this._conn = null;
		this._ignoreResponse = false;
		this._cancelled = false;
		this._events = null;
		this._img = null;
		this._contentSize = null;
		this._done = false;
		this._debugMode = false;
		this._request = request;
		this._debugMode = debugMode;
		this._events = new EventsManager();
	}

	public void ignoreResponse() {
		this._ignoreResponse = true;
	}

	public void cancelExecution() {
		this._cancelled = true;
	}

	public String getRequest() {
		return this._request;
	}

	public Integer getContentSize() {
		return this._contentSize;
	}

	public boolean isDebugModeOn() {
		return this._debugMode;
	}

	public boolean isDone() {
		return this._done;
	}

	public void setDebugMode(boolean debugMode) {
		this._debugMode = debugMode;
	}

	public Bitmap getImg() {
		return this._img;
	}

	public void registerEvent(final ActionListener evt, String eventName) {
		this.getEvents().register(evt,eventName);
	}

	public EventsManager getEvents() {
		return this._events;
	}

	/**
	 * After this, getEvents returns null and registerEvent would fail, so listeners must be
	 * registered before it is called. run also does nothing afterwards, because the request is
	 * null.
	 */
	public void clearThread() {
		this._conn = null;
		this._request = null;

		if (this._events != null)
			this._events.destroy();
		this._events = null;

		this._img = null;
		this._done = true;

		try {
			this.finalize();
		} catch (Throwable ex) {
			Log.e("[RequesterThread]", "Error on clear Thread");
			ex.printStackTrace();
		}
	}

	@Override
	public void run() {
		if (this._request != null) {
			this._done = false;
			_downloadImage(this._request);
		}
	}

	public void _downloadImage(String urlstr) {
	}
}
