/*
 * Wraps an existing Measure, copying its field and measurement identifiers and each typed value
 * that is non-null. It exposes the vector's string list under the JSON name stringVector. The
 * wrapped measure stays reachable through getMeasureObject but is kept out of JSON.
 */
package com.sylerio.plaguemanagement.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true, value = {"ID", "lazyLoaded", "parent", "status", "validationResult", "validationResultString"})
public class StringVectorMeasure extends Measure {

    @JsonIgnore
    public Measure originalMeasure;

    // The original must be non-null; typed values that are null are skipped, so this measure keeps
    // its own defaults for them.
    public StringVectorMeasure(Measure original) {
        originalMeasure = original;
        setFieldId(originalMeasure.getFieldId());
        setFieldName(originalMeasure.getFieldName());
        setMeasurementId(originalMeasure.getMeasurementId());
        if (originalMeasure.getDoubleMeasure() != null) setDoubleMeasure(originalMeasure.getDoubleMeasure());
        if (originalMeasure.getLongMeasure() != null) setLongMeasure(originalMeasure.getLongMeasure());
        if (originalMeasure.getBooleanMeasure() != null) setBooleanMeasure(originalMeasure.getBooleanMeasure());
        if (originalMeasure.getStringMeasure() != null) setStringMeasure(originalMeasure.getStringMeasure());
        if (originalMeasure.getVectorMeasure() != null) {
            setVectorMeasure(originalMeasure.getVectorMeasure());
            // Set only here; nothing in this class refreshes it afterwards.
            vectorValue = getVectorMeasure().getVectorStringList();
        }
    }

    @JsonProperty("stringVector")
    public List<String> vectorValue;

    // The override only adds JsonIgnore, so Jackson binds the stringVector property to vectorValue
    // rather than to this setter.
    @Override
    @JsonIgnore
    public void setStringVector(List<String> value) {
        super.setStringVector(value);
    }

    @JsonIgnore
    public Measure getMeasureObject() {
        return originalMeasure;
    }

}
