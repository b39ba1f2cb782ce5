/*
 * Holds one measured value for a field within a measurement. The value is kept as one of several
 * typed measure objects plus an untyped value that the setters keep in step with them. Each typed
 * setter stores its measure and copies that measure's content into value, so value reflects
 * whichever typed setter ran last. The vector setter also fills the element list for its kind.
 * JSON output exposes fieldId and value, while the typed measures, the vector lists and inherited
 * entity state are kept out by the class annotation and the ignored overrides. cloneEntity
 * rebuilds a measure through the same setters and leaves the measurement link empty.
 */
package com.sylerio.plaguemanagement.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.rennera.ada.Entity;
import com.rennera.ada.annotations.TableField;
import com.rennera.ada.validators.ValidationResult;

import java.util.List;

/**
 * ignoreUnknown lets incoming JSON carry extra keys without failing, and the listed names keep the
 * inherited entity properties out of JSON in both directions.
 */
@JsonIgnoreProperties(ignoreUnknown = true, value = {"ID", "parent", "status", "validationResult", "validationResultString", "lazyLoaded"})
public class Measure extends Entity {

    public static final String DATE = "date";

    public static final String SWOFI_FIELD_ID = "swofi_field_id";

    public static final String SWOFI_MEASUREMENT_ID = "swofi_measurement_id";

    public Object value; // Value of whichever typed measure was last set.

    @TableField(name = SWOFI_FIELD_ID, datatype = 3)
    public Long fieldId;

    // measurementId links this row to its owning measurement in storage but never appears in JSON,
    // and cloneEntity sets it to null on every copy.
    @JsonIgnore
    @TableField(name = SWOFI_MEASUREMENT_ID, datatype = 3)
    public Long measurementId;

    @JsonIgnore
    @TableField(name = "double_measure", datatype = 13)
    public DoubleMeasure doubleMeasure;

    @JsonIgnore
    @TableField(name = "long_measure", datatype = 13)
    public LongMeasure longMeasure;

    @JsonIgnore
    @TableField(name = "boolean_measure", datatype = 13)
    public BooleanMeasure booleanMeasure;

    @JsonIgnore
    @TableField(name = "string_measure", datatype = 13)
    public StringMeasure stringMeasure;

    @JsonIgnore
    @TableField(name = "vector_measure", datatype = 13)
    public VectorMeasure vectorMeasure;

    // The element lists are filled by setVectorMeasure from whichever vector kind the measure
    // reports, or directly from incoming JSON through the annotated setters further down.
    @JsonIgnore
    public List<Double> doubleVector;

    @JsonIgnore
    public List<Long> longVector;

    @JsonIgnore
    public List<String> stringVector;

    @JsonIgnore
    public List<Boolean> booleanVector;

    @JsonIgnore
    public String fieldName;


    // These overrides only add JsonIgnore, so the inherited identifier, validation data, status
    // and parent stay out of serialized output while keeping the superclass behaviour.
    @Override
    @JsonIgnore
    public Long getID() {
        return super.getID();
    }

    @Override
    @JsonIgnore
    public List<ValidationResult> getValidationResult() {
        return super.getValidationResult();
    }

    @Override
    @JsonIgnore
    public String getValidationResultString() {
        return super.getValidationResultString();
    }

    @Override
    @JsonIgnore
    public int getStatus() {
        return super.getStatus();
    }

    @Override
    @JsonIgnore
    public Entity getParent() {
        return super.getParent();
    }

    public Long getFieldId() {
        return fieldId;
    }

    @JsonIgnore
    public String getFieldName() {
        return fieldName;
    }

    @JsonIgnore
    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public void setFieldId(Long fieldId) {
        this.fieldId = fieldId;
    }

    public Long getMeasurementId() {
        return measurementId;
    }

    public void setMeasurementId(Long measurementId) {
        this.measurementId = measurementId;
    }

    @JsonIgnore
    public DoubleMeasure getDoubleMeasure() {
        return doubleMeasure;
    }

    // Replaces value with the double content. Passing null clears value even if another typed
    // measure on this object still holds data.
    @JsonIgnore
    public void setDoubleMeasure(DoubleMeasure doubleMeasure) {
        this.doubleMeasure = doubleMeasure;
        if (doubleMeasure != null) {
            this.value = doubleMeasure.getDoubleValue();
        } else {
            this.value = null;
        }

    }

    @JsonIgnore
    public LongMeasure getLongMeasure() {
        return longMeasure;
    }

    @JsonIgnore
    public void setLongMeasure(LongMeasure longMeasure) {
        // Follows the same pattern as setDoubleMeasure: whichever typed setter is called last
        // decides value, and null clears it.
        this.longMeasure = longMeasure;
        if (longMeasure != null) {
            this.value = longMeasure.getLongValue();
        } else {
            this.value = null;
        }
    }

    @JsonIgnore
    public BooleanMeasure getBooleanMeasure() {
        return booleanMeasure;
    }

    @JsonIgnore
    public void setBooleanMeasure(BooleanMeasure booleanMeasure) {
        this.booleanMeasure = booleanMeasure;
        if (booleanMeasure != null) {
            this.value = booleanMeasure.getBooleanValue();
        } else {
            this.value = null;
        }
    }

    @JsonIgnore
    public StringMeasure getStringMeasure() {
        return stringMeasure;
    }

    @JsonIgnore
    public void setStringMeasure(StringMeasure stringMeasure) {
        this.stringMeasure = stringMeasure;
        if (stringMeasure != null) {
            this.value = stringMeasure.getStringValue();
        } else {
            this.value = null;
        }
    }

    @JsonIgnore
    public VectorMeasure getVectorMeasure() {
        return vectorMeasure;
    }

    @JsonIgnore
    public void setVectorMeasure(VectorMeasure vectorMeasure) {
        // The flags are checked in the order double, long, string, boolean, and only the first
        // true one is used. If none is true, value and the lists keep what they held before.
        this.vectorMeasure = vectorMeasure;
        if (vectorMeasure != null) {
            if (vectorMeasure.isVectorDoubleValue()) {
                this.value = vectorMeasure.getVectorDoubleValue();
                // Only the matching list is assigned, so a list filled earlier by a vector measure
                // of another kind is not cleared here.
                this.doubleVector = this.vectorMeasure.getVectorDoubleList();
            } else if (vectorMeasure.isVectorLongValue()) {
                this.value = vectorMeasure.getVectorLongValue();
                this.longVector = this.vectorMeasure.getVectorLongList();
            } else if (vectorMeasure.isVectorStringValue()) {
                this.value = vectorMeasure.getVectorStringValue();
                this.stringVector = this.vectorMeasure.getVectorStringList();
            } else if (vectorMeasure.isVectorBooleanValue()) {
                this.value = vectorMeasure.getVectorBooleanValue();
                this.booleanVector = this.vectorMeasure.getVectorBooleanList();
            }
        } else {
            // Null clears value and every element list, which the non-null path never does.
            this.value = null;
            this.doubleVector = null;
            this.longVector = null;
            this.stringVector = null;
            this.booleanVector = null;
        }
    }

    @JsonIgnore
    public DoubleVectorMeasure getDoubleVectorMeasure() {
        // Each call builds a new wrapper around this measure, so two calls never return the same
        // instance.
        return new DoubleVectorMeasure(this);
    }

    @JsonIgnore
    public LongVectorMeasure getLongVectorMeasure() {
        return new LongVectorMeasure(this);
    }

    @JsonIgnore
    public StringVectorMeasure getStringVectorMeasure() {
        return new StringVectorMeasure(this);
    }

    @JsonIgnore
    public BooleanVectorMeasure getBooleanVectorMeasure() {
        return new BooleanVectorMeasure(this);
    }

    @JsonIgnore
    public List<Double> getDoubleVector() {
        return doubleVector;
    }

    // JsonProperty on the setter accepts the list from incoming JSON, while the ignored field and
    // getter keep it out of output.
    @JsonProperty("doubleVector")
    public void setDoubleVector(List<Double> list) {
        this.doubleVector = list;
    }

    @JsonIgnore
    public List<Long> getLongVector() {
        return longVector;
    }

    @JsonProperty("longVector")
    public void setLongVector(List<Long> list) {
        this.longVector = list;
    }

    @JsonIgnore
    public List<String> getStringVector() {
        return stringVector;
    }

    @JsonProperty("stringVector")
    public void setStringVector(List<String> list) {
        this.stringVector = list;
    }

    @JsonIgnore
    public List<Boolean> getBooleanVector() {
        return booleanVector;
    }

    @JsonProperty("booleanVector")
    public void setBooleanVector(List<Boolean> list) {
        this.booleanVector = list;
    }

    public Object getValue() {
        return this.value;
    }

    // Sets value directly without touching any typed measure, so the two can disagree until a
    // typed setter runs again.
    public void setValue(Object object) {
        this.value = object;
    }

    /**
     * This method creates a new item without measurement id, with values copied from the actual measure.
     */
    public Measure cloneEntity() {
        // The copy shares the typed measure objects with the original, because the setters store
        // the same references rather than duplicates.
        Measure measure = new Measure();
        measure.setFieldId(this.fieldId);
        measure.setFieldName(this.fieldName);
        measure.setMeasurementId(null);
        // The setters run in the order double, long, boolean, string, vector, so when several are
        // set the copy's value comes from the last non-null one. For example, a measure with both
        // long and string measures gets the string content, and a value set only through setValue
        // is not carried over.
        if (doubleMeasure != null) {
            measure.setDoubleMeasure(doubleMeasure);
        }
        if (longMeasure != null) {
            measure.setLongMeasure(longMeasure);
        }
        if (booleanMeasure != null) {
            measure.setBooleanMeasure(booleanMeasure);
        }
        if (stringMeasure != null) {
            measure.setStringMeasure(stringMeasure);
        }
        if (vectorMeasure != null) {
            measure.setVectorMeasure(vectorMeasure);
        }
        return measure;
    }


}
