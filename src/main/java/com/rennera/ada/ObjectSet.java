/*
 * Holds the entities of one class that a screen works on, and reaches the database only through
 * the shared ObjectContext. Every fill variant ends in the five-argument fill, which runs one
 * query and then replaces the list's contents with its rows. save hands the whole list to the
 * context, then drops the elements it deleted. getElementByID queries directly and leaves the list
 * as it is.
 */
package com.rennera.ada;

import java.util.ArrayList;
import java.util.List;

/**
 * The entities of one class that a screen or task works on. fill and queries replace the contents
 * with the rows they load; save writes each element by its status.
 */
public class ObjectSet<T extends Entity> extends ArrayList<T> {

    public final Class<T> mClass;
    public final ObjectContext mContext;

    public ObjectSet(Class<T> entityClass, ObjectContext context) {
        mClass = entityClass;
        mContext = context;
        // The context is called with the entity class when the set is created, before any fill,
        // save or query that uses this class.
        context.table(entityClass);
    }

    public void fill() {
        fill(null, null, null, null, null);
    }

    /**
     * where and orderBy are raw SQL fragments, and whereValues fill the ? marks of where.
     */
    public void fill(String where, String[] whereValues, String orderBy) {
        fill(where, whereValues, null, orderBy, null);
    }

    public void fill(String orderBy, Integer limit) {
        fill(null, null, null, orderBy, limit);
    }

    /**
     * Replaces the contents with the matching rows and returns them.
     */
    @SuppressWarnings("unchecked")
    public List<Entity> fill(String where, String[] whereValues, String groupBy, String orderBy, Integer limit) {
        // The query runs before clear, so if it throws, the set still holds its previous rows.
        List<Entity> entities = mContext.query(mClass, where, whereValues, groupBy, orderBy, limit);
        clear();
        for (Entity entity : entities) add((T) entity);
        // The returned list is the query's own list, holding the same objects the set now holds.
        return entities;
    }

    /**
     * Inserts (status 1), updates (2) or deletes (3) each element; deleted ones leave the set.
     */
    public void save() {
        List<T> deleted = new ArrayList<>();
        // Deleted elements are collected before the save, because the set itself is what gets
        // written.
        for (T entity : this) if (entity.getStatus() == 3) deleted.add(entity);
        mContext.save(mClass, this);
        // Only status-3 elements leave the set; inserted and updated ones stay in it.
        removeAll(deleted);
    }

    /**
     * The stored entity with this local ID, or null.
     */
    @SuppressWarnings("unchecked")
    public T getElementByID(Long id) {
        // The query result is returned directly and never enters this set, so the set's contents
        // stay unchanged.
        List<Entity> entities = mContext.query(mClass, "\"ID\" = ?", new String[] {String.valueOf(id)}, null, null, null);
        return entities.isEmpty() ? null : (T) entities.get(0);
    }
}
