/*
 * Checks Main's first screen and the Application state it depends on, without a server. The
 * Application created from the manifest gives a data context, a device identifier and a logged-out
 * user. Tests change stored preferences or rows, then call the Application's onCreate again so it
 * re-reads them, and build Main through SyncRun.main. The assertions look at button states,
 * visibility and the activity Main starts from its sync button.
 */
package com.sylerio.plaguemanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.rennera.ada.q.Insert;
import com.sylerio.plaguemanagement.model.entities.Measurement;
import com.sylerio.plaguemanagement.model.entities.Plot;
import com.sylerio.plaguemanagement.xarxaficat.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	/** The host created the Application from the manifest; Main shows its first screen. */
	@Test
	public void startsWithTheMainScreen() {
		assertNotNull(ApplicationBase.getDataContext());
		// The identifier is expected to end with a closing parenthesis, in the same form as the
		// device ids the other tests set.
		assertTrue(ApplicationBase.getDeviceIdentifier().endsWith(")"));
		assertFalse(ApplicationBase.getCurrentUser().isLogged());

		Main main = SyncRun.main();

		assertFalse(main.startRouteButton.isEnabled());
		assertTrue(main.syncButton.isEnabled());
		assertEquals(View.INVISIBLE, main.userLoggedContainer.getVisibility());
		// With no pending measurements the new-measures text stays hidden.
		assertEquals(View.INVISIBLE, main.findViewById(R.id.new_measures_txt).getVisibility());
		TextView version = main.findViewById(R.id.app_version_text);
		assertEquals(View.VISIBLE, version.getVisibility());
		assertEquals("Version 1.0", version.getText().toString());
	}

	/** At start the next local id follows the lowest one that the stored rows hold. */
	@Test
	public void startContinuesTheLocalIdSequence() {
		Measurement measurement = new Measurement();
		// Local ids are negative across tables. The lowest stored one is -7, on a plot, so the
		// next id handed out is -8.
		measurement.setId(-5L);
		new Insert().into(Measurement.class).values(measurement).execute(ApplicationBase.getDataContext().measurementSet);
		Plot plot = new Plot();
		plot.setId(-7L);
		new Insert().into(Plot.class).values(plot).execute(ApplicationBase.getDataContext().plotSet);

		// Restarting the Application recomputes the sequence from the stored rows.
		RuntimeEnvironment.getApplication().onCreate();

		assertEquals(Long.valueOf(-8L), ApplicationBase.getDataContext().getSequenceId());
	}

	/** Stored credentials log the user in at start; logout clears them. */
	@Test
	public void storedCredentialsAndLogout() {
		ApplicationBase.saveCredentials("ana", "ana-pass");
		RuntimeEnvironment.getApplication().onCreate();

		Main main = SyncRun.main();

		// Stored credentials alone log the user in and enable the route.
		assertTrue(main.startRouteButton.isEnabled());
		assertEquals(View.VISIBLE, main.userLoggedContainer.getVisibility());
		assertEquals("ana", main.userLoggedText.getText().toString());

		main.logoutButton.performClick();

		// Logout removes both credential keys, not just the logged state.
		assertFalse(ApplicationBase.preferences.contains("user_name"));
		assertFalse(ApplicationBase.preferences.contains("user_password"));
		assertEquals(View.INVISIBLE, main.userLoggedContainer.getVisibility());
		assertFalse(main.startRouteButton.isEnabled());
	}

	/** Stored plots enable the route without a login; a new local plot is a pending change. */
	@Test
	public void storedPlotsEnableTheRouteAndShowPendingChanges() {
		Plot plot = new Plot();
		// A negative id marks a plot created on the device, so it counts as a pending change.
		plot.setId(-1L);
		plot.setName("New plot");
		new Insert().into(Plot.class).values(plot).execute(ApplicationBase.getDataContext().plotSet);

		Main main = SyncRun.main();

		assertTrue(main.startRouteButton.isEnabled());
		assertEquals(View.VISIBLE, main.findViewById(R.id.new_measures_txt).getVisibility());
	}

	/**
	 * The sync button runs the checks and opens Login, with "check" for a logged user; until the
	 * device's data is recovered once, the technician check comes first.
	 */
	@Test
	public void syncOpensLogin() {
		ApplicationBase.saveCredentials("ana", "ana-pass");
		RuntimeEnvironment.getApplication().onCreate();
		Main main = SyncRun.main();

		main.syncButton.performClick();
		ShadowActivity.IntentForResult check = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(RecoverUser.class.getName(), check.intent.getComponent().getClassName());
		// While the recovered flag is unset, sync starts RecoverUser with request code 4.
		assertEquals(4, check.requestCode);

		ApplicationBase.preferences.edit().putBoolean("data_base_recovered", true).commit();
		main.syncButton.performClick();

		ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
		// Login is started with request code 0 and the action "check" for the logged user.
		// pendingchanges is false because no local rows exist.
		assertEquals(0, login.requestCode);
		assertEquals(Login.class.getName(), login.intent.getComponent().getClassName());
		assertEquals("check", login.intent.getStringExtra("action"));
		assertFalse(login.intent.getBooleanExtra("pendingchanges", true));
	}
}
