/*
 * Maps a crop to table columns: names, species and variety with their numeric codes, a group, and
 * an identifier stored under swofi_id and marked unique. The plague list has no column of its own;
 * setPlagues turns it into the plagueOrder string, which is stored but hidden from JSON. Several
 * inherited getters are overridden only to add JSON-ignore markers.
 */
package com.sylerio.plaguemanagement.model.entities;

import app.util.StringUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.rennera.ada.Entity;
import com.rennera.ada.annotations.TableField;
import com.rennera.ada.validators.ValidationResult;

import java.util.List;

/**
 * Represents a crop.
 */
@JsonIgnoreProperties(
        value = {"ID", "lazyLoaded", "parent", "status", "validationResult", "validationResultString"},
        ignoreUnknown = true)
public class Crop extends Entity {

    @TableField(datatype = 7, name = "crop_name")
    public String name;

    @TableField(datatype = 7, name = "crop_species")
    public String species;

    // Species and speciesId, like variety and varietyId, are set independently, with nothing
    // keeping a name and its code consistent.
    @TableField(datatype = 3, name = "crop_species_code")
    public Long speciesId;

    @TableField(datatype = 7, name = "crop_variety")
    public String variety;

    @TableField(datatype = 3, name = "crop_variety_code")
    public Long varietyId;

    public final static String SWOFI_ID = "swofi_id";

    /**
     * Object unique identifier.
     */
    @TableField(datatype = 3, name = SWOFI_ID, unique = true)
    public Long id;

    @TableField(datatype = 7, name = "crop_group")
    public String group;

    // Not table-mapped, so only plagueOrder survives storage, and setPlagueOrder does not rebuild
    // this list.
    public List<Long> plagues;

    @JsonIgnore
    @TableField(datatype = 7, name = "plague_order")
    public String plagueOrder;

    /**
     * Gets the crop group.
     *
     * @return Crop group.
     */
    public String getGroup() {
        return this.group;
    }

    /**
     * Gets the crop unique identifier.
     *
     * @return Crop unique identifier.
     */
    public Long getId() {
        return this.id;
    }

    /**
     * Gets the crop name.
     *
     * @return Crop name.
     */
    public String getName() {
        return this.name;
    }

    // Adds only the JSON-ignore marker to the inherited value; the same holds for getStatus,
    // getValidationResult and getValidationResultString below.
    @Override
    @JsonIgnore
    public Entity getParent() {
        return super.getParent();
    }

    public List<Long> getPlagues() {
        return plagues;
    }

    /**
     * @return The species
     */
    public String getSpecies() {
        return this.species;
    }

    public Long getSpeciesId() {
        return this.speciesId;
    }

    /**
     * @return The status
     */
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

    /**
     * @return The variety
     */
    public String getVariety() {
        return this.variety;
    }

    public Long getVarietyId() {
        return this.varietyId;
    }

    public void setGroup(final String group) {
        this.group = group;
    }

    /**
     * Sets the crop unique identifier.
     *
     * @param id Crop unique identifier.
     */
    public void setId(final Long id) {
        this.id = id;
    }

    /**
     * Sets the crop name.
     *
     * @param name Crop name.
     */
    public void setName(final String name) {
        this.name = name;
    }

    // plagues must be non-null, because toString is called on it. List.toString renders [3, 7, 12]
    // as "[3, 7, 12]", and that text goes through StringUtils.trimEdges with 1 and 1 before
    // becoming plagueOrder, so list and string change together.
    public void setPlagues(List<Long> plagues) {
        this.plagues = plagues;
        this.plagueOrder = plagues.toString();
        this.plagueOrder = StringUtils.trimEdges(this.plagueOrder, 1, 1);
    }

    // Sets only the string; plagues is left unchanged, so the two can differ after this call.
    @JsonIgnore
    public void setPlagueOrder(String plagueOrder) {
        this.plagueOrder = plagueOrder;

    }

    @JsonIgnore
    public String getPlagueOrder() {
        return this.plagueOrder;
    }

    /**
     * @param species The species
     */
    public void setSpecies(final String species) {
        this.species = species;
    }

    public void setSpeciesId(final Long speciesId) {
        this.speciesId = speciesId;
    }

    /**
     * @param variety The variety
     */
    public void setVariety(final String variety) {
        this.variety = variety;
    }

    public void setVarietyId(final Long varietyId) {
        this.varietyId = varietyId;
    }

}
