/*
 * Tests the entity sets of a DataContext against a real database. Rows are written either with
 * Insert, Update and Delete query objects or by adding entities to a set and calling save. They
 * are read back with Select or fill, and each Select or fill also replaces what the set holds. The
 * round-trip tests check that child entities come back linked to their parents. The save tests
 * check how status values drive writes, and the last test checks which properties reach the JSON.
 */
package com.rennera.ada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rennera.ada.exceptions.AdaFrameworkException;
import com.rennera.ada.q.Delete;
import com.rennera.ada.q.Insert;
import com.rennera.ada.q.Select;
import com.rennera.ada.q.Update;
import com.sylerio.plaguemanagement.model.Point;
import com.sylerio.plaguemanagement.model.context.DataContext;
import com.sylerio.plaguemanagement.model.entities.DoubleMeasure;
import com.sylerio.plaguemanagement.model.entities.Field;
import com.sylerio.plaguemanagement.model.entities.Measure;
import com.sylerio.plaguemanagement.model.entities.Measurement;
import com.sylerio.plaguemanagement.model.entities.Plague;
import com.sylerio.plaguemanagement.model.entities.ValueList;
import com.sylerio.plaguemanagement.model.entities.ValueListValue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The persistence rules the sync and measurement jobs rest on, through the application's sets.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ObjectSetTest {

    /**
     * A new context is built before each test, and its sets (plagueSet, fieldSet, measurementSet
     * and others) are what every query executes against.
     */
    private DataContext data;

    @Before
    public void openDatabase() {
        // Robolectric's Application supplies the Android context the database is opened from.
        data = new DataContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void catalogRoundTripKeepsSharedChildrenShared() {
        // Stored child-first, as the catalog sync does.
        ValueList levels = new ValueList();
        levels.setId(7L);
        levels.setValues(Arrays.asList("low", "high"));
        // The list with id 7 exists as a row before the string field that points at it is
        // inserted.
        new Insert().into(ValueList.class).values(levels).execute(data.valueListSet);
        Field count = field(10L, "Long");
        Field level = field(11L, "String");
        level.setValueList(levels);
        new Insert().into(Field.class).values(count).execute(data.fieldSet);
        new Insert().into(Field.class).values(level).execute(data.fieldSet);
        // Plague 1 holds fields 10 and 11, and plague 2 holds only field 11, so field 11 is shared
        // by both plagues.
        data.plagueSet.add(plague(1L, count, level));
        data.plagueSet.add(plague(2L, level));
        data.plagueSet.save();

        // Clearing the in-memory set forces the Select below to rebuild the plagues from stored
        // rows rather than return the objects added above.
        data.plagueSet.clear();
        // In ascending order, index 0 is plague 1 (fields 10, 11) and index 1 is plague 2 (field
        // 11).
        List<Entity> plagues = new Select().from(Plague.class).orderBy("swofi_id ASC").execute(data.plagueSet);
        List<Field> first = ((Plague) plagues.get(0)).getFields();
        List<Field> second = ((Plague) plagues.get(1)).getFields();
        assertEquals(Long.valueOf(10), first.get(0).getId());
        // Both references are field 11, and assertSame needs one shared object, not just equal
        // ids.
        assertSame(first.get(1), second.get(0));
        // The field was built with the type text "String" and reads back as the FieldType.String
        // constant.
        assertEquals(Field.FieldType.String, first.get(1).getFieldType());
        assertEquals(Long.valueOf(7), first.get(1).getValueList().getId());
        // Stored lists carry no values; they are read from the value rows.
        assertNull(first.get(1).getValueList().getValues());
        // Two rows means that saving the plagues added no further field rows beyond the two
        // inserted.
        data.fieldSet.fill();
        assertEquals(2, data.fieldSet.size());
    }

    @Test
    public void measurementRoundTripLoadsItsMeasuresAndLocation() {
        DoubleMeasure value = new DoubleMeasure();
        value.setDoubleValue(2.5);
        // Children go in before their parents: the double value, then the measure holding it, then
        // the measurement holding the measure.
        new Insert().into(DoubleMeasure.class).values(value).execute(data.doubleMeasureSet);
        Measure measure = new Measure();
        measure.setFieldId(10L);
        measure.setDoubleMeasure(value);
        new Insert().into(Measure.class).values(measure).execute(data.measureSet);
        // A negative id is a local one, and the helper derives the date from the id.
        Measurement measurement = measurement(-5L, 100L);
        Point location = new Point();
        // The coordinates are given as {x, y}, and the check below reads y back as the second
        // element, 41.4.
        location.setCoordinates(new double[] {2.1, 41.4});
        measurement.setLocation(location);
        measurement.setMeasures(Collections.singletonList(measure));
        new Insert().into(Measurement.class).values(measurement).execute(data.measurementSet);

        // The lookup is by the server id given with setId, not by the database ID.
        Measurement stored = data.findMeasurementById(-5L);
        assertEquals(measurement.getDate(), stored.getDate());
        assertEquals(41.4, stored.getLocation().y, 0);
        assertEquals(2.5, stored.getMeasures().get(0).getDoubleMeasure().getDoubleValue(), 0);
        // A measurement inserted directly reads back with status 0.
        assertEquals(0, stored.getStatus());
    }

    @Test
    public void saveActsOnEachStatus() {
        ObjectSet<Measurement> set = data.measurementSet;
        Measurement kept = measurement(-1L, 100L);
        Measurement dropped = measurement(-2L, 100L);
        set.addAll(Arrays.asList(kept, dropped));
        // The first save writes both rows, assigns a database ID and leaves the status at 0.
        set.save();
        assertNotNull(kept.getID());
        assertEquals(0, kept.getStatus());

        kept.setComments("edited");
        // Status 2 marks an edited entity and status 3 a removed one. After the next save, only
        // kept remains in the set.
        kept.setStatus(2);
        dropped.setStatus(3);
        set.save();
        assertEquals(Collections.singletonList(kept), set);

        // Saving with no status changes leaves the stored row as it was: one row, still holding
        // the edited comment.
        set.fill();
        set.save();
        set.fill();
        assertEquals(1, set.size());
        assertEquals("edited", set.get(0).getComments());
    }

    @Test
    public void aFailedSaveLeavesTheEntitiesToBeWrittenAgain() {
        ObjectSet<Measurement> set = data.measurementSet;
        Measurement first = measurement(-1L, 100L);
        // clash has the same server id, -1, as first, and saving the pair is expected to throw
        // AdaFrameworkException.
        Measurement clash = measurement(-1L, 100L);
        set.addAll(Arrays.asList(first, clash));
        try {
            set.save();
            fail();
        } catch (AdaFrameworkException expected) {
        }
        // After the failure first still has no database ID, so both entities stay pending. Once
        // clash gets id -2, the same save writes both rows.
        assertNull(first.getID());
        clash.setId(-2L);
        set.save();
        set.fill();
        assertEquals(2, set.size());
    }

    @Test
    public void queryChainsLoadIntoTheSet() {
        ObjectSet<Measurement> set = data.measurementSet;
        // Ids 5 and 9 go on plot 200 as synced rows, and the local ids -3 and -1 go on plot 100.
        for (long id : new long[] {5, -3, 9, -1}) {
            new Insert().into(Measurement.class).values(measurement(id, id < 0 ? 100L : 200L)).execute(set);
        }

        // The where and orderBy strings are SQL fragments over the column names. The result also
        // becomes the set's contents, as the next assertion checks.
        List<Entity> local = new Select().from(Measurement.class).where("swofi_id < 0").orderBy("swofi_id ASC").execute(set);
        assertEquals(Arrays.asList(-3L, -1L), ids(local));
        assertEquals(local, new ArrayList<Entity>(set));
        // A Select can be built once and executed later against any set.
        Select synced = new Select().from(Measurement.class).where("swofi_id > 0");
        assertEquals(2, synced.execute(set).size());
        // Both local rows are on plot 100, so the descending order puts -1 before -3.
        set.fill("(swofi_id < 0) AND (swofi_plot_id = 100)", null, "swofi_id DESC");
        assertEquals(Arrays.asList(-1L, -3L), ids(new ArrayList<Entity>(set)));
        // In descending order the first row loaded is id 9.
        set.fill("swofi_id DESC", 1);
        assertEquals(Long.valueOf(9), set.get(0).getId());

        // The server id can be changed by an update, and a delete leaves other rows alone.
        Measurement last = set.get(0);
        last.setId(12L);
        Update update = new Update(Measurement.class).set(last);
        update.execute(set);
        // The entity list from the first Select selects the rows to delete, so -3 and -1 go while
        // 5 and 12 stay.
        new Delete().from(Measurement.class).where(local).execute(set);
        assertEquals(Arrays.asList(5L, 12L), ids(new Select().from(Measurement.class).orderBy("swofi_id ASC").execute(set)));

        // A query runs against the set's own class.
        ValueList list = new ValueList();
        new Insert().into(ValueListValue.class).values(new ValueListValue(list, "high")).execute(data.valueListValueSet);
        // The Select names ValueList but runs on the value set, so its rows come back as
        // ValueListValue.
        List<Entity> values = new Select().from(ValueList.class).execute(data.valueListValueSet);
        assertEquals("high", ((ValueListValue) values.get(0)).getValue());
    }

    @Test
    public void entityJsonKeepsTheServerIdOnly() throws Exception {
        new Insert().into(Measurement.class).values(measurement(-5L, 100L)).execute(data.measurementSet);
        // The measurement read back is written to JSON with Jackson and parsed again, so its
        // properties can be checked by name.
        JsonNode json = new ObjectMapper().readTree(new ObjectMapper().writeValueAsString(data.findMeasurementById(-5L)));
        assertEquals(-5, json.get("id").asLong());
        // The database ID, the parent link, the status and the validation properties are all left
        // out, while the server id goes out as "id".
        for (String name : new String[] {"ID", "parent", "status", "validationResult", "validationResultString"}) {
            assertFalse(name, json.has(name));
        }
        assertTrue(json.has("plot"));
    }

    private static Field field(Long id, String type) {
        Field field = new Field();
        field.setId(id);
        field.setType(type);
        return field;
    }

    private static Plague plague(Long id, Field... fields) {
        Plague plague = new Plague();
        plague.setId(id);
        plague.setFields(Arrays.asList(fields));
        return plague;
    }

    /**
     * The date is a fixed base time plus the id in milliseconds, so measurements with different
     * ids get different dates.
     */
    private static Measurement measurement(Long id, Long plot) {
        Measurement measurement = new Measurement();
        measurement.setId(id);
        measurement.setPlot(plot);
        measurement.setDate(new Date(1700000000000L + id));
        return measurement;
    }

    /**
     * Each entity is cast to Measurement, so a list holding any other entity type would throw
     * ClassCastException.
     */
    private static List<Long> ids(List<Entity> measurements) {
        List<Long> ids = new ArrayList<>();
        for (Entity measurement : measurements) ids.add(((Measurement) measurement).getId());
        return ids;
    }
}
