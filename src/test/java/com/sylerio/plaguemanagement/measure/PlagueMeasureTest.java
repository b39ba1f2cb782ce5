/*
 * Tests the per-plague form end to end: filling each field type, taking and deleting photos
 * through the camera intent, setting reminders, saving, reopening the form to edit, and
 * synchronizing against the stub server to check what gets uploaded. A second test checks that a
 * stored reminder's week count is read back into its dialog. row and text find a field's view by
 * the Field stored in the row tag. takePhoto and setReminder replay the dialogs and camera result
 * that the form waits on, idling the main looper after each click.
 */
package com.sylerio.plaguemanagement.measure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TableLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.fasterxml.jackson.databind.JsonNode;
import com.afollestad.materialdialogs.MaterialDialog;
import com.rennera.ada.Entity;
import com.rennera.ada.q.Select;
import com.sylerio.plaguemanagement.ApplicationBase;
import com.sylerio.plaguemanagement.PlagueMeasure;
import com.sylerio.plaguemanagement.SyncRun;
import com.sylerio.plaguemanagement.model.entities.FieldNotification;
import com.sylerio.plaguemanagement.model.entities.Measure;
import com.sylerio.plaguemanagement.model.entities.Measurement;
import com.sylerio.plaguemanagement.model.entities.MeasurementPhoto;
import com.sylerio.plaguemanagement.testing.StubServerRule;
import com.sylerio.plaguemanagement.xarxaficat.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlagueMeasureTest {

	/**
	 * Supplies stub.server, whose stored records are checked after the synchronization.
	 */
	@Rule
	public StubServerRule stub = new StubServerRule();

	@Test
	public void storesTheMeasurementWithPhotoAndReminderForTheNextSync() throws IOException {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
		MeasureData.store();
		// As MeasureSelector starts it for Aphid
		Intent start = new Intent(app, PlagueMeasure.class).putExtra("plotID", MeasureData.PLOT)
				.putExtra("plagueID", 1L).putExtra("elementComments", "Near the gate");
		PlagueMeasure form = Robolectric.buildActivity(PlagueMeasure.class, start).setup().get();

		// An empty number is refused
		form.findViewById(R.id.measure_save).performClick();
		// Saving with Colonies empty shows the required-field toast naming that field and keeps
		// the form open.
		assertEquals(app.getString(R.string.measure_field_required, "Colonies"), ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());

		text(form, 10L).setText("7");
		// Entered with a decimal comma; the stored value prints as 2.5, and the reopened form
		// shows "2.5".
		text(form, 11L).setText("2,5");
		text(form, 12L).performClick();
		idle();
		// Item 1 of value list 40 (Bud, Flower) is Flower, which the stored measure must hold.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// Catches has vector length 3, so its table has three value rows; they are filled 0, 1 and
		// 2 and stored as "0;1;2".
		TableLayout catches = row(form, 20L).findViewById(R.id.measure_field_values_table);
		for (int i = 0; i < 3; i++)
			((EditText) catches.getChildAt(i).findViewById(R.id.measure_field_value)).setText("" + i);
		((CheckBox) row(form, 13L).findViewById(R.id.measure_bool_field_value)).setChecked(true);
		form.observationsView.setText("Leaves curled");

		// A photo taken and removed, then the one kept
		takePhoto(form);
		// The path is kept before deleting so the file's removal can be checked afterwards.
		File removed = new File(form.photos.get(0).getPath());
		form.photosContainer.getChildAt(0).findViewById(R.id.measure_photo_delete).performClick();
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, form.photosContainer.getChildCount());
		// Confirming the delete removes the photo row and deletes its picture file.
		assertFalse(removed.exists());
		takePhoto(form);

		// A reminder in 3 weeks for the pheromone field, deleted, then set again
		View bell = form.findViewById(R.id.measure_field_reminder);
		setReminder(bell, 3);
		// Setting 3 weeks stores one field notification for the plot.
		assertEquals(1, ApplicationBase.getDataContext().getFieldNotifications(MeasureData.PLOT).size());
		bell.performClick();
		idle();
		((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEUTRAL).performClick();
		idle();
		((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
		idle();
		assertTrue(ApplicationBase.getDataContext().getFieldNotifications(MeasureData.PLOT).isEmpty());
		// Set again at 2 weeks so that a reminder exists when the form is saved.
		setReminder(bell, 2);

		form.findViewById(R.id.measure_save).performClick();
		assertTrue(form.isFinishing());
		// Result code 3 is the value that MeasureSelectorTest feeds back as a measured result.
		assertEquals(3, shadowOf(form).getResultCode());
		Intent result = shadowOf(form).getResultIntent();
		assertEquals(1L, result.getLongExtra("plagueID", 0));
		// The flag is set because reminders were changed in this session.
		assertTrue(result.getBooleanExtra("field_notifications_status_changed", false));

		// What the synchronization uploads: local measurements and their new photos
		List<Entity> stored = new Select().from(Measurement.class).where("swofi_id < 0")
				.execute(ApplicationBase.getDataContext().measurementSet);
		assertEquals(1, stored.size());
		Measurement measurement = (Measurement) stored.get(0);
		assertEquals("Leaves curled", measurement.getComments());
		assertEquals("Near the gate", measurement.getPlotComments());
		StringBuilder values = new StringBuilder();
		for (Measure measure : measurement.getMeasures())
			values.append(measure.getFieldId()).append('=').append(measure.getVectorMeasure() != null
					? measure.getVectorMeasure().getVectorValue() : measure.getValue()).append(' ');
		// The order follows Aphid's field order 10, 11, 12, 20, 13; the vector field prints its
		// joined vector value, the others getValue, and every entry ends with a space.
		assertEquals("10=7 11=2.5 12=Flower 20=0;1;2 13=true ", values.toString());
		List<Entity> photos = new Select().from(MeasurementPhoto.class).where("(swofi_id < 0) AND (photo_status = 2)")
				.execute(ApplicationBase.getDataContext().measurementPhotoSet);
		// Exactly one local photo row with status 2 remains, so the deleted photo left no row.
		assertEquals(1, photos.size());
		assertEquals(1, measurement.getPhotos().size());
		// The kept file must decode to a bitmap.
		assertNotNull(((MeasurementPhoto) photos.get(0)).getBitmap());

		// Opened again, the form edits the same measurement
		start.removeExtra("elementComments");
		// Without elementComments, the reopened form must load the saved local measurement for
		// this plot and plague.
		form = Robolectric.buildActivity(PlagueMeasure.class, start).setup().get();
		assertEquals("2.5", text(form, 11L).getText().toString());
		assertEquals(1, form.photosContainer.getChildCount());
		text(form, 10L).setText("9");
		form.findViewById(R.id.measure_save).performClick();
		stored = new Select().from(Measurement.class).where("swofi_id < 0").execute(ApplicationBase.getDataContext().measurementSet);
		assertEquals(1, stored.size());
		assertEquals(9L, ((Measurement) stored.get(0)).getMeasures().get(0).getValue());
		// There is still one local measurement, its first measure now 9, and five Measure rows in
		// all, one per field, so editing replaced the measures rather than adding to them.
		assertEquals(5, new Select().from(Measure.class).execute(ApplicationBase.getDataContext().measureSet).size());

		// The next synchronization uploads it, with its photo
		SyncRun.syncAs("ana", "ana-pass", "7001", "Cooperativa del Ebro");
		JsonNode uploaded = null;
		for (JsonNode m : stub.server.stored("measurements"))
			if (m.path("comments").asText().equals("Leaves curled")) uploaded = m;
		assertEquals(MeasureData.PLOT, uploaded.path("plot").asLong());
		assertEquals(9, uploaded.path("measures").get(0).path("value").asInt());
		int uploadedPhotos = 0;
		for (JsonNode p : stub.server.stored("photos"))
			if (p.path("_measurement").asLong() == uploaded.path("id").asLong()) uploadedPhotos++;
		assertEquals(1, uploadedPhotos);
	}

	/** A reminder set on 14 December for 3 weeks (4 January) reads back as 3 weeks in its dialog. */
	@Test
	public void aReminderAcrossTheYearsEndReadsBackItsWeeks() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
		MeasureData.store();
		FieldNotification notification = new FieldNotification();
		notification.plotId = MeasureData.PLOT;
		notification.plagueId = 1L;
		notification.fieldId = 13L;
		notification.setBaseDate(new GregorianCalendar(2026, Calendar.DECEMBER, 14, 10, 0).getTime());
		notification.setWeeks(3);
		// Written straight through the data context, so the form must find the notification on its
		// own when opened.
		ApplicationBase.getDataContext().updateFieldNotification(notification);
		Intent start = new Intent(RuntimeEnvironment.getApplication(), PlagueMeasure.class)
				.putExtra("plotID", MeasureData.PLOT).putExtra("plagueID", 1L);
		PlagueMeasure form = Robolectric.buildActivity(PlagueMeasure.class, start).setup().get();

		form.findViewById(R.id.measure_field_reminder).performClick();
		idle();

		MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
		// The weeks picker must show the stored 3.
		assertEquals(3, ((NumberPicker) dialog.getCustomView().findViewById(R.id.reminder_weeks_number)).getValue());
	}

	/**
	 * Counts the photo rows, clicks add photo and checks the capture intent and its output extra.
	 * It writes a 16x12 JPEG to form.photoFile and returns RESULT_OK with no data, then expects
	 * exactly one more row.
	 */
	static void takePhoto(PlagueMeasure form) throws IOException {
		int photos = form.photosContainer.getChildCount();
		form.findViewById(R.id.measure_add_photo).performClick();
		Intent camera = shadowOf(form).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		assertNotNull(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// The camera is a device: its result is supplied, the picture written where it was asked
		try (FileOutputStream out = new FileOutputStream(form.photoFile)) {
			Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(form).receiveResult(camera, PlagueMeasure.RESULT_OK, null);
		assertEquals(photos + 1, form.photosContainer.getChildCount());
	}

	/**
	 * Opens the reminder dialog, sets the weeks picker and confirms with the positive action.
	 */
	static void setReminder(View bell, int weeks) {
		bell.performClick();
		idle();
		MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
		((NumberPicker) dialog.getCustomView().findViewById(R.id.reminder_weeks_number)).setValue(weeks);
		dialog.getActionButton(DialogAction.POSITIVE).performClick();
		idle();
	}

	/**
	 * The tag's id is unboxed for the comparison, so a field with a null id throws a
	 * NullPointerException. An absent field fails with an AssertionError naming its id.
	 */
	static View row(PlagueMeasure form, long fieldId) {
		for (int i = 0; i < form.fieldsContainer.getChildCount(); i++) {
			View row = form.fieldsContainer.getChildAt(i);
			if (row.getTag() instanceof com.sylerio.plaguemanagement.model.entities.Field
					&& ((com.sylerio.plaguemanagement.model.entities.Field) row.getTag()).getId() == fieldId)
				return row;
		}
		throw new AssertionError("no field " + fieldId);
	}

	/**
	 * Returns the row's measure_field_value view cast to EditText; it suits scalar fields such as
	 * 10, 11 and 12.
	 */
	static EditText text(PlagueMeasure form, long fieldId) {
		return row(form, fieldId).findViewById(R.id.measure_field_value);
	}

	/**
	 * Runs the tasks due on the main looper, such as showing a dialog after a click.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
