/*
 * Wraps an existing Measure so its vector values go out in JSON as a plain list under
 * "doubleVector". The constructor takes over the original's identifiers and whichever typed
 * measures are non-null. It keeps a reference to the original for getMeasureObject and fills
 * vectorValue from the vector measure.
 */
package com.sylerio.plaguemanagement.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(value = {"ID", "parent", "status", "validationResult", "validationResultString", "lazyLoaded"}, ignoreUnknown = true)
public class DoubleVectorMeasure extends Measure {
    
    @JsonIgnore
    public Measure originalMeasure;
    
    @JsonProperty("doubleVector")
    public List<Double> vectorValue;
    
    @JsonIgnore
    public DoubleVectorMeasure (Measure original) {
        originalMeasure = original;
        setFieldId(original.getFieldId());
        setFieldName(original.getFieldName());
        setMeasurementId(original.getMeasurementId());
        // Each typed measure is set only when the original has one, so a null on the original
        // never overwrites the value this object starts with.
        if (original.getDoubleMeasure() != null) setDoubleMeasure(original.getDoubleMeasure());
        if (original.getLongMeasure() != null) setLongMeasure(original.getLongMeasure());
        if (original.getBooleanMeasure() != null) setBooleanMeasure(original.getBooleanMeasure());
        if (original.getStringMeasure() != null) setStringMeasure(original.getStringMeasure());
        if (original.getVectorMeasure() != null) {
            setVectorMeasure(original.getVectorMeasure());
            // Stays null when the original has no vector measure.
            vectorValue = getVectorMeasure().getVectorDoubleList();
        }
    }
    
    @JsonIgnore
    public Measure getMeasureObject () {
        return originalMeasure;
    }

    // Overridden only to carry @JsonIgnore, so Jackson does not bind the inherited setter.
    @JsonIgnore
    @Override
    public void setDoubleVector(List<Double> values) {
        super.setDoubleVector(values);
    }
}
