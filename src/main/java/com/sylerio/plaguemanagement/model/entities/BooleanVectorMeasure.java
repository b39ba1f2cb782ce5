/*
 * Wraps an existing Measure, copying its identifiers and whichever typed measures it holds, and
 * puts the vector measure's boolean list in JSON as booleanVector. The wrapped Measure is hidden
 * from JSON and returned by getMeasureObject.
 */
package com.sylerio.plaguemanagement.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(
        value = {"ID", "lazyLoaded", "parent", "status", "validationResult", "validationResultString"},
        ignoreUnknown = true)
public class BooleanVectorMeasure extends Measure {


    @JsonProperty("booleanVector")
    public List<Boolean> vectorValue;


    @JsonIgnore
    public Measure originalMeasure;

    public BooleanVectorMeasure(Measure originalMeasure) {

        this.originalMeasure = originalMeasure;

        this.setFieldId(originalMeasure.getFieldId());
        this.setFieldName(originalMeasure.getFieldName());
        this.setMeasurementId(originalMeasure.getMeasurementId());

        // Typed measures are copied only when present, so absent ones keep this object's defaults.
        // originalMeasure must be non-null, since its getters are called unconditionally.
        if (originalMeasure.getDoubleMeasure() != null) {
            this.setDoubleMeasure(originalMeasure.getDoubleMeasure());
        }
        if (originalMeasure.getLongMeasure() != null) {
            this.setLongMeasure(originalMeasure.getLongMeasure());
        }
        if (originalMeasure.getBooleanMeasure() != null) {
            this.setBooleanMeasure(originalMeasure.getBooleanMeasure());
        }
        if (originalMeasure.getStringMeasure() != null) {
            this.setStringMeasure(originalMeasure.getStringMeasure());
        }
        if (originalMeasure.getVectorMeasure() != null) {
            this.setVectorMeasure(originalMeasure.getVectorMeasure());
            // vectorValue stays null when there is no vector measure.
            this.vectorValue = this.getVectorMeasure().getVectorBooleanList();
        }

    }

    @JsonIgnore
    public Measure getMeasureObject() {
        return this.originalMeasure;
    }

    // Adds only the JSON-ignore marker; the list goes straight to Measure.
    @Override
    @JsonIgnore
    public void setBooleanVector(List<Boolean> list) {
        super.setBooleanVector(list);
    }
}
