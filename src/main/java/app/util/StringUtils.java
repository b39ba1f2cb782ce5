/*
 * Static helpers used by the map and chart code: string concatenation, StringBuilder creation,
 * error logging, event triggering, small list utilities and chart label placement. Several helpers
 * are aliases that delegate to, or repeat, one another. The helpers that take a StringBuilder or a
 * list change the object passed in.
 */
package app.util;

import android.util.Log;

import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.EventsManager;
import com.android.gsl_map_lib.Facade;

import org.achartengine.renderer.SimpleSeriesRenderer;

import java.util.ArrayList;
import java.util.List;

/**
 * Small text, list and event helpers shared by the app and its map and chart code.
 */
public class StringUtils {

	// Text

	public static String concat(String first, String second) {
		return first + second;
	}

	public static String concat(String prefix, String text, String suffix) {
		return prefix + text + suffix;
	}

	public static String concatStart(String text, String suffix) {
		return text + suffix;
	}

	public static String concatEnd(String text, String value, String suffix) {
		return text + value + suffix;
	}

	public static String appendText(String text, String value) {
		return text + value;
	}

	public static String appendParam(String uri, String separator, String param) {
		return uri + separator + param;
	}

	/**
	 * Appends to the caller's builder, so path keeps the separator and name afterwards.
	 */
	public static String join(StringBuilder path, String separator, String name) {
		return path.append(separator).append(name).toString();
	}

	public static String appendAndBuild(StringBuilder builder, Object value, String suffix) {
		return builder.append(value).append(suffix).toString();
	}

	/** Cuts {@code start} characters from the front and {@code end} from the back. */
	public static String trimEdges(String text, int start, int end) {
		// Example: trimEdges("abcdef", 1, 2) is substring(1, 4), giving "bcd". If start plus end
		// exceeds the length, substring throws StringIndexOutOfBoundsException.
		return text.substring(start, text.length() - end);
	}

	public static String removeChars(String text, int start, int end) {
		return trimEdges(text, start, end);
	}

	public static StringBuilder newBuilder(String text) {
		return new StringBuilder(text);
	}

	public static StringBuilder builder(String text) {
		return new StringBuilder(text);
	}

	public static StringBuilder builderOf(String text) {
		return new StringBuilder(text);
	}

	public static StringBuilder newMessage(String text) {
		return new StringBuilder(text);
	}

	public static StringBuilder buildMessage(String text) {
		return new StringBuilder(text);
	}

	public static StringBuilder appendMessage(String text) {
		return new StringBuilder(text);
	}

	public static StringBuilder startBuilder(String text, String value) {
		return new StringBuilder(text).append(value);
	}

	public static String getString(Facade facade, int resId) {
		// Resources are read through the Context of the map view that the facade wraps.
		return facade.getMap().getContext().getString(resId);
	}

	// Logging

	public static void logException(Exception e, StringBuilder message, String tag) {
		// The exception message is appended to the caller's builder, so that builder is changed by
		// the call. With no message, "null" is appended.
		Log.e(tag, message.append(e.getMessage()).toString(), e);
	}

	public static void logError(Throwable e, StringBuilder message, String tag) {
		Log.e(tag, message.append(e.getMessage()).toString(), e);
	}

	// Events

	public static boolean triggerEvent(String type, EventsManager events) {
		// Returns what EventsManager.trigger reports for a new Event of that type; trigger and
		// fireEvent are aliases of this method.
		return events.trigger(new Event(type));
	}

	public static boolean trigger(String type, EventsManager events) {
		return triggerEvent(type, events);
	}

	public static boolean fireEvent(String type, EventsManager events) {
		return triggerEvent(type, events);
	}

	// Lists

	public static Object getElement(List<?> list, int index) {
		return list.get(index);
	}

	public static Object getElementAt(List<?> list, int index) {
		return list.get(index);
	}

	/** The element {@code fromEnd} places from the end: 1 is the last one. */
	public static Object getFromEnd(List<?> list, int fromEnd) {
		// Example: for a list of 3, fromEnd 1 reads index 2. fromEnd 0 or more than the size
		// throws IndexOutOfBoundsException.
		return list.get(list.size() - fromEnd);
	}

	public static ArrayList<Double> newPair(Double first, Double second) {
		ArrayList<Double> list = new ArrayList<Double>();
		list.add(first);
		list.add(second);
		return list;
	}

	public static ArrayList<Double> newTriple(Double first, Double second, Double third) {
		ArrayList<Double> list = newPair(first, second);
		list.add(third);
		return list;
	}

	/** Adds the point x, y to the input list and returns a new empty list for the output. */
	public static ArrayList<Double> addPoint(Double x, ArrayList<Double> input, Double y) {
		// x goes in before y, so the input list holds flat x, y pairs.
		input.add(x);
		input.add(y);
		return new ArrayList<Double>();
	}

	/** Pads an output list with three copies of the value (X, Y and Z) and returns the value. */
	public static Double padWith(double value, ArrayList<Double> list) {
		// One boxed instance is added three times, so all three entries refer to the same Double.
		Double padding = Double.valueOf(value);
		list.add(padding);
		list.add(padding);
		list.add(padding);
		return padding;
	}

	// Chart

	public static float absDiff(float a, float b) {
		return Math.abs(a - b);
	}

	/** The y of a value label: above the point, clear of its marker. */
	public static float adjustY(SimpleSeriesRenderer renderer, float y, float pointSize) {
		// Canvas y grows downwards, so subtracting moves the label up. Example: y 100, spacing 5
		// and point size 3 give 92.
		return y - renderer.getChartValuesSpacing() - pointSize;
	}
}
