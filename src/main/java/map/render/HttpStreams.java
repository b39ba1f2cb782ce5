/*
 * Opens a GET request to an endpoint and returns the response body as a stream. Entries of the
 * optional map become request headers, and both the connect and the read timeout are ten seconds.
 * Any failure is logged and reported as a null result rather than thrown.
 */
package map.render;

import android.util.Log;

import java.io.InputStream;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

public final class HttpStreams {

    public static InputStream fetchStream(String endpoint,
    	Map<String, String> parameters) {
        
    	BasicHttpParams params = null;
		params = new BasicHttpParams();
		HttpConnectionParams.setSocketBufferSize(params, 8192);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "utf-8");
		// A GET carries no body, so waiting for a 100-continue reply would only add a round trip.
		HttpProtocolParams.setUseExpectContinue(params, false);
    	
    	// Both values are in milliseconds: 10000 allows ten seconds to connect and ten more of
    	// silence while reading.
    	HttpConnectionParams.setConnectionTimeout(params, 10000);
    	HttpConnectionParams.setSoTimeout(params, 10000);

    	
    	AbstractHttpClient client = new DefaultHttpClient(params);
        HttpGet hg = new HttpGet(endpoint);
        InputStream in = null;
        try {
        	// Add any defined parameters as request headers. 
        	if (parameters != null) {
	        	for (String key : parameters.keySet()) {
	        		// addHeader appends, so each map entry adds one header.
	        		hg.addHeader(key, parameters.get(key));
	        	}
        	}
            HttpResponse response = client.execute(hg);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                in = entity.getContent();
            }
        } catch (Exception e) {
            // Aborting releases the request's connection after the failure.
            hg.abort();
            Log.w("com.solviren.android.maps.httputil",
            		"Error while retrieving response from " + endpoint + ", " + e);
        }
        // Null when the response had no entity or any step threw.
        return in;
    }
    

    
}
