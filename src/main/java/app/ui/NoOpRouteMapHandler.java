/*
 * Callback built with a route map that takes no action on any invocation.
 */
package app.ui;

import com.sylerio.plaguemanagement.RouteMapBase;

public class NoOpRouteMapHandler implements DialogUtils.Callback {

    public NoOpRouteMapHandler(final RouteMapBase routeMap) {

    }

    @Override
    public void onHandle(final Object param) {
        // Nothing to do.
    }

}
