/*
 * MoveFeature variant that, once attached to a map, replaces the inherited event listener with a
 * SelectionEventListener. It also exposes the controller that this listener uses to recognise
 * temporary features.
 */
package app.location2;

import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.control.MoveFeature;

public class SelectionMoveFeature extends MoveFeature {

    public final RouteMapController controller;

    public SelectionMoveFeature(RouteMapController controller, boolean moveIfSelectedOnly) {
        super(moveIfSelectedOnly);
        this.controller = controller;
    }

    @Override
    public void setMap(Map map) {
        super.setMap(map);

        _eventsListener = new SelectionEventListener(this);
    }
}
