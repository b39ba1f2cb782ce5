/*
 * A runtime field annotation that gives the largest length allowed for a text field's value, read
 * by reflection.
 */
package com.rennera.ada.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Checked by MaxLengthValidator.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SMaxLengthValidation {
    int maxLength();
}
