/*
 * Downloads a tile image over HTTP on a requester thread, decodes it into a bitmap and reports the
 * outcome through the inherited event trigger, as "loadingsuccess" carrying this thread or
 * "loadingerror" carrying the URL. _downloadImage opens the connection and passes the response
 * stream to loadImageFromByteArray, which reads the whole body into memory with
 * readImageBytesFromInputStream before decoding it. The _downloadDone flag is written around each
 * connection and read by cancelExecution to decide whether the thread still needs interrupting.
 * Results are dropped once the inherited _ignoreResponse or _cancelled flags are set.
 */
package com.android.gsl_map_lib.requesterthread;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.RequesterThread;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class HTTPRequesterThread extends RequesterThread {

	/**
	 * False from construction and again just before each connection is opened; set true in the
	 * download's finally block, whether the download succeeded or failed.
	 */
	public boolean _downloadDone;

	public HTTPRequesterThread(String url) {
		super(url);
		_downloadDone = false;
	}

	public HTTPRequesterThread(String url, boolean useMapCache) {
		super(url, useMapCache);
		_downloadDone = false;
	}

	@Override
	public void _downloadImage(String url) {
		InputStream inputStream = null;
		if(!_ignoreResponse){
			// The previous bitmap is recycled before a new download replaces it, so its pixel
			// memory is released.
			if (_img!=null){
				_img.recycle();
			}

			if(isDebugModeOn()){
				Log.i("WMSTile", "downloadImage: " + url );
			}
			URL aURL;
			try {
				aURL = new URL(url);
				// Reset here so that a cancellation arriving during this connection still
				// interrupts the thread.
				_downloadDone=false;
				try {
					URLConnection conn = aURL.openConnection();
					_conn = (HttpURLConnection)conn;
					_conn.setDoInput(true);
					_conn.connect();
					// An HTTP error status also throws an IOException from getInputStream, so it
					// ends up in the catch below.
					inputStream = _conn.getInputStream(); // blocking call

					loadImageFromByteArray(inputStream, url);

				} catch (IOException e) {
					// Failures after cancellation are not reported, because cancelling is expected
					// to break the connection.
					if(!_cancelled){
						_events.trigger(new Event("loadingerror", url));
						Log.e("WMSTile", "downloadImage: " + url + "\nFAILURE ---> connection error" );
					}
				}finally{
					// The finally block disconnects and marks the download done on both the
					// success and the failure path.
					if(_conn!=null){
						_conn.disconnect();
					}
					_downloadDone=true;
				}
			} catch (MalformedURLException e) {
				if(!_cancelled){
					_events.trigger(new Event("loadingerror", url));
					Log.e("WMSTile", "downloadImage: " + url + "\nFAILURE ---> Malformed URL" );
				}
			}
		}
		// Runs on every path, including when the response is ignored and nothing was downloaded.
		clearThread();
	}

	@Override
	public void cancelExecution(){
		if(!_cancelled){
			super.cancelExecution();
			// Interrupting is only needed while the blocking download is still in progress.
			if(!_downloadDone){
				interrupt();
			}
		}
	}

	/**
	 * Reads the entire body first; an empty array, from an empty body or a read error, becomes a
	 * load error. _ignoreResponse is checked again after the read because it can be set while the
	 * read is blocked.
	 */
	public void loadImageFromByteArray(InputStream inputStream, String url){
		if(!_cancelled){
			Bitmap img = null;
			try {
				byte[] imageBytes = readImageBytesFromInputStream(inputStream);

				if(!_ignoreResponse){
					if (imageBytes.length > 0) {
						img = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
						if (img!=null){
							// The size comes from the Content-Length header rather than from the
							// bytes read, so it is -1 when the header is absent.
							_contentSize = _conn.getContentLength();
							if(!_ignoreResponse){
								//Setting the response to the WMS Tile
								_img = img;
								_events.trigger(new Event("loadingsuccess", this));
							}
							if(isDebugModeOn()){
								Log.i("WMSTile", "downloadImage: SUCCESS");
							}
						}else{
							_events.trigger(new Event("loadingerror", url));
							Log.e("WMSTile", "downloadImage: FAILURE. Se ha descargado mal la imagen");
						}
					}else{
						if(!_ignoreResponse){
							Log.e("WMSTile", "downloadImage: FAILURE. I/O not available");
							_events.trigger(new Event("loadingerror", url));
						}
					}
				}
			} catch (Exception e) {
				// Any exception during reading or decoding is reported as a load error, and a
				// bitmap already built is recycled.
				_events.trigger(new Event("loadingerror", url));
				Log.e("WMSTile", "downloadImage: " + url + "\nFAILURE ---> could not decode image" );
				if (img!=null){
					img.recycle();
				}
			}
		}
	}

	/**
	 * Decodes straight from the stream without buffering; a stream that has no bytes available yet
	 * is treated as an I/O failure.
	 */
	public void loadImageFromStream(InputStream inputStream, String url){
		if(!_cancelled){
			Bitmap img = null;
			try {
				if(!_ignoreResponse && inputStream!=null && inputStream.available() > 0){
					img = BitmapFactory.decodeStream (inputStream);
					if (img!=null){
						_contentSize = _conn.getContentLength();
						if(!_ignoreResponse){
							//Setting the response to the WMS Tile
							_img = img;
							_events.trigger(new Event("loadingsuccess", this));
						}
						if(isDebugModeOn()){
							Log.i("WMSTile", "downloadImage: SUCCESS");
						}
					}else{
						_events.trigger(new Event("loadingerror", url));
						Log.e("WMSTile", "downloadImage: FAILURE. Se ha descargado mal la imagen");
					}
				}else{
					if(!_ignoreResponse){
						Log.e("WMSTile", "downloadImage: FAILURE. I/O not available");
						_events.trigger(new Event("loadingerror", url));
					}
				}
			} catch (Exception e) {
				_events.trigger(new Event("loadingerror", url));
				Log.e("WMSTile", "downloadImage: " + url + "\nFAILURE ---> could not decode image" );
				if (img!=null){
					img.recycle();
				}
			}
		}
	}

	/**
	 * Reads until end of stream in 8192-byte chunks. An IOException part way through is printed
	 * and an empty array is returned, so no partial body is ever decoded.
	 */
	public byte[] readImageBytesFromInputStream(InputStream is) {
		BufferedInputStream bis = null;
		ByteArrayOutputStream baos = null;
		try {
			bis = new BufferedInputStream(is, 8192);
			baos = new ByteArrayOutputStream();
			int current = 0;
			byte[] buffer = new byte[8192];
			// read returns -1 at end of stream, and only `current` bytes are written because the
			// last chunk is usually partial.
			while ((current = bis.read(buffer)) != -1) {
				baos.write(buffer, 0, current);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			return new byte[0];
		}finally{
			try {
				if(baos != null){
					baos.close();
				}
				if(bis != null){
					bis.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return baos.toByteArray();
	}
}
