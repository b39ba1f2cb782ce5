/*
 * Dialog callback that asks for location permission through the route map's parent activity. When
 * no suitable parent is available, it shows an error alert instead.
 */
package app.ui;

import android.content.Context;

import com.sylerio.plaguemanagement.RouteMapBase;
import com.sylerio.plaguemanagement.activity.RouteMapActivity;
import com.sylerio.plaguemanagement.xarxaficat.R;

public class PermissionRequestHandler implements DialogUtils.Callback {

    public final RouteMapBase routeMap;

    public final Context context;

    public PermissionRequestHandler(final RouteMapBase routeMap,
                                    final Context context) {
        this.routeMap = routeMap;
        this.context = context;
    }

    /**
     * Only a RouteMapActivity parent can make the request. A null parent also fails the instanceof
     * check and falls through to the alert.
     */
    @Override
    public void onHandle(final Object param) {
        // Request the permissions through the parent activity.
        if (routeMap.getParent() instanceof RouteMapActivity) {
            ((RouteMapActivity)routeMap.getParent()).requestLocationPermission();
        } else {
            // Show error message.
            DialogUtils.showAlertRes(
                    context,
                    R.string.error_requesting_permission_title,
                    R.string.error_requesting_permission_msg);
        }
    }
}
