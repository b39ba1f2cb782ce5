package com.rennera.ada.validators;

import java.lang.reflect.Field;

/**
 * Result of validating a single entity field, with its outcome and message.
 */
public final class ValidationResult {

    /** Field in Entity object with error . */
    public Field                           field;
    /** True if the validation is OK. */
    public Boolean                         isOK = false;
    /** Message to be displayed. */
    public String                          message = "";

    /**
     * Returns whether the validation is OK.
     *
     * @return True if the validation is ok, otherwise false.
     */
    public Boolean IsOK() {
        // A new result reports failure, with an empty message and a null field, until IsOK(true)
        // is called.
        return isOK;
    }

    /**
     * Set if the validation is OK or don't OK.
     *
     * @param isOK True if the validation is ok, otherwise false.
     */
    public void IsOK(final Boolean isOK) {
        // Setter sharing its name with the getter; passing null makes IsOK() return null, and
        // unboxing that throws.
        this.isOK = isOK;
    }

    /**
     * Returns field reference with non valid value.
     *
     * @return Field or null in none problem in validation.
     */
    public Field getField() {
        // Stays null unless setField was called.
        return field;
    }

    /**
     * Get the error message for this validation result.
     * @return message for this validation result.
     */
    public String getMessage() {
        return message;
    }

    /**
     * Set the field with non valid value.
     *
     * @param field field to set error message information.
     */
    public void setField(final Field field) {
        this.field = field;
    }

    /**
     * Set message to be displayed.
     *
     * @param message String with message.
     */
    public void setMessage(final String message) {
        this.message = message;
    }
}
