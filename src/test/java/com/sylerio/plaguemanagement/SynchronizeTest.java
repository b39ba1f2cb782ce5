/*
 * Runs Synchronize end to end against the StubServer that StubServerRule provides to each test,
 * checking what ends up in the DataContext, in the app's pictures directory and on the server.
 * Each test logs in through SyncRun, starts Synchronize from Main with two entities, answers the
 * entity selection dialog, and waits for finished or isFinishing. Other outcomes are reached by
 * first syncing a different login so the device holds foreign data, by holding the server's port
 * closed, or by clearing the server's data. rows() reads object sets directly, with an optional
 * where clause.
 */
package com.sylerio.plaguemanagement;

import static com.sylerio.plaguemanagement.SyncRun.await;
import static com.sylerio.plaguemanagement.SyncRun.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;

import com.fasterxml.jackson.databind.JsonNode;
import com.rennera.ada.Entity;
import com.rennera.ada.ObjectSet;
import com.rennera.ada.q.Insert;
import com.rennera.ada.q.Select;
import com.sylerio.plaguemanagement.model.Point;
import com.sylerio.plaguemanagement.model.context.DataContext;
import com.sylerio.plaguemanagement.model.entities.LongMeasure;
import com.sylerio.plaguemanagement.model.entities.Measure;
import com.sylerio.plaguemanagement.model.entities.Measurement;
import com.sylerio.plaguemanagement.model.entities.MeasurementPhoto;
import com.sylerio.plaguemanagement.model.entities.Plague;
import com.sylerio.plaguemanagement.model.entities.Plot;
import com.sylerio.plaguemanagement.testing.StubServerRule;
import com.sylerio.plaguemanagement.xarxaficat.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SynchronizeTest {

	/**
	 * JUnit requires the rule field to be public; stub.server is what tests read uploaded data
	 * from.
	 */
	@Rule
	public StubServerRule stub = new StubServerRule();

	/** Main after a successful login of ana: Synchronize with her two entities (request code 2). */
	private Synchronize startFromMain() {
		Main main = SyncRun.main();
		// The ENTITY target with two entity names and keys leads Synchronize to offer the entity
		// choice.
		main.startSynchronizeActivity(list("Cooperativa del Ebro", "ATRIA Valle Medio"), list("7001", "7002"), MainBase.SyncTarget.ENTITY);
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		// Request code 2 is the one Main uses to start Synchronize.
		assertEquals(2, started.requestCode);
		return SyncRun.start(Synchronize.class, started.intent);
	}

	/** Ticks "select all" in the entity dialog and confirms it. */
	private static void selectAll(Synchronize sync) {
		// The dialog only appears after Synchronize's startup work, so the code waits for it
		// before ticking select all and confirming.
		await(() -> sync.selectionDialog != null && sync.selectionDialog.isShowing());
		sync.selectionDialog.findViewById(R.id.select_all_cb_container).performClick();
		sync.selectionDialog.findViewById(R.id.select_elements_btn).performClick();
	}

	private static Synchronize syncAll(Synchronize sync) {
		selectAll(sync);
		await(() -> sync.finished);
		return sync;
	}

	/**
	 * A null where returns every row of the set.
	 */
	private static List<Entity> rows(Class<? extends Entity> type, String where, ObjectSet<? extends Entity> set) {
		return where == null ? new Select().from(type).execute(set) : new Select().from(type).where(where).execute(set);
	}

	private static File pictures(String path) {
		// Resolves a path under the app's external pictures directory, where sync stores map
		// images and measurement photos.
		return new File(ApplicationBase.getAppContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), path);
	}

	@Test
	public void firstSyncOnAnEmptyDeviceStoresTheServerDataAndSummarizesWhatIsMissing() {
		SyncRun.loginAna();
		Synchronize sync = syncAll(startFromMain());
		DataContext data = ApplicationBase.getDataContext();

		assertEquals(sync.getString(R.string.sync_success), sync.progressTitleView.getText().toString());
		// Two plagues, two crops and two plots come down from the server, and the plagues are
		// stored with the logged-in user's name.
		assertEquals(2, rows(Plague.class, null, data.plagueSet).size());
		assertEquals("ana", ((Plague) rows(Plague.class, null, data.plagueSet).get(0)).getUserName());
		assertEquals(2, data.getCropList(true).size());
		assertEquals(2, data.getPlotList(true).size());
		assertEquals("Ruta Ebro", data.getRouteList(true).get(0).getName());
		// Map images are stored by plot id under MapImages, and measurement 2001's photo is stored
		// under MeasurementPhotos.
		assertTrue(pictures("MapImages/7.jpg").exists());
		assertTrue(pictures("MapImages/8.jpg").exists());
		assertNotNull(data.findMeasurementById(2001L));
		assertTrue(pictures("MeasurementPhotos/1000/2001-hoja.jpg").exists());

		// The plot without a map image is a warning; its name is one tap away.
		assertTrue(sync.progressMessageView.getText().toString().startsWith(String.format(sync.getString(R.string.synchronize_warnings_message), 1)));
		sync.progressMessageView.performClick();
		String details = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(details, details.contains(sync.getString(R.string.sync_warning_no_map_control_points) + "\n - Huerta Norte"));
		sync.okButton.performClick();
		// OK closes the screen once the summary has been read.
		assertTrue(sync.isFinishing());
	}

	@Test
	public void localChangesAreUploadedBeforeTheDownload() throws Exception {
		SyncRun.loginAna();
		syncAll(startFromMain());
		DataContext data = ApplicationBase.getDataContext();

		// A point created on the device in route 500, measured, with a photo.
		Plot plot = new Plot();
		// A negative id marks a row created on the device, and the final asserts expect it to be
		// replaced by the server's id.
		plot.setId(-20L);
		plot.setName("Punto nuevo");
		plot.setPacCode("50:297:0:0:9:9:9");
		plot.setCropId(100L);
		plot.setPlagues(new ArrayList<>(Collections.singletonList(1L)));
		plot.setPlagueFields(new ArrayList<>(Collections.singletonList(new ArrayList<>(Collections.singletonList(10L)))));
		Point location = new Point();
		location.setType("Point");
		location.setCoordinates(new double[]{-0.879, 41.651});
		plot.setLocation(location);
		plot.setModified(1);
		// The modified flag and route 500 are what the test expects to make the upload add the
		// point to that route.
		plot.setAssignedTo(500L);
		new Insert().into(Plot.class).values(plot).execute(data.plotSet);

		LongMeasure value = new LongMeasure();
		// The value 7 is what the server's copy of the measurement must carry in its first
		// measure.
		value.setLongValue(7L);
		new Insert().into(LongMeasure.class).values(value).execute(data.longMeasureSet);
		Measure measure = new Measure();
		measure.setFieldId(10L);
		measure.setLongMeasure(value);
		new Insert().into(Measure.class).values(measure).execute(data.measureSet);

		// The folder and file name use the negative plot and photo ids of the local rows.
		File jpeg = pictures("MeasurementPhotos/-20/-22.jpg");
		jpeg.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(jpeg)) {
			// An actual 8x8 JPEG is written so the upload has photo bytes to send.
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		MeasurementPhoto photo = new MeasurementPhoto();
		photo.setId(-22L);
		photo.setPlot(-20L);
		photo.setPlague(1L);
		photo.setName("-22.jpg");
		photo.setPath(jpeg.getPath());
		photo.setDescription("enves de hoja");
		photo.setDate(new Date());
		photo.setPhotoStatus(MeasurementPhoto.PHOTO_STATES.SYNCHRONIZED.getNumVal());
		new Insert().into(MeasurementPhoto.class).values(photo).execute(data.measurementPhotoSet);

		Measurement measurement = new Measurement();
		measurement.setId(-21L);
		measurement.setPlot(-20L);
		measurement.setPlague(1L);
		measurement.setCrop(100L);
		measurement.setDate(new Date());
		measurement.setMeasures(new ArrayList<>(Collections.singletonList(measure)));
		measurement.setPhotos(new ArrayList<>(Collections.singletonList(photo)));
		measurement.setNotMeasurable(false);
		measurement.setComments("");
		new Insert().into(Measurement.class).values(measurement).execute(data.measurementSet);

		// A second sync over the same device: the new point, measurement and photo must go up
		// before the download replaces local rows.
		Synchronize sync = syncAll(startFromMain());
		assertEquals(sync.getString(R.string.sync_success), sync.progressTitleView.getText().toString());

		// The server holds the point (in the route), the measurement on it and the photo.
		JsonNode sent = null;
		// Found by name, because the server assigns the point its id.
		for (JsonNode p : stub.server.stored("plots")) if (p.path("name").asText().equals("Punto nuevo")) sent = p;
		assertNotNull(sent);
		long plotId = sent.path("id").asLong();
		JsonNode route = stub.server.stored("routes").get(0);
		// The route's plot list is checked as text to contain the new id.
		assertTrue(route.path("plots").toString().contains(String.valueOf(plotId)));
		JsonNode uploaded = null;
		for (JsonNode m : stub.server.stored("measurements")) if (m.path("plot").asLong() == plotId) uploaded = m;
		assertNotNull(uploaded);
		assertEquals(7, uploaded.path("measures").get(0).path("value").asInt());
		JsonNode storedPhoto = null;
		// The photo is tied to the uploaded measurement through its _measurement field.
		for (JsonNode p : stub.server.stored("photos")) if (p.path("_measurement").asLong() == uploaded.path("id").asLong()) storedPhoto = p;
		assertNotNull(storedPhoto);
		assertEquals("enves de hoja", storedPhoto.path("description").asText());
		assertNotNull(stub.server.photoBytes(storedPhoto.path("id").asLong()));

		// On the device they now carry the server's ids.
		assertTrue(rows(Plot.class, "swofi_id < 0", data.plotSet).isEmpty());
		// No plot keeps a negative swofi_id, and exactly one row carries the server's plot id.
		assertEquals(1, rows(Plot.class, "swofi_id = " + plotId, data.plotSet).size());
		// The measurement, stored under its server id, now points at the plot's server id.
		assertEquals(Long.valueOf(plotId), data.findMeasurementById(uploaded.path("id").asLong()).getPlot());
		assertTrue(rows(MeasurementPhoto.class, "swofi_id < 0", data.measurementPhotoSet).isEmpty());
	}

	@Test
	public void dataOfAnotherLoginIsReplacedByTheSelectedEntitiesData() {
		// Leaves the device holding another login's data for entity 7003 before the first user
		// logs in.
		SyncRun.syncAs("luis", "luis-pass", "7003", "ATRIA Somontano");
		assertEquals("Parcela Isuela", ApplicationBase.getDataContext().getPlotList(true).get(0).getName());

		SyncRun.loginAna();
		Synchronize sync = startFromMain();
		// The stored data is luis's: ana chooses what to download before anything is uploaded.
		await(() -> sync.selectionDialog != null && sync.selectionDialog.isShowing());
		// Both of the user's entities are listed, and the confirm button stays disabled until
		// something is ticked.
		assertEquals(2, ((android.widget.ListView) sync.selectionDialog.findViewById(R.id.elements_list)).getAdapter().getCount());
		View selectButton = sync.selectionDialog.findViewById(R.id.select_elements_btn);
		assertTrue(!selectButton.isEnabled());
		sync.selectionDialog.findViewById(R.id.select_all_cb_container).performClick();
		assertTrue(selectButton.isEnabled());
		selectButton.performClick();
		await(() -> sync.finished);

		// selectedEntities holds the keys in the order the dialog collected them, 7002 before
		// 7001.
		assertEquals(Arrays.asList("7002", "7001"), sync.selectedEntities);
		DataContext data = ApplicationBase.getDataContext();
		List<String> names = new ArrayList<>();
		for (Plot p : data.getPlotList(true)) names.add(p.getName());
		Collections.sort(names);
		// Only the selected entities' plots remain, and the plagues now carry the new user's name.
		assertEquals(Arrays.asList("Finca del Ebro", "Huerta Norte"), names);
		assertEquals("ana", ((Plague) rows(Plague.class, null, data.plagueSet).get(0)).getUserName());
		// Measurement 2002 is not stored after this sync.
		assertNull(data.findMeasurementById(2002L));
	}

	@Test
	public void cancellingTheSelectionOfAnotherLoginsDataClearsItAndEndsTheSync() {
		SyncRun.syncAs("luis", "luis-pass", "7003", "ATRIA Somontano");

		SyncRun.loginAna();
		Synchronize sync = startFromMain();
		await(() -> sync.selectionDialog != null && sync.selectionDialog.isShowing());
		// Cancelling the choice while foreign data is present must still clear it, so the device
		// ends with no plots and no plagues.
		sync.selectionDialog.cancel();
		await(sync::isFinishing);
		assertEquals(0, ApplicationBase.getDataContext().getPlotCount());
		assertTrue(rows(Plague.class, null, ApplicationBase.getDataContext().plagueSet).isEmpty());
	}

	@Test
	public void anUnreachableServerGivesTheRoutesErrorWithItsCode() throws Exception {
		SyncRun.loginAna();
		Synchronize sync;
		// try-with-resources closes the blocking socket after the sync, which also ends its accept
		// loop.
		try (ServerSocket ignored = SyncRun.unreachable(stub.server)) {
			sync = syncAll(startFromMain());
		}

		// The measurements count cannot be fetched either, so the sync ends as an error that lists both codes.
		int code = sync.getResources().getInteger(R.integer.config_result_code_sync_info_plagues_request_error);
		// The title holds a header and one line per failed step, each with its code formatted
		// through the caption: routes with the plagues request code, then measurements.
		int measurementsCode = sync.getResources().getInteger(R.integer.config_result_code_sync_measure_plot_measurement_response_error);
		String caption = sync.getString(R.string.sync_error_code_caption);
		assertEquals(sync.getString(R.string.sync_error) + ":\n - " + sync.getString(R.string.sync_error_routes) + " (" + String.format(caption, code) + ")\n"
				+ " - " + sync.getString(R.string.sync_error_measurements) + " (" + String.format(caption, measurementsCode) + ")",
				sync.progressTitleView.getText().toString());
		// After an error the message view is hidden, so there are no details to tap.
		assertEquals(View.GONE, sync.progressMessageView.getVisibility());
		// No plots are stored when the server cannot be reached.
		assertEquals(0, ApplicationBase.getDataContext().getPlotCount());
	}

	@Test
	public void aServerWithoutPlaguesGivesItsOwnMessage() {
		SyncRun.loginAna();
		// clearData empties the server's store, so the download finds no plagues.
		stub.server.clearData();
		Synchronize sync = syncAll(startFromMain());

		// The title reads sync_finished instead of sync_success, and the no-plagues message is
		// among the tappable details.
		assertEquals(sync.getString(R.string.sync_finished), sync.progressTitleView.getText().toString());
		sync.progressMessageView.performClick();
		String details = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(details, details.contains(" - " + sync.getString(R.string.sync_error_routes_no_plagues) + "\n"));
	}

	@Test
	public void cancellingTheEntityChoiceStopsTheSync() {
		SyncRun.loginAna();
		Synchronize sync = startFromMain();
		await(() -> sync.selectionDialog != null && sync.selectionDialog.isShowing());
		// With no earlier data on the device, cancelling stops before any download: the server
		// still holds plagues, yet none are stored.
		sync.selectionDialog.cancel();
		await(sync::isFinishing);
		assertTrue(stub.server.stored("plagues").size() > 0);
		assertEquals(0, ApplicationBase.getDataContext().getPlotCount());
		assertTrue(rows(Plague.class, null, ApplicationBase.getDataContext().plagueSet).isEmpty());
	}
}
