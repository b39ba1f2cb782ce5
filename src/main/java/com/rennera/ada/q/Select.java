/*
 * Starts a query chain. from returns a From that keeps this Select, and executing a bare Select
 * against a set loads all of that set's rows into it.
 */
package com.rennera.ada.q;

import com.rennera.ada.Entity;
import com.rennera.ada.ObjectSet;

import java.util.List;

/**
 * Start of a query chain: new Select().from(X.class), then where/orderBy, then execute.
 */
public class Select {

    public From from(Class<? extends Entity> entityClass) {
        return new From(this, entityClass);
    }

    /**
     * A chain with no condition loads every row into the set.
     */
    public List<Entity> execute(ObjectSet<? extends Entity> objectSet) {
        return objectSet.fill(null, null, null, null, null);
    }
}
