/*
 * A runtime field annotation that carries the id of the string resource used as the failure
 * message for a required field.
 */
package com.rennera.ada.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The field must hold a value that is not blank; the string resource is the failure message.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface RequiredFieldValidation {
    int messageResourceId();
}
