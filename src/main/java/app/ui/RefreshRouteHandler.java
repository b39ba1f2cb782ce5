/*
 * Callback that ignores its argument and opens the field notifications on the route screen it was
 * created with.
 */
package app.ui;

import com.sylerio.plaguemanagement.StartRouteBase;

public class RefreshRouteHandler implements DialogUtils.Callback {

	public final StartRouteBase routeBase;

	public RefreshRouteHandler(final StartRouteBase routeBase) {
		this.routeBase = routeBase;
	}

	@Override
	public void onHandle(Object nullObject) {
		routeBase.openFieldNotifications();
	}

}
