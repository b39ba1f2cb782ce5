/*
 * Holds DialogController's shared ProgressDialog; the cancelable flag gates showing it.
 */
package app.dialog;

import android.app.ProgressDialog;

public class ProgressDialogHolder extends DialogHolder {

    public ProgressDialog progressDialog;
    public boolean cancelable = true;

}
