/*
 * Produces a tile by parsing the WMS-style query string of the URL into a GetMapRequest and asking
 * the TileMapper singleton for the image bytes, instead of opening a connection itself.
 * _downloadImage extracts layers, srs or crs, format, width, height and bbox, then builds the
 * request with the first supported version and a "default" style. It decodes the returned bytes
 * and fires "loadingsuccess" or "loadingerror" in the same way as the HTTP requester. _reqType
 * only changes how the format string is spelled.
 */
package com.android.gsl_map_lib.requesterthread;

import android.graphics.BitmapFactory;
import android.util.Log;

import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.RequesterThread;

import app.welnetix.request.GetMapRequest;
import app.welnetix.request.TileMapper;
import app.tiles.TileException;

public class TileProviderRequesterThread extends RequesterThread {

    /**
     * Defaults to 1; in this class only the values 1 and 3 change anything, switching the format
     * to its underscore spelling.
     */
    public int _reqType = 1;

    public TileProviderRequesterThread(String url) {
        super(url);
    }

    public TileProviderRequesterThread(String url, boolean useMapCache) {
        super(url, useMapCache);
    }

    public TileProviderRequesterThread(String url, int reqType){
        super(url);
        _reqType = reqType;
    }

    public TileProviderRequesterThread(String url, int reqType, boolean useMapCache) {
        super(url, useMapCache);
        _reqType = reqType;
    }

    @Override
    public void _downloadImage(String url) {
        if (!_ignoreResponse) {

            // Parameters are read from the text after the "?".
            String parametersStr = url.substring(url.indexOf("?") + 1);
            // If there is no "?", indexOf returns -1 and substring(0) parses the whole URL.
            String[] parameters = parametersStr.split("&");

            String srs = null, format = null, layers = null;
            // These defaults remain when a parameter is absent: 256x256 pixels, an all-zero bbox,
            // and null for srs, format and layers.
            int width = 256, height = 256;

            double minX = 0, maxX = 0;
            double minY = 0, maxY = 0;

            for (String p : parameters) {

                // Keys are compared case-insensitively while values are kept as they are. A pair
                // such as "key=" splits into one piece, and a value containing "=" splits into
                // more than two; both are skipped.
                String[] keyVal = p.split("=");

                if (keyVal.length == 2) {
                    if (keyVal[0].toLowerCase().compareTo("layers") == 0) {
                        layers = keyVal[1];

                    } else if ( keyVal[0].toLowerCase().compareTo("srs") == 0 ||
                            keyVal[0].toLowerCase().compareTo("crs") == 0) {
                        srs = keyVal[1];

                    } else if (keyVal[0].toLowerCase().compareTo("format") == 0) {
                        // Matching is by substring, so "image/png" and "PNG8" both become
                        // "image/png". A format that is neither JPEG nor PNG becomes null.
                        if (keyVal[1].toLowerCase().contains("jpeg") || keyVal[1].toLowerCase().contains("jpg")) {
                            format = "image/jpeg";

                        } else if (keyVal[1].toLowerCase().contains("png")) {
                            format = "image/png";

                        } else {
                            format = null;
                        }

                        // Request types 1 and 3 expect the format as "image_png" / "image_jpeg"
                        if (format != null && (_reqType == 1 ||
                                _reqType == 3)) {
                            // For example, "image/jpeg" becomes "image_jpeg" for request types 1
                            // and 3.
                            String[] tmp = format.split("/");
                            if (tmp.length == 2)
                                format = tmp[0] + "_" + tmp[1];
                        }

                    } else if (keyVal[0].toLowerCase().compareTo("width") == 0) {
                        // A non-numeric value throws NumberFormatException here, outside the try
                        // block below.
                        width = new Integer(keyVal[1]);

                    } else if (keyVal[0].toLowerCase().compareTo("height") == 0) {
                        height = new Integer(keyVal[1]);

                    } else if (keyVal[0].toLowerCase().compareTo("bbox") == 0) {
                        String[] bboxX_Y = keyVal[1].split(",");

                        // The bbox order is minX,minY,maxX,maxY; "0,40,10,50" gives minX 0, minY
                        // 40, maxX 10 and maxY 50. Any other count of values leaves the zeros in
                        // place.
                        if (bboxX_Y.length == 4) {
                            minX = new Double(bboxX_Y[0]);
                            minY = new Double(bboxX_Y[1]);

                            maxX = new Double(bboxX_Y[2]);
                            maxY = new Double(bboxX_Y[3]);
                        }
                    }
                }
            }

            try {

                // The layers value is passed as a single element, so a comma-separated list stays
                // one string.
                GetMapRequest req = new GetMapRequest (
                        GetMapRequest.supportedVersions[0],
                        new String[]{layers},
                        new String[]{"default"},
                        srs,
                        new double[]{
                                minX,
                                minY,
                                maxX,
                                maxY
                        },
                        format,
                        false,
                        width,
                        height,
                        "XML"
                );

                byte[] img = TileMapper.getInstance().getMap(req);

                // A null result from getMap, or bytes that fail to decode, are reported as a
                // load error.
                if(img != null) {
                    // Checked again because getMap may take long enough for the response to be
                    // ignored meanwhile.
                    if(!_ignoreResponse){
                        _img = BitmapFactory.decodeByteArray(img, 0, img.length);
                        if (_img != null) {
                            _events.trigger(new Event("loadingsuccess", this));
                        } else {
                            _events.trigger(new Event("loadingerror", url));
                        }
                    }

                } else {
                    if(!_ignoreResponse){
                        _events.trigger(new Event("loadingerror", url));
                    }
                }

            } catch(TileException e) {
                if(!_ignoreResponse){
                    _events.trigger(new Event("loadingerror", url));
                }
                Log.e("TileProvRequesterThread", "downloadImage: " + e.getMessage() + "\n" + e);
                // Any bitmap already held in _img is recycled after a failed request.
                if (_img != null){
                    _img.recycle();
                }
            }
        }
        // Runs whether or not a request was made.
        clearThread();
    }
}
