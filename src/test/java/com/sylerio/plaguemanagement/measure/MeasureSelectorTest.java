/*
 * Follows one plot through the screen that lists its plagues: opening a plague's form, the menu
 * actions, filling, marking it unable to measure, and finalizing. A second test starts from a
 * route list whose next plot is missing. Both tests grant location and seed MeasureData before
 * building the activity. Each click that opens or closes a dialog is followed by idle so the work
 * it posted has run before the next lookup. storedPlot and localMeasurements re-read the database,
 * so the assertions check what the screen saved rather than its in-memory objects.
 */
package com.sylerio.plaguemanagement.measure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.rennera.ada.Entity;
import com.rennera.ada.q.Select;
import com.sylerio.plaguemanagement.ApplicationBase;
import com.sylerio.plaguemanagement.MeasureSelector;
import com.sylerio.plaguemanagement.PlagueMeasure;
import com.sylerio.plaguemanagement.model.entities.Measurement;
import com.sylerio.plaguemanagement.model.entities.Plot;
import com.sylerio.plaguemanagement.xarxaficat.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MeasureSelectorTest {

	@Test
	public void measuresASyncedPlotAndReturnsItToTheMap() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		MeasureData.store();
		// As the route map starts it from a map tip
		Intent start = new Intent(app, MeasureSelector.class).putExtra("plotID", "" + MeasureData.PLOT);
		MeasureSelector selector = Robolectric.buildActivity(MeasureSelector.class, start).setup().get();
		// Only Aphid and Codling moth become plague buttons; plague 3 is held as the phenologic
		// state instead.
		assertEquals(Arrays.asList("Aphid", "Codling moth"), selector.plagueNames);
		assertEquals(Long.valueOf(3), selector.phenologicStateId);
		assertTrue(((TextView) selector.findViewById(R.id.select_measurement_description_value)).getText().toString()
				.contains("code 12"));

		// Finalizing with nothing measured: the phenologic state is asked for first
		selector.findViewById(R.id.select_measurement_finalize_button).performClick();
		idle();
		// With nothing measured, finalizing must show the unmeasured phenologic state alert;
		// dismissing it leaves the screen open.
		assertEquals(app.getString(R.string.alert_dialog_msg_phenologic_sate_unmeasured),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// The Aphid button starts its form, which answers "measured"
		selector.buttonViews.get(0).findViewById(R.id.button_container_button).performClick();
		idle();
		// Aphid's button (index 0) must start PlagueMeasure for a result with plagueID 1.
		Intent form = shadowOf(selector).getNextStartedActivityForResult().intent;
		assertEquals(PlagueMeasure.class.getName(), form.getComponent().getClassName());
		assertEquals(1L, form.getLongExtra("plagueID", 0));
		// Result code 3 is the one PlagueMeasureTest expects the form to set on save;
		// unableToMeasure false marks plague 1 as measured.
		shadowOf(selector).receiveResult(form, 3, new Intent().putExtra("plagueID", 1L).putExtra("unableToMeasure", false));
		assertTrue(selector.measuredPlagueIds.contains(1L));

		// Point observations
		shadowOf(selector).clickMenuItem(R.id.menu_point_observations);
		idle();
		input(ShadowAlertDialog.getLatestAlertDialog()).setText("Near the gate");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The observation text is saved on the plot row as elementComments.
		assertEquals("Near the gate", storedPlot().elementComments);

		// Fill unmeasured: Codling moth gets a measurement with the fill value
		selector.fillUnmeasuredCheck.performClick();
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Codling moth is now measured, and only one local measurement exists, since Aphid's form
		// was never really run and stored nothing.
		assertTrue(selector.measuredPlagueIds.contains(2L));
		assertEquals(1, localMeasurements().size());

		// Set rest not prospected: the phenologic state is left
		shadowOf(selector).clickMenuItem(R.id.menu_set_rest_not_prospected);
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Plague 3 is recorded on the stored plot as not prospected.
		assertTrue(storedPlot().isNotProspectedPlague(3L));

		// Unable to measure, with a reason, after the data loss warning
		unableToMeasure(selector, "Flooded");
		assertTrue(storedPlot().unableToMeasure);
		List<Entity> measurements = localMeasurements();
		// Every local measurement of the plot, three after this step, must become not measurable
		// with the reason as its comments.
		assertEquals(3, measurements.size());
		for (Entity m : measurements) {
			assertTrue(((Measurement) m).getNotMeasurable());
			assertEquals("Flooded", ((Measurement) m).getComments());
		}

		// Finalize: the plot goes back measured
		selector.findViewById(R.id.select_measurement_finalize_button).performClick();
		idle();
		assertTrue(selector.isFinishing());
		// Finalizing returns RESULT_OK with the plot id under control_point_measured and marks the
		// stored plot measured with 1; the measured plague ids are kept rather than cleared.
		assertEquals(MeasureSelector.RESULT_OK, shadowOf(selector).getResultCode());
		assertEquals(MeasureData.PLOT, shadowOf(selector).getResultIntent().getLongExtra("control_point_measured", 0));
		assertEquals(Integer.valueOf(1), storedPlot().getMeasured());
		assertFalse(selector.measuredPlagueIds.isEmpty());
	}

	@Test
	public void aNextPlotThatIsNotStoredIsToldAndTheScreenStaysOpen() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		MeasureData.store();
		// As the route list starts it; plot 987654 is not stored on the device
		Intent start = new Intent(app, MeasureSelector.class).putExtra("plotIdList", new long[] {MeasureData.PLOT, 987654L});
		MeasureSelector selector = Robolectric.buildActivity(MeasureSelector.class, start).setup().get();

		unableToMeasure(selector, "Flooded");
		selector.findViewById(R.id.select_measurement_finalize_button).performClick();
		// Idles through a second of looper time instead of only the pending tasks, so work posted
		// with a shorter delay also runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		// The toast is load_next_plot_error formatted with a space and the current plot id, and
		// the screen must stay open.
		assertEquals(String.format(app.getString(R.string.load_next_plot_error), " " + MeasureData.PLOT),
				ShadowToast.getTextOfLatestToast());
		assertFalse(selector.isFinishing());
	}

	/**
	 * Runs the tasks due on the main looper.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Opens the menu action, types the reason into the first dialog and confirms it, then confirms
	 * the second dialog, which is the data loss warning.
	 */
	static void unableToMeasure(MeasureSelector selector, String reasonText) {
		shadowOf(selector).clickMenuItem(R.id.menu_unable_to_measure);
		idle();
		AlertDialog reason = ShadowAlertDialog.getLatestAlertDialog();
		input(reason).setText(reasonText);
		reason.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * Assumes the dialog's custom view is a ViewGroup whose first child is the EditText; any other
	 * layout fails with ClassCastException.
	 */
	static EditText input(AlertDialog dialog) {
		return (EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
	}

	/**
	 * Looks the plot up by its server id; get(0) throws if the plot row is missing.
	 */
	static Plot storedPlot() {
		return (Plot) new Select().from(Plot.class).where("swofi_id = " + MeasureData.PLOT)
				.execute(ApplicationBase.getDataContext().plotSet).get(0);
	}

	/**
	 * A negative swofi_id marks measurements created on the device for this plot.
	 */
	static List<Entity> localMeasurements() {
		return new Select().from(Measurement.class).where("swofi_id < 0 AND swofi_plot_id = " + MeasureData.PLOT)
				.execute(ApplicationBase.getDataContext().measurementSet);
	}
}
