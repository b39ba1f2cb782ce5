/*
 * Sets the title of the parent activity to the fixed route map label string; the parent must be a
 * RouteMapActivity, or the cast fails when the runnable runs.
 */
package app.ui;

import com.sylerio.plaguemanagement.RouteMapBase;
import com.sylerio.plaguemanagement.activity.RouteMapActivity;
import com.sylerio.plaguemanagement.xarxaficat.R;

/**
 * Sets the route map title on the parent RouteMapActivity.
 */
public class RouteMapTitleRunnable implements Runnable {
    public final RouteMapBase routeMapBase;

    @Override
    public void run() {
        RouteMapActivity parent = (RouteMapActivity) routeMapBase.getParent();
        routeMapBase.route.getName();
        parent.setTitleText(routeMapBase.getString(R.string.act_label_route_map));
    }

    public RouteMapTitleRunnable(RouteMapBase routeMapBase) {
        this.routeMapBase = routeMapBase;
    }
}
