/*
 * Holds a where pattern with its values, plus the Select and From it follows. Execution hands all
 * three to Executable, with itself as the where part and the remaining slots null. groupBy and
 * orderBy extend the chain with the same Select, From and this clause.
 */
package com.rennera.ada.q;

import com.rennera.ada.Entity;
import com.rennera.ada.ObjectContext;
import com.rennera.ada.ObjectSet;

import java.util.List;

public final class Where extends Executable {

    public String mWherePattern;
    public String[] mWhereValues;

    public Select mSelect;
    public From mFrom;

    public Where(Select select, From from, String where, String[] values) {
        mWherePattern = where;
        mWhereValues = values;

        mSelect = select;
        mFrom = from;
    }

    @Override
    public List<Entity> execute(ObjectContext context) {
        return super.execute(context, mSelect, mFrom, this, null, null, null);
    }

    @Override
    public List<Entity> execute(ObjectSet<? extends Entity> objectSet) {
        return super.execute(objectSet, mSelect, mFrom, this, null, null, null);
    }

    public GroupBy groupBy(String fieldIdentifier) {
        return new GroupBy(fieldIdentifier, mSelect, mFrom, this);
    }

    public OrderBy orderBy(String fieldIdentifier) {
        return new OrderBy(fieldIdentifier, mSelect, mFrom, this);
    }
}
