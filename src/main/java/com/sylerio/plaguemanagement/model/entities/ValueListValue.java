/*
 * One value of a value list, stored as a reference to its parent list plus a text value in the
 * value_list and value columns, with JSON mapping skipping base-entity properties and unknown
 * keys.
 */
package com.sylerio.plaguemanagement.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.rennera.ada.Entity;
import com.rennera.ada.annotations.TableField;

@JsonIgnoreProperties(value = { "ID", "lazyLoaded", "parent", "status", "validationResult", "validationResultString" }, ignoreUnknown = true)
public class ValueListValue extends Entity {
    public static final String SWOFI_ID = "swofi_id";

    @TableField(name = "value_list", datatype = 13)
    public ValueList valueList;

    @TableField(name = "value", datatype = 7)
    public String value;

    public ValueListValue() {
        super();
    }

    // Builds a value already attached to its list.
    public ValueListValue(ValueList valueList, String value) {
        super();
        this.valueList = valueList;
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    public ValueList getValueList() {
        return this.valueList;
    }

    public void setValueList(ValueList valueList) {
        this.valueList = valueList;
    }

    // Despite the plural name, this replaces the single text value.
    public void setValues(String value) {
        this.value = value;
    }
}
