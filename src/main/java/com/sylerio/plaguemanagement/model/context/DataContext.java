/*
 * Opens the application's SQLite database through the ObjectContext base and exposes typed
 * ObjectSets plus the look-ups the rest of the app shares. Most reads funnel through the private
 * select, which binds every argument as a string, and selectIn, which builds an IN list with one
 * placeholder per id. Writes go through save with a status on each entity; the methods here use 1
 * for a new row, 2 for an update and 3 for a removal. Synchronization data is kept per login,
 * created as a pending row at login and finalized by updateSynchronizationData. Backup and clear
 * lock the instance, so the two never overlap on one DataContext.
 */
package com.sylerio.plaguemanagement.model.context;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.rennera.ada.Entity;
import com.rennera.ada.ObjectContext;
import com.rennera.ada.ObjectSet;
import com.rennera.ada.exceptions.AdaFrameworkException;
import com.sylerio.plaguemanagement.model.entities.AgrovaluePlot;
import com.sylerio.plaguemanagement.model.entities.BooleanMeasure;
import com.sylerio.plaguemanagement.model.entities.Crop;
import com.sylerio.plaguemanagement.model.entities.CropPlague;
import com.sylerio.plaguemanagement.model.entities.DoubleMeasure;
import com.sylerio.plaguemanagement.model.entities.EntityData;
import com.sylerio.plaguemanagement.model.entities.Field;
import com.sylerio.plaguemanagement.model.entities.FieldNotification;
import com.sylerio.plaguemanagement.model.entities.FieldThreshold;
import com.sylerio.plaguemanagement.model.entities.LongMeasure;
import com.sylerio.plaguemanagement.model.entities.MapImage;
import com.sylerio.plaguemanagement.model.entities.Measure;
import com.sylerio.plaguemanagement.model.entities.Measurement;
import com.sylerio.plaguemanagement.model.entities.MeasurementPhoto;
import com.sylerio.plaguemanagement.model.entities.MunicipalityData;
import com.sylerio.plaguemanagement.model.entities.Nursery;
import com.sylerio.plaguemanagement.model.entities.OrderNumber;
import com.sylerio.plaguemanagement.model.entities.Plague;
import com.sylerio.plaguemanagement.model.entities.PlagueField;
import com.sylerio.plaguemanagement.model.entities.Plot;
import com.sylerio.plaguemanagement.model.entities.PlotPlague;
import com.sylerio.plaguemanagement.model.entities.PostcontrolPlot;
import com.sylerio.plaguemanagement.model.entities.Route;
import com.sylerio.plaguemanagement.model.entities.StringMeasure;
import com.sylerio.plaguemanagement.model.entities.SynchronizationData;
import com.sylerio.plaguemanagement.model.entities.ValueList;
import com.sylerio.plaguemanagement.model.entities.ValueListValue;
import com.sylerio.plaguemanagement.model.entities.VectorMeasure;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The application's database: one set per entity that screens and tasks query, and the look-ups
 * they share. Server ids are the swofi_id columns; rows made on the device get negative ids from
 * the sequence.
 */
public class DataContext extends ObjectContext {

    /**
     * Used both to open the database and to find its file when copying a backup.
     */
    public static final String DATABASE_NAME = "plaguemanagement.db";

    public final ObjectSet<Measurement> measurementSet;
    public final ObjectSet<Measure> measureSet;
    public final ObjectSet<MeasurementPhoto> measurementPhotoSet;
    public final ObjectSet<DoubleMeasure> doubleMeasureSet;
    public final ObjectSet<LongMeasure> longMeasureSet;
    public final ObjectSet<BooleanMeasure> booleanMeasureSet;
    public final ObjectSet<StringMeasure> stringMeasureSet;
    public final ObjectSet<VectorMeasure> vectorMeasureSet;
    public final ObjectSet<Plot> plotSet;
    public final ObjectSet<AgrovaluePlot> agrovaluePlotSet;
    public final ObjectSet<PostcontrolPlot> postcontrolPlotSet;
    public final ObjectSet<Nursery> nurserySet;
    public final ObjectSet<OrderNumber> orderNumberSet;
    public final ObjectSet<Route> routeSet;
    public final ObjectSet<MapImage> mapImageSet;
    public final ObjectSet<Plague> plagueSet;
    public final ObjectSet<Field> fieldSet;
    public final ObjectSet<PlagueField> plagueFieldSet;
    public final ObjectSet<Crop> cropSet;
    public final ObjectSet<CropPlague> cropPlagueSet;
    public final ObjectSet<PlotPlague> plotPlagueSet;
    public final ObjectSet<FieldThreshold> fieldThresholdSet;
    public final ObjectSet<ValueList> valueListSet;
    public final ObjectSet<ValueListValue> valueListValueSet;

    /**
     * Needed for file locations: the external files directory for backups and the database path.
     */
    private final Context mContext;
    /**
     * Starts at -1 and is set back to -1 by clearDataBase; setSequenceId is its only other writer.
     */
    private Long mSequenceId = -1L;

    public DataContext(Context context) {
        super(context, DATABASE_NAME);
        mContext = context;
        measurementSet = new ObjectSet<>(Measurement.class, this);
        measureSet = new ObjectSet<>(Measure.class, this);
        measurementPhotoSet = new ObjectSet<>(MeasurementPhoto.class, this);
        doubleMeasureSet = new ObjectSet<>(DoubleMeasure.class, this);
        longMeasureSet = new ObjectSet<>(LongMeasure.class, this);
        booleanMeasureSet = new ObjectSet<>(BooleanMeasure.class, this);
        stringMeasureSet = new ObjectSet<>(StringMeasure.class, this);
        vectorMeasureSet = new ObjectSet<>(VectorMeasure.class, this);
        plotSet = new ObjectSet<>(Plot.class, this);
        agrovaluePlotSet = new ObjectSet<>(AgrovaluePlot.class, this);
        postcontrolPlotSet = new ObjectSet<>(PostcontrolPlot.class, this);
        nurserySet = new ObjectSet<>(Nursery.class, this);
        orderNumberSet = new ObjectSet<>(OrderNumber.class, this);
        routeSet = new ObjectSet<>(Route.class, this);
        mapImageSet = new ObjectSet<>(MapImage.class, this);
        plagueSet = new ObjectSet<>(Plague.class, this);
        fieldSet = new ObjectSet<>(Field.class, this);
        plagueFieldSet = new ObjectSet<>(PlagueField.class, this);
        cropSet = new ObjectSet<>(Crop.class, this);
        cropPlagueSet = new ObjectSet<>(CropPlague.class, this);
        plotPlagueSet = new ObjectSet<>(PlotPlague.class, this);
        fieldThresholdSet = new ObjectSet<>(FieldThreshold.class, this);
        valueListSet = new ObjectSet<>(ValueList.class, this);
        valueListValueSet = new ObjectSet<>(ValueListValue.class, this);
    }

    /**
     * The next id for a row made on the device.
     */
    public Long getSequenceId() {
        return mSequenceId;
    }

    public void setSequenceId(Long sequenceId) {
        mSequenceId = sequenceId;
    }

    public Measurement findMeasurementById(Long id) {
        // Matches the server id, not the local ID column; with no match the result is null, with
        // several it is the first the query returns.
        return first(select(Measurement.class, "swofi_id = ?", null, Collections.singletonList(id)));
    }

    public Field findFieldById(Long id) {
        return first(select(Field.class, "swofi_id = ?", null, Collections.singletonList(id)));
    }

    public List<Field> getFields(ArrayList<Long> ids) {
        // Rows come back in database order, not the order of ids, and ids without a row are simply
        // absent; ids must not be null.
        return selectIn(Field.class, "swofi_id", ids);
    }

    public List<Plague> getPlagues(ArrayList<Long> ids) {
        return selectIn(Plague.class, "swofi_id", ids);
    }

    public List<Plot> getPlots(ArrayList<Long> ids) {
        return selectIn(Plot.class, "swofi_id", ids);
    }

    /**
     * The notifications with these local IDs, or all of them for null.
     */
    public List<FieldNotification> getFieldNotificationsById(ArrayList<Long> ids) {
        // Unlike the other id look-ups this one matches the local ID column rather than swofi_id.
        return ids == null ? select(FieldNotification.class, null, null, null) : selectIn(FieldNotification.class, "ID", ids);
    }

    public List<FieldNotification> getFieldNotifications(Long plotId) {
        // plot_id holds a plot's server id, as clearDataBaseDeprecated compares it with the plots'
        // swofi_id.
        return select(FieldNotification.class, "plot_id = ?", null, Collections.singletonList(plotId));
    }

    /**
     * Inserts a new notification or updates a stored one.
     */
    public boolean updateFieldNotification(FieldNotification notification) {
        // A notification that was never saved has no local ID yet, so it is marked 1 to insert;
        // one with an ID is marked 2 to update.
        notification.setStatus(notification.getID() == null ? 1 : 2);
        // A save the framework rejects is printed and reported as false instead of thrown.
        return write(FieldNotification.class, notification);
    }

    public boolean deleteFieldNotification(FieldNotification notification) {
        // The row is removed through save with status 3, the same route the synchronization rows
        // take in delete.
        notification.setStatus(3);
        return write(FieldNotification.class, notification);
    }

    // The get*List methods return every stored row; their callers always pass true.

    public List<Field> getFieldList(boolean all) {
        return select(Field.class, null, null, null);
    }

    public List<Plague> getPlagueList(boolean all) {
        return select(Plague.class, null, null, null);
    }

    public List<Crop> getCropList(boolean all) {
        return select(Crop.class, null, null, null);
    }

    public List<Plot> getPlotList(boolean all) {
        return select(Plot.class, null, null, null);
    }

    public List<Measurement> getMeasurementList(boolean all) {
        return select(Measurement.class, null, null, null);
    }

    public List<MeasurementPhoto> getMeasurementPhotoList(boolean all) {
        return select(MeasurementPhoto.class, null, null, null);
    }

    public List<Route> getRouteList(boolean all) {
        return select(Route.class, null, null, null);
    }

    /**
     * The stored values of the value list with this server id, in the order they were stored.
     */
    public List<String> getValueListValues(Long valueListId) {
        List<String> values = new ArrayList<>();
        // The inner query turns the server id into local ValueList IDs, which value_list refers
        // to; for example swofi_id 7 stored under local ID 3 returns every value row whose
        // value_list is 3.
        try (Cursor cursor = getDatabase().rawQuery("SELECT value FROM " + table(ValueListValue.class)
                + " WHERE value_list IN (SELECT ID FROM " + table(ValueList.class) + " WHERE swofi_id = ?) ORDER BY ID",
                new String[] {String.valueOf(valueListId)})) {
            while (cursor.moveToNext()) values.add(cursor.getString(0));
        }
        return values;
    }

    public long getPlotCount() {
        // Counts rows in SQL without loading any entities.
        return DatabaseUtils.queryNumEntries(getDatabase(), table(Plot.class));
    }

    /**
     * The entity (atria) id that most stored plots belong to, or null.
     */
    public Long getUserAtriaId() {
        // Groups plots by entity_id and keeps the largest group; for example entity_ids 4, 4 and 9
        // give 4, while a tie goes to whichever group SQLite returns first.
        try (Cursor cursor = getDatabase().rawQuery("SELECT entity_id FROM " + table(Plot.class)
                + " WHERE entity_id IS NOT NULL GROUP BY entity_id ORDER BY COUNT(*) DESC LIMIT 1", null)) {
            // An empty table, or one where every entity_id is null, yields no row and so null.
            return cursor.moveToFirst() ? cursor.getLong(0) : null;
        }
    }

    // A user has the synchronization data made at login (no date yet) and, once a sync ends, the
    // data it updated: the last synchronization data.

    public SynchronizationData getSynchronizationData(String login) {
        return getLastSynchronizationData(login);
    }

    public SynchronizationData getLastSynchronizationData(String login) {
        // Undated rows are the pending data made at login and are skipped; the newest dated row
        // wins.
        return first(select(SynchronizationData.class, "user_name = ? AND synchronization_date IS NOT NULL",
                "synchronization_date DESC", Collections.singletonList(login)));
    }

    public SynchronizationData getCurrentSynchronizationData(String login) {
        // Picks the newest row by local ID whether dated or not, so right after login it is the
        // pending row createSynchronizationData made.
        return first(select(SynchronizationData.class, "user_name = ?", "ID DESC", Collections.singletonList(login)));
    }

    /**
     * Stores the municipalities (names and codes by position) and entities (keys and names) the
     * server offers the user, none of them selected or synchronized yet. Any list may be null.
     */
    public void createSynchronizationData(String login, ArrayList<String> municipalityNames,
                                          ArrayList<String> municipalityCodes, ArrayList<String> entityKeys,
                                          ArrayList<String> entityNames) {
        // Earlier undated rows of this login are removed first, so a repeated login replaces its
        // pending row instead of adding another.
        delete(select(SynchronizationData.class, "user_name = ? AND synchronization_date IS NULL", null,
                Collections.singletonList(login)));
        SynchronizationData data = new SynchronizationData();
        data.userName = login;
        data.municipalities = new ArrayList<>();
        data.entityDataList = new ArrayList<>();
        // A null list adds nothing because the check sits in the loop condition; codes are read at
        // the same index, so municipalityCodes must be at least as long as municipalityNames.
        for (int i = 0; municipalityNames != null && i < municipalityNames.size(); i++) {
            MunicipalityData municipality = new MunicipalityData(login, municipalityNames.get(i), municipalityCodes.get(i));
            municipality.municipalitySelected = municipality.municipalitySynchronized = false;
            data.municipalities.add(municipality);
        }
        // Likewise entityNames must be at least as long as entityKeys.
        for (int i = 0; entityKeys != null && i < entityKeys.size(); i++) {
            EntityData entity = new EntityData(login, entityKeys.get(i), entityNames.get(i));
            entity.entitySelected = entity.entitySynchronized = false;
            data.entityDataList.add(entity);
        }
        save(SynchronizationData.class, Collections.singletonList(data));
    }

    /**
     * Marks the current data of the user as synchronized now: an entity is selected when its key is
     * among the filter keys or values (the sync hands the chosen entity keys over as values), a
     * municipality when its code or name is; each is synchronized when the synced plots named it.
     * Older data of the user is dropped.
     */
    public void updateSynchronizationData(String login, List<String> filterKeys, List<String> filterValues,
                                          List<String> municipalityFilterNames, List<Long> entityFilterIds) {
        // Works on the newest row, normally the pending one from login; a login with no row at all
        // changes nothing.
        SynchronizationData data = getCurrentSynchronizationData(login);
        if (data == null) return;
        for (EntityData entity : data.getEntityDataList()) {
            // entityKey is compared in its string form against the filter lists but as it is
            // against entityFilterIds, where contains uses equals, so it only matches there when
            // the element types agree.
            entity.entitySelected = has(filterKeys, String.valueOf(entity.entityKey)) || has(filterValues, String.valueOf(entity.entityKey));
            entity.entitySynchronized = has(entityFilterIds, entity.entityKey);
            entity.setStatus(2);
        }
        for (MunicipalityData municipality : data.getMunicipalities()) {
            // The code is checked against filterKeys but the name against filterValues, so a
            // municipality whose code is among the keys is selected even when its name is not
            // among the values.
            municipality.municipalitySelected = has(filterKeys, municipality.municipalityCode)
                    || has(filterValues, municipality.municipalityName);
            municipality.municipalitySynchronized = has(municipalityFilterNames, municipality.municipalityName);
            municipality.setStatus(2);
        }
        // Children are saved in their own calls, each already marked 2 so save updates them.
        save(EntityData.class, data.getEntityDataList());
        save(MunicipalityData.class, data.getMunicipalities());
        // Setting the date moves this row from pending to last, so getLastSynchronizationData
        // returns it from now on.
        data.synchronizationDate = new Date();
        data.setStatus(2);
        save(SynchronizationData.class, Collections.singletonList(data));
        // Removes every other row of this login, dated or not, along with its children, leaving
        // this one as the user's only data.
        delete(select(SynchronizationData.class, "user_name = ? AND ID <> ?", null, Arrays.asList(login, data.getID())));
    }

    public String getBackupDatabaseFilePath(String name) {
        // For example the name daily gives a file daily.db in the app's external files directory.
        return new File(mContext.getExternalFilesDir(null), name + ".db").getPath();
    }

    /**
     * Copies the database file to getBackupDatabaseFilePath(name).
     */
    public synchronized boolean backupDataBase(String name) {
        try (Cursor checkpoint = getDatabase().rawQuery("PRAGMA wal_checkpoint(FULL)", null)) {
            checkpoint.moveToFirst();
        }
        try (FileChannel in = new FileInputStream(mContext.getDatabasePath(DATABASE_NAME)).getChannel();
             FileChannel out = new FileOutputStream(getBackupDatabaseFilePath(name)).getChannel()) {
            // Copies the file in a single transfer, overwriting any earlier backup with the same
            // name.
            in.transferTo(0, in.size(), out);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Deletes every row but the users' synchronization data.
     */
    public synchronized void clearDataBase(Context context) {
        // SQLite and Android bookkeeping tables plus the three synchronization tables survive;
        // their five names fill the five placeholders in order.
        String[] kept = {"sqlite_sequence", "android_metadata", "SynchronizationData", "EntityData", "MunicipalityData"};
        List<String> tables = new ArrayList<>();
        try (Cursor cursor = getDatabase().rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT IN (?, ?, ?, ?, ?)", kept)) {
            while (cursor.moveToNext()) tables.add(cursor.getString(0));
        }
        // Each name is quoted so a table whose name is a keyword still works; a null where clause
        // deletes every row.
        for (String table : tables) getDatabase().delete('"' + table + '"', null, null);
        // Local ids start again from -1 once all rows are gone.
        mSequenceId = -1L;
    }

    /**
     * Deletes the notifications of plots that are no longer stored.
     */
    public void clearDataBaseDeprecated() {
        // The IS NOT NULL filter matters: one null in the subquery would make NOT IN never true
        // and nothing would be deleted; notifications whose own plot_id is null are kept for the
        // same reason.
        getDatabase().delete(table(FieldNotification.class),
                "plot_id NOT IN (SELECT swofi_id FROM " + table(Plot.class) + " WHERE swofi_id IS NOT NULL)", null);
    }

    @SuppressWarnings("unchecked")
    private <T extends Entity> List<T> select(Class<T> entityClass, String where, String orderBy, List<?> values) {
        // A null values list means no bind arguments at all; otherwise each value is bound in its
        // String.valueOf form.
        String[] whereValues = null;
        if (values != null) {
            whereValues = new String[values.size()];
            for (int i = 0; i < whereValues.length; i++) whereValues[i] = String.valueOf(values.get(i));
        }
        // The double cast narrows the framework's list to List<T>, which is why the warning is
        // suppressed.
        return (List<T>) (List<?>) query(entityClass, where, whereValues, null, orderBy, null);
    }

    private <T extends Entity> List<T> selectIn(Class<T> entityClass, String column, List<Long> ids) {
        StringBuilder marks = new StringBuilder();
        // For example three ids give ?, ?, ?, so the clause reads column IN (?, ?, ?) with the ids
        // bound in order; an empty list gives IN (), which SQLite accepts and which matches
        // nothing.
        for (int i = 0; i < ids.size(); i++) marks.append(i == 0 ? "?" : ", ?");
        return select(entityClass, column + " IN (" + marks + ")", null, ids);
    }

    private static <T> T first(List<T> list) {
        return list.isEmpty() ? null : list.get(0);
    }

    private static boolean has(List<?> list, Object value) {
        // A null list counts as containing nothing.
        return list != null && list.contains(value);
    }

    private boolean write(Class<? extends Entity> entityClass, Entity entity) {
        try {
            save(entityClass, Collections.singletonList(entity));
            return true;
        } catch (AdaFrameworkException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Each row's entity and municipality children are marked 3 and saved first, then the rows
     * themselves are marked 3 and saved together in one call at the end.
     */
    private void delete(List<SynchronizationData> rows) {
        for (SynchronizationData data : rows) {
            for (EntityData entity : data.getEntityDataList()) entity.setStatus(3);
            for (MunicipalityData municipality : data.getMunicipalities()) municipality.setStatus(3);
            save(EntityData.class, data.getEntityDataList());
            save(MunicipalityData.class, data.getMunicipalities());
            data.setStatus(3);
        }
        save(SynchronizationData.class, rows);
    }
}
