/*
 * Stores a plague as a table entity whose id sits in the unique swofi_id column, and exposes a
 * fullName built from name and scientific name to JSON. thresholds and the three boolean flags are
 * read from JSON through their @JsonProperty setters but not written out, because the field and
 * getter are both ignored. Those setters turn a null flag into false. userName is kept out of JSON
 * entirely. getFields creates and keeps an empty list on first use, so callers never get null.
 */
package com.sylerio.plaguemanagement.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.rennera.ada.Entity;
import com.rennera.ada.annotations.TableField;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true, value = {
        "ID", "lazyLoaded", "parent", "status", "validationResult", "validationResultString"})
public class Plague extends Entity {

    public static final String SWOFI_ID = "swofi_id";

    @TableField(name = "name", datatype = 7)
    public String name;
    @TableField(name = "scientific_name", datatype = 7)
    public String scientificName;
    @JsonIgnore
    @TableField(name = "user_name", datatype = 7)
    public String userName;
    @TableField(name = SWOFI_ID, datatype = 3, unique = true)
    public Long id;

    @TableField(name = "fields", datatype = 13)
    public List<Field> fields;

    // Unlike the persisted fields, this list carries no TableField annotation.
    @JsonIgnore
    public List<Threshold> thresholds;

    @JsonIgnore
    @TableField(datatype = 1)
    public Boolean seedsFinal;
    @JsonIgnore
    @TableField(datatype = 1)
    public Boolean seedsIntermediate;

    @JsonIgnore
    @TableField(datatype = 1)
    public Boolean quarantine;

    /**
     * Types of plagues.
     */
    public enum TYPES {
        PLAGUE,
        INTERMEDIATE_MEASURE,
        FINAL_MEASURE
    }

    @JsonProperty("fullName")
    public String getFullName() {
        // A null name or scientificName appears as the text null, for example "null (X)".
        return name + " (" + scientificName + ")";
    }

    @JsonIgnore
    public String getUserName() {
        return userName;
    }

    @JsonIgnore
    public void setUserName(String userName) {
        this.userName = userName;
    }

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

    public String getScientificName() {
        return scientificName;
    }

    public void setScientificName(String scientificName) {
        this.scientificName = scientificName;
    }

    @JsonIgnore
    public List<Threshold> getThresholds() {
        return thresholds;
    }

    @JsonProperty("thresholds")
    public void setThresholds(List<Threshold> thresholds) {
        this.thresholds = thresholds;
    }

    @JsonIgnore
    public Boolean getSeedsIntermediate() {
        return seedsIntermediate;
    }

    @JsonProperty("seedsIntermediate")
    public void setSeedsIntermediate(Boolean seedsIntermediate) {
        // Null becomes false only when the value passes through this setter; a field assigned
        // directly can still hold null, and getSeedsIntermediate returns it unchanged.
        this.seedsIntermediate = seedsIntermediate == null ? false : seedsIntermediate;
    }

    @JsonIgnore
    public Boolean getSeedsFinal() {
        return seedsFinal;
    }

    @JsonProperty("seedsFinal")
    public void setSeedsFinal(Boolean seedsFinal) {
        this.seedsFinal = seedsFinal == null ? false : seedsFinal;
    }

    @JsonIgnore
    public Boolean getQuarantine() {
        // Unlike getSeedsFinal and getSeedsIntermediate, this getter also maps a stored null to
        // false.
        return quarantine == null ? false : quarantine;
    }

    @JsonProperty("quarantine")
    public void setQuarantine(Boolean quarantine) {
        this.quarantine = quarantine == null ? false : quarantine;
    }

    public List<Field> getFields() {
        // The new list is stored in the field, so items a caller adds to the returned list stay on
        // this plague.
        if (fields == null) {
            fields = new ArrayList<>();
        }
        return fields;
    }

    public void setFields(List<Field> fields) {
        this.fields = fields;
    }

    // Plain holder filled through setThresholds; each entry pairs a fieldId and a cropId with a
    // list of values.
    public static class Threshold {
        public Long fieldId;
        public Long cropId;
        public List<Double> values;
    }

}
