/*
 * Links a crop, held only by its Long identifier, to a Plague object with a sort order, and sorts
 * entries by that order.
 */
package com.sylerio.plaguemanagement.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.rennera.ada.Entity;
import com.rennera.ada.annotations.TableField;

/**
 * Cross reference entity to compound a many to many relationship between {@link Crop} and {@link Plague}
 */
@JsonIgnoreProperties(
        value = {"ID", "lazyLoaded", "parent", "status", "validationResult", "validationResultString"},
        ignoreUnknown = true)
public class CropPlague extends Entity implements Comparable<CropPlague> {


    public static final String CROP_ID = "crop_id";
    public static final String SORT_ORDER = "sort_order";

    @TableField(datatype = 3, name = CROP_ID)
    public Long crop;

    @TableField(datatype = 13, name = "plague")
    public Plague plague;

    @TableField(datatype = 2, name = SORT_ORDER)
    public Integer sortOrder;

    public CropPlague() {
    }

    // Sets all three fields as given, with no null checks.
    public CropPlague(Long crop, Plague plague, Integer sortOrder) {

        this.crop = crop;
        this.plague = plague;
        this.sortOrder = sortOrder;

    }

    // Orders by sortOrder ascending, so 2 against 5 gives a negative result. A null argument
    // returns -1, placing this entry first; both sortOrder values must be non-null or a
    // NullPointerException is thrown.
    @Override
    public int compareTo(CropPlague another) {
        if (another != null)
            return this.sortOrder.compareTo(another.sortOrder);
        return -1;
    }

    public Long getCrop() {
        return crop;
    }

    public Plague getPlague() {
        return plague;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public void setCrop(Long crop) {
        this.crop = crop;
    }

    public void setPlague(Plague plague) {
        this.plague = plague;
    }

    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
    }
}
