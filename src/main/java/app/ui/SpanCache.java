/*
 * Process-wide cache of subtitle spans keyed by plot id. It is static and shared by every caller
 * until clear is called. get gives null for an id never put.
 */
package app.ui;

import android.text.Spannable;

import java.util.HashMap;

/**
 * Subtitles of the control point list, kept by plot id while a loaded list is shown.
 */
public class SpanCache {

	public static final HashMap<Long, Spannable> spans = new HashMap<>();

	public static Spannable get(Long plotId) {
		return spans.get(plotId);
	}

	public static void put(Long plotId, Spannable span) {
		spans.put(plotId, span);
	}

	public static void clear() {
		spans.clear();
	}
}
