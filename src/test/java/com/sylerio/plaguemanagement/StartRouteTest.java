/*
 * Drives the StartRoute activity under Robolectric against data stored the way a synchronisation
 * stores it: one route of three plots in two municipalities, two crops, one plague and one field.
 * Each test builds the screen through start(), which waits until the adapter holds the three rows.
 * It then clicks views and feeds the result intents of the activities the screen launched back
 * through the shadow activity. Background work is observed with waitFor, which sleeps and idles
 * the main looper until a condition holds. The data context is shared application state, so
 * @Before stores the same data before every test.
 */
package com.sylerio.plaguemanagement;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.rennera.ada.q.Insert;
import com.sylerio.plaguemanagement.activity.FieldNotificationSelectionActivity;
import com.sylerio.plaguemanagement.activity.FilterSelectorActivity;
import com.sylerio.plaguemanagement.activity.FilterValueListActivity;
import com.sylerio.plaguemanagement.model.context.DataContext;
import com.sylerio.plaguemanagement.model.entities.Crop;
import com.sylerio.plaguemanagement.model.entities.Field;
import com.sylerio.plaguemanagement.model.entities.FieldNotification;
import com.sylerio.plaguemanagement.model.entities.Plague;
import com.sylerio.plaguemanagement.model.entities.Plot;
import com.sylerio.plaguemanagement.model.entities.Route;
import com.sylerio.plaguemanagement.xarxaficat.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.function.BooleanSupplier;

import app.ui.RadioRowView;

/**
 * The control point list that Main's start-route button opens, on routes, crops and notifications
 * stored as a synchronisation stores them.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRouteTest {

    /**
     * Plot ids that tests use to find rows and to check intent extras, because list positions
     * change as filters narrow the list.
     */
    private static final long NORTH = 101, SOUTH = 102, EAST = 103;
    /**
     * Kept so the helper methods can insert rows into the context's object sets.
     */
    private DataContext data;

    @Before
    public void storeSyncedRoute() {
        data = ApplicationBase.getDataContext();
        // The current user is logged in under the same login that the synchronisation data is
        // created for on the next lines.
        ApplicationBase.getCurrentUser().setLogin("ana");
        ApplicationBase.getCurrentUser().setLogged(true);
        // Entity key "4" matches the entity filter id that plot() gives every plot.
        data.createSynchronizationData("ana", list("Lleida", "Mollerussa"), list("25-120", "25-172"), list("4"), list("Coop"));
        // Records both municipalities and entity 4 as the synchronised selection, so the plots
        // below fall inside it.
        data.updateSynchronizationData("ana", null, null, list("Lleida", "Mollerussa"), Collections.singletonList(4L));
        // Crop 10 makes the subtitle of the NORTH and EAST rows start with "Apple Golden", and
        // crop 11 does the same for SOUTH with "Pear Conference".
        crop(10L, "Apple", "Golden");
        crop(11L, "Pear", "Conference");
        Route route = new Route();
        route.setId(1L);
        route.setName("Route 1");
        route.setEnableCreation(true);
        // Measured flags 0, 1 and -1 produce the three states that the first test asserts: Not
        // measured, Measured and Measurement not finalized.
        route.setPlotList(new ArrayList<>(Arrays.asList(plot(NORTH, "North orchard", 10L, "Lleida", 0),
                plot(SOUTH, "South field", 11L, "Mollerussa", 1), plot(EAST, "East orchard", 10L, "Mollerussa", -1))));
        new Insert().into(Route.class).values(route).execute(data.routeSet);
        // Plague 7 and field 8 are the ids every notification() uses, and the notification list
        // shows their names joined as "Codling moth - Traps".
        Plague plague = new Plague();
        plague.setId(7L);
        plague.setName("Codling moth");
        new Insert().into(Plague.class).values(plague).execute(data.plagueSet);
        Field field = new Field();
        field.setId(8L);
        field.setName("Traps");
        new Insert().into(Field.class).values(field).execute(data.fieldSet);
    }

    @Test
    public void listShowsControlPointsWithStateAndNarrowsBySearchText() {
        StartRoute screen = start();
        assertEquals(3, screen.adapter.getCount());
        // A subtitle is the crop's species and variety, a newline, and then the state that follows
        // from the plot's measured flag.
        assertEquals("Apple Golden\nNot measured", subname(screen, NORTH));
        assertEquals("Pear Conference\nMeasured", subname(screen, SOUTH));
        assertEquals("Apple Golden\nMeasurement not finalized", subname(screen, EAST));

        // Words match in any order; a quoted phrase only as written
        applyFilter(screen, new Intent().putExtra("filter_text_value", "orchard north"));
        // Both words of "orchard north" appear in "North orchard" only, because "East orchard"
        // lacks north, so one row remains.
        waitFor(() -> screen.adapter.getCount() == 1);
        applyFilter(screen, new Intent().putExtra("filter_text_value", "\"orchard north\""));
        // Quoted, the phrase must appear in the written order, and no plot name contains it, so
        // the list becomes empty.
        waitFor(() -> screen.adapter.getCount() == 0);
        TextView tag = screen.findViewById(R.id.filter_text_tag);
        // While a text filter is active its tag is shown, and tapping the tag toasts the full
        // filter text with the quotes included.
        assertEquals(View.VISIBLE, tag.getVisibility());
        tag.performClick();
        assertEquals("\"orchard north\"", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void filterScreenNarrowsTheListAndClearShowsAllAgain() {
        StartRoute screen = start();
        screen.findViewById(R.id.start_route_filter).performClick();
        // The filter activity is built from the exact intent the screen started, so it sees the
        // same extras.
        Intent filterIntent = shadowOf(screen).getNextStartedActivityForResult().intent;
        FilterSelectorActivity filter = Robolectric.buildActivity(FilterSelectorActivity.class, filterIntent).setup().get();
        // The selector clears loadTask when its loading ends, and the rows are tapped only after
        // that.
        waitFor(() -> filter.loadTask == null);

        // Municipality picked from the value list
        filter.findViewById(R.id.filter_municipality_container).performClick();
        ShadowActivity.IntentForResult valueRequest = shadowOf(filter).getNextStartedActivityForResult();
        FilterValueListActivity values = Robolectric.buildActivity(FilterValueListActivity.class, valueRequest.intent).setup().get();
        // The value list offers the two municipalities, and row 1 is the one the later assert
        // reads as Mollerussa.
        waitFor(() -> values.listView.getCount() == 2);
        values.adapter.getView(1, null, values.listView).performClick();
        values.applyButton.performClick();
        // The value list's result is handed to the selector as the system would deliver it for
        // that request.
        shadowOf(filter).receiveResult(valueRequest.intent, Activity.RESULT_OK, shadowOf(values).getResultIntent());
        // Variety of the species, then status
        filter.findViewById(R.id.filter_variety_container).performClick();
        Intent varietyRequest = shadowOf(filter).getNextStartedActivityForResult().intent;
        // Each variety value joins species and variety into one string, listed in crop order.
        assertArrayEquals(new String[] { "Apple#!#!#Golden", "Pear#!#!#Conference" }, varietyRequest.getStringArrayExtra("filter_values"));
        shadowOf(filter).receiveResult(varietyRequest, Activity.RESULT_OK, new Intent().putExtra("filter_selected_value", "Apple#!#!#Golden"));
        filter.findViewById(R.id.filter_status_container).performClick();
        Intent statusRequest = shadowOf(filter).getNextStartedActivityForResult().intent;
        shadowOf(filter).receiveResult(statusRequest, Activity.RESULT_OK, new Intent().putExtra("filter_selected_value", "Partially measured"));
        filter.applyButton.performClick();
        assertEquals("Mollerussa", shadowOf(filter).getResultIntent().getStringExtra("filter_municipality_value"));

        // Mollerussa keeps SOUTH and EAST, Apple Golden drops SOUTH because it is Pear, and
        // "Partially measured" keeps EAST, whose measured flag is -1, so one row is left.
        shadowOf(screen).receiveResult(filterIntent, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
        waitFor(() -> screen.adapter.getCount() == 1 && screen.adapter.visibleItems.get(0).getId() == EAST);
        // The tag shows only the variety, while its toast spells out species and variety.
        assertEquals("Golden", ((TextView) screen.filterVarietyTag).getText().toString());
        screen.filterVarietyTag.performClick();
        assertEquals("Species variety: Apple Golden", ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.clear_filter).performClick();
        waitFor(() -> screen.adapter.getCount() == 3);
        // Clearing the filter restores all three rows and hides the whole tag bar.
        assertEquals(View.GONE, screen.findViewById(R.id.start_route_filter_tags).getVisibility());
    }

    @Test
    public void notificationsAreViewedDeletedAndSelected() {
        // Weeks of -1 and 2 are given to the two notifications, and both count in the button
        // label.
        notification(NORTH, -1);
        notification(SOUTH, 2);
        StartRoute screen = start();
        Button notifications = screen.findViewById(R.id.start_route_notifications);
        assertEquals("Notifications (2)", notifications.getText().toString());
        notifications.performClick();
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        FieldNotificationSelectionActivity list = Robolectric.buildActivity(FieldNotificationSelectionActivity.class, request).setup().get();
        waitFor(() -> list.adapter.getCount() == 2);
        View north = list.adapter.getView(0, null, list.listView);
        // Row 0 belongs to NORTH: it is titled by the plot name and subtitled by the plague and
        // field names.
        assertEquals("North orchard", ((TextView) north.findViewById(R.id.list_row_name)).getText().toString());
        assertEquals("Codling moth - Traps", ((TextView) north.findViewById(R.id.list_row_subname)).getText().toString());

        list.adapter.getView(1, null, list.listView).findViewById(R.id.remove_button).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The removal is confirmed in a dialog, and idling lets the deletion finish before storage
        // is counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, data.getFieldNotificationsById(null).size());
        // The view for NORTH's row was built before the deletion and still works: its point button
        // ends the list with map_plot_id set to NORTH.
        north.findViewById(R.id.point_button).performClick();
        Intent result = shadowOf(list).getResultIntent();
        assertEquals(NORTH, result.getLongExtra("map_plot_id", -1));

        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, result);
        // Given back to StartRoute, that plot id opens the map for NORTH.
        assertEquals(NORTH, shadowOf(screen).getNextStartedActivityForResult().intent.getLongExtra("plot_id", -1));
        // The label is refreshed after the list returns, so it shows the one notification left.
        waitFor(() -> "Notifications (1)".equals(notifications.getText().toString()));
    }

    @Test
    public void controlPointOpensItsMapAndUnmeasuredOnesAreMeasuredInSequence() {
        notification(NORTH, -1);
        StartRoute screen = start();
        click(screen, SOUTH);
        Intent map = shadowOf(screen).getNextStartedActivityForResult().intent;
        // SOUTH has no notification, so a click opens the map directly, passing the plot, route 1
        // and the route's creation flag.
        assertEquals("com.sylerio.plaguemanagement.activity.RouteMapActivity", map.getComponent().getClassName());
        assertEquals(SOUTH, map.getLongExtra("plot_id", -1));
        assertEquals(1L, map.getLongExtra("route_id", -1));
        assertTrue(map.getBooleanExtra("creation_enabled", false));
        // A control point with a notification due asks first
        click(screen, NORTH);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // After confirming, the map opens for NORTH as it would without a notification.
        assertEquals(NORTH, shadowOf(screen).getNextStartedActivityForResult().intent.getLongExtra("plot_id", -1));

        screen.findViewById(R.id.start_route_measure).performClick();
        ShadowActivity.IntentForResult measure = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MeasureSelector.class.getName(), measure.intent.getComponent().getClassName());
        // Only plots not marked measured are sent, NORTH (flag 0) and EAST (flag -1), in list
        // order; SOUTH (flag 1) is left out.
        assertArrayEquals(new long[] { NORTH, EAST }, measure.intent.getLongArrayExtra("plotIdList"));
        shadowOf(screen).receiveResult(measure.intent, Activity.RESULT_OK,
                new Intent().putExtra("control_point_measured_list", new long[] { NORTH }));
        // Once NORTH is returned as measured and the list reloads, its row reads Measured.
        waitFor(() -> "Apple Golden\nMeasured".equals(subname(screen, NORTH)));
    }

    private StartRoute start() {
        // setup() runs the activity through create, start and resume, and the wait then ensures
        // the three stored plots are loaded.
        StartRoute screen = Robolectric.buildActivity(StartRoute.class).setup().get();
        waitFor(() -> screen.adapter.getCount() == 3);
        return screen;
    }

    /**
     * Taps the filter button and answers the started request directly with the given intent,
     * skipping the filter screen, so only the extras under test are present.
     */
    private void applyFilter(StartRoute screen, Intent result) {
        screen.findViewById(R.id.start_route_filter).performClick();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
    }

    private static int position(StartRoute screen, long plotId) {
        // Finds the plot among visibleItems, and fails the test when the current filter has
        // removed the plot.
        for (int i = 0; i < screen.adapter.getCount(); i++) if (screen.adapter.visibleItems.get(i).getId() == plotId) return i;
        throw new AssertionError("no control point " + plotId);
    }

    /** The subtitle of the control point's row as the list shows it. */
    private static String subname(StartRoute screen, long plotId) {
        ListView listView = screen.findViewById(R.id.start_route_list);
        // Idling first lets pending adapter updates and layout apply before a child row is read.
        shadowOf(Looper.getMainLooper()).idle();
        // getChildAt counts from the first visible row, so the adapter position is shifted by
        // getFirstVisiblePosition.
        RadioRowView row = (RadioRowView) listView.getChildAt(position(screen, plotId) - listView.getFirstVisiblePosition());
        return row.subnameView.getText().toString();
    }

    private static void click(StartRoute screen, long plotId) {
        ListView listView = screen.findViewById(R.id.start_route_list);
        int position = position(screen, plotId);
        // The position is passed as both position and id, which reaches the list's item click
        // listener.
        listView.performItemClick(screen.adapter.getView(position, null, listView), position, position);
    }

    private static void waitFor(BooleanSupplier condition) {
        // Polls up to 200 times, sleeping 10 ms and then idling the main looper, about two seconds
        // in all, before the final assert fails the test.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being ignored.
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private Plot plot(long id, String name, Long cropId, String municipality, int measured) {
        Plot plot = new Plot();
        plot.setId(id);
        plot.setName(name);
        plot.setCropId(cropId);
        plot.municipalityFilterName = municipality;
        // Every plot gets entity 4, the synchronised entity, and measured takes 0, 1 or -1 as the
        // tests need it.
        plot.setEntityFilterId(4L);
        plot.setMeasured(measured);
        // The plot is stored in plotSet as well as returned for the route's plot list.
        new Insert().into(Plot.class).values(plot).execute(data.plotSet);
        return plot;
    }

    private void crop(Long id, String species, String variety) {
        Crop crop = new Crop();
        crop.id = id;
        crop.species = species;
        crop.variety = variety;
        new Insert().into(Crop.class).values(crop).execute(data.cropSet);
    }

    private void notification(long plotId, int weeks) {
        FieldNotification notification = new FieldNotification();
        notification.plotId = plotId;
        notification.plagueId = 7L;
        notification.fieldId = 8L;
        notification.setWeeks(weeks);
        // Stored through updateFieldNotification, which the tests rely on to add each new
        // notification, since two calls give a count of two.
        data.updateFieldNotification(notification);
    }

    private static ArrayList<String> list(String... values) {
        // Returns a mutable ArrayList, which the synchronisation data methods take.
        return new ArrayList<>(Arrays.asList(values));
    }
}
