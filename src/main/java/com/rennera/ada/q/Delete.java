/*
 * Deletes a fixed list of entities through the context of an ObjectSet. from and where only store
 * the class and the list, so both must be called before execute. The set passed to execute
 * supplies the context, and its contents are not changed.
 */
package com.rennera.ada.q;

import com.rennera.ada.Entity;
import com.rennera.ada.ObjectSet;

import java.util.List;

/**
 * new Delete().from(X.class).where(entities).execute(set) deletes exactly those entities; rows
 * that link to them are left as they are. It is not an Executable, since its from(...) answers a
 * Delete where Select's answers a From.
 */
public final class Delete {

    public Class<? extends Entity> mClass;
    public List<Entity> mValues;

    public Delete from(Class<? extends Entity> entityClass) {
        mClass = entityClass;
        return this;
    }

    public Delete where(List<Entity> values) {
        mValues = values;
        return this;
    }

    public List<Entity> execute(ObjectSet<? extends Entity> objectSet) {
        // Each given entity keeps status 3 after the call, and the same list is returned rather
        // than a copy.
        for (Entity value : mValues) value.setStatus(3);
        objectSet.mContext.save(mClass, mValues);
        return mValues;
    }
}
