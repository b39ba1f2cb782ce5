/*
 * Runnable that retitles the hosting RouteMapActivity with the control points map label, taken
 * from routeMap's string resources. It keeps no state besides the routeMap it acts on.
 */
package app.ui;

import com.sylerio.plaguemanagement.RouteMapBase;
import com.sylerio.plaguemanagement.activity.RouteMapActivity;
import com.sylerio.plaguemanagement.xarxaficat.R;

/**
 * Runnable that sets the parent RouteMapActivity title to the control points map label.
 */
public class ControlPointsMapTitleRunnable implements Runnable {

    public final RouteMapBase routeMap;

    public ControlPointsMapTitleRunnable(final RouteMapBase routeMap) {
        this.routeMap = routeMap;
    }

    @Override
    public void run() {
        // Set the title of the activity.
        RouteMapActivity parent = (RouteMapActivity) routeMap.getParent();
        // getParent must return a RouteMapActivity, otherwise the cast throws ClassCastException.
        parent.setTitleText(routeMap.getString(R.string.act_label_control_points_map));
    }

}
