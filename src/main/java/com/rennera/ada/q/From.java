/*
 * Holds the entity class and the starting Select of a chain. Its where and orderBy steps build
 * Where and OrderBy objects that carry this From along, and executing it directly applies no
 * condition or order.
 */
package com.rennera.ada.q;

import com.rennera.ada.Entity;
import com.rennera.ada.ObjectContext;
import com.rennera.ada.ObjectSet;

import java.util.List;

/**
 * From step of a query chain: the entity class to read.
 */
public final class From extends Executable {

    public Select mSelect;
    public Class<? extends Entity> mClass;

    public From(Select select, Class<? extends Entity> entityClass) {
        mSelect = select;
        mClass = entityClass;
    }

    /**
     * The condition is a raw SQL fragment, such as "swofi_id = 12".
     */
    public Where where(String where) {
        // With no values, the fragment is passed as it is and must hold no "?" marks.
        return new Where(mSelect, this, where, null);
    }

    /**
     * The condition with "?" in place of each value, such as "swofi_id = ?".
     */
    public Where where(String pattern, String... values) {
        // The values fill the "?" marks in order, so their count must match the count of marks.
        return new Where(mSelect, this, pattern, values);
    }

    public OrderBy orderBy(String fieldIdentifier) {
        return new OrderBy(fieldIdentifier, mSelect, this, null);
    }

    @Override
    public List<Entity> execute(ObjectContext context) {
        // Without a condition, group or order, every row of the class is loaded.
        return super.execute(context, mSelect, this, null, null, null, null);
    }

    @Override
    public List<Entity> execute(ObjectSet<? extends Entity> objectSet) {
        // The rows go into the set, and they are of the set's own class.
        return super.execute(objectSet, mSelect, this, null, null, null, null);
    }
}
