/*
 * Maps a value list to a stored row: id, name and fieldType are columns through TableField, and id
 * is kept in the swofi_id column marked unique. Jackson skips the listed inherited members and any
 * unknown property when it reads this class.
 */
package com.sylerio.plaguemanagement.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.rennera.ada.Entity;
import com.rennera.ada.annotations.TableField;

import java.util.List;

/**
 * The values a field may take. Stored values are ValueListValue rows; values holds them only when
 * they came from the server or were read for a measure.
 */
@JsonIgnoreProperties(value = {"ID", "parent", "status", "validationResult", "validationResultString", "lazyLoaded"}, ignoreUnknown = true)
public class ValueList extends Entity {

    public static final String SWOFI_ID = "swofi_id";

    @TableField(name = SWOFI_ID, datatype = 3, unique = true)
    public Long id;

    @TableField(name = "name", datatype = 7)
    public String name;

    @TableField(name = "field_type", datatype = 7)
    public String fieldType;

    // Has no TableField annotation, so it is not one of the row's declared columns, and it stays
    // null until set.
    public List<String> values;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public List<String> getValues() {
        return values;
    }

    public void setValues(List<String> values) {
        this.values = values;
    }
}
