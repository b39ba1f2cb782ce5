/*
 * Fetches one tile image over HTTP in a pool thread, decodes it into a Bitmap and swaps it into
 * the tile, recycling the previous Bitmap. Along the way it reports success or failure to the tile
 * so that the controller can decide on a retry.
 */
package com.android.gsl_map_lib.xyz.osm;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.gsl_map_lib.tile.XYZTile;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class R_OSMTileDownloader extends A_XYZRunnableRequest {

	public XYZTile tile;
	public String url;
	public int[] xyz;

	public R_OSMTileDownloader(XYZTile tile, String url, int[] xyz) {
		this.tile = tile;
		this.url = url;
		this.xyz = xyz;
	}

	public void doRequest() {
		InputStream data = null;
		HttpURLConnection urlConnection = null;
		try {
			// The cancelled flag is checked again between each slow step, so that a cancelled task
			// stops at the next boundary.
			if(!this.cancelledRequest){
				final URL url = new URL(this.url);
				if(!this.cancelledRequest){
					urlConnection = (HttpURLConnection) url.openConnection();
					if(!this.cancelledRequest){
						urlConnection.setDoInput(true);
						urlConnection.connect();
						if(!this.cancelledRequest){
							data = urlConnection.getInputStream();
							if(!this.cancelledRequest){
								Bitmap temp = null;
								try{
									temp = BitmapFactory.decodeStream(data);
									// Success is reported even when decodeStream returns null. In
									// that case the tile's graphic is cleared below.
									tile.onRenderSuccess();
								}catch(OutOfMemoryError memEx){
									memEx.printStackTrace();
									// prova a liberare memoria
									System.gc();
									// On the first out-of-memory error, the tile is marked as
									// failed so that the controller retries it. If it has already
									// been retried, the attempt is settled as done.
									if(tile.getRenderRetries() == 0)
										tile.onRenderFail();//prova a ritentare di richiedere la tile
									else
										tile.onRenderSuccess();//la tile è già stata richiesta una volta, se l'errore si è presentato anche la seconda volta abortisce
								}
								if(!this.cancelledRequest){
									Bitmap graphic = null;
									// The old Bitmap is read before the tile is pointed at the new
									// one and recycled only afterwards. This way the tile never
									// holds a recycled Bitmap.
									if(tile.getGraphicObject() != null){
										graphic = tile.getGraphicObject().getGraphic();
									}
									if(temp != null){
										tile.setGraphicObject(temp, xyz);
									}else{
										tile.setGraphicObject(null);
									}
									if(graphic != null){
										graphic.recycle();
									}
								}
							}
							data.close();
						}
					}
					urlConnection.disconnect();
				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			if (data != null) {
				try {
					data.close();
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
			// A cancelled task is settled as a success, so it does not leave a pending retry on
			// the tile.
			if(this.cancelledRequest){
				tile.onRenderSuccess();//Annulla la richiesta, nel caso in cui questa fosse fallita
			}
		}
	}

	@Override
	public void run() {
		this.doRequest();
	}
}
