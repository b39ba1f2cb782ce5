package com.rennera.ada.validators;

import com.rennera.ada.Entity;
import com.rennera.ada.annotations.SMinLengthValidation;

import java.lang.reflect.Field;

/**
 * Validator for field MinLength Annotation.
 * <br/><br/>
 * If field value is null, the validation fails.
 *
 */
public class MinLengthValidator extends Validator{
    /*
     * Performs the MinLength annotation validation.
     *
     * @param pEntity Entity.
     * @param field Entity field.
     * @param annotation Field Annotation.
     * @param value Field value.
     * @return Return true if the validation is Ok, otherwise false.
     */
    @Override
    public Boolean Validate(final Entity pEntity, final Field field, final Object annotation, final Object value) {
        Boolean validationResult = false;

        if (value != null) {
            // The cast assumes an SMinLengthValidation; any other annotation type throws
            // ClassCastException.
            int minLength = ((SMinLengthValidation) annotation).minLength();

            // Length is taken after trim(), so "  ab " with minLength 3 fails with a length of 2.
            if (value.toString().trim().length() >= minLength)
                validationResult = true;
        }

        return validationResult;
    }

}
