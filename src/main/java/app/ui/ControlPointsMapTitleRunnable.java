package app.ui;

import com.sylerio.plaguemanagement.RouteMapBase;
import com.sylerio.plaguemanagement.activity.RouteMapActivity;
import com.sylerio.plaguemanagement.model.entities.Plot;
import com.sylerio.plaguemanagement.xarxaficat.R;

import java.util.List;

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
        // The plot list is read but not used for the title.
        List<Plot> plots = routeMap.plots;
        parent.setTitleText(routeMap.getString(R.string.act_label_control_points_map));
    }

}
