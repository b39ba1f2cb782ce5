/*
 * Spinner adapter that shows each item cut at its last hyphen, so "X-Y-Z" shows as "X-Y", while
 * "-" and the empty string are left unchanged.
 */
package app.ui;

import android.content.Context;

import com.sylerio.plaguemanagement.RouteMap;
import com.sylerio.plaguemanagement.RouteMapBase;

import java.util.List;

public class SuffixTrimSpinnerAdapter extends RouteMapBase.OptionAdapter {

	@Override
	public Object formatItem(Object value) {
		String text = (String)value;
		try {
			if (!text.isEmpty() && text.compareTo("-") != 0) {
				text = text.substring(0, text.lastIndexOf("-"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			text = null;
		}
		return text;
	}

	public SuffixTrimSpinnerAdapter(final RouteMap routeMap, final Context context, final int resource, final List items) {
		super(context, resource, items);
	}

}
