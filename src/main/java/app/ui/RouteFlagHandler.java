/*
 * Callback that ignores its argument and refreshes the route screen's control points, passing on
 * the flag fixed at construction.
 */
package app.ui;

import com.sylerio.plaguemanagement.StartRouteBase;

public class RouteFlagHandler implements DialogUtils.Callback {

	public final StartRouteBase routeBase;
	public final boolean flag;

	public RouteFlagHandler(final StartRouteBase routeBase, final boolean flag) {
		this.routeBase = routeBase;
		this.flag = flag;
	}

	@Override
	public void onHandle(Object nullObject) {
		routeBase.refreshControlPoints(flag);
	}

}
