/*
 * Base of the field checks. Each subclass gets the entity, the reflected field, its annotation and
 * the current value, and returns whether the value passes.
 */
package com.rennera.ada.validators;

import com.rennera.ada.Entity;

import java.lang.reflect.Field;

/**
 * Checks the value of one annotated entity field (see Entity.validate).
 */
public abstract class Validator {

    public abstract Boolean Validate(Entity pEntity, Field field, Object annotation, Object value);
}
