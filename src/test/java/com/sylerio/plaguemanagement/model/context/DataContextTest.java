/*
 * Exercises DataContext on a database built from the Robolectric application for each test. The
 * first test walks synchronization data through a login record, a sync update and a second login.
 * The second checks that field notifications follow the plots still stored. The last writes a
 * backup file and reads it back through the platform API.
 */
package com.sylerio.plaguemanagement.model.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.rennera.ada.q.Insert;
import com.sylerio.plaguemanagement.model.entities.FieldNotification;
import com.sylerio.plaguemanagement.model.entities.Plot;
import com.sylerio.plaguemanagement.model.entities.SynchronizationData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DataContextTest {

    /**
     * Replaced before every test by openDatabase.
     */
    private DataContext data;

    @Before
    public void openDatabase() {
        data = new DataContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void synchronizationDataFollowsLoginAndSync() {
        // Names and codes are parallel lists, so index 1 pairs "08-002" with "Town B", which is
        // the lookup asserted below.
        data.createSynchronizationData("ana", list("Town A", "Town B"), list("08-001", "08-002"), list("4"), list("Coop"));
        // The sync maps plot codes to names through the data made at login.
        assertEquals("Town B", data.getCurrentSynchronizationData("ana").getMunicipalitiesMap().get("08-002"));
        // Only a login has happened so far, so there is no last synchronization yet.
        assertNull(data.getLastSynchronizationData("ana"));

        // Selected Town B, synchronized Town A and entity id 4, as the asserts further down read
        // them back; the first argument is null.
        data.updateSynchronizationData("ana", null, Collections.singletonList("Town B"), Collections.singletonList("Town A"),
                Collections.singletonList(4L));
        // The second login has only Town A, and its last two lists are null; the asserts show it
        // replaces the current data without losing what the sync stored.
        data.createSynchronizationData("ana", list("Town A"), list("08-001"), null, null);

        SynchronizationData synced = data.getSynchronizationData("ana");
        assertEquals(Collections.singletonList("Town A"), synced.getSynchronizedMunicipalityNames());
        assertEquals(Collections.singletonList("Town B"), synced.getSelectedMunicipalityNames());
        assertEquals(Collections.singletonList(4L), synced.getSynchronizedEntityIds());
        // The current data now holds only the one town of the second login, not the two of the
        // first.
        assertEquals(1, data.getCurrentSynchronizationData("ana").getMunicipalities().size());
    }

    @Test
    public void notificationsOfPlotsNoLongerStoredAreCleared() {
        // Plot 31 is stored and plot 30 never is, so only notifications of plot 31 can survive the
        // clearing below.
        Plot plot = new Plot();
        plot.setId(31L);
        new Insert().into(Plot.class).values(plot).execute(data.plotSet);
        FieldNotification kept = notification(31L);
        notification(30L);
        // Saving again after changing the weeks must keep the notification date, as the next
        // assert reads back.
        kept.setWeeks(3);
        assertTrue(data.updateFieldNotification(kept));
        assertEquals(kept.notificationDate, data.getFieldNotifications(31L).get(0).notificationDate);

        // Clearing drops the notification of plot 30, which has no stored plot, and keeps the one
        // of plot 31, so exactly one remains.
        data.clearDataBaseDeprecated();
        assertEquals(1, data.getFieldNotificationsById(null).size());
        assertTrue(data.getFieldNotifications(30L).isEmpty());
        assertTrue(data.deleteFieldNotification(kept));
        assertTrue(data.getFieldNotifications(31L).isEmpty());
    }

    @Test
    public void backupIsACopyOfTheDatabase() {
        new Insert().into(Plot.class).values(new Plot()).execute(data.plotSet);
        // The same string later gives getBackupDatabaseFilePath the file this backup wrote.
        assertTrue(data.backupDataBase("1700000000000"));
        // Opened read-only through SQLiteDatabase itself, not DataContext, so the count shows what
        // is in the file.
        SQLiteDatabase copy = SQLiteDatabase.openDatabase(data.getBackupDatabaseFilePath("1700000000000"), null,
                SQLiteDatabase.OPEN_READONLY);
        assertEquals(1, DatabaseUtils.queryNumEntries(copy, "Plot"));
        copy.close();
    }

    /**
     * Saves a notification for the given plot, asserts that the save succeeded, and returns it.
     */
    private FieldNotification notification(Long plotId) {
        FieldNotification notification = new FieldNotification();
        notification.plotId = plotId;
        assertTrue(data.updateFieldNotification(notification));
        return notification;
    }

    /**
     * Returns a growable ArrayList rather than the fixed-size list from Arrays.asList.
     */
    private static ArrayList<String> list(String... values) {
        return new ArrayList<>(Arrays.asList(values));
    }
}
