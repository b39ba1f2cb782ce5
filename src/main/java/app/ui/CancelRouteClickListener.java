/*
 * Click handler that passes its three stored route values to RouteMap.cancelRoute and then closes
 * routeDialog.
 */
package app.ui;

import android.view.View;

import app.location2.RouteMapController;

import com.android.gsl_map_lib.Feature;
import com.sylerio.plaguemanagement.RouteMap;

public class CancelRouteClickListener implements View.OnClickListener {

	public final RouteMap routeMap;
	public final RouteMapController.ToolType firstOption;
	public final Feature feature;
	public final RouteMapController.ToolType secondOption;
	
	public CancelRouteClickListener(RouteMap routeMap, RouteMapController.ToolType firstOption, Feature feature,
			RouteMapController.ToolType secondOption) {
		this.routeMap = routeMap;
		this.firstOption = firstOption;
		this.feature = feature;
		this.secondOption = secondOption;
	}
	
	@Override
	public void onClick(View v) {
		routeMap.cancelRoute(firstOption, feature, secondOption);
		// The dialog is cancelled only after cancelRoute returns. Unlike the dismiss used on
		// confirm, cancel also fires any cancel listener set on routeDialog.
		routeMap.routeDialog.cancel();
	}
}
