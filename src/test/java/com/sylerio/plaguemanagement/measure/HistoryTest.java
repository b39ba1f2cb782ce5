/*
 * Drives two history screens against the same stored data: a chart of one field's values over
 * time, and a browser of past measurements with their photos. Both tests call store before
 * building their activity. store seeds the plot through MeasureData, writes a small JPEG and
 * inserts three Colonies measurements. draw renders a view off screen at a fixed size so that
 * bitmaps can be compared pixel for pixel, and count tallies the pixels of one exact colour.
 */
package com.sylerio.plaguemanagement.measure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.rennera.ada.q.Insert;
import com.rennera.ada.q.Select;
import com.sylerio.plaguemanagement.ApplicationBase;
import com.sylerio.plaguemanagement.History;
import com.sylerio.plaguemanagement.PhotoViewer;
import com.sylerio.plaguemanagement.PlagueMeasureHistory;
import com.sylerio.plaguemanagement.model.context.DataContext;
import com.sylerio.plaguemanagement.model.entities.Field;
import com.sylerio.plaguemanagement.model.entities.LongMeasure;
import com.sylerio.plaguemanagement.model.entities.Measure;
import com.sylerio.plaguemanagement.model.entities.Measurement;
import com.sylerio.plaguemanagement.model.entities.MeasurementPhoto;
import com.sylerio.plaguemanagement.xarxaficat.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

	/**
	 * Milliseconds in one day, used to space the stored measurements' dates; the 24L literal makes
	 * the whole product a long.
	 */
	static final long DAY = 24L * 3600 * 1000;

	/**
	 * Native graphics makes Canvas drawing produce real pixels, which the colour count and the
	 * sameAs comparisons depend on.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void chartsTheMeasuresOfAField() throws IOException {
		Application app = RuntimeEnvironment.getApplication();
		store(app);

		// History of the Colonies field (as the form's history button starts it)
		Field colonies = (Field) new Select().from(Field.class).where("swofi_id = 10")
				.execute(ApplicationBase.getDataContext().fieldSet).get(0);
		// fieldID is not the literal 10: it is taken from getID of the Field row found by swofi_id
		// 10.
		Intent chartIntent = new Intent(app, History.class).putExtra("plagueName", "Aphid").putExtra("plagueID", 1L)
				.putExtra("plotID", MeasureData.PLOT).putExtra("fieldID", colonies.getID());
		History history = Robolectric.buildActivity(History.class, chartIntent).setup().get();
		ViewGroup container = history.findViewById(R.id.graph_container);
		// The chart must be the first child of the graph container.
		assertSame(history.chart, container.getChildAt(0));
		Bitmap fit = draw(history.chart);
		// At least one pixel must exactly match the synchronized data colour, so blended edge
		// pixels don't count.
		assertTrue(count(fit, app.getResources().getColor(R.color.data_chart_synchronized_color)) > 0);
		// The zoom buttons are the view right after the container in their shared parent.
		ViewGroup zoomButtons = (ViewGroup) ((ViewGroup) container.getParent()).getChildAt(
				((ViewGroup) container.getParent()).indexOfChild(container) + 1);
		// The first button must change the fitted picture, the second must change it again, and
		// the third must restore the fitted picture exactly.
		zoomButtons.getChildAt(0).performClick();
		Bitmap zoomedIn = draw(history.chart);
		assertFalse(zoomedIn.sameAs(fit));
		zoomButtons.getChildAt(1).performClick();
		assertFalse(draw(history.chart).sameAs(zoomedIn));
		zoomButtons.getChildAt(2).performClick();
		assertTrue(draw(history.chart).sameAs(fit));
	}

	@Test
	public void browsesPastMeasurementsWithTheirPhotos() throws IOException {
		Application app = RuntimeEnvironment.getApplication();
		File picture = store(app);
		// Past (synchronized) measurements, newest first
		Intent pastIntent = new Intent(app, PlagueMeasureHistory.class).putExtra("plotID", MeasureData.PLOT)
				.putExtra("plagueID", 1L);
		PlagueMeasureHistory past = Robolectric.buildActivity(PlagueMeasureHistory.class, pastIntent).setup().get();
		// The newest entry shown is 12 (id 2002), not the later local -5 holding 6, so only
		// positive-id measurements are browsed; next is disabled because nothing newer follows.
		assertEquals("12", value(past));
		assertFalse(past.nextButton.isEnabled());
		// The photo tap must start PhotoViewer; its intent is kept so the viewer can be built from
		// it at the end.
		past.photosContainer.getChildAt(0).findViewById(R.id.measure_photo).performClick();
		Intent viewer = shadowOf(past).getNextStartedActivity();
		assertEquals(PhotoViewer.class.getName(), viewer.getComponent().getClassName());
		// Going back reaches 4 (id 2001), which has no photos, so the photo row is emptied; next
		// returns to 12.
		past.prevButton.performClick();
		assertEquals("4", value(past));
		assertEquals(0, past.photosContainer.getChildCount());
		past.nextButton.performClick();
		assertEquals("12", value(past));

		// Built from the captured intent, the viewer must load the picture into its WebView as a
		// file URL of the stored path.
		PhotoViewer photo = Robolectric.buildActivity(PhotoViewer.class, viewer).setup().get();
		WebView web = photo.findViewById(R.id.webView);
		assertEquals("file://" + picture.getPath(), shadowOf(web).getLastLoadedUrl());
	}

	/**
	 * Returns the written picture so the viewer test can compare its path; the file name matches
	 * the fixed photo id given in measurement.
	 */
	static File store(Application app) throws IOException {
		MeasureData.store();
		File picture = new File(app.getExternalFilesDir(null), "3001.jpg");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// From this base the three measurements fall at 0, 4 and 7 days; 2001 and 2002 are
		// positive server ids, and -5 is negative like a measurement not yet uploaded.
		long start = 1717400000000L;
		measurement(2001L, start, 4L, null);
		measurement(2002L, start + 4 * DAY, 12L, picture.getPath());
		measurement(-5L, start + 7 * DAY, 6L, null);
		return picture;
	}

	/** A measurement of Aphid's Colonies, stored children first as the synchronization does. */
	static void measurement(Long id, long time, long colonies, String photoPath) {
		// Each Measure points to field 10 (Colonies) and to the given measurement id; the
		// LongMeasure is inserted first so the Measure can reference the stored value.
		DataContext data = ApplicationBase.getDataContext();
		LongMeasure value = new LongMeasure();
		value.setLongValue(colonies);
		new Insert().into(LongMeasure.class).values(value).execute(data.longMeasureSet);
		Measure measure = new Measure();
		measure.setFieldId(10L);
		measure.setMeasurementId(id);
		measure.setLongMeasure(value);
		new Insert().into(Measure.class).values(measure).execute(data.measureSet);
		List<MeasurementPhoto> photos = new ArrayList<>();
		// The photo always gets id 3001 and synchronized status, so only one measurement per store
		// may pass a path without repeating that id.
		if (photoPath != null) {
			MeasurementPhoto photo = new MeasurementPhoto();
			photo.setId(3001L);
			photo.setPath(photoPath);
			photo.setDate(new Date(time));
			photo.setDescription("Leaf");
			photo.setPlot(MeasureData.PLOT);
			photo.setPhotoStatus(MeasurementPhoto.PHOTO_STATES.SYNCHRONIZED.ordinal());
			new Insert().into(MeasurementPhoto.class).values(photo).execute(data.measurementPhotoSet);
			photos.add(photo);
		}
		Measurement measurement = new Measurement();
		measurement.setId(id);
		measurement.setPlot(MeasureData.PLOT);
		measurement.setCrop(100L);
		measurement.setPlague(1L);
		measurement.setDate(new Date(time));
		measurement.setNotMeasurable(false);
		measurement.setComments("");
		// The single measure is copied into an ArrayList, so the entity receives a list that can
		// be modified instead of the immutable singleton.
		measurement.setMeasures(new ArrayList<>(Collections.singletonList(measure)));
		measurement.setPhotos(photos);
		new Insert().into(Measurement.class).values(measurement).execute(data.measurementSet);
	}

	/**
	 * Scans the field rows for the one tagged with the Field whose id is 10 and returns its text.
	 * equals on a boxed 10 tolerates a null id. It returns null when no row matches, so the
	 * assertion fails instead of throwing.
	 */
	static String value(PlagueMeasureHistory past) {
		for (int i = 0; i < past.fieldsContainer.getChildCount(); i++) {
			View row = past.fieldsContainer.getChildAt(i);
			if (row.getTag() instanceof Field && Long.valueOf(10L).equals(((Field) row.getTag()).getId()))
				return ((EditText) row.findViewById(R.id.measure_field_value)).getText().toString();
		}
		return null;
	}

	/**
	 * Exact 480x320 measure and layout before drawing give the chart the same size on every call,
	 * which sameAs needs to compare successive bitmaps.
	 */
	static Bitmap draw(View chart) {
		chart.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY));
		chart.layout(0, 0, 480, 320);
		Bitmap bitmap = Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888);
		chart.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * Compares full ARGB values, so a pixel must match alpha too; a 480x320 bitmap means 153,600
	 * checks.
	 */
	static int count(Bitmap bitmap, int color) {
		int n = 0;
		for (int x = 0; x < bitmap.getWidth(); x++)
			for (int y = 0; y < bitmap.getHeight(); y++)
				if (bitmap.getPixel(x, y) == color)
					n++;
		return n;
	}
}
