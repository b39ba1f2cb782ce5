/*
 * A runtime field annotation that gives an inclusive-looking pair of integer bounds, minValue and
 * maxValue, for a field's value.
 */
package com.rennera.ada.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Checked by RangeValidator.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface RangeValidation {
    int minValue();
    int maxValue();
}
