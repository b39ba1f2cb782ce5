package com.sylerio.plaguemanagement.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.rennera.ada.Entity;
import com.rennera.ada.annotations.TableField;

/**
 * Represents a boolean measurement value.
 */
@JsonIgnoreProperties(
        value = {"ID", "lazyLoaded", "parent", "status", "validationResult", "validationResultString"},
        ignoreUnknown = true)
public class BooleanMeasure extends Entity {

    /**
     * Value of the measurement.
     */
    @TableField(datatype = 1, name = "boolean_value")
    public Boolean booleanValue;

    /**
     * Gets the measurement value.
     *
     * @return Measurement value.
     */
    public Boolean getBooleanValue() {
        return booleanValue;
    }

    /**
     * Sets the measurement value.
     *
     * @param booleanValue Measurement value.
     */
    public void setBooleanValue(Boolean booleanValue) {
        this.booleanValue = booleanValue;
    }

    // Copies only the value; id and other entity state start fresh on the clone.
    public BooleanMeasure cloneEntity() {
        BooleanMeasure cloned = new BooleanMeasure();
        cloned.setBooleanValue(this.booleanValue);
        return cloned;
    }

}
