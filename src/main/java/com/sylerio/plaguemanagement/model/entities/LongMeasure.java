/*
 * Persisted entity holding a single long value in the "long_value" column.
 */
package com.sylerio.plaguemanagement.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.rennera.ada.Entity;
import com.rennera.ada.annotations.TableField;

@JsonIgnoreProperties(value = {"ID", "parent", "status", "validationResult", "validationResultString", "lazyLoaded"}, ignoreUnknown = true)
public class LongMeasure extends Entity {
    
    @TableField(name = "long_value", datatype = 3)
    public Long longValue;

    public LongMeasure() {
    }
    
    // Returns a new instance with the same longValue; the ID and any other Entity state are not
    // carried over.
    public LongMeasure cloneEntity() {
        LongMeasure clone = new LongMeasure();
        clone.setLongValue(longValue);
        return clone;
    }

    public Long getLongValue() {
        return longValue;
    }

    public void setLongValue(Long longValue) {
        this.longValue = longValue;
    }
    
}
