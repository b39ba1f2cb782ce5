/*
 * Runs a login screen in one of three modes, chosen by the "action" intent extra: a login form, a
 * device-registration form, or an immediate background check of stored credentials. Every mode
 * ends in startLogin, which stops if there is no network or if pending local changes belong to
 * another user, and otherwise starts LoginTask. LoginTask posts the shared device object to the
 * configured login URL, with the user's credentials as HTTP Basic auth, and maps the response or
 * the failure to an integer result code. onPostExecute turns that code into an activity result
 * with extras and then finishes the screen.
 */
package com.sylerio.plaguemanagement;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import app.ui.DialogUtils;
import app.ui.FinishOnCancelListener;

import com.sylerio.plaguemanagement.model.entities.Device;
import com.sylerio.plaguemanagement.model.entities.Plague;
import com.sylerio.plaguemanagement.model.entities.User;
import com.sylerio.plaguemanagement.xarxaficat.R;
import com.rennera.ada.Entity;
import com.rennera.ada.exceptions.AdaFrameworkException;
import com.rennera.ada.q.Select;
import com.rennera.ada.validators.ValidationResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.springframework.http.HttpBasicAuthentication;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

public abstract class LoginBase extends Dialog {
  
    /**
     * Boxed flag that onCreate resets to false; in login-form mode it follows the remember
     * checkbox, and when true a successful login marks the user as logged and saves the
     * credentials.
     */
    public Boolean rememberLogin;
    /** Action to do: check, register or empty for login form **/
    public String action;
    /** Flag that indicates that there are changes pending to sync and we shall ask for confirmation if user is different **/
    public boolean pendingChanges = false;
    /** True to show progress at check login **/
    public boolean progressEnabled = true;
    /** Progress bar for background check login **/
    public ProgressBar progressBar;
    /** Progress dialog for showing login process **/
    public ProgressDialog progressDialog;
    
    /**
     * Taken from ApplicationBase in onCreate and filled from the form in login mode; its login and
     * password become the Basic auth header of the login request.
     */
    public User user;
    /**
     * Sent as the JSON request body, then replaced by the server's response body in
     * handleLoginResponse, so the entities and municipalities read in onPostExecute come from the
     * server reply.
     */
    public Device device;

    /**
     * Constructor.
     */
    public LoginBase() {
        super();
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        // Sets a cancelled result before the default back handling, so the caller sees a
        // cancellation.
        setResult(Activity.RESULT_CANCELED, intent);
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle icicle){
        
        super.onCreate(icicle);
 
        user = ApplicationBase.getCurrentUser();
        pendingChanges = false;
        
        // Create device object
        device = new Device();
        // The device carries this identifier and the package version code to the server.
        device.setDeviceId(ApplicationBase.getDeviceIdentifier());
        rememberLogin = false;
        try {
            PackageInfo pinfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            device.setAppVersion(pinfo.versionCode);
        }
        catch (Exception ex) {
            // If the package info lookup throws, version 0 is sent and setup continues.
            device.setAppVersion(0);
        }
  
        // check extras
        action = null;
 
        // extract action and pending changes
        if (getIntent().getExtras() != null) {
            // A null action selects the login form; "check" and "register" select the other two
            // modes.
            action = (String) getIntent().getExtras().get("action");
            if (getIntent().hasExtra("pendingchanges")) {
                // The cast expects a Boolean extra; when it is true, startLogin compares the owner
                // of stored plague records with the current user before logging in.
                pendingChanges = (Boolean) getIntent().getExtras().get("pendingchanges");
            }
        }
        
        
       // Set data binding
        if (action != null) {
            // Check credentials
            if ("check".equals(action)) {
                // Check mode shows no form: the credentials the current user already holds are
                // verified at once.
                setContentView(R.layout.check);
                setTitle(R.string.sync_title);
                // Disable progress dialog
                progressEnabled = false;
                // Controls
                progressBar = (ProgressBar) findViewById(R.id.check_progress_bar);
                // The progress bar is optional in the layout; with progressEnabled false,
                // showLoginProgress never opens the progress dialog in this mode.
                if (progressBar != null) {
                    progressBar.setIndeterminate(true);
                }
                
                startLogin();
                
            } 
            // Register device
            else if ("register".equals(action)) {
                setContentView(R.layout.register);
                View btnOk = findViewById(R.id.ok);
                if (btnOk != null) {
                    btnOk.setOnClickListener(
                        new View.OnClickListener() {
                            public void onClick(View v) {
                                // Binds and validates the device name, then logs in with the
                                // current user's credentials.
                                AdaDatabindRegisterCommand(v);
                            }
                        });
                }
                setTitle(R.string.register_title);
                // Autogenerate values for name device
                EditText name =  (EditText) findViewById(R.id.DeviceName);
                String manufacturer = android.os.Build.MANUFACTURER;
                String model = android.os.Build.MODEL;
                // Suggests a device name; with manufacturer "acme" and model "acme X1" the name is
                // "acme X1", and with model "X1" it becomes "ACME X1".
                if (model.startsWith(manufacturer)) {
                    name.setText(model);
                } else {
                    name.setText(manufacturer.toUpperCase() + " " + model); 
                }
                // Selecting the text lets the user's first keystroke replace the suggestion.
                name.selectAll();
            }
        } else {        
            setContentView(R.layout.login);
            View btnOk = findViewById(R.id.ok);
            if (btnOk != null) {
                btnOk.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            // Binds and validates login and password, then starts the login.
                            AdaDatabindCommand(v);
                        }
                    });
            }
            // These views exist in the login layout and are hidden there; if either were missing,
            // this call would throw.
            findViewById(R.id.dialog_title).setVisibility(View.GONE);
            findViewById(R.id.detail_titleDivider).setVisibility(View.GONE);
            
            CheckBox chbox = (CheckBox) findViewById(R.id.checkbox_login_remember);
            chbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                        boolean isChecked) {
                    rememberLogin = isChecked;
                }
                
            });
            // The value is read once here so that a checkbox already checked counts even if the
            // user never toggles it.
            rememberLogin = chbox.isChecked();
            
        }
    }

    ///////////////////////////////////////////////////////////////////////
    //
    // Login process handling
    //
    ///////////////////////////////////////////////////////////////////////
    
    public static void showLoginProgress(LoginBase login, boolean show) {
        // Static helper that takes the screen as a parameter. It opens a cancelable dialog only
        // when progress is enabled and show is true; every other call dismisses the dialog if one
        // is showing, so a hide in check mode does nothing.
        if (login.progressEnabled && show) {
            // Show login progress
            login.progressDialog = app.ui.DialogUtils.showProgressDialog(
                    login, 
                    null, 
                    login.getString(R.string.dialog_msg_logging), 
                    true, 
                    true);
            
            // Configure progress dialog cancellation
            if (login.progressDialog != null) {
                // The dialog can be cancelled with back but not by touching outside it; cancelling
                // hands the screen to FinishOnCancelListener.
                login.progressDialog.setCanceledOnTouchOutside(false);
                login.progressDialog.setOnCancelListener(new FinishOnCancelListener(login));
            }
            
        } else {    
            // Hide progress
            if (login.progressDialog != null && login.progressDialog.isShowing()) {
               login. progressDialog.dismiss();
            }
        }
    }

    /**
     * Entry point for all three modes, called on the UI thread because it may show alerts and
     * start an AsyncTask.
     */
    public final void startLogin() {
        if (DialogUtils.isNetworkAvailable(this)) {
            
            boolean differentUser = false;
            
            // Only the first plague record's user name is compared. If the query throws, plagues
            // stays null, differentUser stays false and the login goes ahead.
            if (pendingChanges) {
                List<Entity> plagues = null;
                try {
                    plagues = new Select().from(Plague.class).execute(ApplicationBase.getDataContext().plagueSet);
                } catch (AdaFrameworkException e) {
                    e.printStackTrace();
                }
                String plagueUser = null;
                if (plagues != null && plagues.size() > 0) {
                   plagueUser = ((Plague) plagues.get(0)).getUserName();
                   // A null owner counts as a different user; for example, a first record owned by
                   // "userA" while "userB" logs in shows the alert and no request is made.
                   differentUser = plagueUser == null || plagueUser.compareTo(user.getLogin()) != 0;
                }
                if (differentUser) {
                    DialogUtils.showAlert(
                            this, 
                            getString(R.string.alert_dialog_title_info), 
                            String.format(getString(R.string.alert_dialog_msg_login_different_from_changes), plagueUser));
                    // Returns with the screen still open, so the user can enter other credentials.
                    return;
                }
            } 
            
            // Start background process to check user credentials
            new LoginTask().execute();
            
            
        } else {
            // With no network no task starts, and only an alert is shown.
            DialogUtils.showAlertRes(this, R.string.noConnDialog_title, R.string.noConnDialog_msg);
        }
    }
        
    ///////////////////////////////////////////////////////////////////////
    //
    // Tasks
    //
    ///////////////////////////////////////////////////////////////////////
    
    public class LoginTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground.
            showLoginProgress(LoginBase.this, true);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            
            try {
                try {
                    // Basic auth is built from the user's login and password, and the device
                    // travels as the JSON body.
                    HttpBasicAuthentication authHeader = new HttpBasicAuthentication(user.getLogin(), user.getPassword());
                    HttpHeaders requestHeaders = new HttpHeaders();
                    requestHeaders.setAuthorization(authHeader);
                    requestHeaders.setAccept(Collections
                            .<MediaType> singletonList(MediaType.APPLICATION_JSON));
                    requestHeaders.setContentType(MediaType.APPLICATION_JSON);
                    HttpEntity<Device> requestEntity = new HttpEntity<Device>(device, requestHeaders);
                    RestTemplate restTemplate = new RestTemplate();
                    // Adds the converter shared through DialogUtils to the template's default
                    // converters.
                    restTemplate.getMessageConverters().add(app.ui.DialogUtils.jsonConverter);
                    ResponseEntity<Device> responseEntity = null;
                    // The URL joins three string resources; the POST response body is read as a
                    // Device.
                    responseEntity = restTemplate.exchange(
                            getString(R.string.config_url_server)
                              + getString(R.string.config_url_service_api)
                              + getString(R.string.config_url_service_login), 
                            HttpMethod.POST, requestEntity, Device.class);
    
                    // Runs on the background thread and replaces the device field with the
                    // response body.
                    return handleLoginResponse(responseEntity);
                    
                } catch (ResourceAccessException e) {
                    e.printStackTrace();
                    // The inner try maps connection failures to the no-connection code; result
                    // codes are stored as numeric strings in resources and parsed here.
                    return Integer.parseInt(getBaseContext().getString(R.string.constant_login_result_no_connection));
                }
            }
            catch (HttpClientErrorException e) {
                e.printStackTrace();
                // Only 401 maps to the denied code; other client errors and any other exception
                // fall through to a null result.
                if(e.getStatusCode() == HttpStatus.UNAUTHORIZED) {
                    return Integer.parseInt(getBaseContext().getString(R.string.constant_login_result_no_ok));
               } 
            }
            catch (Exception e) {
                e.printStackTrace();
            }
               
            // Null stands for an unclassified error, which onPostExecute reports as the
            // other-error code.
            return null;
        }
        
        @Override
        protected void onPostExecute(Integer result) {
            showLoginProgress(LoginBase.this, false);
            
            if (isCancelled()) {
                LoginBase.this.setResult(RESULT_CANCELED);
                LoginBase.this.finish();
            }
            
            // Show final result
            if (result == null) {
                //* Check credentials: ERROR */
                Toast.makeText(getBaseContext(), getString(R.string.login_error), Toast.LENGTH_LONG).show();
                // Null result: shows a toast and returns RESULT_CANCELED with the other-error code
                // under the constant_login_result key.
                Intent intent = new Intent();
                intent.putExtra(
                        getString(R.string.constant_login_result), 
                        Integer.parseInt(getBaseContext().getString(R.string.constant_login_service_other_error))
                );
                setResult(RESULT_CANCELED, intent);
            } else {
                
                // The four codes are parsed from resources on each call, and the boxed result is
                // unboxed for the == checks below.
                int LOGIN_NO_OK = (Integer) Integer.parseInt(getBaseContext().getString(R.string.constant_login_result_no_ok));
                int LOGIN_OK = (Integer) Integer.parseInt(getBaseContext().getString(R.string.constant_login_result_ok));
                int LOGIN_PASSWORD_NO_OK = (Integer) Integer.parseInt(getBaseContext().getString(R.string.constant_login_password_no_ok));
                int LOGIN_USER_INVALID = (Integer) Integer.parseInt(getBaseContext().getString(R.string.constant_login_user_invalid));
                
                if (result == LOGIN_NO_OK) {
                    /* Check credentials: NOK */
                    boolean wasLoggedIn = user.isLogged();
                    // When the login is denied the user is marked logged out and the saved
                    // credentials are cleared. A user who was not logged in before gets the denied
                    // code and a toast; one who was gets the password-not-ok code and no toast.
                    user.setLogged(false);
                    ApplicationBase.clearCredentials();
                    Intent intent = new Intent();
                    if (!wasLoggedIn) {
                        intent.putExtra(getString(R.string.constant_login_result), LOGIN_NO_OK);
                        Toast.makeText(getBaseContext(), getString(R.string.login_denied), Toast.LENGTH_LONG).show();
                    } else {
                        intent.putExtra(getString(R.string.constant_login_result), LOGIN_PASSWORD_NO_OK);
                    }
                    setResult(RESULT_CANCELED, intent);
                } else  if (result == LOGIN_OK){
                    /* Check credentials: OK */
                    if (rememberLogin) {
                        // Only with remember checked does a successful login persist the
                        // credentials and mark the user as logged.
                        user.setLogged(true);
                        ApplicationBase.saveCredentials(user.getLogin(), user.getPassword());
                    }
                    Intent intent = new Intent();
                    // Retrieve entities
                    ArrayList<String> entityNames = null;
                    ArrayList<String> entityDescriptions = null;
                    if (device.getEntities() != null) {
                        HashMap<String, String> entities = device.getEntities();
                        // Keys and values come from the same HashMap, whose keySet and values
                        // iterate in matching order, so index i pairs a name with its description.
                        entityNames = new ArrayList(entities.keySet());
                        entityDescriptions = new ArrayList(entities.values());
                    }
                    // Retrieve municipalities
                    ArrayList<String> locationCpds = null;
                    ArrayList<String> locationNames = null;
                    // Municipality codes and names are passed on only when both exist and have
                    // equal sizes; otherwise both stay null and neither extra is added.
                    if (device.getMunicipalityCodes() != null && 
                            device.getMunicipalityNames() != null && 
                            device.getMunicipalityCodes().size() == device.getMunicipalityNames().size()) {
                        locationCpds = new ArrayList(device.getMunicipalityCodes());
                        locationNames = new ArrayList(device.getMunicipalityNames());
                    }
                    if (entityNames != null) {
                        intent.putStringArrayListExtra("entitykeys", entityNames);
                        intent.putStringArrayListExtra("entityvalues", entityDescriptions);
                    }
                    if (locationCpds != null) {
                        intent.putStringArrayListExtra("municipalitycodes", locationCpds);
                        intent.putStringArrayListExtra("municipalitynames", locationNames);
                    }
                    // RESULT_OK is set before the synchronization data is created, and that call
                    // may receive null lists when the server sent none.
                    setResult(RESULT_OK, intent);
                    // Create sync data and finish
                    ApplicationBase.getDataContext().createSynchronizationData(
                            ApplicationBase.getCurrentUser().getLogin(), 
                            locationNames, 
                            locationCpds, 
                            entityNames, 
                            entityDescriptions);
                } else {
                    /* Check credentials: ERROR */
                    Intent intent = new Intent();
                    // Any other code, such as inactive or no-connection, is passed through
                    // unchanged with RESULT_FIRST_USER.
                    intent.putExtra(getString(R.string.constant_login_result), result);
                    setResult(RESULT_FIRST_USER, intent);
                }
            }
            // Every path through onPostExecute ends by finishing the screen.
            LoginBase.this.finish();
        }
    }

    /**
     * Stores the response body in device first. A 302 FOUND status returns the inactive code
     * whatever the body holds; any other status returns the result the server set in the body.
     */
    public int handleLoginResponse(ResponseEntity<Device> result) {
        device = result.getBody();
        if (result.getStatusCode() == HttpStatus.FOUND) {
        	return (Integer) Integer.parseInt(this.getBaseContext().getString(R.string.constant_login_result_inactive));
        }
        return device.getResult();
    }

    ///////////////////////////////////////////////////////////////////////
    //
    // Data binding
    //
    ///////////////////////////////////////////////////////////////////////
    
    /**
     * Data binding for login view
    */
    public void AdaDatabindCommand(android.view.View theView) { 
        // Ada bind copies the form fields into user; login and password are then trimmed.
        // Validation messages are joined one per line into a toast, and any exception is shown as
        // a toast too.
        try { 
            // Load form data to datasource 
            user.bind(this, 2);
            user.setLogin(user.getLogin().trim());
            user.setPassword(user.getPassword().trim());
            
            // Validate form introduced data. 
            if (!user.validate(this)) {
                // If entered data is not valid.
                // Notify the user. 
                List<ValidationResult> results = user.getValidationResult();
                String messageValidationResult = new String();
                for (ValidationResult item : results) {
                    messageValidationResult += item.getMessage() + "\n";
                }
                Toast.makeText(this, messageValidationResult, Toast.LENGTH_LONG).show();
            } else { 
                // Proceed to continue application, secure data 
                // is available.
                startLogin();
            } 
        } 
        catch(Exception e) { 
            e.printStackTrace();
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
        } 
    }
    
    /**
     * Data binding for register view
    */ 
    public void AdaDatabindRegisterCommand(android.view.View theView) { 
        try { 
            // Load form data to dto 
            device.bind(this, 2);
            device.setName(device.getName().trim());
            
            // Validate form introduced data. 
            if (!device.validate(this)) {
                // If entered data is not valid.
                // Notify the user. 
                List<ValidationResult> results = device.getValidationResult();
                String messageValidationResult = new String();
                for (ValidationResult item : results) {
                    messageValidationResult += item.getMessage() + "\n";
                }
                Toast.makeText(this, messageValidationResult, Toast.LENGTH_LONG).show();
            } else { 
                // Proceed to continue application, secure data 
                // is available.
                startLogin();
            }
        } 
        catch(Exception e) { 
            e.printStackTrace();
        }
    }

}
