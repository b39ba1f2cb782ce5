/*
 * Base of the ending steps of a query chain. The read steps, From, GroupBy and OrderBy, pass their
 * stored steps to the two seven-argument execute methods. These turn each missing step into a null
 * argument, and either query the context or fill the set. Insert instead goes through
 * executeQuery, which stamps a status on its values and saves them through the context. Reading
 * into a set replaces its contents, while writing through a set uses only its context.
 */
package com.rennera.ada.q;

import com.rennera.ada.Entity;
import com.rennera.ada.ObjectContext;
import com.rennera.ada.ObjectSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A step that ends a chain. It extends Select so that a chain ending in where(...) can be kept in
 * a Select variable. Run against an ObjectSet, a query loads the set's own entity class into the
 * set; run against a context, it loads the From class.
 */
public abstract class Executable extends Select {

    public abstract List<Entity> execute(ObjectContext context);

    @Override
    public abstract List<Entity> execute(ObjectSet<? extends Entity> objectSet);

    public List<Entity> execute(ObjectContext context, Select select, From from, Where where, GroupBy groupBy,
                                OrderBy orderBy, Integer limit) {
        // A missing step becomes a null argument, so a bare From runs query(class, null, null,
        // null, null, null) and returns every row of that class.
        return context.query(from.mClass, where == null ? null : where.mWherePattern,
                where == null ? null : where.mWhereValues, groupBy == null ? null : groupBy.mFieldIdentifier,
                orderBy == null ? null : orderBy.mFieldIdentifier, limit);
    }

    public List<Entity> execute(ObjectSet<? extends Entity> objectSet, Select select, From from, Where where,
                                GroupBy groupBy, OrderBy orderBy, Integer limit) {
        // The set's contents are replaced by the loaded rows, and the same rows are returned.
        return objectSet.fill(where == null ? null : where.mWherePattern, where == null ? null : where.mWhereValues,
                groupBy == null ? null : groupBy.mFieldIdentifier, orderBy == null ? null : orderBy.mFieldIdentifier,
                limit);
    }

    /**
     * Gives the values the status (1 insert, 2 update, 3 delete) and writes them.
     */
    public List<Entity> executeQuery(ObjectContext context, Class<? extends Entity> entityClass, Entity[] values,
                                     int status) {
        // Every value gets the same status, so a single call cannot mix inserts with updates.
        for (Entity value : values) value.setStatus(status);
        context.save(entityClass, Arrays.asList(values));
        // A fresh list is returned, so changing it leaves the values array untouched.
        return new ArrayList<>(Arrays.asList(values));
    }

    public List<Entity> executeQuery(ObjectSet<? extends Entity> objectSet, Class<? extends Entity> entityClass,
                                     Entity[] values, int status) {
        // Only the set's context is used here, so the set's own contents stay as they were.
        return executeQuery(objectSet.mContext, entityClass, values, status);
    }
}
