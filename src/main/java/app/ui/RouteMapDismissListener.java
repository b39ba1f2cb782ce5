/*
 * Cancel listener for route map dialogs that explicitly dismisses whichever dialog is being
 * cancelled.
 */
package app.ui;

import android.content.DialogInterface;

import com.sylerio.plaguemanagement.RouteMapBase;

public class RouteMapDismissListener implements DialogInterface.OnCancelListener {

    public RouteMapDismissListener(final RouteMapBase routeMap) {

    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        dialog.dismiss();
    }
}
