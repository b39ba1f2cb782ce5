/*
 * Cancel listener built with a route map and a message. On cancel, a non-null message is compared
 * against the route map's loading-plot-information string.
 */
package app.ui;

import android.content.DialogInterface;

import com.sylerio.plaguemanagement.RouteMapBase;
import com.sylerio.plaguemanagement.xarxaficat.R;

public class PlotInfoLoadingCancelListener implements DialogInterface.OnCancelListener {

    public final RouteMapBase routeMap;
    public final String message;

    public PlotInfoLoadingCancelListener(final RouteMapBase routeMap, final String message) {
        this.routeMap = routeMap;
        this.message = message;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (message != null) {
            message.compareTo(routeMap.getString(R.string.loading_plot_information_msg));
        }
    }

}
