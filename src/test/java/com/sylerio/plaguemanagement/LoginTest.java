/*
 * Drives login as the user does. Main's sync button starts Login for a result, and the test builds
 * that Login from the recorded intent, fills the form or lets a stored login run, then waits for
 * it to finish. Its result is fed back into Main, whose next step is checked: starting
 * Synchronize, showing a dialog or starting registration. Before each test the database is marked
 * as recovered, so sync goes to Login rather than to the technician check.
 */
package com.sylerio.plaguemanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.io.BaseEncoding;
import com.sylerio.plaguemanagement.model.entities.Plot;
import com.sylerio.plaguemanagement.model.entities.SynchronizationData;
import com.sylerio.plaguemanagement.testing.StubServerRule;
import com.sylerio.plaguemanagement.xarxaficat.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Login, check and register against the stand-in server, run from Main as the user does. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/**
	 * The server is started for each test, and the last case of theOtherResultsReachMainsDialogs
	 * stops it.
	 */
	@Rule
	public StubServerRule stub = new StubServerRule();

	/** A device whose data was recovered: Main goes straight to Login and Synchronize. */
	@Before
	public void recovered() {
		// commit writes at once, so Main sees the flag when sync is tapped.
		ApplicationBase.preferences.edit().putBoolean("data_base_recovered", true).commit();
	}

	/** Taps Main's sync button and opens the Login that it starts. */
	private static Login openLogin(Main main) {
		main.syncButton.performClick();
		return open(main);
	}

	private static Login open(Main main) {
		// peek leaves the intent queued, so returnResult can take it later with getNext.
		ShadowActivity.IntentForResult started = shadowOf(main).peekNextStartedActivityForResult();
		assertEquals(Login.class.getName(), started.intent.getComponent().getClassName());
		return Robolectric.buildActivity(Login.class, started.intent).setup().get();
	}

	/** Waits for Login to finish and hands its result to Main. */
	private static void returnResult(Main main, Login login) {
		// Login answers after network work, so the wait polls until it calls finish.
		SyncRun.await(login::isFinishing);
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		// Main receives the result in onActivityResult, matched to the intent it started.
		shadowOf(main).receiveResult(started.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
	}

	private static void fillForm(Login login, String user, String password, boolean remember) {
		((EditText) login.findViewById(R.id.UserLogin)).setText(user);
		((EditText) login.findViewById(R.id.UserPassword)).setText(password);
		((CheckBox) login.findViewById(R.id.checkbox_login_remember)).setChecked(remember);
		login.findViewById(R.id.ok).performClick();
	}

	private static String latestDialogTitle() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return shadowOf(dialog).getTitle().toString();
	}

	/**
	 * ana logs in with the form; the Synchronize that Main then starts offers her two entities,
	 * and only the chosen entity's plots come down.
	 */
	@Test
	public void goodCredentialsLogInAndTheSyncDownloadsTheChosenEntity() {
		ApplicationBase.device.setDeviceId("tablet-0001 (Acme Field T1)");
		Main main = SyncRun.main();
		Login login = openLogin(main);

		fillForm(login, "ana", "ana-pass", true);
		returnResult(main, login);

		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		// With remember checked, the user name is stored in preferences as base64 of its bytes.
		assertEquals(BaseEncoding.base64().encode("ana".getBytes()), ApplicationBase.preferences.getString("user_name", null));
		SynchronizationData data = ApplicationBase.getDataContext().getCurrentSynchronizationData("ana");
		assertEquals(2, data.getMunicipalities().size());
		assertEquals(2, data.getEntityDataList().size());
		assertEquals("ana", main.userLoggedText.getText().toString());
		ShadowActivity.IntentForResult sync = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Synchronize.class.getName(), sync.intent.getComponent().getClassName());
		// Main starts Synchronize with request code 2.
		assertEquals(2, sync.requestCode);

		Synchronize synchronize = SyncRun.start(Synchronize.class, sync.intent);
		SyncRun.await(() -> synchronize.selectionDialog != null && synchronize.selectionDialog.isShowing());
		ListView entities = synchronize.selectionDialog.findViewById(R.id.elements_list);
		List<String> names = new ArrayList<>();
		View chosen = null;
		// Only rows the ListView has laid out are child views, and here both entities are.
		for (int i = 0; i < entities.getChildCount(); i++) {
			String name = ((TextView) entities.getChildAt(i).findViewById(R.id.list_row_name)).getText().toString();
			names.add(name);
			if (name.equals("Cooperativa del Ebro")) chosen = entities.getChildAt(i);
		}
		assertEquals(Arrays.asList("ATRIA Valle Medio", "Cooperativa del Ebro"), names);
		// Choosing one row and confirming brings down only that entity's plots, so one plot is
		// expected.
		chosen.performClick();
		synchronize.selectionDialog.findViewById(R.id.select_elements_btn).performClick();
		SyncRun.await(() -> synchronize.finished);

		List<Plot> plots = ApplicationBase.getDataContext().getPlotList(true);
		assertEquals(1, plots.size());
		assertEquals("Finca del Ebro", plots.get(0).getName());
	}

	/** Logged in without "remember" on a device with no plots: back on Main after the sync, Start route is enabled. */
	@Test
	public void theFirstSyncEnablesStartRoute() {
		ApplicationBase.device.setDeviceId("tablet-0001 (Acme Field T1)");
		// The controller is kept so Main can be stopped while Login is in front and later
		// restarted and resumed, which is when it re-reads the route button's state.
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		Main main = controller.get();
		assertFalse(main.startRouteButton.isEnabled());
		Login login = openLogin(main);
		controller.pause().stop();

		fillForm(login, "ana", "ana-pass", false);
		returnResult(main, login);
		Synchronize sync = SyncRun.start(Synchronize.class, shadowOf(main).getNextStartedActivityForResult().intent);
		SyncRun.await(() -> sync.selectionDialog != null && sync.selectionDialog.isShowing());
		// The select-all container chooses every entity offered.
		sync.selectionDialog.findViewById(R.id.select_all_cb_container).performClick();
		sync.selectionDialog.findViewById(R.id.select_elements_btn).performClick();
		SyncRun.await(() -> sync.finished);
		sync.okButton.performClick();
		controller.restart().resume();

		// Without remember the user is not logged in afterwards, yet the downloaded plots enable
		// the route.
		assertFalse(ApplicationBase.getCurrentUser().isLogged());
		assertTrue(main.startRouteButton.isEnabled());
	}

	@Test
	public void anEmptyFieldShowsTheEntityMessage() {
		Login login = openLogin(SyncRun.main());

		// A password of a single space counts as empty. The message comes as a toast ending in a
		// newline, and Login stays open.
		fillForm(login, "ana", " ", false);

		assertEquals(login.getString(R.string.login_password_invalid) + "\n", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
	}

	/** A stored login whose password the server refuses: Main asks to log in again. */
	@Test
	public void aRefusedCheckReachesMain() {
		// onCreate is run again so the Application reads the stored credentials, as it would on a
		// fresh start.
		ApplicationBase.saveCredentials("ana", "old-pass");
		RuntimeEnvironment.getApplication().onCreate();
		Main main = SyncRun.main();
		Login login = openLogin(main);

		// No form is filled, because with stored credentials Login checks them by itself.
		returnResult(main, login);

		assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
		assertEquals(Integer.parseInt(login.getString(R.string.constant_login_password_no_ok)),
				shadowOf(login).getResultIntent().getIntExtra(login.getString(R.string.constant_login_result), 0));
		assertEquals(login.getString(R.string.login_bad_credentials_title), latestDialogTitle());
		// The refused password is removed from preferences.
		assertFalse(ApplicationBase.preferences.contains("user_password"));
	}

	/** An unknown device is registered with the name the user gives, then logs in. */
	@Test
	public void anUnknownDeviceRegisters() {
		Main main = SyncRun.main();
		Login login = openLogin(main);
		fillForm(login, "ana", "ana-pass", false);
		returnResult(main, login);
		// RESULT_FIRST_USER here means the device is unknown, and Main then starts Login again
		// with the action "register".
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(login).getResultCode());

		Login register = open(main);
		assertEquals("register", register.action);
		((EditText) register.findViewById(R.id.DeviceName)).setText("Tablet of Ana");
		register.findViewById(R.id.ok).performClick();
		returnResult(main, register);

		assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
		boolean registered = false;
		// The device is found by the name given on the form among the records the server stored.
		for (JsonNode device : stub.server.stored("devices")) {
			registered |= "Tablet of Ana".equals(device.path("name").asText());
		}
		assertTrue(registered);
	}

	/** The server's other answers, and no server at all, reach Main's dialogs. */
	@Test
	public void theOtherResultsReachMainsDialogs() {
		// Each row gives the user, the password, the device id and the name of the title string
		// Main's dialog should show.
		String[][] cases = {
				{"free", "free-pass", "tablet-0001 (Acme Field T1)", "login_free_title"},
				{"harvest", "harvest-pass", "tablet-0001 (Acme Field T1)", "login_harvest_finished_title"},
				{"blocked", "blocked-pass", "tablet-0001 (Acme Field T1)", "login_user_unauthorized_title"},
				{"gone", "gone-pass", "tablet-0001 (Acme Field T1)", "login_inactive_title"},
				{"ana", "ana-pass", "tablet-0003 (Acme Field T2)", "login_inactive_title"},
				{"nuria", "nuria-pass", "tablet-0001 (Acme Field T1)", "login_update_title"},
				{"ana", "ana-pass", "tablet-0001 (Acme Field T1)", "login_noconnection_title"}};
		for (String[] c : cases) {
			// The no-connection case stops the server and nothing restarts it, so it must stay
			// last.
			if (c[3].equals("login_noconnection_title")) {
				stub.server.stop();
			}
			ApplicationBase.saveCredentials(c[0], c[1]);
			RuntimeEnvironment.getApplication().onCreate();
			ApplicationBase.device.setDeviceId(c[2]);
			Main main = SyncRun.main();
			Login login = openLogin(main);

			returnResult(main, login);

			assertEquals(c[0], Activity.RESULT_FIRST_USER, shadowOf(login).getResultCode());
			// The title's resource id is looked up by name at run time.
			int title = main.getResources().getIdentifier(c[3], "string", main.getPackageName());
			assertEquals(c[0], main.getString(title), latestDialogTitle());
		}
	}
}
