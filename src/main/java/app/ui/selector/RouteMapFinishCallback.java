/*
 * Closes the route map activity whenever the callback fires, whatever result it is given.
 */
package app.ui.selector;

import app.ui.DialogUtils;

import com.sylerio.plaguemanagement.activity.RouteMapActivity;

public class RouteMapFinishCallback implements DialogUtils.Callback {
	public final RouteMapActivity activity;

	public RouteMapFinishCallback(RouteMapActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onHandle(Object result) {
		activity.finish();
	}
}
