/*
 * Asks for fine location permission and turns the outcome into one of two abstract callbacks,
 * onLocationPermissionGranted or onLocationPermissionDenied, which subclasses implement. The
 * request goes through DialogUtils with request code 9998, and the platform's answer for that same
 * code is routed to the same two callbacks in onRequestPermissionsResult.
 */
package com.sylerio.plaguemanagement.activity;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import app.ui.DialogUtils;

import com.sylerio.plaguemanagement.xarxaficat.R;

public abstract class BaseLocationActivity extends AppCompatActivity {

    public void requestLocationPermission() {
        String message = getString(R.string.location_permission_message);
        String title = getString(R.string.location_permission_request);

        // The code 9998 passed here must match the case handled in onRequestPermissionsResult; the
        // two callbacks lead to the same handlers as the system result.
        DialogUtils.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                9998, title, message,
                new DialogUtils.Callback() {
                    @Override
                    public void onHandle(Object arg) {
                        onLocationPermissionGranted();
                    }
                }, new DialogUtils.Callback() {
                    @Override
                    public void onHandle(Object arg) {
                        onLocationPermissionDenied();
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case 9998:
                // An empty grantResults array, which the platform delivers when the request is
                // interrupted, counts as denial; only the first entry is checked because one
                // permission is requested.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    onLocationPermissionGranted();
                } else {
                    onLocationPermissionDenied();
                }
                break;
            default:
                break;
        }
    }

    public abstract void onLocationPermissionDenied();

    public abstract void onLocationPermissionGranted();

}
