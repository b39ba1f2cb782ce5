/*
 * An Update keeps the entity class, and each Set keeps the entities to write. When a Set is
 * executed against an ObjectContext or an ObjectSet, it passes that class and those entities, with
 * mode 2, to the Executable query methods.
 */
package com.rennera.ada.q;

import com.rennera.ada.Entity;
import com.rennera.ada.ObjectContext;
import com.rennera.ada.ObjectSet;

import java.util.List;

/**
 * Builds an update over one entity class; set(...) chooses the entities to write and returns the
 * executable step, or for a single entity this update, which executes that step.
 */
public final class Update {

    public Class<? extends Entity> mClass;
    /**
     * Only set(Entity) fills this field, so execute(ObjectSet) needs that call first or it throws
     * NullPointerException.
     */
    public Set mSet;


    public Update(Class<? extends Entity> entityClass) {
        mClass = entityClass;

    }


    /**
     * A call with one Entity binds here rather than to the varargs overload, because Java prefers
     * the fixed-arity method.
     */
    public Update set(Entity value) {
        mSet = new Set(this, value);
        return this;
    }

    public List<Entity> execute(ObjectSet<? extends Entity> objectSet) {
        return mSet.execute(objectSet);
    }


    public Set set(List<Entity> values) {
        return new Set(this, values);
    }


    public Set set(Entity... values) {
        return new Set(this, values);
    }


    public final class Set extends Executable {

        public Update mUpdate;
        public Entity[] mValues;

        public Set(Update update, Entity value) {
            mUpdate = update;
            mValues = new Entity[] {value};
        }

        public Set(Update update, List<Entity> values) {
            mUpdate = update;
            mValues = values.toArray(new Entity[values.size()]);
        }

        public Set(Update update, Entity... values) {
            mUpdate = update;
            // The caller's array is kept as it is, so later changes to that array show in the
            // update.
            mValues = values;
        }

        @Override
        public List<Entity> execute(ObjectContext context) {
            return executeQuery(context, mUpdate.mClass, mValues, 2);
        }

        @Override
        public List<Entity> execute(ObjectSet<? extends Entity> objectSet) {
            return super.executeQuery(objectSet, mUpdate.mClass, mValues, 2);
        }
    }
}
