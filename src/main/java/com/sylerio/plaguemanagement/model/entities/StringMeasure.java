/*
 * Keeps one string value as an Entity table field and can copy it into a new instance.
 */
package com.sylerio.plaguemanagement.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.rennera.ada.Entity;
import com.rennera.ada.annotations.TableField;

@JsonIgnoreProperties(ignoreUnknown = true, value = {"ID", "lazyLoaded", "parent", "status", "validationResult", "validationResultString"})
public class StringMeasure extends Entity {

    @TableField(name = "string_value", datatype = 7)
    public String stringValue;

    public String getStringValue() {
        return stringValue;
    }

    public void setStringValue(String stringValue) {
        this.stringValue = stringValue;
    }

    // Copies only stringValue, so fields inherited from Entity keep a new instance's defaults.
    public StringMeasure cloneEntity() {
        StringMeasure result = new StringMeasure();
        result.setStringValue(stringValue);
        return result;
    }

}
