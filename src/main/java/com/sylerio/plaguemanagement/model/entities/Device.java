/*
 * Carries a device's identity, a set of boolean role flags, municipality code and name lists, and
 * a string-to-string map. deviceId, appVersion, name and result go through Jackson under their own
 * names in both directions. The flags, lists and map have their fields and getters ignored by
 * Jackson and are filled only through their @JsonProperty setters. The flags stay false, and the
 * lists and map stay null, until input sets them.
 */
package com.sylerio.plaguemanagement.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.sylerio.plaguemanagement.xarxaficat.R;
import com.rennera.ada.Entity;
import com.rennera.ada.annotations.Databinding;
import com.rennera.ada.annotations.RequiredFieldValidation;
import com.rennera.ada.validators.ValidationResult;

import java.util.HashMap;
import java.util.List;

/**
 * Same ignore list as the other entities; here "ID" is backed by the getID override below.
 */
@JsonIgnoreProperties(value = { "ID", "lazyLoaded", "parent", "status", "validationResult",
        "validationResultString" }, ignoreUnknown = true)
public class Device extends Entity {
    // These fields have no Jackson annotations, so they are read and written under their own names
    // through the plain getters and setters.
    public String deviceId;
    public Integer appVersion;

    // Annotated for binding to view R.id.DeviceName, and for a required-field check that names
    // register_name_invalid as its message resource.
    @Databinding(ViewId = R.id.DeviceName)
    @RequiredFieldValidation(messageResourceId= R.string.register_name_invalid)
    public String name;
    public Integer result;

    // @JsonIgnore here hides the field, but the explicit @JsonProperty on the setter keeps the
    // property readable. These flags are therefore taken from input JSON but left out of output.
    @JsonIgnore
    public boolean seedsAuditor = false;
    @JsonIgnore
    public boolean seedsSupervisor = false;

    @JsonIgnore
    public boolean nurseryAuditor = false;

    @JsonIgnore
    public boolean postcontrolPlotAuditor = false;
    @JsonIgnore
    public boolean agrovaluePlotAuditor = false;

    // Both lists stay null until their setters run, so callers must handle null. The codes and the
    // names are held in two separate lists.
    @JsonIgnore
    public List<String> municipalityCodes = null;
    @JsonIgnore
    public List<String> municipalityNames = null;

    // setEntities replaces this whole map with the one it is given; it is null when the input has
    // no "entities" property.
    @JsonIgnore
    public HashMap<String, String> entities = null;

    public Device() {
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setAppVersion(Integer version) {
        this.appVersion = version;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setResult(Integer result) {
        this.result = result;
    }

    @JsonProperty("seedsAuditor")
    public void setSeedsAuditor(boolean seedsAuditor) {
        this.seedsAuditor = seedsAuditor;
    }

    @JsonProperty("seedsSupervisor")
    public void setSeedsSupervisor(boolean seedsSupervisor) {
        this.seedsSupervisor = seedsSupervisor;
    }

    @JsonProperty("nurseryAuditor")
    public void setNurseryAuditor(boolean value) {
        this.nurseryAuditor = value;
    }

    // Reads the JSON property "postcontrolAuditor", so the JSON name differs from the field name
    // postcontrolPlotAuditor.
    @JsonProperty("postcontrolAuditor")
    public void setPostcontrolPlotAuditor(boolean value) {
        this.postcontrolPlotAuditor = value;
    }

    // Reads the JSON property "agrovalueAuditor", not the field's own name agrovaluePlotAuditor.
    @JsonProperty("agrovalueAuditor")
    public void setAgrovaluePlotAuditor(boolean value) {
        this.agrovaluePlotAuditor = value;
    }

    @JsonProperty("municipalityNames")
    public void setMunicipalityNames(List<String> municipalityNames) {
        this.municipalityNames = municipalityNames;
    }

    @JsonProperty("municipalityCodes")
    public void setMunicipalityCodes(List<String> municipalityCodes) {
        this.municipalityCodes = municipalityCodes;
    }

    @JsonProperty("entities")
    public void setEntities(HashMap<String, String> entities) {
        this.entities = entities;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public Integer getAppVersion() {
        return appVersion;
    }

    public String getName() {
        return name;
    }

    public Integer getResult() {
        return result;
    }

    @JsonIgnore
    public boolean getSeedsAuditor() {
        return seedsAuditor;
    }

    @JsonIgnore
    public boolean getSeedsSupervisor() {
        return seedsSupervisor;
    }

    @JsonIgnore
    public boolean getNurseryAuditor() { return nurseryAuditor; }

    @JsonIgnore
    public boolean getPostcontrolPlotAuditor() {
        return postcontrolPlotAuditor;
    }

    @JsonIgnore
    public boolean getAgrovaluePlotAuditor() {
        return agrovaluePlotAuditor;
    }

    @JsonIgnore
    public List<String> getMunicipalityCodes() {
        return municipalityCodes;
    }

    @JsonIgnore
    public HashMap<String, String> getEntities() {
        return entities;
    }

    @JsonIgnore
    public List<String> getMunicipalityNames() {
        return municipalityNames;
    }

    // These overrides only delegate to super. They carry @JsonIgnore, so the inherited accessors,
    // getID included, stay out of JSON.
    @Override
    @JsonIgnore
    public Long getID() {
        return super.getID();
    }

    @Override
    @JsonIgnore
    public Entity getParent() {
        return super.getParent();
    }

    @Override
    @JsonIgnore
    public int getStatus() {
        return super.getStatus();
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
}
