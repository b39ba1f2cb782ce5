/*
 * Format for JSON text built on org.json. read tokenizes text into a value, and write wraps an
 * object into a JSON value and serialises it.
 */
package com.android.gsl_map_lib.format;

import android.util.Log;

import com.android.gsl_map_lib.Format;
import com.android.gsl_map_lib.NameValueList;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Reads and writes JSON text.
 */
public class JSON extends Format {

	public JSON() {
		super();
	}

	public JSON(NameValueList options) {
		super(options);
	}

	/**
	 * Parses the text into the JSON value it holds (a JSONObject for an object). Malformed text is
	 * logged and gives null.
	 */
	@Override
	public Object read(String text) {
		try {
			// nextValue reads only the first value, which is a JSONObject, JSONArray, String,
			// Number, Boolean or JSONObject.NULL; trailing text is not checked.
			return new JSONTokener(text).nextValue();
		} catch (JSONException e) {
			Log.e("[JSON]", "Bad JSON: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Writes the value (a JSON value, a map, a collection, an array or a plain value) as JSON text,
	 * or null when it cannot be written.
	 */
	@Override
	public String write(Object data) {
		// wrap returns null for a value it cannot convert, and that null is passed on.
		Object json = JSONObject.wrap(data);
		if (json == null)
			return null;
		// wrap returns a String unchanged, so it is quoted to become a JSON string literal: the
		// text a"b is written as "a\"b".
		if (json instanceof String)
			return JSONObject.quote((String) json);
		return json.toString();
	}
}
