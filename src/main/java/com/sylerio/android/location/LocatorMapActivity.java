/*
 * Wires a DialogLocationTracker into the activity lifecycle. onCreate obtains it from
 * getLocatorMap() and builds its LocationRequest, fused client and callback. onStart requests
 * updates and shows an error dialog when neither the network nor the GPS provider is enabled, and
 * onStop removes the updates. onActivityResult resumes or marks failure after the connection
 * resolution and settings requests. Each step is skipped when getLocatorMap() returned null.
 */
package com.sylerio.android.location;

import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import app.location.DialogLocationTracker;
import app.location.LocationUpdateCallback;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

/**
 * LocatorMapActivity
 * 
 * Base activity that drives a location tracker through the activity lifecycle.
 * Subclasses provide the tracker in getLocatorMap().
 *
 * */

public abstract class LocatorMapActivity extends FragmentActivity {

    public abstract DialogLocationTracker getLocatorMap();

    public DialogLocationTracker locator;
    
    /**
     * Set to false before onStart to skip both requesting updates and the provider check.
     */
    public boolean locationTrackingEnabled = true;



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        super.onActivityResult(requestCode, resultCode, data);

        if (locator != null){
            
            
            // Result of the connection resolution request
            if (requestCode == 9000){
                if (resultCode == RESULT_OK){
                    locator.requestUpdates();
                }else{
                    locator.connectionFailed = true;
                }
            }
            
            
            // Result of the location settings request
            if (requestCode == 10000){
                // locate(false) runs whatever the result code is.
                locator.locate(false);
            }
            
            
            
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);

        
        // Done in onCreate so the client and callback exist before onStart calls requestUpdates
        // and before onStop removes them.
        locator = getLocatorMap();
        
        if (locator!=null){

            // Build the location request from the tracker settings
            locator.locationRequest = new LocationRequest();
            locator.locationRequest.setInterval(locator.updateInterval);
            locator.locationRequest.setFastestInterval(locator.fastestInterval);
            locator.locationRequest.setPriority(locator.priority);

            // The client is built from the tracker's own activity field, not from this activity.
            locator.locationClient = LocationServices.getFusedLocationProviderClient(locator.activity);
            locator.locationCallback = new LocationUpdateCallback(locator);

        }
        
        
    }


    @Override
    public void onStart() {
        
        super.onStart();

            
        // Start location tracking
        if (locator!=null && locationTrackingEnabled){

            locator.requestUpdates();

            // Ask the user to enable location when no provider is available
            LocationManager locationManager = (LocationManager) locator.activity.getSystemService("location");
            if (!locationManager.isProviderEnabled("network") && !locationManager.isProviderEnabled("gps")
                    && locator.alertClass != null){
                locator.showErrorDialog(DialogLocationTracker.LocationError.UNABLE_LOCATE.ordinal());
            }

        }

        
    }


    @Override
    public void onStop() {
        
        // Stop location tracking
        if ( locator!=null && locator.updating && locator.locationClient!=null && locator.locationCallback!=null){
        		locator.locationClient.removeLocationUpdates(locator.locationCallback);
        		locator.updating = false;
        }
               
        super.onStop();
        
    }
    
    
 
}
