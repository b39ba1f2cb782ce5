package com.rennera.ada.validators;

import com.rennera.ada.Entity;
import com.rennera.ada.annotations.SMaxLengthValidation;

import java.lang.reflect.Field;

/**
 * Validator for field MaxLength Annotation.
 * <br/><br/>
 * If field value is null, the validation fails.
 *
 */
public class MaxLengthValidator extends Validator{

    /*
     * Performs the MaxLength annotation validation.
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
            // The cast assumes an SMaxLengthValidation; any other annotation type throws
            // ClassCastException.
            int maxlength = ((SMaxLengthValidation) annotation).maxLength();

            // Length is taken after trim() on toString(), so "  abc " with maxLength 3 passes.
            if (value.toString().trim().length() <= maxlength)
                validationResult = true;
        }

        return validationResult;
    }
}
