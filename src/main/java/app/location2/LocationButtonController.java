/*
 * Links an optional map button to the inherited location tracker and turns tracker events into map
 * actions: marker icon changes, re-centering and switching navigation mode. The constructor sets
 * up the click handler and builds the locator listener that the base class calls back. It also
 * reads timing and accuracy limits from string resources. Navigation mode is the map controller's
 * eventsRegistered flag. setLocationMode changes it when the resource flag allows, and
 * onProviderLost switches it off directly. Subclasses hook in through onLocationUpdated,
 * onFixStatusChanged and onFixLost, and release stops provider updates and drops the activity,
 * button and map references.
 */
package app.location2;

import android.app.Activity;
import android.location.Location;
import android.view.View;
import android.widget.ImageView;

import com.sylerio.plaguemanagement.RouteMapBase;
import com.sylerio.plaguemanagement.activity.RouteMapActivity;
import com.sylerio.plaguemanagement.xarxaficat.R;

import app.ui.LocationTracker;

/**
 * Controlador del boton de geolocalizacion.
 * Gestiona: solicitud GPS, actualizacion marcador, modo navegacion
 */
public class LocationButtonController extends LocationTracker {
    // modo navegacion habilitado por configuracion
    public boolean navigationModeEnabled = false;

    /**
     * Field initializers run after super returns, so this default true is already set when the
     * constructor checks its argument; a null argument keeps it.
     */
    public boolean centerOnFirstLocation = true;
    /**
     * Null means location is tracked without a map; the callbacks check it before touching the
     * map.
     */
    public RouteMapController mapHost;
    /**
     * Null when the controller only locates in the background.
     */
    public ImageView locationButton;

    /**
     * @param activity Activity que contiene el boton
     * @param mapController Controlador del mapa asociado
     * @param button ImageView del boton a enlazar, si es null solo realizara el proceso de localizacion en segundo plano
     */
    public LocationButtonController(Activity activity, RouteMapController mapController, ImageView button, Boolean centerOnFirstLocation, int locationAccuracy) {
        // The base class receives the raw Boolean, which may be null.
        super(activity, centerOnFirstLocation, locationAccuracy);
        if (centerOnFirstLocation != null)
            this.centerOnFirstLocation = centerOnFirstLocation;

        // When this resource flag is false, setLocationMode returns at once and navigation mode
        // never changes through it.
        navigationModeEnabled = activity.getResources().getBoolean(R.bool.config_viewer_navigation_mode_enabled);
        this.mapHost = mapController;
        this.locationButton = button;
        if (button != null) {
            // The button shows the no-location icon until the first fix arrives.
            button.setImageResource(R.drawable.btn_nolocation);
            this.locationButton.setClickable(true);
            this.locationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Outside navigation mode, or with no map, a click turns navigation mode on if
                    // a current fix exists and then asks for a user-requested location. Example:
                    // map present, events off, fix known gives setLocationMode(true) followed by
                    // locate(true). In navigation mode a click only re-centers on the current fix.
                    if ((mapHost == null) || (mapHost != null && !mapHost.eventsRegistered)) {
                        if (!locationLost && (location != null) && mapHost != null)
                            setLocationMode(true);
                        locate(true);
                    } else if ((!locationLost && (location != null)) && mapHost != null)
                        mapHost.centerOnLocation(location);
                }
            });
        }
        // suppressRefine is shared by the accepted and refined callbacks, so a refine that follows
        // an automatic center does not center a second time.
        locatorListener = new LocatorListener() {
            public boolean suppressRefine = false;
            @Override
            public void onLocationFound(Location location) {
                // The icon shows navigation mode when map events are registered, and my-location
                // otherwise.
                if (locationButton != null)
                    locationButton.setImageResource((mapHost != null && mapHost.eventsRegistered)?R.drawable.btn_navigationlocation:R.drawable.btn_mylocation);

                // The marker moves only when the activity resolves to a map base; the last
                // argument is true only outside navigation mode.
                RouteMapBase map = getMapActivityReference();
                if (map != null && mapHost != null)
                    mapHost.updateUserLocation(map, location, R.drawable.ic_user_normal, !mapHost.eventsRegistered);
            }

            @Override
            public void onLocationAccepted(final Location location) {
                suppressRefine = false;
                // Acts only while the map does not yet report an active user location.
                if (location != null && mapHost != null && mapHost.isUserLocationActive() == false) {
                    boolean doCenterView = getCenterOnFirstLocation();
                    Boolean isUserLocated = getWasUserLocated();
                    // Once the first location has changed and the located state is known, the view
                    // centers only if the user was not located and centering on the first fix is
                    // on. Example: isUserLocated true gives no centering even when the getter
                    // returns true.
                    if (getFirstLocationChanged() && isUserLocated != null) {
                        doCenterView = (isUserLocated == false && getCenterOnFirstLocation());
                    }

                    if (doCenterView) {
                        mapHost.centerOnLocation(location);
                        // Makes the next onLocationRefined skip its own centering once.
                        suppressRefine = true;
                        // isUserLocated can be null here when getFirstLocationChanged is false,
                        // and is then treated as not located.
                        if (isUserLocated == null || !isUserLocated)
                            onLocationUpdated(location);
                    }
                }
            }

            @Override
            public void onLocationRefined(Location location) {
                // A refined fix centers only in navigation mode and when not suppressed; the flag
                // is cleared afterwards, so only one refine is ever skipped.
                if (location != null && mapHost != null && mapHost.eventsRegistered && !suppressRefine)
                    mapHost.centerOnLocation(location);

                suppressRefine = false;
            }

            @Override
            public void onLocationNotified(Location location, boolean userRequested) {
                if (mapHost != null) {
                    // A user-requested fix always centers. Otherwise the same rule as in
                    // onLocationAccepted applies, and navigation mode is switched on once the
                    // located state is known.
                    if (userRequested) {
                        mapHost.centerOnLocation(location);
                    } else {
                        boolean doCenterView = getCenterOnFirstLocation();
                        if (getFirstLocationChanged()) {
                            Boolean isUserLocated = getWasUserLocated();
                            if (isUserLocated != null) {
                                doCenterView = (isUserLocated == false && getCenterOnFirstLocation());
                                setLocationMode(true);
                            }
                        }
                        // The inner check reads the field directly, not getCenterOnFirstLocation,
                        // so a subclass override of the getter does not change it.
                        if (doCenterView) {
                            mapHost.centerOnLocation(location);
                            // valor pasado al constructor
                            if (!centerOnFirstLocation)
                                onLocationUpdated(location);
                        }
                    }
                }
            }

            @Override
            public void onLocationUnavailable() {
                // After the fix is lost, the last known location is drawn with the stale icon. In
                // navigation mode the view re-centers on it and navigation mode is turned off.
                if (locationButton != null)
                    locationButton.setImageResource(R.drawable.btn_nolocation);

                final Location loc = getLocation();
                if (loc != null) {
                    final RouteMapBase map = getMapActivityReference();
                    if (map != null && mapHost != null) {
                        mapHost.updateUserLocation(map, loc, R.drawable.ic_user_stale, !mapHost.eventsRegistered);

                        if (mapHost.eventsRegistered) {
                            mapHost.centerOnLocation(loc);
                            setLocationMode(false);
                        }
                    }
                }
            }

            // Both of these callbacks pass their value straight on to the subclass hooks; the
            // settings request code goes to onFixLost.
            @Override
            public void onLocateFailed(int status) { onFixStatusChanged(status); }

            @Override
            public void onLocationSettingsRequested(int requestCode) { onFixLost(requestCode); }

            @Override
            public void onProviderLost(String provider) {
                // Disables map events without going through setLocationMode, so the button icon is
                // not updated here.
                if (mapHost != null && mapHost.eventsRegistered)
                    mapHost.setMapEventsEnabled(false);
            }

            @Override
            public boolean isLocationRequired() {
                // The tracker needs location only while the map reports the user location layer as
                // active.
                return mapHost != null && mapHost.isUserLocationActive();
            }
        };

        // The configured values are seconds and are turned into milliseconds; for example "30"
        // becomes 30000. A non-numeric resource makes Integer.valueOf throw.
        locationNewerInterval = Integer.valueOf(this.activity.getString(R.string.config_locationNewerInterval)) * 1000;
        maxLastKnownLocationAge = Integer.valueOf(this.activity.getString(R.string.config_maxLastKnownLocationAge)) * 1000;
        // The accuracy limit is used as configured, with no scaling.
        maxLocationAccuracy = Integer.valueOf(this.activity.getString(R.string.config_maxLocationAccuracy));
    }

    /**
     * Listener de actualizacion posicion GPS
     * Generalmente, para ejecutar tareas despues de actualizar capa posicion
     */
    public void onLocationUpdated(Location location) {}
    /**
     * Invocado cuando falla la localizacion, con el estado recibido
     */
    public void onFixStatusChanged(int status) {}
    /**
     * Invocado cuando cambia el estado de la localizacion
     */
    public void onFixLost(int status) {}
    // Centrar vista automaticamente con la primera posicion GPS
    public boolean getCenterOnFirstLocation() { return centerOnFirstLocation; }
    /**
     * Activar / desactivar modo navegacion
     * @param active Activa / desactiva
     */
    public void setLocationMode(boolean active) {
        // When navigation mode is enabled, mapHost must not be null here, because it is used
        // without a check.
        if (!navigationModeEnabled)
            return;

        // Acts only on a real change. The icon becomes navigation when active, otherwise
        // my-location, or no-location if the fix is lost.
        if (active != mapHost.eventsRegistered) {
            mapHost.setMapEventsEnabled(active);
            if (locationButton != null)
                locationButton.setImageResource(active?R.drawable.btn_navigationlocation:(!locationLost? R.drawable.btn_mylocation:R.drawable.btn_nolocation));
        }
    }

    /**
     * Provider updates are removed on the location manager before it is dropped. The provider
     * listener's fallback is stopped before its updates are removed.
     */
    @Override
    public void release() {
        locatorListener = null;
        activity = null;

        if (locationManager != null) {
            if (providerListener != null) {
                providerListener.stopFallback();
                locationManager.removeUpdates(providerListener);
            }
            if (updateListeners != null) {
                // Every registered update listener is unregistered before the list is cleared.
                // Provider names are cleared only inside this branch.
                for (LocationUpdateListener listener : updateListeners) {
                    locationManager.removeUpdates(listener);
                }
                updateListeners.clear();
                updateListeners = null;
                if (providerNames != null)
                    providerNames.clear();
                providerNames = null;
            }
        }
        locationManager = null;
        providerListener = null;
        lastProvider = null;
        location = null;
        wasUserLocated = null;
        // Clearing the click listener stops the button from keeping a reference to this
        // controller.
        if (locationButton != null)
            locationButton.setOnClickListener(null);
        locationButton = null;
        mapHost = null;
    }

    /**
     * Returns the activity itself when it is a map base, or the reference from a route map
     * activity; otherwise null, which also happens after release.
     */
    public RouteMapBase getMapActivityReference() {
        if (activity != null) {
            if (activity instanceof RouteMapBase)
                return (RouteMapBase) activity;
            if (activity instanceof RouteMapActivity)
                return ((RouteMapActivity) activity).getMapActivityReference();
        }
        return null;
    }
}
