/*
 * Bean pairing an optional id and name with a list of Long values; the list starts empty, and
 * setValues stores the caller's list object itself, so changes through either reference are
 * shared.
 */
package com.sylerio.plaguemanagement.model;

import java.util.ArrayList;
import java.util.List;

public class LongList {
    public Long id;
    public String name;
    public List<Long> values = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<Long> getValues() {
        return values;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setValues(List<Long> values) {
        this.values = values;
    }
}
