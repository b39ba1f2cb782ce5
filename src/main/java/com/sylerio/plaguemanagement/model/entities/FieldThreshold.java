/*
 * Threshold values for one crop, plague and field combination, stored as comma-separated text in
 * valuesList. They are exposed as a list of doubles parsed from that text on first use. setValues
 * keeps the text in step with a new list, and getValuesArray returns the same values as a
 * primitive array.
 */
package com.sylerio.plaguemanagement.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.rennera.ada.Entity;
import com.rennera.ada.annotations.TableField;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(value = {"ID", "parent", "status", "validationResult", "validationResultString", "lazyLoaded"}, ignoreUnknown = true)
public class FieldThreshold extends Entity {
    
    // Consts
    public static final String CROP_ID = "crop_id";
    public static final String PLAGUE_ID = "plague_id";
    public static final String FIELD_ID = "field_id";
    
    @TableField(name = CROP_ID, datatype = 3)
    public Long cropId;
    
    @TableField(name = PLAGUE_ID, datatype = 3)
    public Long plagueId;
    
    @TableField(name = FIELD_ID, datatype = 3)
    public Long fieldId;
    
    @TableField(name = "values_list", datatype = 7)
    public String valuesList;
    
    public List<Double> values;

    public FieldThreshold() {
    }

    public List<Double> getValues() {
        // Parsed only while values is null, so later changes to valuesList are not seen once a
        // list exists. For example, "1.5, 3, x" yields [1.5, 3.0]: the bad piece prints a stack
        // trace and is skipped, and NaN entries are dropped.
        if (values == null) {
            values = new ArrayList<>();
            if (valuesList != null) {
                String[] valueStr = valuesList.split(",");
                for (String format : valueStr) {
                    try {
                        double val = Double.parseDouble(format.trim());
                        if (!Double.valueOf(val).isNaN()) values.add(val);
                    } catch (NumberFormatException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        return values;
    }
    
    public double[] getValuesArray () {
        double[] array = null;
        if (getValues() != null) {
            array = new double[values.size()];
            int i = 0;
            for (Double val : values) {
                array[i] = val;
                i++;
            }
        }
        return array;
    }

    public void setValues(List<Double> values) {
        this.values = values;
        // List.toString gives "[1.0, 2.5]", which is stored as "1.0, 2.5"; getValues can read this
        // back because each piece is trimmed. A null list leaves valuesList untouched.
        if (values != null) this.valuesList = values.toString().replace("[", "").replace("]", "");
    }

}
