package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Gestiona las actualizaciones de localizacion en un entorno Android
 */
public class LocationTracker {
	
	
	/**
	 * Listener used while locate() waits for a first fix; each instance is bound to one enabled
	 * provider and hands every fix to acceptLocation, which removes all of them.
	 */
	public static class LocationUpdateListener implements LocationListener {
		
		public LocationTracker owner;
		
		public LocationUpdateListener(LocationTracker owner) {
			this.owner = owner;
		}
		
		@Override
		public void onLocationChanged(Location location) {
			if (owner != null) {
				owner.acceptLocation(location, owner.userRequested);
			}
        }
		@Override
		public void onProviderDisabled(String provider) {}
		@Override
		public void onProviderEnabled(String provider) {}
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	}
	
	/**
	 * Listener kept on the current provider after a fix is accepted; when that provider fails it
	 * chains a new instance onto the next enabled provider, carrying the list of providers already
	 * tried.
	 */
	public static class ProviderFallbackListener implements LocationListener {
		
		public LocationTracker owner;
		public ProviderFallbackListener fallbackListener;
		public List<String> providers;
		
		public ProviderFallbackListener(LocationTracker owner) {
			this.owner = owner;
		}
		
		public ProviderFallbackListener(LocationTracker owner, List<String> providers) {
			this(owner);
			this.providers = providers;
		}
		
		/**
		 * Stops the whole chain below this listener, deepest first, so no fallback instance stays
		 * registered with the LocationManager.
		 */
		public void stopFallback() {
			if (fallbackListener != null) {
				fallbackListener.stopFallback();
				if (owner.locationManager != null) {
					owner.locationManager.removeUpdates(fallbackListener);
				}
				fallbackListener = null;
			}
		}
				
		@Override
		public void onProviderDisabled(String provider) {
			tryNextProvider(provider);
		}
		
		@Override
		public void onProviderEnabled(String provider) {
			useProvider(provider);
		}
		
		@Override
		public void onLocationChanged(Location location) {			
			// A fix is taken when it has no accuracy or its accuracy is under maxLocationAccuracy
			// (2000 m by default), and only if isBetterLocation prefers it to the current one.
			if (location != null && owner != null) {
				try {
					// Solo se aceptan localizaciones con precision suficiente y mejores que la actual
					if (!location.hasAccuracy() || location.getAccuracy() < owner.maxLocationAccuracy) {
						if (owner.isBetterLocation(location, owner.getLocation())) {
							if (owner.getLocatorListener() != null) {
								owner.getLocatorListener().onLocationAccepted(location);
							}
							// Listeners get onLocationAccepted before the field changes, then
							// onLocationFound and onLocationRefined after it.
							owner.location = location;
							// Avisar al listener que ha variado la localizacion
							if (owner.getLocatorListener() != null) {
								owner.getLocatorListener().onLocationFound(location);
							}
							owner.locationLost = false;
							if (owner.getLocatorListener() != null) {
								owner.getLocatorListener().onLocationRefined(location);
							}
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			// Any status other than these three is ignored.
			switch (status) {
				case LocationProvider.OUT_OF_SERVICE:
				case LocationProvider.TEMPORARILY_UNAVAILABLE:
					tryNextProvider(provider);
					break;
				case LocationProvider.AVAILABLE:
					useProvider(provider);
					break;
			}
		}
		
		/**
		 * Clears lastProvider and reports the loss first, then looks for an enabled, non-passive
		 * provider that is neither the failed one nor one already tried.
		 */
		public void tryNextProvider(String providerFailed) {
			owner.lastProvider = null;
			
			owner.notifyLocationLost();
			
			// Proveedores activos sin contar el pasivo
			List<String> allProviders = new ArrayList<String>();
			if (owner.locationManager != null) {
				allProviders = owner.locationManager.getProviders(true);
				allProviders.remove(LocationManager.PASSIVE_PROVIDER);
			}
			// Se quita el proveedor que ha fallado
			allProviders.remove(providerFailed);
			
			// Se quitan los proveedores que se hayan probado anteriormente y fallado
			if (providers != null) {
				for (String provider : providers) {
					allProviders.remove(provider);
				}
			}
	    	
	    	// With providers [] and network failing, the new listener gets [network]; if it then
	    	// fails on gps it gets [network, gps], so no provider is retried within one chain.
	    	if (allProviders.size() > 0) {
	    		List<String> exhaustedProviders;
	    		if (providers != null) {
	    			exhaustedProviders = new ArrayList<String>(providers);
	    		} else {
	    			exhaustedProviders = new ArrayList<String>();
	    		}
	    		exhaustedProviders.add(providerFailed);
	    		
	    		stopFallback();
	    		fallbackListener = new ProviderFallbackListener(owner, exhaustedProviders);
				owner.requestProviderUpdates(allProviders.get(0), fallbackListener);
	    	} else {
	    		// When no untried provider is left, the chain ends and only onProviderLost is
	    		// reported.
	    		if (owner.getLocatorListener() != null) {
					owner.getLocatorListener().onProviderLost(providerFailed);
				}
	    	}
		}

		/**
		 * The provider is usable again, so any fallback chain is stopped and its last known fix,
		 * if there is one, is fed through the same accuracy and recency filter.
		 */
		public void useProvider(String provider) {
			stopFallback();
			
			// Se intenta obtener la posicion anterior del proveedor
			if (owner != null) {
				owner.lastProvider = provider;
		    	Location lastLocation = null;
		    	if (owner.locationManager != null) {
			    	try {
			    		lastLocation = owner.locationManager.getLastKnownLocation(provider);
			    	} catch (SecurityException ex) {
				    	ex.printStackTrace();
			    	}
		    	}
		    	
		    	if (lastLocation != null) {
		    		// Se ha obtenido la ultima posicion
		    		onLocationChanged(lastLocation);
		    	} else {
		    		// No se ha podido obtener la ultima posicion
		    		owner.notifyLocationLost();
		    	}
			}
		}
		
	}
	
	/**
	 * Defaults: update as often as the provider allows, ignore last known fixes older than 5
	 * minutes or worse than 2000 m, and treat a fix more than 1 minute newer as significantly
	 * newer.
	 */
	public LocationTracker(Activity activity, Boolean wasUserLocated, int requestCode) {		
		this.activity = activity;
		this.wasUserLocated = wasUserLocated;
		this.requestCode = requestCode;
		
		// Configuracion por defecto
		minUpdateTime = 0;
		minUpdateDistance = 0;
		maxAge = 2 * 60 * 1000;  // 2 minutos
		locationNewerInterval = 1 * 60 * 1000;  // 1 minuto
		maxLastKnownLocationAge = 5 * 60 * 1000;  // 5 minutos
		maxLocationAccuracy = 2000;  // 2 km
	}
	
	public ArrayList<LocationUpdateListener> updateListeners;
	public ArrayList<String> providerNames;
	public boolean userRequested;
	public int requestCode;
	public LocatorListener locatorListener;
	public Location location = null;
	public boolean locationLost = false;
	public LocationManager locationManager;
	public long minUpdateTime;  // Milisegundos
	public float minUpdateDistance;  // Metros
	public long maxAge;  // Maxima antiguedad permitida (en milisegundos)
	public long locationNewerInterval;  // Intervalo a partir del cual se determina que una localizacion es mas reciente que la anterior (en milisegundos)
	public long maxLastKnownLocationAge;  // Antiguedad maxima de la ultima posicion conocida del proveedor
	public Activity activity;
	public String lastProvider;  // Ultimo proveedor de localizacion utilizado
	public ProviderFallbackListener providerListener;
	public Boolean wasUserLocated;
	public boolean firstLocationChanged = true;
	public int maxLocationAccuracy;
	
	public enum LocateError {
		UNABLE_LOCATE,
		LOCATION_OUT_OF_EXTENT,
		UNABLE_LOCATE_NOCONNECTION,
		GPS_DISABLED
	}
	
	/**
	 * Metodo a implementar por clases que deseen escuchar los eventos del localizador.
	 */
	public interface LocatorListener {
		public void onLocateFailed(int errorCode);
		/**
		 * @param location
		 * @param userRequested
		 */
		public void onLocationNotified(Location location, boolean userRequested);
		public void onLocationSettingsRequested(int requestCode);
		/**
		 * Se ha localizado con exito.
		 * 
		 * @param location
		 */
		public void onLocationFound(Location location);
		
		/**
		 * Se ha perdido la localizacion anterior, o el GPS ha fallado.
		 */
		public void onLocationUnavailable();
		public void onProviderLost(String provider);
		/**
		 * Se ha obtenido una nueva localizacion, ya refinada, encima de la ya notificada.
		 * 
		 * @param location
		 */
		public void onLocationRefined(Location location);
		/**
		 * Se ha aceptado una nueva localizacion
		 * 
		 * @param location
		 */
		public void onLocationAccepted(Location location);
		
		/**
		 * Comprueba si se requiere tener localizacion
		 * 
		 * @return la ubicacion es requerida
		 */
		public boolean isLocationRequired();
	}
	
	/**
	 * Inicia la localizacion. Si ya hay una localizacion valida se notifica directamente.
	 * 
	 * @param userRequested Indica si la localizacion la ha solicitado el usuario
	 */
	public void locate(boolean userRequested) {
		// A valid fix that has not been marked lost is reported again without starting any
		// provider.
		if (location != null && !locationLost) {
			notifyLocation(location, userRequested, false);
		} else {
			// While a search is running, a call that is not user requested only records the flag;
			// a user request cancels the search and falls through to the UNABLE_LOCATE dialog.
			if (updateListeners != null) {
				// Ya hay una localizacion en curso
				this.userRequested = userRequested;
				if (!userRequested) {
					return;
				}
				for (LocationUpdateListener listener : updateListeners) {
					locationManager.removeUpdates(listener);
				}
				updateListeners.clear();
				updateListeners = null;
				providerNames.clear();
				providerNames = null;
			} else {
				if (locationManager == null) {
					locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
				}
				List<String> enabledProviders = locationManager.getProviders(true);
				// Proveedores activos sin contar el pasivo
				List<String> activeProviders = new ArrayList<String>();
				if (locationManager != null) {
					activeProviders = locationManager.getProviders(true);
					activeProviders.remove(LocationManager.PASSIVE_PROVIDER);
				}
				// The size > 0 check below is always true once this one passes.
				if (activeProviders.size() != 0) {
					if (activeProviders.size() > 0) {
						boolean gpsEnabled = false;
						if (locationManager != null) {
							List<String> providers = locationManager.getProviders(true);
							for (int idx = 0; idx < providers.size(); idx++) {
								if (providers.get(idx).compareTo(LocationManager.GPS_PROVIDER) == 0) {
									gpsEnabled = true;
									break;
								}
							}
						}
						// Sin GPS ni conexion no es posible localizar
						if (!gpsEnabled && userRequested && !DialogUtils.isNetworkAvailable(activity.getApplicationContext())) {
							if (updateListeners != null) {
								for (LocationUpdateListener listener : updateListeners) {
									locationManager.removeUpdates(listener);
								}
								updateListeners.clear();
								updateListeners = null;
								providerNames.clear();
								providerNames = null;
							}
							showDialog(LocateError.UNABLE_LOCATE_NOCONNECTION.ordinal(), activity);
							return;
						}
					}
					// Se busca la mejor de las ultimas posiciones conocidas
					Location bestLocation = null;
					// This loop reads enabledProviders, so the passive provider's last fix is also
					// considered.
					for (String provider : enabledProviders) {
						Location lastKnownLocation;
						if (provider != null) {
							try {
								lastKnownLocation = locationManager.getLastKnownLocation(provider);
							} catch (SecurityException ex) {
								ex.printStackTrace();
								lastKnownLocation = null;
							}
							// Se descartan las posiciones antiguas o poco precisas salvo que lo solicite el usuario
							if (lastKnownLocation != null && !userRequested
									&& (System.currentTimeMillis() - lastKnownLocation.getTime() >= maxLastKnownLocationAge
									|| lastKnownLocation.hasAccuracy() && lastKnownLocation.getAccuracy() >= maxLocationAccuracy)) {
								lastKnownLocation = null;
							}
						} else {
							lastKnownLocation = null;
						}
						if (isBetterLocation(lastKnownLocation, bestLocation)) {
							bestLocation = lastKnownLocation;
						}
					}
					if (bestLocation != null) {
						acceptLocation(bestLocation, userRequested);
						return;
					}
					// Se solicitan actualizaciones a todos los proveedores activos
					this.userRequested = userRequested;
					// providerNames and updateListeners are filled in step, so the same index in
					// each refers to one provider and its listener; resumeUpdates depends on this.
					updateListeners = new ArrayList<LocationUpdateListener>();
					providerNames = new ArrayList<String>();
					for (String provider : activeProviders) {
						providerNames.add(provider);
						LocationUpdateListener listener = new LocationUpdateListener(this);
						updateListeners.add(listener);
						requestProviderUpdates(provider, listener);
					}
					return;
				}
				// No enabled provider: a user request gets the UNABLE_LOCATE dialog, any other
				// call returns silently.
				if (!userRequested) {
					return;
				}
			}
			showDialog(LocateError.UNABLE_LOCATE.ordinal(), activity);
		}
	}
	
	/**
	 * Vuelve a solicitar las actualizaciones de los listeners existentes
	 */
	public void resumeUpdates() {
		// Registers every listener again with the same provider and settings, for example after
		// stopUpdates.
		if (updateListeners != null) {
			int size = updateListeners.size();
			for (int idx = 0; idx < size; idx++) {
				requestProviderUpdates(providerNames.get(idx), updateListeners.get(idx));
			}
		}
		if (lastProvider != null) {
			requestProviderUpdates(lastProvider, providerListener);
		}
	}
	
	public void setMinUpdateDistance(float minUpdateDistance) {
		this.minUpdateDistance = minUpdateDistance;
	}
	
	/**
	 * @param maxLocationAccuracy Maxima precision en metros que se acepta para las localizaciones obtenidas
	 */
	public void setMaxLocationAccuracy(int maxLocationAccuracy) {
		this.maxLocationAccuracy = maxLocationAccuracy;
	}
	
	/**
	 * Muestra un dialog mediante Activity.showDialog(int) si la actividad existe.
	 * 
	 * @param dialogId Identificador del dialog a mostrar, tal como se usa en Activity.showDialog(int)
	 */
	public void showDialog(int dialogId, Activity activity) {
		if (activity != null) {
			activity.showDialog(dialogId);
		}
		
	}
	
	/**
	 * Establece el intervalo a partir del cual se determina que una localizacion es mas reciente que la anterior
	 * 
	 * @param locationNewerInterval Intervalo en milisegundos
	 */
	public void setLocationNewerInterval(long locationNewerInterval) {
		this.locationNewerInterval = locationNewerInterval;
	}
	
	/**
	 * Establece el listener para recibir las llamadas del localizador
	 * 
	 * @param locatorListener Listener del localizador
	 */
	public void setLocatorListener(LocatorListener locatorListener) {
		this.locatorListener = locatorListener;
	}
	
	/**
	 * A missing location permission is only printed, so the listener then gets no updates and
	 * there is no other signal.
	 */
	public void requestProviderUpdates(String provider, LocationListener listener) {
		try {
			locationManager.requestLocationUpdates(provider, minUpdateTime, minUpdateDistance, listener);
		} catch (SecurityException ex) {
	    	ex.printStackTrace();
		}
	}
	
	/**
	 * Comprueba si el proveedor GPS existe pero esta deshabilitado
	 */
	public boolean hasGpsOnlyProvider() {
		// Providers that exist minus the enabled ones: true only when GPS is present but turned
		// off.
		List<String> gpsProviders = locationManager.getProviders(false);
		gpsProviders.removeAll(locationManager.getProviders(true));
		return gpsProviders.contains(LocationManager.GPS_PROVIDER);
	}
	
	/**
	 * With a context this checks the GPS hardware feature, not whether GPS is enabled.
	 */
	public boolean isGpsAvailable(Context context) {
		if (context != null) {
			return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
		} else if (locationManager != null) {
			List<String> lista = locationManager.getAllProviders();
			if (lista == null) {
				return false;
			}
			return lista.contains(LocationManager.GPS_PROVIDER);
		} else {
			return false;
		}
	}
	
	/**
	 * Determina si la nueva localizacion es mejor que la anterior.
	 * 
	 * @param newLocation Nueva localizacion
	 * @param currentLocation Localizacion actual
	 * @return True si la nueva localizacion es mas reciente o mas precisa que la actual o si la actual no existe. Si la
	 * nueva localizacion no existe, devuelve falso.
	 */
	public boolean isBetterLocation(Location newLocation, Location currentLocation) {
		if (newLocation == null) {
			return false;
		}
		
		if (currentLocation == null) {
			// Si no hay ninguna localizacion establecida en la aplicacion, la nueva localizacion siempre se acepta
			return true;
		}

		// El tiempo transcurrido entre las dos localizaciones	   
	    long timeDelta = newLocation.getTime() - currentLocation.getTime();
	    boolean isSignificantlyNewer = timeDelta > locationNewerInterval;
	    boolean isSignificantlyOlder = timeDelta < -locationNewerInterval;
	    boolean isNewer = timeDelta > 0;

		// Si ha transcurrido un tiempo mancat, devolver la nueva localizacion
	    if (isSignificantlyNewer) {
	        return true;
	    
	    // Si es bastante mas antigua, no devolver
	    } else if (isSignificantlyOlder) {
	        return false;
	    }
	    
	    // Comprobar si es mas precisa
	    int accuracyDelta = (int) (newLocation.getAccuracy() - currentLocation.getAccuracy());
	    // A negative delta means a smaller accuracy radius, which is the more precise fix.
	    boolean isLessAccurate = accuracyDelta < 0;
	    
	    // Determinar si la nueva localizacion es mejor
	    boolean isBetter = false;
	    if (isLessAccurate) {
	    	isBetter = true;
	    } else if (isNewer) {
	    	isBetter = true;
	    }
	    
	    return isBetter;
	}
	
	/**
	 * The search listeners are removed before notifying; the fallback listener is created only
	 * once and tied to the best fine-accuracy enabled provider, which may differ from the provider
	 * of this fix.
	 */
	public void acceptLocation(Location location, boolean userRequested) {
		try {
			// Detener listeners temporales
			if (updateListeners != null) {
				for (LocationUpdateListener listener : updateListeners) {
					locationManager.removeUpdates(listener);
				}
				updateListeners.clear();
				updateListeners = null;
				providerNames.clear();
				providerNames = null;
			}
			// Notificar la localizacion
			notifyLocation(location, userRequested, true);
			
			// Inicializar el ultimo proveedor de localizacion
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			lastProvider = locationManager.getBestProvider(criteria, true);
			
			// Iniciar el listener para fallback en caso de que se deje de utilizar el proveedor
			if (providerListener == null && lastProvider != null) {
				providerListener = new ProviderFallbackListener(this);
				requestProviderUpdates(lastProvider, providerListener);
			}			
		} catch (Exception ex) {
	    	ex.printStackTrace();
		}
	}
	
	/**
	 * With acceptLocation false, the fix is only passed on through onLocationNotified and the
	 * stored fix and lost flag stay as they are.
	 */
	public void notifyLocation(Location location, boolean userRequested, boolean acceptLocation) {
		if (location != null) {			
			if (acceptLocation) {
				this.location = location;
				LocatorListener listener = getLocatorListener();
				if (listener != null) {
					listener.onLocationFound(location);
				}
				locationLost = false;
			}
			
			LocatorListener listener = getLocatorListener();
			if (userRequested) {
				if (listener != null) {
					listener.onLocationNotified(location, true);
				}
			} else {
				if (listener != null) {
					listener.onLocationNotified(location, false);
				}
				if (firstLocationChanged) {
					firstLocationChanged = false;
				}
			}
		}
		// A user request with no fix reports the location as unavailable, unless a listener is set
		// and says location is not required.
		if (userRequested) {
			if (location == null) {
				LocatorListener listener = getLocatorListener();
				if (listener == null || listener.isLocationRequired()) {
					// Se ha solicitado una localizacion y el dispositivo no ha podido localizar.
					// Avisar al sistema
					notifyLocationLost();
				}
			}
		}
	}
	
	/**
	 * locationLost only changes when a fix is stored; if none is stored, listeners are told but
	 * the state does not change.
	 */
	public void notifyLocationLost() {
		LocatorListener listener = getLocatorListener();
		if (listener != null) {
			listener.onLocationUnavailable();
		}
		// Actualizar el estado indicando que se ha perdido
		if (location != null) {
			locationLost = true;
		}
	}
	
	public void setMaxAge(long maxAge) {
		this.maxAge = maxAge;
	}
	
	/**
	 * @param maxLastKnownLocationAge Antiguedad maxima de la ultima posicion conocida del proveedor
	 */
	public void setMaxLastKnownLocationAge(long maxLastKnownLocationAge) {
		this.maxLastKnownLocationAge = maxLastKnownLocationAge;
	}
	
	/**
	 * Listeners stay in their lists, so resumeUpdates can register them again.
	 */
	public void stopUpdates() {
		if (updateListeners != null) {
			for (LocationUpdateListener listener : updateListeners) {
				locationManager.removeUpdates(listener);
			}
		}
		if (lastProvider != null && providerListener != null) {
			locationManager.removeUpdates(providerListener);
		}
	}
	
	/**
	 * Stops the updates for good, before the tracker is dropped.
	 */
	public void release() {
		stopUpdates();
		if (providerListener != null) {
			providerListener.stopFallback();
			locationManager.removeUpdates(providerListener);
		}
	}

	public void setMinUpdateTime(long minUpdateTime) {
		this.minUpdateTime = minUpdateTime;
	}
	
	public Activity getActivity() {
		return activity;
	}
	
	public boolean getFirstLocationChanged() {
		return firstLocationChanged;
	}
	
	public Location getLocation() {
		return location;
	}
	public boolean getLocationLost() {
		return locationLost;
	}

	public long getLocationNewerInterval() {
		return locationNewerInterval;
	}

	public LocatorListener getLocatorListener() {
		return locatorListener;
	}

	public long getMaxAge() {
		return maxAge;
	}
	
	/**
	 * @return maxLastKnownLocationAge Antiguedad maxima de la ultima posicion conocida del proveedor
	 */
	public long getMaxLastKnownLocationAge() {
		return maxLastKnownLocationAge;
	}

	/**
	 * @return Maxima precision en metros que se acepta para las localizaciones obtenidas
	 */
	public int getMaxLocationAccuracy() {
		return maxLocationAccuracy;
	}

	public float getMinUpdateDistance() {
		return minUpdateDistance;
	}

	public long getMinUpdateTime() {
		return minUpdateTime;
	}

	public Boolean getWasUserLocated() {
		return wasUserLocated;
	}

}
