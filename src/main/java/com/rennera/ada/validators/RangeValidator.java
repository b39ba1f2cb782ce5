package com.rennera.ada.validators;

import com.rennera.ada.Entity;
import com.rennera.ada.annotations.RangeValidation;

import java.lang.reflect.Field;

/**
 * Validator for field Range Annotation.
 * <br/><br/>
 * If field value is null, the validator returns true.
 *
 */
public class RangeValidator extends Validator {
    /*
     * Determines if value's string is a numeric value.
     *
     * @param value value.
     * @return true if value is numeric, otherwise false.
     */
    private Boolean isNumeric(final Object value) {
        // Only base-10 int text counts as numeric: "3.5", " 7" and values beyond the int range all
        // give false.
        boolean toReturn = true;

        try {
            Integer.parseInt(value.toString());
        } catch(Exception e) {
            toReturn = false;
        }

        return toReturn;
    }

    /**
     * Performs the Range annotation validation.
     *
     * @param pEntity Entity.
     * @param field Entity field.
     * @param annotation Field Annotation.
     * @param value Field value.
     * @return Return true if the validation is Ok, otherwise false.
     */
    @Override
    public Boolean Validate(final Entity pEntity, final Field field, final Object annotation, final Object value) {
        // Starts as passed, so a null value, a null or other annotation, and non-numeric text all
        // validate as OK.
        Boolean validationResult = true;

        if (value != null && annotation != null) {
            if (annotation instanceof RangeValidation) {
                if (isNumeric(value)) {
                    int min = ((RangeValidation) annotation).minValue();
                    int max = ((RangeValidation) annotation).maxValue();
                    int valueToRange = Integer.parseInt(value.toString());

                    // Both bounds are inclusive: with min 1 and max 10, both 1 and 10 pass, while
                    // 0 and 11 fail.
                    if (!((valueToRange >= min) && (valueToRange <= max))) {
                        validationResult = false;
                    }
                }
            }
        }

        return validationResult;
    }
}
