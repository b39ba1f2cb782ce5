/*
 * Models an order number as a Plot extended with order details, a list of OrderPlot entries, and
 * lot, sowing, collaborator and entity data, plus flags for plot-list validation and closing. The
 * copying constructor carries a plain Plot's state over, after which the order fields are filled.
 * The order number, category, species, variety, record and plots fields carry no @JsonIgnore, so
 * as public fields they take part in JSON in both directions. The remaining strings are accepted
 * from JSON only through @JsonProperty setters and are left out of output. plotListValidated stays
 * out of JSON entirely and changes only through code.
 */
package com.sylerio.plaguemanagement.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.rennera.ada.annotations.TableField;

import java.util.List;

/**
 * Same ignore list as Nursery, so base-class status, parent and validation properties never enter
 * or leave the JSON form, and unknown keys are tolerated.
 */
@JsonIgnoreProperties(value = {"ID", "lazyLoaded", "parent", "status", "validationResult", "validationResultString"}, ignoreUnknown = true)
public class OrderNumber extends Plot {

    // Names given to TableField columns below: the plots list, the validation flag and the order
    // number itself.
    public static final String ORDER_PLOT_LIST = "order_plot_list";
    public static final String PLOT_LIST_VALIDATED = "plot_list_validated";
    public static final String ORDER_NUMBER = "order_number";

    public static final String LOT_NUMBER_SEPARATOR = ",";

    // Stored under ORDER_NUMBER; with no @JsonIgnore, Jackson reads and writes this public field
    // directly under the key orderNumber.
    @TableField(datatype = 7, name = ORDER_NUMBER)
    public String orderNumber;

    @TableField(datatype = 7)
    public String category;

    @TableField(datatype = 7)
    public String species;

    @TableField(datatype = 7)
    public String variety;

    @TableField(datatype = 7)
    public String record;

    // The plots making up this order, stored under ORDER_PLOT_LIST; OrderPlot compares by pacCode,
    // so the list can be sorted with its natural order.
    @TableField(datatype = 13, name = ORDER_PLOT_LIST)
    public List<OrderPlot> plots;

    @JsonIgnore
    @TableField(datatype = 7)
    public String cat;

    @JsonIgnore
    @TableField(datatype = 7)
    public String origin;

    @JsonIgnore
    @TableField(datatype = 7)
    public String certSystem;

    @JsonIgnore
    @TableField(datatype = 7)
    public String lotComments;

    @JsonIgnore
    @TableField(datatype = 7)
    public String fLic;

    @JsonIgnore
    @TableField(datatype = 7)
    public String collaborator;

    @JsonIgnore
    @TableField(datatype = 7)
    public String collaboratorNif;

    @JsonIgnore
    @TableField(datatype = 7)
    public String entityNif;

    @JsonIgnore
    @TableField(datatype = 7)
    public String entityName;

    @JsonIgnore
    @TableField(datatype = 7)
    public String sowingLot;

    @JsonIgnore
    @TableField(datatype = 7)
    public String sowingDate;

    @JsonIgnore
    @TableField(datatype = 7)
    public String sowingDensity;

    // Boxed but initialised to false; getPlotListValidated still treats null as false, so a null
    // assigned directly to this public field reads back as not validated.
    @JsonIgnore
    @TableField(datatype = 1, name = PLOT_LIST_VALIDATED)
    public Boolean plotListValidated = false;

    // Primitive, so it can never hold null, which is why setClosed maps a null argument to false
    // instead of assigning it.
    @JsonIgnore
    @TableField(datatype = 1)
    public boolean closed = false;

    public OrderNumber() {
        this(null);
    }

    // Copies a plain plot's state into an order number. A null plot leaves the defaults in place.
    // The category is taken from the source plot.
    public OrderNumber(final Plot plot) {
        // Performs the same copy sequence as the Nursery constructor: twenty-two setter calls and
        // four direct field assignments, which must be extended by hand whenever Plot gains state.
        super();

        if (plot != null) {
            this.setPlotCategory(plot.getPlotCategory());
            this.setId(plot.getId());
            this.setName(plot.getName());
            this.setDescription(plot.getDescription());
            this.setDbLocation(plot.getDbLocation());
            this.setCropId(plot.getCropId());
            this.setPlagues(plot.getPlagues());
            this.setPois(plot.getPois());
            this.setPlagueOrder(plot.getPlagueOrder());
            this.setModified(plot.getModified());
            this.setEditable(plot.getEditable());
            this.setEnableCreation(plot.getEnableCreation());
            this.setAssignedTo(plot.getAssignedTo());
            this.setPointMoved(plot.getPointMoved());
            this.setMeasured(plot.getMeasured());
            this.setPacCode(plot.getPacCode());
            this.setMapImage(plot.getMapImage());
            this.setPlotOrder(plot.getPlotOrder());
            this.setGeometry(plot.getGeometry());
            this.setPlagueFields(plot.getPlagueFields());
            this.setNotProspectedPlagues(plot.getNotProspectedPlagues());
            this.setEntityFilterId(plot.getEntityFilterId());
            this.municipalityFilterName = plot.municipalityFilterName;
            this.unableToMeasureCause = plot.unableToMeasureCause;
            this.unableToMeasure = plot.unableToMeasure;
            this.elementComments = plot.elementComments;
        }
    }

    @JsonIgnore
    public String getCat() {
        return cat;
    }

    @JsonIgnore
    public String getCertSystem() {
        return certSystem;
    }

    // Ignored on output while setClosed carries @JsonProperty, so closed can arrive in JSON but is
    // never written back.
    @JsonIgnore
    public boolean getClosed() {
        return closed;
    }

    @JsonIgnore
    public String getCollaborator() {
        return collaborator;
    }

    @JsonIgnore
    public String getCollaboratorNif() {
        return collaboratorNif;
    }

    @JsonIgnore
    public String getEntityName() {
        return entityName;
    }

    @JsonIgnore
    public String getEntityNif() {
        return entityNif;
    }

    @JsonIgnore
    public String getFLic() {
        return fLic;
    }

    @JsonIgnore
    public String getLotComments() {
        return lotComments;
    }

    @JsonIgnore
    public String getOrigin() {
        return origin;
    }

    // Returns true only when the stored Boolean is TRUE: null gives false, Boolean.FALSE gives
    // false, Boolean.TRUE gives true.
    @JsonIgnore
    public boolean getPlotListValidated() {
        return this.plotListValidated != null && this.plotListValidated;
    }

    @JsonIgnore
    public String getSowingDate() {
        return sowingDate;
    }

    @JsonIgnore
    public String getSowingDensity() {
        return sowingDensity;
    }

    @JsonIgnore
    public String getSowingLot() {
        return sowingLot;
    }

    // The string setters in this class skip null input and keep the earlier value; clearing one
    // requires assigning the public field.
    @JsonProperty("cat")
    public void setCat(final String cat) {
        if (cat != null) {
            this.cat = cat;
        }
    }

    @JsonProperty("certSystem")
    public void setCertSystem(final String certSystem) {
        if (certSystem != null) {
            this.certSystem = certSystem;
        }
    }

    // Unlike the string setters, a null here is not skipped but becomes false, so {"closed": null}
    // resets closed to false.
    @JsonProperty("closed")
    public void setClosed(final Boolean closed) {
        this.closed = (closed != null) ? closed : false;
    }

    @JsonProperty("collaborator")
    public void setCollaborator(final String collaborator) {
        if (collaborator != null) {
            this.collaborator = collaborator;
        }
    }

    @JsonProperty("collaboratorNif")
    public void setCollaboratorNif(final String collaboratorNif) {
        if (collaboratorNif != null) {
            this.collaboratorNif = collaboratorNif;
        }
    }

    @JsonProperty("entityName")
    public void setEntityName(final String entityName) {
        if (entityName != null) {
            this.entityName = entityName;
        }
    }

    @JsonProperty("entityNif")
    public void setEntityNif(final String entityNif) {
        if (entityNif != null) {
            this.entityNif = entityNif;
        }
    }

    @JsonProperty("fLic")
    public void setFLic(final String fLic) {
        if (fLic != null) {
            this.fLic = fLic;
        }
    }

    @JsonProperty("lotComments")
    public void setLotComments(final String lotComments) {
        if (lotComments != null) {
            this.lotComments = lotComments;
        }
    }

    @JsonProperty("origin")
    public void setOrigin(final String origin) {
        if (origin != null) {
            this.origin = origin;
        }
    }

    // Takes a primitive, so this method can only store true or false; both accessors are
    // @JsonIgnore, keeping the flag out of JSON.
    @JsonIgnore
    public void setPlotListValidated(final boolean plotListValidated) {
        this.plotListValidated = plotListValidated;
    }

    @JsonProperty("sowingDate")
    public void setSowingDate(final String sowingDate) {
        if (sowingDate != null) {
            this.sowingDate = sowingDate;
        }
    }

    @JsonProperty("sowingDensity")
    public void setSowingDensity(final String sowingDensity) {
        if (sowingDensity != null) {
            this.sowingDensity = sowingDensity;
        }
    }

    @JsonProperty("sowingLot")
    public void setSowingLot(final String sowingLot) {
        if (sowingLot != null) {
            this.sowingLot = sowingLot;
        }
    }
}
