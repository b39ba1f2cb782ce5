/*
 * Starts the app from a plain main method. main runs the class's tests through JUnitCore, so the
 * class rule brings up the server and Robolectric creates the Application and Main. start then
 * prints the title and a text outline of Main's visible views. describe walks the view tree
 * depth-first and writes one line for each checkbox, clickable text, non-empty text or clickable
 * image.
 */
package com.sylerio.plaguemanagement;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.sylerio.plaguemanagement.testing.StubServerRule;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the program as its host does: Robolectric creates the Application named in the manifest
 * and launches the launcher activity (Main), with the stand-in server running on this machine, and
 * prints what the first screen shows. Run it with
 * {@code mvn -q test-compile exec:java -Dexec.mainClass=com.sylerio.plaguemanagement.AppStart}.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	/**
	 * A class rule, so the server is running once for the whole run, before start executes.
	 */
	@ClassRule
	public static StubServerRule stub = new StubServerRule();

	public static void main(String[] args) {
		// Set before JUnitCore starts, so Robolectric reads it when the run is configured.
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		Result result = JUnitCore.runClasses(AppStart.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		// The exit status is 0 only when every test passed, so scripts can check it.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() {
		Activity main = Robolectric.buildActivity(Main.class).setup().get();
		StringBuilder screen = new StringBuilder("Screen: ").append(main.getTitle()).append('\n');
		describe(main.findViewById(android.R.id.content), screen);
		System.out.print(screen);
	}

	/** One line for each shown text and control. */
	static void describe(View view, StringBuilder out) {
		// A view that is not visible is skipped together with everything inside it.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// The resource entry name is shown in parentheses only when the view has an id.
		String id = view.getId() == View.NO_ID ? "" : " (" + view.getResources().getResourceEntryName(view.getId()) + ")";
		String state = view.isEnabled() ? "" : " [disabled]";
		// CompoundButton is a TextView, so it must be checked first. Text views that are neither
		// clickable nor hold text, and images that are not clickable, produce no line. Only
		// ViewGroups are walked into.
		if (view instanceof CompoundButton) {
			out.append(((CompoundButton) view).isChecked() ? "[x] " : "[ ] ").append(((TextView) view).getText()).append(id).append(state).append('\n');
		} else if (view instanceof TextView && view.isClickable()) {
			out.append("[").append(((TextView) view).getText()).append("]").append(id).append(state).append('\n');
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append(id).append('\n');
		} else if (view instanceof ImageView && view.isClickable()) {
			out.append("[").append(view.getContentDescription() != null ? view.getContentDescription() : "image").append("]").append(id).append(state).append('\n');
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				describe(group.getChildAt(i), out);
			}
		}
	}
}
