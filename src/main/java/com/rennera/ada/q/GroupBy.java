/*
 * Holds a GROUP BY fragment together with the earlier From and optional Where of a chain.
 * Executing it runs the query with these steps and with no order or limit.
 */
package com.rennera.ada.q;

import com.rennera.ada.Entity;
import com.rennera.ada.ObjectContext;
import com.rennera.ada.ObjectSet;

import java.util.List;

/**
 * Group step of a query chain: a raw GROUP BY fragment.
 */
public final class GroupBy extends Executable {

    public String mFieldIdentifier;
    public Select mSelect;
    public From mFrom;
    public Where mWhere;

    public GroupBy(String fieldIdentifier, Select select, From from, Where where) {
        mFieldIdentifier = fieldIdentifier;
        mSelect = select;
        mFrom = from;
        mWhere = where;
    }

    @Override
    public List<Entity> execute(ObjectContext context) {
        // The group is passed while the order and limit stay null, so a grouped query comes back
        // unordered.
        return super.execute(context, mSelect, mFrom, mWhere, this, null, null);
    }

    @Override
    public List<Entity> execute(ObjectSet<? extends Entity> objectSet) {
        // The set's contents are replaced by the grouped rows.
        return super.execute(objectSet, mSelect, mFrom, mWhere, this, null, null);
    }
}
