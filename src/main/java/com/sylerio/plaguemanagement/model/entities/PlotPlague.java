/*
 * Links a plot, held by its id, to a Plague together with a sort order and an integer entity type,
 * and sorts such links by sortOrder.
 */
package com.sylerio.plaguemanagement.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.rennera.ada.Entity;
import com.rennera.ada.annotations.TableField;

@JsonIgnoreProperties(value = {"ID", "lazyLoaded", "parent", "status", "validationResult", "validationResultString"}, ignoreUnknown = true)
public class PlotPlague extends Entity implements Comparable<PlotPlague> {

    public final static String PLOT_ID = "plot_id";
    public final static String SORT_ORDER = "sort_order";

    @TableField(datatype = 3, name = PLOT_ID)
    public Long plot;

    @TableField(datatype = 13, name = "plague")
    public Plague plague;

    @TableField(datatype = 2, name = SORT_ORDER )
    public Integer sortOrder;

    // Mapped without an explicit name and defaulting to 0; it has no getter or setter.
    @TableField(datatype = 2)
    public int plotEntityType = 0;

    public PlotPlague() {
        super();
    }

    // Defaults plotEntityType to 0.
    public PlotPlague(Long plot, Plague plague, Integer sortOrder) {
        this(plot, plague, sortOrder, 0);
    }

    // plotEntityType is unboxed into the int field, so it must not be null.
    public PlotPlague(Long plot, Plague plague, Integer sortOrder, Integer plotEntityType) {
        super();
        this.plot = plot;
        this.plague = plague;
        this.sortOrder = sortOrder;
        this.plotEntityType = plotEntityType;
    }

    // Sorts ascending by sortOrder, which must be set on both sides; a null argument ranks after
    // this link.
    @Override
    public int compareTo(PlotPlague other) {
        if (other != null) {
            return (this.sortOrder.compareTo(other.sortOrder));
        }
        return -1;
    }

    public Plague getPlague() {
        return plague;
    }

    public Long getPlot() {
        return plot;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public void setPlague(Plague plague) {
        this.plague = plague;
    }

    public void setPlot(Long plot) {
        this.plot = plot;
    }

    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
    }
}
