/*
 * Collects a class and the entities to insert, then writes them through executeQuery with status
 * 1. This works on either a context or the context of a set, and the set's contents are not
 * changed.
 */
package com.rennera.ada.q;

import com.rennera.ada.Entity;
import com.rennera.ada.ObjectContext;
import com.rennera.ada.ObjectSet;

import java.util.List;

/**
 * new Insert().into(X.class).values(entity).execute(set) inserts the entity, which then holds its
 * new ID.
 */
public final class Insert extends Executable {

    public Class<? extends Entity> mClass;
    public Entity[] mValues;

    public Insert into(Class<? extends Entity> entityClass) {
        mClass = entityClass;
        return this;
    }

    /**
     * The array is kept as given, and execute stamps status 1 on these same objects.
     */
    public Insert values(Entity... values) {
        mValues = values;
        return this;
    }

    @Override
    public List<Entity> execute(ObjectContext context) {
        // Status 1 makes the context's save insert each value.
        return executeQuery(context, mClass, mValues, 1);
    }

    @Override
    public List<Entity> execute(ObjectSet<? extends Entity> objectSet) {
        return executeQuery(objectSet, mClass, mValues, 1);
    }
}
