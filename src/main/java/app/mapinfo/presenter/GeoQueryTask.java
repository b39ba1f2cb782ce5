/*
 * Sends a bounding-box query as a JSON body to an HTTP endpoint with a Basic Authorization header
 * and returns the response body as a string. Parameters carry the extent, URL and token, with
 * defaults for crs, operation, year and province that the overloaded constructors may replace.
 * Null params, null extent, a malformed URL, a non-200 status and any exception all return null.
 * Exceptions are caught here, so the worker reports such a null result as onError type -1.
 */
package app.mapinfo.presenter;

import app.dialog.DialogController;
import app.mapinfo.RequestRunner;

import com.android.gsl_map_lib.Extent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class GeoQueryTask extends AsyncRequestTask {
    public GeoQueryTask(DialogController dialog, RequestRunner.ResultListener listener, int dialogId, GeoQueryParams params) {
        super(dialog, listener, dialogId, params);
    }

    /**
     * Each constructor sets one more field than the previous one; fields not given keep their
     * defaults, and a null crs becomes EPSG:4326 when the request is built.
     */
    public static class GeoQueryParams extends RequestParams {
        public Extent extent;
        public String url;
        public String authToken;
        public String crs = null;
        public String operation = "recintosprovcodeintersectbbox";
        public String year = "2017";
        public String province = "50"; // codigo de provincia

        public GeoQueryParams(String authToken, Extent extent, String url) {
            this.authToken = authToken;
            this.extent = extent;
            this.url = url;
        }

        public GeoQueryParams(String authToken, Extent extent, String url, String crs) {
            this.authToken = authToken;
            this.extent = extent;
            this.url = url;
            this.crs = crs;
        }

        public GeoQueryParams(String authToken, Extent extent, String url, String crs, String operation) {
            this.authToken = authToken;
            this.extent = extent;
            this.url = url;
            this.crs = crs;
            this.operation = operation;
        }

        public GeoQueryParams(String authToken, Extent extent, String url, String crs, String operation, String province) {
            this.authToken = authToken;
            this.extent = extent;
            this.url = url;
            this.crs = crs;
            this.operation = operation;
            this.province = province;
        }

        public GeoQueryParams(String authToken, Extent extent, String url, String crs, String operation, String province, String year) {
            this.authToken = authToken;
            this.extent = extent;
            this.url = url;
            this.crs = crs;
            this.operation = operation;
            this.province = province;
            this.year = year;
        }
    }

    public class QueryWorker extends Worker {
        @Override
        public Object runRequest(String... args) {
            String result = null;

            if (params != null) {
                // Assumes the task was given GeoQueryParams; any other subclass would throw and be
                // caught by the worker.
                GeoQueryParams p = (GeoQueryParams)params;
                Extent extent = p.extent;
                String strURL = p.url, authToken = p.authToken, crs = p.crs, operation = p.operation;
                if (extent != null) {
                    URL url = null;
                    try {
                        url = new URL(strURL);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }

                    if (url != null) {
                        try {
                            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                            // The token is appended as given after "Basic ", with no encoding
                            // here.
                            conn.setRequestProperty("Authorization", "Basic " + authToken);
                            conn.setRequestMethod("GET");
                            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                            conn.setRequestProperty("Accept", "application/json; charset=UTF-8");

                            crs = (crs == null?"EPSG:4326":crs);
                            // Keeps the text after the first colon, so "EPSG:4326" gives "4326";
                            // with no colon indexOf is -1 and the whole string is kept.
                            String epsgCode = crs.substring(crs.indexOf(":") + 1);
                            // Built by plain concatenation with no escaping. year and province are
                            // added only when non-empty, so the defaults add
                            // ,"year":"2017","provincia":"50" after epsgCode.
                            String xmlQuery =   "{\"operation\": \"" + operation + "\"," +
                                    "\"xmin\":" + extent.getMinX() + "," +
                                    "\"ymin\":" + extent.getMinY() + "," +
                                    "\"xmax\":" + extent.getMaxX() + "," +
                                    "\"ymax\":" + extent.getMaxY() + "," +
                                    "\"epsgCode\":\"" + epsgCode + "\"" +
                                    ((p.year != null && !p.year.isEmpty()) ? ",\"year\":\"" + p.year + "\"" : "") +
                                    ((p.province != null && !p.province.isEmpty()) ? ",\"provincia\":\"" + p.province + "\"" : "") +
                                    "}";



                            conn.setDoOutput(true);
                            OutputStream os = conn.getOutputStream();
                            // The body is written as UTF-8 bytes and the stream is closed before
                            // the status is read.
                            os.write(xmlQuery.getBytes("UTF-8"));
                            os.close();

                            // Only HTTP 200 is read. Each line gets a newline, so the body ends
                            // with one; any other status falls through to null.
                            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
                                StringBuilder response = new StringBuilder();
                                String line = "";
                                while ((line = in.readLine()) != null) {
                                    response.append(line + "\n");
                                }
                                in.close();
                                return response.toString();
                            }
                        } catch (IOException e) {
                            // Exceptions are printed and swallowed, so the worker's error stays
                            // null.
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            return result;
        }
    }
}
