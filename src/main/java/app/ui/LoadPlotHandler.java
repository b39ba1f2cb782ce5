/*
 * Callback that ignores its argument and opens the route map for the plot given at construction,
 * on the route screen it was created with.
 */
package app.ui;

import com.sylerio.plaguemanagement.StartRouteBase;
import com.sylerio.plaguemanagement.model.entities.Plot;

public class LoadPlotHandler implements DialogUtils.Callback {

	public final StartRouteBase routeBase;
	public final Plot plot;

	public LoadPlotHandler(final StartRouteBase routeBase, final Plot plot) {
		this.routeBase = routeBase;
		this.plot = plot;
	}

	@Override
	public void onHandle(Object nullObject) {
		routeBase.openRouteMap(plot);
	}

}
