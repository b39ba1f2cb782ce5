/*
 * Carries an AlertDialog.Builder that DialogLocationTracker fills in and shows.
 */
package app.dialog;

import android.app.AlertDialog;

public class AlertBuilderHolder extends AlertHolder {

    public AlertDialog.Builder builder;

}
