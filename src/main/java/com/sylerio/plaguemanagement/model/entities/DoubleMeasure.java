/*
 * Wraps one nullable Double stored under the "double_value" column name. cloneEntity copies just
 * that value into a fresh instance.
 */
package com.sylerio.plaguemanagement.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.rennera.ada.Entity;
import com.rennera.ada.annotations.TableField;

@JsonIgnoreProperties(value = { "ID", "lazyLoaded", "parent", "status", "validationResult",
        "validationResultString" }, ignoreUnknown = true)
public class DoubleMeasure extends Entity {
    @TableField(name = "double_value", datatype = 4)
    public Double doubleValue;

    public DoubleMeasure() {
    }

    // Only doubleValue is copied. Inherited Entity state stays as the no-argument constructor
    // leaves it, and the immutable Double is shared with the original.
    public DoubleMeasure cloneEntity() {
        DoubleMeasure clone = new DoubleMeasure();
        clone.setDoubleValue(getDoubleValue());
        return clone;
    }

    public Double getDoubleValue() {
        return doubleValue;
    }

    public void setDoubleValue(Double value) {
        this.doubleValue = value;
    }
}
