/*
 * Screen that binds to SynchronizeService to recover data and shows indeterminate progress. It
 * becomes an error display with an enabled OK button when showError is called. onCreate starts the
 * binding through a RecoverDataServiceConnection. unbindAndFinish releases the binding, clears the
 * keep-screen-on flag and closes the screen. Back presses close the screen only after an error is
 * shown; while working they are just recorded.
 */
package com.sylerio.plaguemanagement;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.ui.RecoverDataClickListener;
import app.ui.RecoverDataServiceConnection;

import com.sylerio.plaguemanagement.services.SynchronizeService;
import com.sylerio.plaguemanagement.xarxaficat.R;

public class RecoverDataBase extends Dialog {
 /**
  * Whether a binding is held; unbindAndFinish unbinds only while this is true and then clears it.
  */
 public boolean bound = false;
 public boolean working = false;
 /**
  * Set when back is pressed during work with no error shown; the press itself is not handled here.
  */
 public boolean backPressedPending;
 /**
  * Once true, back presses close the screen normally; showError sets it and onCreate resets it.
  */
 public boolean errorShown;
 public TextView progressTitleView;
 public TextView progressMessageView;
 public ProgressBar progressBar;
 public Button okButton;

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
 public void onBackPressed() {
  // With neither an error shown nor work running, the press is dropped.
  if (errorShown) {
   super.onBackPressed();
  } else if (working)
   backPressedPending = true;
 }

 @Override
 public void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);

  setContentView(R.layout.synchronize);

  // Remove dialog title.
  findViewById(R.id.dialog_title).setVisibility(View.GONE);
  findViewById(R.id.detail_titleDivider).setVisibility(View.GONE);

  // Set layout attributes
  progressTitleView = (TextView) findViewById(R.id.loadText);
  progressMessageView = (TextView) findViewById(R.id.loadSubText);

  progressBar = (ProgressBar) findViewById(R.id.progressBar1);
  progressBar.setIndeterminate(true);

  okButton = (Button) findViewById(R.id.ok);
  okButton.setOnClickListener(new RecoverDataClickListener(this));

  // Both flags start false on every creation, so back is ignored until work starts or an error
  // appears.
  errorShown = false;

  backPressedPending = false;

  ApplicationBase app = (Application) getApplication();
  if (app != null)
   app.ensureNotificationChannelId();

  // Binds only when no service has been received and no binding is held. The extras pass the
  // service this class name and the notification title and message.
  if (service == null) {
   connection = new RecoverDataServiceConnection(this);

   if (!bound) {
    // La aplicación no está enlazada al servicio, lanzamos el enlace
    Intent intent = new Intent(this, SynchronizeService.class);
    intent.putExtra("activity_class", RecoverDataBase.class.getCanonicalName());
    intent.putExtra("notification_title", getString(R.string.synchronize_notification_title));
    intent.putExtra("notification_message", getString(R.string.synchronize_notification_message));

    // On failure the connection is unbound anyway and then discarded, so unbindAndFinish has
    // nothing left to unbind.
    if (!bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
     // Something went wrong
     unbindService(connection);
     bound = false;
     connection = null;
    }
   }
  }
 }

 @SuppressLint("RtlHardcoded")
 public void showError(String errorMessage, Intent data) {
  if (progressBar != null) {
   progressBar.setMax(1);
   progressBar.setProgress(1);
   progressBar.setVisibility(View.GONE);
  }

  if (progressTitleView != null) {
   progressTitleView.setText(errorMessage);
   progressTitleView.setTextColor(getResources().getColor(R.color.data_synchronize_error_color));
   progressTitleView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
  }

  if (progressMessageView != null) {
   progressMessageView.setVisibility(View.GONE);
  }

  if (data != null)
   setResult(Activity.RESULT_CANCELED, data);
  else
   setResult(Activity.RESULT_CANCELED);

  if (okButton != null)
   okButton.setEnabled(true);

  errorShown = true;
 }

 public ProgressBar getProgressBar() {
  return progressBar;
 }

 public TextView getProgressMessageView() {
  return progressMessageView;
 }

 public TextView getProgressTitleView() {
  return progressTitleView;
 }
}
