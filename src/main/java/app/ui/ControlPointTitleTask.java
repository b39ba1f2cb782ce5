/*
 * Runnable that sets the hosting activity's title to the control-point map label, formatted with
 * the current control point's name; the route map's parent must be a RouteMapActivity or the cast
 * fails.
 */
package app.ui;

import com.sylerio.plaguemanagement.RouteMapBase;
import com.sylerio.plaguemanagement.activity.RouteMapActivity;
import com.sylerio.plaguemanagement.xarxaficat.R;

public class ControlPointTitleTask implements Runnable {

	public final RouteMapBase routeMap;

	public ControlPointTitleTask(final RouteMapBase routeMap) {
		this.routeMap = routeMap;
	}

	@Override
	public void run() {
		((RouteMapActivity) routeMap.getParent()).setTitleText(String.format(routeMap.getString(R.string.act_label_control_point_map), routeMap.controlPoint.getName()));
	}

}
