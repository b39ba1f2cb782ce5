/*
 * A runtime field annotation that names the id of the view a field is bound to, so the field can
 * be read by reflection.
 */
package com.rennera.ada.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds an entity field to the view with the given id (see Entity.bind).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Databinding {
    int ViewId();
}
