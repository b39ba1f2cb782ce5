/*
 * Links a plague, by plagueId in the plague_id column, to one Field together with an integer
 * sortOrder. Instances compare by that sortOrder, so a sorted list of them runs in ascending
 * order.
 */
package com.sylerio.plaguemanagement.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.rennera.ada.Entity;
import com.rennera.ada.annotations.TableField;

@JsonIgnoreProperties(ignoreUnknown = true, value = {
        "ID", "lazyLoaded", "parent", "status", "validationResult", "validationResultString"})
public class PlagueField extends Entity implements Comparable<PlagueField> {

    public static final String PLAGUE_ID = "plague_id";

    @TableField(name = PLAGUE_ID, datatype = 3)
    public Long plagueId;
    @TableField(name = "field", datatype = 13)
    public Field field;
    @TableField(name = "sort_order", datatype = 2)
    public Integer sortOrder;


    public PlagueField() {
    }

    public PlagueField(Long plagueId, Field field, Integer sortOrder) {
        this.plagueId = plagueId;
        this.field = field;
        this.sortOrder = sortOrder;
    }

    public Long getPlagueId() {
        return plagueId;
    }

    public void setPlagueId(Long plagueId) {
        this.plagueId = plagueId;
    }

    public Field getField() {
        return field;
    }

    public void setField(Field field) {
        this.field = field;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
    }

    @Override
    public int compareTo(PlagueField another) {
        // A null argument sorts this instance first. A null sortOrder on either side throws
        // NullPointerException, so every instance being sorted needs one set. For example, orders
        // 2 and 5 compare as negative, which puts 2 first.
        if (another != null) {
            return this.sortOrder.compareTo(another.sortOrder);
        } else {
            return -1;
        }
    }
}
