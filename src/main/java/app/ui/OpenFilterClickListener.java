/*
 * Click handler that opens the map filter screen and passes the route map's filter values, colors,
 * order, fixed-option filters and current selection as intent extras.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.sylerio.plaguemanagement.RouteMapBase;
import com.sylerio.plaguemanagement.activity.MapFilterActivity;
import com.sylerio.plaguemanagement.activity.RouteMapActivity;

import java.util.ArrayList;

public class OpenFilterClickListener implements View.OnClickListener {

	public final RouteMapBase routeMap;

	public OpenFilterClickListener(final RouteMapBase routeMap) {
		this.routeMap = routeMap;
	}

	@Override
	public void onClick(final View arg0) {
		final Intent intent = new Intent();
		final Activity parent;
		// When the map is embedded in a RouteMapActivity, that host starts the filter screen, so
		// the result for request code 2 returns to the host rather than to the map.
		if (routeMap.getParent() instanceof RouteMapActivity) {
			parent = routeMap.getParent();
		} else {
			parent = routeMap;
		}
		intent.setClass(parent, MapFilterActivity.class);
		intent.putExtra("filter_values", routeMap.filterValues);
		intent.putExtra("filter_colors", routeMap.filterColors);
		// Both collections are copied into new ArrayLists because the string-list extra accepts
		// only an ArrayList.
		intent.putStringArrayListExtra("filter_order", new ArrayList<String>(routeMap.filterOrder));
		intent.putStringArrayListExtra("fixed_options_filter_list", new ArrayList<String>(routeMap.fixedOptionsFilters));
		if (routeMap.selectedFilter != null) {
			intent.putExtra("filter_selected", routeMap.selectedFilter);
			// Selected values are sent only when a filter is selected and at least one value
			// exists.
			if (routeMap.selectedValues != null && !routeMap.selectedValues.isEmpty()) {
				intent.putStringArrayListExtra("filter_selected_values", routeMap.selectedValues);
			}
		}
		parent.startActivityForResult(intent, 2);
	}

}
