/*
 * Covers the two activities Main starts before a sync. RecoverDataBase uploads the device's stored
 * data to a server that no longer has it, and RecoverUser makes sure the logged user exists as a
 * technician. Each helper starts its activity for a result from Main, builds it from the recorded
 * intent with SyncRun.start, waits for it and passes its result back to Main. Device data comes
 * from a full sync with SyncRun.syncAs, after which clearData empties the server.
 */
package com.sylerio.plaguemanagement;

import static com.sylerio.plaguemanagement.SyncRun.await;
import static com.sylerio.plaguemanagement.SyncRun.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.fasterxml.jackson.databind.JsonNode;
import com.rennera.ada.q.Update;
import com.sylerio.plaguemanagement.model.entities.MeasurementPhoto;
import com.sylerio.plaguemanagement.testing.StubServerRule;
import com.sylerio.plaguemanagement.xarxaficat.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/** Data recovery (request code 3) and the technician check (request code 4), started from Main. */
@RunWith(RobolectricTestRunner.class)
public class RecoveryTest {

	@Rule
	public StubServerRule stub = new StubServerRule();

	/** Main starts the recovery with the extras a login gave, and gets its result back. */
	private static RecoverDataBase recover(Main main) {
		// Keys and values are parallel lists, so index i of one names the entity at index i of the
		// other.
		Intent intent = new Intent(main, RecoverDataBase.class)
				.putStringArrayListExtra("entity_keys", list("7001", "7002"))
				.putStringArrayListExtra("entity_values", list("Cooperativa del Ebro", "ATRIA Valle Medio"));
		main.startActivityForResult(intent, 3);
		RecoverDataBase recovery = SyncRun.start(RecoverDataBase.class, shadowOf(main).getNextStartedActivityForResult().intent);
		// Recovery either finishes or shows an error and waits for OK, so either one ends the
		// wait.
		await(() -> recovery.isFinishing() || recovery.errorShown);
		return recovery;
	}

	/**
	 * A node without "id" gives 0.
	 */
	private static List<Long> ids(List<JsonNode> nodes) {
		List<Long> ids = new ArrayList<>();
		for (JsonNode n : nodes) ids.add(n.path("id").asLong());
		return ids;
	}

	@Test
	public void aDevicesDataIsRecoveredToAServerThatLacksIt() {
		SyncRun.syncAs("ana", "ana-pass", "7001", "Cooperativa del Ebro");
		// After this the device holds the only copy of the synced data.
		stub.server.clearData();
		// A photo without a description is recovered too.
		MeasurementPhoto photo = ApplicationBase.getDataContext().getMeasurementPhotoList(true).get(0);
		photo.setDescription(null);
		// The photo is written back without a description, so the recovery reads it in that state.
		new Update(MeasurementPhoto.class).set(photo).execute(ApplicationBase.getDataContext().measurementPhotoSet);
		// Removing the flag makes Main treat the data as not yet recovered.
		ApplicationBase.preferences.edit().remove("data_base_recovered").commit();
		Main main = SyncRun.main();

		RecoverDataBase recovery = recover(main);
		ShadowActivity shadow = shadowOf(recovery);
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());

		// The server stores the ids the sync gave, so recovery sends them back unchanged.
		assertEquals(List.of(1L, 2L), ids(stub.server.stored("plagues")));
		assertEquals(List.of(100L, 101L), ids(stub.server.stored("crops")));
		assertEquals(List.of(1000L, 1001L), ids(stub.server.stored("plots")));
		assertEquals(List.of(500L), ids(stub.server.stored("routes")));
		assertEquals(1717200000000L, stub.server.stored("routes").get(0).path("modificationDate").asLong());
		assertEquals(List.of(2001L), ids(stub.server.stored("measurements")));
		assertEquals(List.of(3001L), ids(stub.server.stored("photos")));
		// The photo's bytes are uploaded, not only its record.
		assertNotNull(stub.server.photoBytes(3001L));
		assertFalse(stub.server.stored("fields").isEmpty());
		// The backup of the database reached the FTP server.
		String backup = ApplicationBase.getDataBaseRecoveryBackupDate() + ".db";
		// The separator is normalised to '/' so the path compares the same on any file system.
		assertEquals("backups/" + backup, stub.server.backupFiles().get(0).toString().replace('\\', '/'));

		// Main records the recovery and goes on with the sync, with the same entities.
		shadowOf(main).receiveResult(new Intent(main, RecoverDataBase.class), shadow.getResultCode(), shadow.getResultIntent());
		assertTrue(ApplicationBase.getDatabaseRecovered());
		// Main goes on to Synchronize with the same entity keys it gave the recovery.
		Intent next = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Synchronize.class.getName(), next.getComponent().getClassName());
		assertEquals(list("7001", "7002"), next.getStringArrayListExtra("entity_keys"));
	}

	@Test
	public void recoveryIsRefusedWhenTheLoggedUserDoesNotOwnTheData() {
		// The data belongs to the user of that sync, and a different user then logs in.
		SyncRun.syncAs("luis", "luis-pass", "7003", "ATRIA Somontano");
		stub.server.clearData();
		SyncRun.loginAna();
		Main main = SyncRun.main();

		RecoverDataBase recovery = recover(main);
		assertEquals(String.format(recovery.getString(R.string.sync_error_user_logged_not_owner), "luis"),
				recovery.progressTitleView.getText().toString());
		// Nothing reaches the server when the owner differs.
		assertTrue(stub.server.stored("plots").isEmpty());
		ShadowActivity shadow = shadowOf(recovery);
		assertEquals(Activity.RESULT_CANCELED, shadow.getResultCode());

		// OK finishes the activity with its canceled result already set.
		recovery.okButton.performClick();
		assertTrue(recovery.isFinishing());
		shadowOf(main).receiveResult(new Intent(main, RecoverDataBase.class), shadow.getResultCode(), shadow.getResultIntent());
		// Main logs the user out.
		assertFalse(ApplicationBase.getCurrentUser().isLogged());
		// After a refused recovery Main starts no further activity.
		assertNull(shadowOf(main).getNextStartedActivityForResult());
	}

	/** Main starts the technician check; its result goes back to Main. */
	private static int checkTechnician(Main main) {
		main.startActivityForResult(new Intent(main, RecoverUser.class), 4);
		RecoverUser check = SyncRun.start(RecoverUser.class, shadowOf(main).getNextStartedActivityForResult().intent);
		await(check::isFinishing);
		int result = shadowOf(check).getResultCode();
		// The result code is all Main reads here, so no data intent is passed.
		shadowOf(main).receiveResult(new Intent(main, RecoverUser.class), result, null);
		return result;
	}

	@Test
	public void aMissingTechnicianIsCreatedThenFoundAndLoginFollows() {
		SyncRun.loginAna();
		Main main = SyncRun.main();

		// The first check creates the technician from the logged user's name and password, and
		// Main then starts Login.
		assertEquals(Activity.RESULT_OK, checkTechnician(main));
		List<JsonNode> technicians = stub.server.stored("technicians");
		assertEquals(1, technicians.size());
		assertEquals("ana", technicians.get(0).path("userName").asText());
		assertEquals("ana-pass", technicians.get(0).path("password").asText());
		assertEquals(Login.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());

		// A second check finds the technician already there, so the count stays at one.
		assertEquals(Activity.RESULT_OK, checkTechnician(main));
		assertEquals(1, stub.server.stored("technicians").size());
		assertEquals(Login.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void anUnreachableServerFailsTheTechnicianCheck() throws Exception {
		SyncRun.loginAna();
		Main main = SyncRun.main();

		// The socket is held open only inside this block, and while it is open the check reports
		// RESULT_FIRST_USER, after which Main starts nothing.
		try (ServerSocket ignored = SyncRun.unreachable(stub.server)) {
			assertEquals(Activity.RESULT_FIRST_USER, checkTechnician(main));
		}
		assertNull(shadowOf(main).getNextStartedActivityForResult());
	}
}
