/*
 * Sets up process-wide state in static fields when the application starts. onCreate stores the
 * application context and default preferences, creates the notification channel and request
 * runner, opens the DataContext and seeds its local id sequence. It then restores stored Base64
 * credentials into a User and builds a Device id. Static helpers share that state: startLocator
 * installs a LocationTracker whose listener keeps currentLocation current, restartLocator resumes
 * it, and saveCredentials and clearCredentials write or remove the values read back at startup.
 * The static getters assume onCreate has already run.
 */
package com.sylerio.plaguemanagement;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.multidex.MultiDexApplication;

import app.ui.DialogUtils;
import app.ui.LocationTracker;
import app.mapinfo.RequestRunner;

import com.sylerio.plaguemanagement.model.context.DataContext;
import com.sylerio.plaguemanagement.model.entities.Device;
import com.sylerio.plaguemanagement.model.entities.Measurement;
import com.sylerio.plaguemanagement.model.entities.MeasurementPhoto;
import com.sylerio.plaguemanagement.model.entities.Plot;
import com.sylerio.plaguemanagement.model.entities.User;
import com.sylerio.plaguemanagement.xarxaficat.R;
import com.google.common.io.BaseEncoding;
import com.rennera.ada.Entity;
import com.rennera.ada.exceptions.AdaFrameworkException;
import com.rennera.ada.q.Select;

import java.util.List;
import java.util.WeakHashMap;

public class ApplicationBase extends MultiDexApplication {

	public static enum LocatorType {
		LOCATOR
	}

	/**
	 * Written only by the locator listener, and null until a fix is found or after the location
	 * becomes unavailable.
	 */
	public static Location currentLocation;

	public static User user;

	public static Device device;

	public static SharedPreferences preferences;
	public static LocationTracker locationManager;
	/**
	 * Incremented by restartLocator; nothing here decrements it.
	 */
	public static int locatorListeners = 0;
	public static DataContext dataContext;

	/**
	 * Stays null until ensureNotificationChannelId first runs, which also guards against creating
	 * the channel twice.
	 */
	public String notificationChannelId;

	/** The data layer runner interface */
	public RequestRunner dataLayer;

	/** The shared application context (used in DB access). */
	public static Context appContext;

	/**
	 * A cache for bitmaps to share the bitmap across fragments.
	 */
	public final WeakHashMap<Integer, Bitmap> bitmapCache = new WeakHashMap<Integer, Bitmap>();

	public void ensureNotificationChannelId() {
		// Checks for notification channel creation
		if (this.notificationChannelId == null) {
			this.notificationChannelId = getString(R.string.notification_channel_id);
			this.createNotificationChannel();
		}
	}

	/**
	 * The first non-null bitmap for an id wins and later puts are ignored. The lock is needed
	 * because WeakHashMap is not synchronized.
	 */
	public void cacheBitmap(int requestId, Bitmap bitmap) {
		synchronized (this.bitmapCache) {
			if (bitmap != null && !this.bitmapCache.containsKey(requestId)) {
				this.bitmapCache.put(requestId, bitmap);
			}
		}
	}

	/**
	 * The channel id is set up before the data layer is created, so the id is ready as soon as
	 * initialization ends.
	 */
	public void initialize() {

		this.ensureNotificationChannelId();

		this.dataLayer = new RequestRunner();
	}

	public void createNotificationChannel() {
		// Notification channels only exist from API 26. On older devices nothing is created and
		// the id is still stored.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// The channel is created only when absent, so repeated calls leave an existing channel
			// unchanged.
			if (nm != null && nm.getNotificationChannel(this.notificationChannelId) == null) {
				String name = getString(R.string.notification_channel_name);
				int importance = NotificationManager.IMPORTANCE_HIGH;
				NotificationChannel mChannel = new NotificationChannel(this.notificationChannelId, name, importance);
				nm.createNotificationChannel(mChannel);
			}
		}
	}

	/**
	 * Finds the lowest negative id among local measurements, photos and plots and sets the
	 * sequence one below it, so new local ids never collide. Example: measurement -5, photo -8, no
	 * plots gives minIndex -8 and sequence -9. With no local rows the sequence becomes -1.
	 */
	public void initDataContext() {
		try {

			dataContext = new DataContext(getAppContext());

			// Check for local entity sequence

			Long minIndex = 0L;

			// Measurements
			List<Entity> minMeasurements = new Select().from(Measurement.class).where("swofi_id < 0").orderBy("swofi_id ASC").execute(getDataContext().measurementSet);

			if (minMeasurements != null && !minMeasurements.isEmpty()) {
				// The query keeps only negative swofi_id rows, so this value is taken without
				// comparing it to the starting 0.
				minIndex = ((Measurement) minMeasurements.get(0)).getId();
			}

			// Photos
			List<Entity> minPhotos = new Select().from(MeasurementPhoto.class).orderBy("swofi_id ASC").execute(getDataContext().measurementPhotoSet);

			// The photo query has no negative filter. Non-negative photo ids still never lower
			// minIndex, because the comparison starts from 0 or below.
			if (minPhotos != null && !minPhotos.isEmpty()) {
				Long minPhotoId = ((MeasurementPhoto) minPhotos.get(0)).getId();

				if (minPhotoId < minIndex) {
					minIndex = minPhotoId;
				}
			}

			// Plot
			List<Entity> minPlots = new Select().from(Plot.class).where("swofi_id < 0").orderBy("swofi_id ASC").execute(getDataContext().plotSet);

			if (minPlots != null && !minPlots.isEmpty()) {
				Long minPlotId = ((Plot) minPlots.get(0)).getId();

				if (minPlotId < minIndex) {
					minIndex = minPlotId;
				}
			}

			dataContext.setSequenceId(minIndex - 1);

		} catch (AdaFrameworkException e) {
			// On a framework error dataContext may already be assigned while its sequence was
			// never set.
			e.printStackTrace();
		}

	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Must come before initDataContext, which opens the DataContext through getAppContext.
		appContext = this.getApplicationContext();

		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		initialize();

		initDataContext();

		// A User always exists after startup, even with no stored credentials.
		user = new User();
		byte[] decodedNombre;
		boolean hasLogin = false;
		boolean logged = false;

		// nombre
		if (preferences.contains("user_name")) {
			String userNombre = preferences.getString("user_name", null);

			if ((userNombre != null) && !userNombre.isEmpty()) {
				// The values are stored as Base64 by saveCredentials. new String uses the default
				// charset, matching the getBytes call used when saving.
				decodedNombre = BaseEncoding.base64().decode(userNombre);
				user.setLogin(new String(decodedNombre));
				hasLogin = true;
			}
		}

		// password: the user is only logged when both login and password are stored
		if (preferences.contains("user_password")) {
			String userPassword = preferences.getString("user_password", null);

			if ((userPassword != null) && !userPassword.isEmpty()) {
				decodedNombre = BaseEncoding.base64().decode(userPassword);
				user.setPassword(new String(decodedNombre));
				// Logged in only if a non-empty login was restored too. Example: a stored password
				// with an empty login leaves the user logged out.
				logged = hasLogin;
			}
		}

		if (logged) {
			user.setLogged(true);
		}

		// Creates a Device

		String androidId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);

		device = new Device();

		// Builds the id as ANDROID_ID followed by the model in parentheses. The upper-cased
		// manufacturer is prefixed unless the model already starts with it (the check is
		// case-sensitive). Example: manufacturer "acme", model "X1" gives "id (ACME X1)".
		device.setDeviceId(androidId + " (" + (android.os.Build.MODEL.startsWith(android.os.Build.MANUFACTURER) ? android.os.Build.MODEL : android.os.Build.MANUFACTURER.toUpperCase() + " " + android.os.Build.MODEL) + ")");

	}

	/**
	 * Each call assigns a new tracker to the static field. A dialog is shown only for the two
	 * unable-to-locate errors.
	 */
	public static void startLocator(Activity currentActivity) {

		locationManager = new LocationTracker(currentActivity, false, LocatorType.LOCATOR.ordinal()) {
			@Override
			public void showDialog(int lastError, final Activity activity) {

				AlertDialog.Builder builder = new AlertDialog.Builder(activity, DialogUtils.getAlertDialogThemeResource());

				builder.setCancelable(true);
				int dialogMsgResource;

				// lastError is treated as a LocateError ordinal. A value outside the enum's range
				// throws ArrayIndexOutOfBoundsException.
				switch (LocationTracker.LocateError.values()[lastError]) {
				case UNABLE_LOCATE:
				case UNABLE_LOCATE_NOCONNECTION:

					builder.setTitle(R.string.alert_dialog_title_unable_locate);

					if (lastError == LocationTracker.LocateError.UNABLE_LOCATE_NOCONNECTION.ordinal()) {
						dialogMsgResource = R.string.alert_dialog_msg_unable_locate_no_connection_measure_form_locator;
					} else {
						dialogMsgResource = R.string.alert_dialog_msg_unable_locate_measure_form_locator;
					}

					builder.setMessage(dialogMsgResource);
					builder.setNegativeButton(R.string.alert_dialog_button_no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
					builder.setPositiveButton(R.string.alert_dialog_button_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Opens the system location settings using the tracker's requestCode,
							// so the calling activity gets the result.
							activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode);
						}
					});
					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							dialog.dismiss();
						}
					});
					builder.create();
					builder.show();
					break;
				default:
					break;
				}
			}
		};

		// Set Locator values
		try {
			// Time settings are multiplied by 1000, so a configured 30 becomes 30000. A
			// non-numeric value stops at the failing setter; values set before it stay applied.
			locationManager.setMaxLocationAccuracy(Integer.valueOf(getAppContext().getString(R.string.config_measureForm_maxLocationAccuracy)));
			locationManager.setMinUpdateTime(Long.valueOf(getAppContext().getString(R.string.config_measureForm_minUpdateTime)) * 1000);
			locationManager.setMinUpdateDistance(Float.valueOf(getAppContext().getString(R.string.config_measureForm_minUpdateDistance)));
			// The same configuration value feeds both maxAge and maxLastKnownLocationAge.
			locationManager.setMaxAge(Long.valueOf(getAppContext().getString(R.string.config_maxLastKnownLocationAge)) * 1000);
			locationManager.setMaxLastKnownLocationAge(Long.valueOf(getAppContext().getString(R.string.config_maxLastKnownLocationAge)) * 1000);
			locationManager.setLocationNewerInterval(Long.valueOf(getAppContext().getString(R.string.config_locationNewerInterval)) * 1000);
		} catch (NumberFormatException ex) {
			// keeps the locator defaults when the configured values are not numbers
		}

		// Sets listener
		locationManager.setLocatorListener(new LocationTracker.LocatorListener() {

			@Override
			public void onLocationUnavailable() {
				// Clears the shared location and stops updates. They resume only through
				// restartLocator.
				currentLocation = null;
				if (locationManager != null) {
					locationManager.stopUpdates();
				}
			}

			@Override
			public void onLocationFound(Location location) {
				currentLocation = location;
			}

			@Override
			public void onLocateFailed(int lastError) {
			}

			@Override
			public boolean isLocationRequired() {
				// Returning false tells the tracker that location is optional for this app.
				return false;
			}

			@Override
			public void onLocationRefined(Location location) {
			}

			@Override
			public void onLocationNotified(Location location, boolean userRequested) {
			}

			@Override
			public void onLocationAccepted(Location location) {
			}

			@Override
			public void onLocationSettingsRequested(int requestCode) {
			}

			@Override
			public void onProviderLost(String provider) {
			}
		});

	}

	/**
	 * Does nothing until startLocator has created a tracker.
	 */
	public static void restartLocator() {

		// NOTE: restart listeners!
		if (locationManager != null) {
			locationManager.resumeUpdates();
			locatorListeners++;
			locationManager.locate(false);
		}
	}

	public static void saveCredentials(String login, String password) {
		String encodedUserName;
		String encodedPassword;

		// Both values must be non-null. Empty strings are saved, but onCreate treats empty values
		// as absent, so the user is not logged in on the next start.
		if ((login != null) && (password != null)) {
			SharedPreferences.Editor editor = preferences.edit();

			encodedUserName = BaseEncoding.base64().encode(login.getBytes());
			encodedPassword = BaseEncoding.base64().encode(password.getBytes());

			editor.putString("user_name", encodedUserName);
			editor.putString("user_password", encodedPassword);
			// commit writes synchronously, so the credentials are persisted before this method
			// returns.
			editor.commit();
		}
	}

	/**
	 * Resets the in-memory user first, then removes only the keys that exist. A commit is skipped
	 * when nothing was removed.
	 */
	public static void clearCredentials() {

		boolean editorNeedsCommit = false;

		if (user != null) {
			user.setLogged(false);
			user.setPassword(null);
			user.setLogin(null);
		}

		SharedPreferences.Editor editor = preferences.edit();

		if (preferences.contains("user_name")) {
			editor.remove("user_name");
			editorNeedsCommit = true;
		}

		if (preferences.contains("user_password")) {
			editor.remove("user_password");
			editorNeedsCommit = true;
		}

		if (editorNeedsCommit) {
			editor.commit();
		}
	}

	/**
	 * Returns false and shows the unable-to-locate dialog only when no location is known and the
	 * tracker reports GPS available with a GPS-only provider. Every other case returns true.
	 */
	public static boolean checkLocationAvailable(Activity activity) {

		// Only checks the GPS when no location is known yet
		if (currentLocation == null) {

			if (locationManager != null && locationManager.isGpsAvailable(null) && locationManager.hasGpsOnlyProvider()) {
				locationManager.showDialog(LocationTracker.LocateError.UNABLE_LOCATE.ordinal(), activity);
				return false;
			}
		}

		return true;

	}

	public static Context getAppContext() {
		return appContext;
	}

	public static Location getCurrentLocation() {
		return currentLocation;
	}

	public static User getCurrentUser() {
		return user;
	}

	public static String getDeviceIdentifier() {
		return device.getDeviceId();
	}

	public static String getDeviceName() {
		return device.getName();
	}

	/**
	 * Defaults when the key is missing: version notes are shown, recovery is false, the backup
	 * date is null and the last measurement id is 0.
	 */
	public static boolean getShowVersionNotes() {
		return preferences.getBoolean("show_version_notes", true);
	}

	public static String getDataBaseRecoveryBackupDate() {
		return preferences.getString("data_base_recovery_backup_date", null);
	}

	public static boolean getDatabaseRecovered() {
		return preferences.getBoolean("data_base_recovered", false);
	}

	public static Long getLastSyncMeasurementId() {
		return preferences.getLong("last_measurement", 0);
	}

	public static DataContext getDataContext() {
		return dataContext;
	}

	public static LocationTracker getLocationManager() {
		return locationManager;
	}

	public static int getLocatorListeners() {
		return locatorListeners;
	}

	public String getNotificationChannelId() {
		return this.notificationChannelId;
	}

}
