/*
 * Option adapter for route lists whose items are already strings. The RouteMap argument is not
 * used.
 */
package app.ui;

import android.content.Context;

import com.sylerio.plaguemanagement.RouteMap;
import com.sylerio.plaguemanagement.RouteMapBase;

import java.util.List;

public class RouteLabelAdapter
	extends RouteMapBase.OptionAdapter {

	public RouteLabelAdapter(RouteMap activity, Context context, int resource, List objects) {
		super(context, resource, objects);
	}
	
	@Override
	public Object toLabel(Object object) {
		// A non-String item throws ClassCastException, while null passes through as a null label.
		return (String)object;
	}
}
