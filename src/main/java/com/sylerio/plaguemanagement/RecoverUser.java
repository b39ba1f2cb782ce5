/*
 * Screen that binds to SynchronizeService and makes sure the current user exists as a technician
 * on the server. CheckTechnicianTask posts the login and atria id to a check endpoint. If the
 * returned id shows no technician, it posts them again with the password to a create endpoint. The
 * outcome becomes the screen result, after which the screen unbinds and finishes. Request headers
 * and the base server URL are built lazily and cached on the screen.
 */
package com.sylerio.plaguemanagement;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.ui.DialogUtils;
import app.ui.RecoverUserServiceConnection;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.sylerio.plaguemanagement.services.SynchronizeService;
import com.sylerio.plaguemanagement.xarxaficat.R;

import java.lang.ref.WeakReference;
import java.util.Collections;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class RecoverUser extends Dialog {
	/**
	 * Whether a binding is held; unbindAndFinish only unbinds while this is true.
	 */
	public boolean bound = false;
	/**
	 * Cached by getHeaders and null until its first call; serverUrl is cached the same way by
	 * getServerUrl.
	 */
	public HttpHeaders headers;
	public String serverUrl;
	public ProgressBar progressBar;

	// Connection to service
	public ServiceConnection connection;
	public SynchronizeService service;

	/**
	 * Exceptions from unbinding or finishing are printed and not rethrown.
	 */
	public void unbindAndFinish() {
		try {
			if (bound) {
				if (connection != null)
					unbindService(connection);
				bound = false;
			}
			final Window window = getWindow();
			if (window != null)
				window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.check);
		setTitle(R.string.recover_user_data_title);

		// Remove dialog title.
		findViewById(R.id.dialog_title).setVisibility(View.GONE);
		findViewById(R.id.detail_titleDivider).setVisibility(View.GONE);

		progressBar = (ProgressBar) findViewById(R.id.check_progress_bar);
		if (progressBar != null)
			progressBar.setIndeterminate(true);
		TextView textView = (TextView) findViewById(R.id.check_message);
		if (textView != null)
			textView.setText(R.string.dialog_msg_recovering_user_data);

		ApplicationBase app = (Application) getApplication();
		if (app != null)
			app.ensureNotificationChannelId();

		// Binds only when no service has been received yet. The extras pass this class name and
		// the notification texts.
		if (service == null) {
			connection = new RecoverUserServiceConnection(this);

			if (!bound) {
				// La aplicación no está enlazada al servicio, lanzamos el enlace
				Intent intent = new Intent(this, SynchronizeService.class);
				intent.putExtra("activity_class", RecoverUser.class.getCanonicalName());
				intent.putExtra("notification_title", getString(R.string.synchronize_notification_title));
				intent.putExtra("notification_message", getString(R.string.synchronize_notification_message));

				// On failure the connection is unbound anyway and discarded, so unbindAndFinish
				// has nothing left to unbind.
				if (!bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
					// Something went wrong
					unbindService(connection);
					bound = false;
					connection = null;
				}
			}
		}
	}

	/**
	 * Obtiene las cabeceras necesarias para enviar un POST con formato json.
	 */
	public HttpHeaders getHeaders() {
		// Built on the first call, and the same object is returned afterwards, so both task
		// requests share it.
		if (headers == null) {
			headers = new HttpHeaders();
			headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
			headers.setContentType(MediaType.APPLICATION_JSON);
		}
		return headers;
	}

	public String getServerUrl() {
		// Joins the server and API path resources once. Callers append endpoint paths, giving base
		// + technicians + "/" + check or create.
		if (serverUrl == null)
			serverUrl = getString(R.string.config_url_server) + getString(R.string.config_url_service_api);

		return serverUrl;
	}

	/**
	 * JSON body with atriaId and userName, sent to the check endpoint.
	 */
	public static class UserRequest {
		@JsonProperty("atriaId")
		public Long atriaId;
		@JsonProperty("userName")
		public String userName;

		public Long getAtriaId() {
			return atriaId;
		}

		public String getUserName() {
			return userName;
		}
	}

	/**
	 * Adds the password field; only the create request uses it.
	 */
	public static class UserPasswordRequest extends UserRequest {
		@JsonProperty("password")
		public String password;

		public String getPassword() {
			return password;
		}
	}

	/**
	 * Comprueba si el técnico tiene parte. Si no la tiene lo crea.
	 */
	public static class CheckTechnicianTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Held weakly so the task does not keep a closed screen alive; once it is cleared, no
		 * request is made and no result is set.
		 */
		public WeakReference<RecoverUser> activityRef;

		public CheckTechnicianTask(RecoverUser activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void onPreExecute() {
		}

		@Override
		public Boolean doInBackground(Void... params) {
			// Stays false when the screen is gone or the create step fails.
			Boolean success = false;
			RecoverUser activity = activityRef.get();
			if (activity != null) {
				// Stays null when the check request fails
				Boolean exists = null;
				try {
					UserRequest request = new UserRequest();
					request.userName = ApplicationBase.getCurrentUser().getLogin();
					request.atriaId = ApplicationBase.getDataContext().getUserAtriaId();

					HttpEntity<UserRequest> entity = new HttpEntity<>(request, activity.getHeaders());

					RestTemplate restTemplate = new RestTemplate();
					restTemplate.getMessageConverters().add(DialogUtils.jsonConverter);
					ResponseEntity<Long> responseEntity =
							restTemplate.exchange(activity.getServerUrl() + activity.getString(R.string.config_url_service_technicians) + "/" + activity.getString(R.string.config_url_service_check_technician),
							                      HttpMethod.POST,
							                      entity,
							                      Long.class);

					// Any non-200 status leaves exists null, the same as a failed request. A body
					// of 42 gives exists=true, while -1 or an empty body gives false.
					if (responseEntity.getStatusCode() == HttpStatus.OK) {
						Long id = responseEntity.getBody();
						exists = (id != null && id != -1);
					}

				} catch (RestClientException | HttpMessageNotReadableException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

				// A failed check returns false without trying to create; a found technician
				// returns true; none found leads to the create request.
				if (exists == null) {
					return false;
				} else if (exists) {
					return true;
				} else {
					try {
						UserPasswordRequest request = new UserPasswordRequest();
						request.userName = ApplicationBase.getCurrentUser().getLogin();
						request.atriaId = ApplicationBase.getDataContext().getUserAtriaId();
						request.password = ApplicationBase.getCurrentUser().getPassword();

						HttpEntity<UserPasswordRequest> entity = new HttpEntity<>(request, activity.getHeaders());

						RestTemplate restTemplate = new RestTemplate();
						restTemplate.getMessageConverters().add(DialogUtils.jsonConverter);
						ResponseEntity<Long> responseEntity =
								restTemplate.exchange(activity.getServerUrl() + activity.getString(R.string.config_url_service_technicians) + "/" + activity.getString(R.string.config_url_service_create_technician),
								                      HttpMethod.POST,
								                      entity,
								                      Long.class);

						if (responseEntity.getStatusCode() == HttpStatus.OK) {
							Long id = responseEntity.getBody();
							// Success requires a 200 response whose id is present and not -1.
							success = (id != null && id != -1);
						}

					} catch (RestClientException | HttpMessageNotReadableException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			return success;
		}

		@Override
		public void onPostExecute(Boolean result) {
			RecoverUser activity = activityRef.get();
			if (activity != null) {
				// A true result maps to RESULT_OK, and false or null to RESULT_FIRST_USER.
				activity.setResult(isCancelled() ? Activity.RESULT_CANCELED : (result != null && result ? Activity.RESULT_OK : Activity.RESULT_FIRST_USER));
				// The result is set before finishing so that it goes out with the closing screen.
				activity.unbindAndFinish();
			}
		}
	}
}
