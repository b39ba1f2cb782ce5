/*
 * Positive-button callback that closes the dialog and clears the route map's active-dialog
 * reference, so the route map no longer holds the dismissed dialog.
 */
package app.ui;

import com.afollestad.materialdialogs.MaterialDialog;
import com.sylerio.plaguemanagement.RouteMapBase;

public class RouteMapDialogCallback extends MaterialDialog.ButtonCallback {

    public final RouteMapBase routeMap;

    public RouteMapDialogCallback(final RouteMapBase routeMap) {
        this.routeMap = routeMap;
    }

    @Override
    public void onPositive(final MaterialDialog dialog) {
        dialog.dismiss();
        routeMap.activeDialog = null;
    }

}
