/*
 * Maps Entity subclasses to SQLite through reflection. columns creates each class's table and
 * caches its column list. query turns cursor rows into entities and follows link columns
 * recursively through read. save writes entities through insert, values and link, inserting
 * unsaved children on the way. A per-query map of loaded rows and a per-save undo map of IDs and
 * statuses are the state these steps share.
 */
package com.rennera.ada;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.rennera.ada.annotations.TableField;
import com.rennera.ada.exceptions.AdaFrameworkException;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Owns the SQLite database of the entities. Each entity class has a table named after the class,
 * created on first use, with an "ID" key and a column for each @TableField of the class and its
 * superclasses. Dates are stored as milliseconds and booleans as 0/1. A link to an entity
 * (datatype 13) stores that entity's ID, and a list of links the comma-separated IDs, so a child
 * shared by several parents stays one row. Links are loaded eagerly, each row once per query.
 */
public class ObjectContext {

    private final SQLiteDatabase mDatabase;
    private final Map<Class<?>, List<Column>> mTables = new HashMap<>();
    /**
     * An identity map, so entities with their own equals or hashCode are still tracked one by one.
     * It holds each entity's ID and status from before the current save.
     */
    private final Map<Entity, Object[]> mUndo = new IdentityHashMap<>();

    public ObjectContext(Context context, String databaseName) {
        mDatabase = context.openOrCreateDatabase(databaseName, Context.MODE_PRIVATE, null);
    }

    protected SQLiteDatabase getDatabase() {
        return mDatabase;
    }

    /**
     * Loads the rows of the class that match the raw SQL fragments; any of them may be null.
     */
    public synchronized List<Entity> query(Class<? extends Entity> entityClass, String where, String[] whereValues,
                                           String groupBy, String orderBy, Integer limit) {
        try {
            // A new loaded map per call means rows are shared only within one query; a second
            // query returns new objects.
            return query(entityClass, where, whereValues, groupBy, orderBy, limit, new HashMap<String, Entity>());
        } catch (Exception e) {
            // Reflection and SQLite exceptions are wrapped, so callers see only
            // AdaFrameworkException.
            throw e instanceof AdaFrameworkException ? (AdaFrameworkException) e : new AdaFrameworkException(e);
        }
    }

    /**
     * Writes each entity by its status (1 insert, 2 update, 3 delete) in one transaction, and
     * leaves it with status 0. Linked entities that have no ID yet are inserted first.
     */
    public synchronized void save(Class<? extends Entity> entityClass, Collection<? extends Entity> entities) {
        // All writes, including the inserts of linked children, commit together or not at all.
        mDatabase.beginTransaction();
        try {
            // One array is reused for every entity as the bind value of the ID placeholder.
            String[] id = new String[1];
            for (Entity entity : entities) {
                // Recorded before any write, so the catch block can put the entity back as it was.
                remember(entity);
                // For status 2 or 3, an entity with a null mID gives the text "null", which
                // matches no integer ID.
                id[0] = String.valueOf(entity.mID);
                if (entity.mStatus == 1) insert(entityClass, entity);
                else if (entity.mStatus == 2) mDatabase.update(table(entityClass), values(entityClass, entity), "\"ID\" = ?", id);
                else if (entity.mStatus == 3) {
                    mDatabase.delete(table(entityClass), "\"ID\" = ?", id);
                    // Clearing the ID makes a later save treat the entity as never stored.
                    entity.mID = null;
                }
                // Every entity leaves with status 0, including those with status 0 or an unknown
                // value that wrote nothing. For example, after a delete the entity has status 0
                // and a null ID, so setting it to 1 and saving again inserts a new row.
                entity.mStatus = 0;
            }
            mDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            // On failure, every entity touched gets back its old ID and status, including children
            // inserted along the way; endTransaction then rolls back the rows.
            for (Map.Entry<Entity, Object[]> undo : mUndo.entrySet()) {
                undo.getKey().mID = (Long) undo.getValue()[0];
                undo.getKey().mStatus = (Integer) undo.getValue()[1];
            }
            throw e instanceof AdaFrameworkException ? (AdaFrameworkException) e : new AdaFrameworkException(e);
        } finally {
            // The undo map is emptied whether or not the save failed. endTransaction commits only
            // if setTransactionSuccessful ran.
            mUndo.clear();
            mDatabase.endTransaction();
        }
    }

    /**
     * The quoted table name of the class, creating the table when it is first asked for.
     */
    protected synchronized String table(Class<?> entityClass) {
        // Called for its side effect of creating the table and caching the columns on first use.
        columns(entityClass);
        // Only the simple class name is used, without the package.
        return '"' + entityClass.getSimpleName() + '"';
    }

    private List<Column> columns(Class<?> entityClass) {
        List<Column> columns = mTables.get(entityClass);
        if (columns == null) {
            columns = new ArrayList<>();
            // IF NOT EXISTS leaves a table created by an earlier run as it is.
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(entityClass.getSimpleName())
                    .append("\" (\"ID\" INTEGER PRIMARY KEY AUTOINCREMENT");
            // Fields of the class come before those of its superclasses in the column order.
            for (Class<?> c = entityClass; c != Entity.class; c = c.getSuperclass())
                for (Field field : c.getDeclaredFields()) {
                    TableField annotation = field.getAnnotation(TableField.class);
                    if (annotation == null) continue;
                    Column column = new Column(field, annotation);
                    columns.add(column);
                    int type = annotation.datatype();
                    // datatype 7 and list fields become TEXT, 4 becomes REAL, and everything else,
                    // links included, becomes INTEGER. For example, a unique, required datatype 4
                    // field named price gives "price" REAL UNIQUE NOT NULL.
                    sql.append(", \"").append(column.name).append('"')
                            .append(type == 7 || column.list ? " TEXT" : type == 4 ? " REAL" : " INTEGER")
                            .append(annotation.unique() ? " UNIQUE" : "").append(annotation.required() ? " NOT NULL" : "");
                }
            mDatabase.execSQL(sql.append(')').toString());
            // Cached only after the statement succeeds, so a failed CREATE is tried again on the
            // next use.
            mTables.put(entityClass, columns);
        }
        return columns;
    }

    private List<Entity> query(Class<?> entityClass, String where, String[] whereValues, String groupBy, String orderBy,
                               Integer limit, Map<String, Entity> loaded) throws Exception {
        List<Entity> entities = new ArrayList<>();
        // try-with-resources closes the cursor even when loading a link throws.
        try (Cursor cursor = mDatabase.query(table(entityClass), null, where, whereValues, groupBy, null, orderBy,
                limit == null ? null : limit.toString())) {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(cursor.getColumnIndexOrThrow("ID"));
                // The key joins the full class name and the ID with no separator. A row already
                // built in this query is reused, so two parents linking the same child get the
                // same object.
                Entity entity = loaded.get(entityClass.getName() + id);
                if (entity == null) {
                    // The class needs a public constructor with no arguments; otherwise
                    // getConstructor throws.
                    entity = (Entity) entityClass.getConstructor().newInstance();
                    entity.mID = id;
                    entity.mStatus = 0;
                    // Registered before its columns are read, so a link that leads back to this
                    // row finds it instead of recursing without end.
                    loaded.put(entityClass.getName() + id, entity);
                    for (Column column : columns(entityClass)) {
                        int index = cursor.getColumnIndexOrThrow(column.name);
                        // NULL columns are skipped, leaving the field at the value the constructor
                        // gave it.
                        if (!cursor.isNull(index)) column.set(entity, read(column, cursor, index, entity, loaded));
                    }
                }
                entities.add(entity);
            }
        }
        return entities;
    }

    private Object read(Column column, Cursor cursor, int index, Entity parent, Map<String, Entity> loaded) throws Exception {
        // Primitive field types are boxed, so one comparison per wrapper covers both forms.
        Class<?> type = box(column.field.getType());
        if (column.target != null) {
            List<Entity> children = new ArrayList<>();
            // A single link is stored as one ID and a list as, for example, "3,7,9", and split
            // handles both. An empty text gives one empty string, which is skipped.
            for (String id : cursor.getString(index).split(",")) {
                Entity child = loaded.get(column.target.getName() + id);
                // IDs with no matching row in the target table give no child and are left out.
                if (child == null && !id.isEmpty()) {
                    List<Entity> rows = query(column.target, "\"ID\" = ?", new String[] {id}, null, null, null, loaded);
                    child = rows.isEmpty() ? null : rows.get(0);
                    // The parent is set only when this call first loads the child. A child already
                    // loaded in the query keeps its earlier parent.
                    if (child != null) child.mParent = parent;
                }
                if (child != null) children.add(child);
            }
            // A list field gets the list, possibly empty; a single link gets its first child, or
            // null.
            return column.list ? children : children.isEmpty() ? null : children.get(0);
        }
        // Any nonzero stored value reads as true.
        if (type == Boolean.class) return cursor.getLong(index) != 0;
        if (type == Integer.class) return cursor.getInt(index);
        if (type == Long.class) return cursor.getLong(index);
        if (type == Double.class) return cursor.getDouble(index);
        if (type == Date.class) return new Date(cursor.getLong(index));
        // Any other field type, String included, receives the column text.
        return cursor.getString(index);
    }

    private void remember(Entity entity) {
        // Only the first snapshot in a save is kept, so a failure restores the values from before
        // the save began.
        if (!mUndo.containsKey(entity)) mUndo.put(entity, new Object[] {entity.mID, entity.mStatus});
    }

    private void insert(Class<?> entityClass, Entity entity) throws Exception {
        // Children inserted through link are recorded too, so a failed save also resets their IDs.
        remember(entity);
        ContentValues values = values(entityClass, entity);
        // insertOrThrow throws on failure instead of returning -1, which sends save into its
        // rollback path.
        entity.mID = mDatabase.insertOrThrow(table(entityClass), null, values);
        // Children inserted through a link also end with status 0, so saving them later with that
        // status writes nothing.
        entity.mStatus = 0;
    }

    private ContentValues values(Class<?> entityClass, Entity entity) throws Exception {
        ContentValues values = new ContentValues();
        for (Column column : columns(entityClass)) {
            String key = '"' + column.name + '"';
            Object value = column.get(entity);
            // A link column stores the child's ID. A child with no ID is inserted first, inside
            // the caller's transaction.
            if (value instanceof Entity) {
                value = link(column.target, (Entity) value);
            } else if (value instanceof List) {
                StringBuilder ids = new StringBuilder();
                for (Object child : (List<?>) value)
                    if (child != null) ids.append(ids.length() > 0 ? "," : "").append(link(column.target, (Entity) child));
                // An empty list becomes an empty string, which read turns back into an empty list.
                value = ids.toString();
            }
            // Boolean and Date are tested before Number. Double keeps its fraction, while every
            // other Number is stored through longValue.
            if (value == null) values.putNull(key);
            else if (value instanceof Boolean) values.put(key, (Boolean) value ? 1L : 0L);
            else if (value instanceof Date) values.put(key, ((Date) value).getTime());
            else if (value instanceof Double) values.put(key, (Double) value);
            else if (value instanceof Number) values.put(key, ((Number) value).longValue());
            else values.put(key, value.toString());
        }
        return values;
    }

    private Long link(Class<?> target, Entity child) throws Exception {
        // Only children without an ID are inserted; a child that already has one is referenced by
        // its ID and not updated.
        if (child.mID == null) insert(target, child);
        return child.mID;
    }

    /**
     * Only the four primitives that read handles are boxed; other primitive types come back
     * unchanged.
     */
    private static Class<?> box(Class<?> type) {
        return type == boolean.class ? Boolean.class : type == int.class ? Integer.class : type == long.class ? Long.class
                : type == double.class ? Double.class : type;
    }

    /**
     * A persisted field, with the accessors it is read and written through.
     */
    private static final class Column {

        final Field field;
        final String name;
        final boolean list;
        final Class<?> target;
        final Method getter;
        final Method setter;

        Column(Field field, TableField annotation) {
            this.field = field;
            // An empty annotation name falls back to the field name.
            name = annotation.name().isEmpty() ? field.getName() : annotation.name();
            list = List.class.isAssignableFrom(field.getType());
            // Only datatype 13 has a target. For a List field the target is read from its generic
            // type argument; otherwise it is the field's own type.
            target = annotation.datatype() != 13 ? null
                    : list ? (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0] : field.getType();
            // Accessor names use the field name with its first letter upper-cased unless the
            // annotation gives a suffix. For example, field total gives getTotal and setTotal.
            String suffix = Character.toUpperCase(field.getName().charAt(0)) + field.getName().substring(1);
            getter = method("get" + (annotation.getterSuffix().isEmpty() ? suffix : annotation.getterSuffix()), false);
            setter = method("set" + (annotation.setterSuffix().isEmpty() ? suffix : annotation.setterSuffix()), true);
        }

        private Method method(String methodName, boolean setter) {
            Class<?> type = box(field.getType());
            // getMethods lists only public methods, inherited ones included. When none matches,
            // the Column falls back to the field itself.
            for (Method m : field.getDeclaringClass().getMethods()) {
                Class<?>[] parameters = m.getParameterTypes();
                // A setter must take one parameter that accepts the field's boxed type, and a
                // getter must take none and return a type assignable to it. For an int field,
                // setCount(Object) matches but setCount(long) does not. The first match in
                // getMethods order wins.
                if (m.getName().equals(methodName) && (setter
                        ? parameters.length == 1 && box(parameters[0]).isAssignableFrom(type)
                        : parameters.length == 0 && type.isAssignableFrom(box(m.getReturnType())))) return m;
            }
            return null;
        }

        Object get(Entity entity) throws Exception {
            return getter != null ? getter.invoke(entity) : field.get(entity);
        }

        void set(Entity entity, Object value) throws Exception {
            if (setter != null) setter.invoke(entity, value);
            else field.set(entity, value);
        }
    }
}
