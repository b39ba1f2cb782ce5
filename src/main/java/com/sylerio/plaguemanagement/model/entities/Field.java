/*
 * Describes one measurable field: its stored id, name, type text, unit, vector length and value
 * list, plus thresholds and a sort order that carry no TableField mapping. setType derives the
 * fieldType enum from the type text, so the two stay in step when the type goes through it. The
 * largest threshold is worked out lazily by getMaxThreshold. getLabel and getNumeric add derived
 * "fullName" and "numeric" properties to the JSON.
 */
package com.sylerio.plaguemanagement.model.entities;

import app.util.StringUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.rennera.ada.Entity;
import com.rennera.ada.annotations.TableField;

@JsonIgnoreProperties(value = {"ID", "parent", "status", "validationResult", "validationResultString", "lazyLoaded"}, ignoreUnknown = true)
public class Field extends Entity {
    
    // Consts
    public static final String SWOFI_ID = "swofi_id";   
    public static final String DATE = "date";   
    
    public static enum FieldType {
        Double,
        Long,
        String,
        Boolean,
                
        DoubleVector,
        LongVector,
        BooleanVector,
        StringVector
    }
    
    @TableField(name = SWOFI_ID, datatype = 3, unique = true)
    public Long id;
    
    @TableField(name = "name", datatype = 7)
    public String name;
    
    @TableField(name = "type", datatype = 7)
    public String type;
    
    @JsonIgnore
    public FieldType fieldType;
    
    @TableField(name = "measure_unit", datatype = 7)
    public String unitOfMeasure;
    
    @TableField(name = "vector_length", datatype = 2)
    public Integer vectorLength;
    
    @TableField(name = "value_list", datatype = 13)
    public ValueList valueList;

    public Integer sortOrder;
    
    @JsonIgnore
    public Double maxThreshold;
    
    @JsonIgnore
    public double[] thresholds = null;
    
    public Field () {
        
    }
    
    @JsonIgnore
    public Field cloneEntity() {
        // Builds a new instance from this one's properties. The ID and other Entity state are not
        // carried over, and the clone shares this object's thresholds array and value list.
        Field clone = new Field();
        clone.setId(id);
        clone.setName(name);
        clone.setUnitOfMeasure(unitOfMeasure);
        // Assigned directly because setSortOrder takes an int and would throw when unboxing a null
        // sortOrder.
        clone.sortOrder = sortOrder;
        clone.setValueList(valueList);
        clone.setVectorLength(vectorLength);
        clone.setType(type);
        clone.setThresholds(thresholds);
        // Called for its side effect of filling the clone's cached maxThreshold from the shared
        // thresholds; the returned value is not used.
        clone.getMaxThreshold();
        return clone;
    }

    public FieldType getFieldType() {
        return fieldType;
    }

    public Long getId() {
        return id;
    }

    @JsonProperty("fullName")
    public String getLabel () {
        String basic = name;
        // With no unit or an empty one the label is the bare name; otherwise the name, " (", the
        // unit and ")" are joined through StringUtils.
        if (unitOfMeasure != null && !"".equals(unitOfMeasure)) return StringUtils.concatEnd(StringUtils.concatStart(basic, " ("), unitOfMeasure, ")");
        else return basic;
    }

    @JsonIgnore
    public Double getMaxThreshold() {
        // Computed only while maxThreshold is null and then kept: thresholds {2.5, 7.0, 4.0} give
        // 7.0. It stays null when there are no thresholds or the array is empty.
        if (maxThreshold == null && getThresholds() != null && thresholds.length > 0) {
            for (Double val : thresholds) {
                if (maxThreshold == null || maxThreshold < val) maxThreshold = val;
            }
        }
        return maxThreshold;
    }

    public String getName() {
        return name;
    }

    @JsonProperty("numeric")
    public boolean getNumeric() {
        // Any non-null type other than BOOLEAN or STRING, in any letter case, counts as numeric,
        // so vector types such as "StringVector" and unrecognised type text also return true.
        return type != null && !type.equalsIgnoreCase("BOOLEAN") && !type.equalsIgnoreCase("STRING");
    }

    public Integer getSortOrder() {
        return sortOrder;
    }
    
    @JsonIgnore
    public double[] getThresholds () {
        return thresholds;
    }

    public String getType() {
        return type;
    }

    public String getUnitOfMeasure() {
        return unitOfMeasure;
    }
    
    public ValueList getValueList() {
        return valueList;
    }

    public Integer getVectorLength() {
        return vectorLength;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    @JsonIgnore
    public void setThresholds(double[] thresholds) {
        this.thresholds = thresholds;
    }

    public void setType(String type) {
        this.type = type;
        // Starts at String so that null and unrecognised text fall through to it. Matching ignores
        // case, so "doublevector" gives DoubleVector and "Text" gives String.
        this.fieldType = FieldType.String;
        if ("Double".equalsIgnoreCase(type)) this.fieldType = FieldType.Double;
        else if ("Long".equalsIgnoreCase(type)) this.fieldType = FieldType.Long;
        else if ("Boolean".equalsIgnoreCase(type)) this.fieldType = FieldType.Boolean;
        else if ("BooleanVector".equalsIgnoreCase(type)) this.fieldType = FieldType.BooleanVector;
        else if ("LongVector".equalsIgnoreCase(type)) this.fieldType = FieldType.LongVector;
        else if ("DoubleVector".equalsIgnoreCase(type)) this.fieldType = FieldType.DoubleVector;
        else if ("StringVector".equalsIgnoreCase(type)) this.fieldType = FieldType.StringVector;
    }

    public void setUnitOfMeasure(String unitOfMeasure) {
        this.unitOfMeasure = unitOfMeasure;
    }

    public void setValueList(ValueList valueList) {
        this.valueList = valueList;
    }

    public void setVectorLength(Integer vectorLength) {
        this.vectorLength = vectorLength;
    }
    
}
