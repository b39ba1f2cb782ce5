/*
 * Main screen activity: wires the start-route, sync and logout buttons, shows the logged user and
 * app version, and on each resume shows or hides a pending-changes label. A sync tap runs
 * startSynchronization, which checks notifications, plots still being measured and the network,
 * then opens RecoverUser (request 4) or Login (request 0). onActivityResult turns Login results
 * into startSynchronizeActivity calls, which open RecoverDataBase (request 3) until the database
 * counts as recovered and Synchronize (request 2) after that. Listeners and lifecycle callbacks
 * share the status flags and view fields; onDestroy nulls the views, so every later UI update
 * checks them for null.
 */
package com.sylerio.plaguemanagement;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.DialogUtils;
import app.ui.DismissListener;
import app.ui.MainActivateListener;
import app.ui.NoOpHandler;
import app.ui.NotificationSettingsListener;
import app.ui.UpdateAppListener;

import com.sylerio.plaguemanagement.model.entities.Measurement;
import com.sylerio.plaguemanagement.model.entities.MeasurementPhoto;
import com.sylerio.plaguemanagement.model.entities.Plot;
import com.sylerio.plaguemanagement.xarxaficat.R;
import com.rennera.ada.Entity;
import com.rennera.ada.exceptions.AdaFrameworkException;
import com.rennera.ada.q.Select;

import java.util.ArrayList;
import java.util.List;

public class MainBase extends AppCompatActivity {
	
	// STATUS /////////////////////

	public enum SyncTarget {
		/**
		 * Tells startSynchronizeActivity which pair of extras to write: municipality codes and
		 * names, or entity keys and values.
		 */
		MUNICIPALITY,
		ENTITY
	}
	
	/**
	 * Checked by the sync button listener before startSynchronization runs; this class itself only
	 * ever resets it to false.
	 */
	public boolean syncInProgress = false;	
	/**
	 * Recomputed by checkPendingMeasures on every resume and sent to Login as the "pendingchanges"
	 * extra.
	 */
	public boolean hasPendingChanges = false;
	/**
	 * Set true on the first onResume and never cleared in this class.
	 */
	public boolean resumed = false;
	/**
	 * Read from resources in onCreate and used to test whether this channel is enabled before a
	 * sync.
	 */
	public String notificationChannelId;
	
	// UI /////////////////////////
	
	public View startRouteButton;
	public View syncButton;
	public View logoutButton;
	public ViewGroup userLoggedContainer;
	public TextView userLoggedText;
	
	/**
	 * Nulls the view fields so updateButtonStates and updateLoginViews become no-ops if something
	 * calls them after destruction.
	 */
	@Override
	public void onDestroy (   )
	{		
		startRouteButton = null;
		syncButton = null;
		logoutButton = null;
		userLoggedContainer= null;
		userLoggedText = null;
		notificationChannelId = null;

		// app is assigned in onCreate; the null check skips the channel cleanup if that assignment
		// never happened.
		if (app != null) {
			// Eliminar el canal de notificaciones de la aplicación
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationManager mNotificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
				// The channel is looked up by the application's own id field, not this activity's
				// field; it is deleted only if a channel with that id exists.
				if (mNotificationManager != null && mNotificationManager.getNotificationChannel(app.notificationChannelId) != null) {
					mNotificationManager.deleteNotificationChannel(app.notificationChannelId);
				}
			}
			app.notificationChannelId = null;
			app = null;
		}
		super.onDestroy();
	}

	/**
	 * The Application subclass, cast from getApplication in onCreate and cleared in onDestroy.
	 */
	public Application app;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Obtener el Id del canal apropiado
		notificationChannelId = getString(R.string.notification_channel_id);

      
		// The layout must be set before the findViewById calls below; without it they would return
		// null.
		setContentView(R.layout.main);
        app = (Application) getApplication();
        app.ensureNotificationChannelId();
        
        hasPendingChanges = false;

        startRouteButton = findViewById(R.id.main_start_route);
        // Enabled only when a user is logged in or local plots exist; updateButtonStates and
        // updateLoginViews repeat this check later.
        startRouteButton.setEnabled( this.hasLoggedUserOrPlots() );
        syncButton = findViewById(R.id.main_sync);

        View.OnClickListener startSimpleRoute = new View.OnClickListener() {           
            @Override
            public void onClick(View v) {
        		Intent intent = new Intent();
        		intent.setClass ( MainBase.this , StartRoute.class );
        		startActivity(intent);
            }
        };
        startRouteButton.setOnClickListener( startSimpleRoute );
        
        View.OnClickListener sync = new View.OnClickListener() {           
            @Override
            public void onClick(View v) {
            	if ( ! syncInProgress ) {
            		startSynchronization (  );
            	}
            }
        };
        syncButton.setOnClickListener( sync );
                
        View.OnClickListener logout = new View.OnClickListener() {           
            @Override
            public void onClick(View v) {
            	// Clears the credentials, then refreshes the views so the user container and
            	// logout button are hidden and the start-route button is re-evaluated against the
            	// plot count.
            	ApplicationBase.clearCredentials();
            	updateLoginViews();
            }
        };
        this.logoutButton = findViewById(R.id.btn_logout);
        this.logoutButton.setOnClickListener( logout );

        this.userLoggedContainer = (ViewGroup) findViewById(R.id.user_logged_container);
        this.userLoggedText = (TextView) findViewById(R.id.user_logged);
        
        // getPackageInfo can throw for an unknown package name; any exception is only printed and
        // leaves the version text as the layout defines it.
        try {
        	// Obtener la versión actual de la aplicación
    		PackageInfo pInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
    		TextView textView = (TextView) findViewById(R.id.app_version_text);
    		textView.setText(String.format(this.getString(R.string.app_version_text), pInfo.versionName));
    		textView.setVisibility(View.VISIBLE);
        }
        catch ( Exception e ) {
        	e.printStackTrace();
        }

        updateLoginViews();
	}
	
	/**
	 * True when a current user exists and is logged in, or the data context holds at least one
	 * plot; for example, a logged-out user with 3 stored plots gets true.
	 */
	public boolean hasLoggedUserOrPlots (  ) {
		return ( ( ApplicationBase.getCurrentUser() != null && ApplicationBase.getCurrentUser().isLogged() ) || ApplicationBase.getDataContext().getPlotCount() > 0 );
	}
	
	/**
	 * Comprobar las notificaciones, las parcelas en prospección y la conexión
	 * antes de iniciar la sincronización de datos.
	 */
	public void startSynchronization() {

		// Buttons and the flag are reset first, so the UI stays usable even when one of the checks
		// below stops the sync.
		updateButtonStates();
		syncInProgress = false;
		boolean canStartSync = true;
		
		// Antes de realizar la recuperación de datos, verificar que las notificaciones estén habilitadas.
		if (!DialogUtils.areNotificationsEnabled(this)) {
			// Mostrar diálogo de notificaciones desactivadas
			NoOpHandler noHandler = new NoOpHandler(this);
			// Offers a shortcut to the notification settings; the sync does not start, so the user
			// has to tap sync again afterwards.
			DialogUtils.showConfirmDialogWithView(
					this,
					getString(R.string.notifications_disabled_title),
					getString(R.string.notifications_disabled_msg),
					new NotificationSettingsListener(this),
					null,
					noHandler,
					getString(R.string.go_to_notification_settings),
					null,
					getString(R.string.alert_dialog_button_cancel),
					false,
					noHandler,
					null);
			
			canStartSync = false;

		} else if (!DialogUtils.isNotificationChannelEnabled(MainBase.this, notificationChannelId)) {
			// Asks for the channel to be refreshed and checks again; the sync continues only if
			// the channel is now enabled.
			MainActivateListener.refreshNotificationChannel();
			canStartSync = DialogUtils.isNotificationChannelEnabled(MainBase.this, notificationChannelId);
		}

		if (canStartSync) {

			// Antes de realizar la recuperación de parcelas seleccionadas verificar que no haya parcelas con prospecciones activas
			boolean canSync = true;
			try {
				// Plots with measured = -1 block the sync, and their names go into the dialog;
				// plots "A" and "B" give " - A\n - B\n", which trims to "- A\n - B".
				List<Entity> measuringPlots = new Select().from(Plot.class).where("measured = -1").execute(ApplicationBase.getDataContext().plotSet);
				if (measuringPlots != null && measuringPlots.size() > 0) {
					// Combinar nombres de parcelas ...
					String plotNames = "";
					for (Entity e : measuringPlots) {
						plotNames += (" - " + ((Plot) e).getName() + "\n");
					}
					// Mostrar diálogo informativo con la lista de parcelas
					showPendingPlotsDialog(plotNames.trim());
					// No seguir procesando la recuperación de datos
					canSync = false;
				}
			} catch (AdaFrameworkException afe) {
				// A query failure leaves canSync true, so the sync goes on without this check.
				afe.printStackTrace();
			}

			if (canSync) {
				if (DialogUtils.isNetworkAvailable(this)) {
					// A logged user of a device whose data is not recovered yet is checked as a
					// technician first (request code 4); Login follows.
					if (ApplicationBase.getCurrentUser().isLogged() && !ApplicationBase.getDatabaseRecovered()) {
						startActivityForResult(new Intent(this, RecoverUser.class), 4);
					} else {
						startLoginActivity();
					}
				} else {
					// With no network the sync stops after this alert.
					DialogUtils.showAlertRes(this, R.string.noConnDialog_title, R.string.noConnDialog_msg);
				}
			}
		}

	}

	/**
	 * Mostrar un diálogo con el listado de parcelas que aún se están prospectando.
	 * 
	 * @param plotNames nombres de las parcelas, uno por línea
	 */
	public void showPendingPlotsDialog(String plotNames) {
		// The plot list is appended directly after the resource message, with no separator added
		// here.
		AlertDialog.Builder builder = new AlertDialog.Builder(MainBase.this, DialogUtils.getAlertDialogThemeResource());
		builder.setTitle(R.string.alert_dialog_title_pending_unfinalized_measures);
		builder.setMessage(getString(R.string.alert_dialog_msg_pending_unfinalized_measures) + plotNames);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int which) {
				dialog.dismiss();   
			}
		});
		builder.create();
		builder.show();  
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
 
	    // Only request code 9999 is handled; a fully granted result restarts startSynchronization,
	    // and any denial just re-enables the buttons.
	    switch (requestCode) {
	    case 9999: {
	        boolean allPermissionsGranted = true;
	        // An empty grantResults array leaves allPermissionsGranted true.
	        for (int i=0; i < grantResults.length; i++) {
	        	if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
	        		allPermissionsGranted = false;
	        		break;
	        	}
	        }
	        
	        if ( allPermissionsGranted ) {
	        	startSynchronization();
	        	
	        } else {
	        	updateButtonStates();
	            syncInProgress = false;
	        }
	        return;
	    }
	    }
	}
	
	/**
	 * Each view is null-checked because onDestroy clears them.
	 */
	public void updateButtonStates() {
		if ( syncButton != null )
			syncButton.setEnabled( true );
        if ( startRouteButton != null )
        	startRouteButton.setEnabled( this.hasLoggedUserOrPlots() );
        if ( logoutButton != null )
        	logoutButton.setEnabled( true );
	}

	/**
	 * Start the Synchronize activity with the selected municipalities or entities.
	 * 
	 * @param values municipality names or entity values
	 * @param keys municipality codes or entity keys
	 * @param type determines if introduced values are info for municipalities or entities
	 */
	public void startSynchronizeActivity ( final ArrayList<String> values , final ArrayList<String> keys , final SyncTarget type ) {
		Intent intent = new Intent();
		// Until its data is recovered once, the device goes to the recovery screen (request code 3),
		// which leads on to Synchronize.
		intent.setClass ( MainBase.this, ApplicationBase.getDatabaseRecovered() ? Synchronize.class : RecoverDataBase.class);
		
		// Extras are written only when both values and type are non-null; keys are written as
		// given, even when null.
		if ( values != null && type != null ) {
			if ( type == SyncTarget.MUNICIPALITY) {
				intent.putStringArrayListExtra( "municipality_codes", keys );
				intent.putStringArrayListExtra( "municipality_names", values );
				
			} else if ( type == SyncTarget.ENTITY) {
				intent.putStringArrayListExtra( "entity_keys", keys );
				intent.putStringArrayListExtra( "entity_values", values );
			}
		}
		
		// The request code matches the class chosen above: 2 for Synchronize, 3 for
		// RecoverDataBase; only code 3 has a branch in onActivityResult.
		startActivityForResult(intent, ApplicationBase.getDatabaseRecovered() ? 2 : 3);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (!resumed) {
			resumed = true;
		}
		updateButtonStates();
		try {
			// Reset before recomputing, because checkPendingMeasures can only set the flag to
			// true.
			this.hasPendingChanges = false;
			
			checkPendingMeasures ();
		
			View pendingChangeView = findViewById ( R.id.new_measures_txt );
			
			if ( ! this.hasPendingChanges ) {
				// INVISIBLE rather than GONE keeps the label's space in the layout; if the query
				// throws, the label keeps its previous visibility.
				pendingChangeView.setVisibility( View.INVISIBLE );
				
			} else {
				pendingChangeView.setVisibility( View.VISIBLE );
			}
			
		} catch ( AdaFrameworkException afe ) {
			afe.printStackTrace();
		}
	}
	
	public void checkPendingMeasures (  ) throws AdaFrameworkException {
		// If any plot has measured = 1, measurements with negative swofi_id are looked up next; if
		// either list is empty, photos with negative swofi_id and photo_status 2 are checked, then
		// plots with negative swofi_id. For example, measured plots whose measurements all have
		// swofi_id >= 0, no matching photos and one plot with swofi_id -5 still give true.
		List<Entity> ents = new Select().from(Plot.class).where("measured = 1").execute(ApplicationBase.getDataContext().plotSet);
		if ( ents != null && ents.size() > 0 ) {
			ents = new Select().from(Measurement.class).where("swofi_id < 0").execute(ApplicationBase.getDataContext().measurementSet);
		}

		if ( ents == null || ents.size() <= 0 ) {
			List<Entity> entities = new Select().from(MeasurementPhoto.class).where("(swofi_id < 0) AND (photo_status = 2)").execute(ApplicationBase.getDataContext().measurementPhotoSet);
			if ( (entities == null || entities.isEmpty()) ) {
				entities = new Select().from(Plot.class).where("swofi_id < 0").execute(ApplicationBase.getDataContext().plotSet);
				if ( entities == null || entities.isEmpty() )
					return;
			}
		}
		// Reached only when one of the queries above returned rows; the method never sets the flag
		// to false.
		this.hasPendingChanges = true;
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent intent) {
		super.onActivityResult( requestCode, resultCode, intent );

		// Result is from Login activity
		if ( requestCode == 0 ) {
			if ( resultCode == RESULT_OK ) {

				ArrayList<String> keys = null;
				ArrayList<String> values = null;
				SyncTarget syncTarget = null;
				
				// Keys and values are copied into new lists; if their sizes differ, both are
				// dropped. With a keys extra but no values extra, the target is set but the lists
				// stay null.
				if ( intent.hasExtra( "entitykeys" ) ) {
					if ( intent.hasExtra( "entityvalues" ) ) {
						keys = new ArrayList<String>();
						keys.addAll( intent.getStringArrayListExtra( "entitykeys" ) );
						values = new ArrayList<String>();
						values.addAll( intent.getStringArrayListExtra( "entityvalues" ) );
						if ( keys.size() != values.size() ) {
							keys = null;
							values = null;
						}
					}
					syncTarget = MainBase.SyncTarget.ENTITY;
					
				} else if ( intent.hasExtra( "municipalitycodes" ) ) {
					if ( intent.hasExtra( "municipalitynames" ) ) {
						keys = new ArrayList<String>();
						keys.addAll( intent.getStringArrayListExtra( "municipalitycodes" ) );
						values = new ArrayList<String>();
						values.addAll( intent.getStringArrayListExtra( "municipalitynames" ) );
						if ( keys.size() != values.size() ) {
							keys = null;
							values = null;
						}
					}
					syncTarget = MainBase.SyncTarget.MUNICIPALITY;
				}
				
				updateLoginViews();
				
				// Without usable values, for example 2 keys against 3 values, the fallback opens
				// the next screen with empty municipality lists.
				if ( values != null && ! values.isEmpty() ) {
					this.startSynchronizeActivity( values , keys , syncTarget );
					
				} else {
					this.startSynchronizeActivity( new ArrayList<String>( ) , new ArrayList<String>( ) , SyncTarget.MUNICIPALITY );
				}
			} else if ( resultCode == 1 ) {

				// The numeric result codes come from string resources parsed with Integer.valueOf;
				// a missing result extra reads as 0.
				int returnedValue = intent.getIntExtra(this.getString(R.string.constant_login_result), 0);
				int RESULT_REGISTER = Integer.valueOf(this.getBaseContext().getString(R.string.constant_login_result_register));
				int RESULT_FREE = Integer.valueOf(this.getBaseContext().getString(R.string.constant_login_result_free));
				int RESULT_INACTIVE = Integer.valueOf(this.getBaseContext().getString(R.string.constant_login_result_inactive));
				int RESULT_UPDATE = Integer.valueOf(this.getBaseContext().getString(R.string.constant_login_result_update));
				int RESULT_NO_CONNECTION = Integer.valueOf(this.getBaseContext().getString(R.string.constant_login_result_no_connection));
				int RESULT_HARVEST_FINISHED = Integer.valueOf(this.getBaseContext().getString(R.string.constant_login_result_harvest_finished));
				int RESULT_USER_UNAUTHORIZED = Integer.valueOf(this.getBaseContext().getString(R.string.constant_login_result_user_unauthorized));

				// The register flow reuses request code 0, so its result comes back through this
				// same branch.
				if ( returnedValue == RESULT_REGISTER ) {
					Intent registerIntent = new Intent();
					registerIntent.setClass ( this , Login.class );
					registerIntent.putExtra("action", "register");
					startActivityForResult(registerIntent, 0);

				} else {
			
					int titleResId;
					int messageResId;
					
					if ( returnedValue == RESULT_FREE ) {
			        	titleResId = R.string.login_free_title;
			        	messageResId = R.string.login_free_msg;
			        	
					} else if ( returnedValue == RESULT_INACTIVE ) {
			        	titleResId = R.string.login_inactive_title;
			        	messageResId = R.string.login_inactive_msg;
			        	
					} else if ( returnedValue == RESULT_UPDATE ) {
						AlertDialog.Builder dialog = new AlertDialog.Builder(MainBase.this, DialogUtils.getAlertDialogThemeResource());
						dialog.setTitle(R.string.login_update_title);
						dialog.setMessage(R.string.login_update_msg);
						dialog.setPositiveButton(android.R.string.yes, new UpdateAppListener(this));
						dialog.setNegativeButton(android.R.string.no, new DismissListener(this));
						dialog.create();
						dialog.show();
						// The update prompt builds its own yes/no dialog and returns here instead
						// of reaching showAlertRes below.
						return;
						
					} else if ( returnedValue == RESULT_NO_CONNECTION ) {
			        	titleResId = R.string.login_noconnection_title;
			        	messageResId = R.string.login_noconnection_msg;
			        	
					} else if ( returnedValue == RESULT_HARVEST_FINISHED) {
						titleResId = R.string.login_harvest_finished_title;
						messageResId = R.string.login_harvest_finished_msg;
						
					} else if ( returnedValue == RESULT_USER_UNAUTHORIZED) {
						titleResId = R.string.login_user_unauthorized_title;
						messageResId = R.string.login_user_unauthorized_msg;
						
					} else {
						// An unrecognised result value shows nothing.
						return;
					}
					
					DialogUtils.showAlertRes(this, titleResId, messageResId);				
				}

			} else if ( resultCode == RESULT_CANCELED ) {
				// On cancel the intent can be null, so it is checked before reading the result
				// extra; results other than the two below are ignored.
				if ( intent != null && intent.hasExtra( this.getString(R.string.constant_login_result))) {

					int returnedValue = intent.getIntExtra(this.getString(R.string.constant_login_result), 0);
			    	int PASSWORD_NO_OK = Integer.valueOf(this.getBaseContext().getString(R.string.constant_login_password_no_ok));
			    	int USER_IVNALID = Integer.valueOf(this.getBaseContext().getString(R.string.constant_login_user_invalid));

			    	if ( returnedValue == PASSWORD_NO_OK ) {

						updateLoginViews();

						AlertDialog.Builder dialog = new AlertDialog.Builder(MainBase.this, DialogUtils.getAlertDialogThemeResource());
						dialog.setTitle(R.string.login_bad_credentials_title);
						dialog.setMessage(R.string.login_bad_credentials_msg);
						dialog.setPositiveButton(android.R.string.yes, new MainActivateListener(this));
						dialog.create();
						dialog.show();
			    		
			    	} else if ( returnedValue == USER_IVNALID ) {
			    		Toast.makeText(getBaseContext(), getString(R.string.login_invalid_user), Toast.LENGTH_LONG).show();
			    	}
				}
			}
			
		} 

		else if ( requestCode == 3 ) {
			// After a recovery, the municipality extras take priority when both sets are present.
			if ( resultCode == RESULT_OK ) {
				
				SyncTarget syncTarget = null;
				ArrayList<String> keys = null;
				ArrayList<String> values = null;
				
				if (    intent != null ) {
					if (    intent.hasExtra( "municipality_codes" )
							&& intent.hasExtra( "municipality_names" ))
					{
						syncTarget = SyncTarget.MUNICIPALITY;
						keys = intent.getStringArrayListExtra( "municipality_codes" );
						values = intent.getStringArrayListExtra( "municipality_names" );
										
					} else if (    intent.hasExtra( "entity_keys" )
							&& intent.hasExtra( "entity_values" ))
					{
						syncTarget = SyncTarget.ENTITY;
						keys = intent.getStringArrayListExtra( "entity_keys" );
						values = intent.getStringArrayListExtra( "entity_values" );
					}
				}
				
				// commit writes the flag synchronously, so it is stored before
				// startSynchronizeActivity runs.
				SharedPreferences.Editor editor = ApplicationBase.preferences.edit();
				editor.putBoolean("data_base_recovered" , true );
				editor.commit();
				
				// If the result carried neither set of extras, values and type stay null and the
				// next screen opens without selection extras.
				startSynchronizeActivity( values , keys , syncTarget );
				
			} else if ( intent != null && intent.getBooleanExtra( "result_logged_user_not_owner", false ) ) {
				// The logged user is not the owner: clear the credentials
				ApplicationBase.clearCredentials();
				updateLoginViews ();
			}
		} 

		else if ( requestCode == 4 ) {
			// A successful technician check continues to Login.
			if ( resultCode == RESULT_OK ) {
				startLoginActivity();

			} else if ( resultCode > 0 ) {
				DialogUtils.showCustomDialog(this, getString(R.string.warning_title),
						getString(R.string.recover_user_error_message), null, null, null,
						getString(R.string.dialog_ok), null, null, false, null, null, null);
			}
		}
	}
	
	/**
	 * The full login appears in a toast only when the label text is ellipsized.
	 */
	public void displayUserName( View v ) {
		if ( DialogUtils.isEllipsized( userLoggedText ) )
			DialogUtils.showToast(this, ApplicationBase.getCurrentUser().getLogin(), Integer.valueOf(Toast.LENGTH_SHORT));
	}
	
	/**
	 * When a user is logged in, the start-route button is enabled without a plot check; otherwise
	 * it depends on hasLoggedUserOrPlots.
	 */
	public void updateLoginViews (  ) {
		if ( ApplicationBase.getCurrentUser() != null && ApplicationBase.getCurrentUser().isLogged() ) {
	        if (userLoggedText != null)
	        	userLoggedText.setText(ApplicationBase.getCurrentUser().getLogin());
	        if (userLoggedContainer != null)
	        	userLoggedContainer.setVisibility(View.VISIBLE);
	        if (logoutButton != null)
	        	logoutButton.setVisibility(View.VISIBLE);
	        if (startRouteButton != null)
	        	startRouteButton.setEnabled(true);
	        
		} else {
			if (userLoggedContainer != null)
				userLoggedContainer.setVisibility(View.INVISIBLE);
			if (logoutButton != null)
				logoutButton.setVisibility(View.INVISIBLE);
			if (startRouteButton != null)
				startRouteButton.setEnabled( this.hasLoggedUserOrPlots() );
		}
	}
	
	public void startLoginActivity (  ) {
		Intent loginIntent = new Intent();
		loginIntent.setClass ( this , Login.class );
		// A user who is already logged in is sent with action "check"; otherwise no action extra
		// is added.
		if ( ApplicationBase.getCurrentUser().isLogged() ) {
			loginIntent.putExtra("action", "check");
		}
		loginIntent.putExtra("pendingchanges", this.hasPendingChanges);
		startActivityForResult(loginIntent, 0);		
	}
  

}
