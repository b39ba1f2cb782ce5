/*
 * Represents one plot line of an order as a storable entity keyed by a unique id, with pacCode,
 * status, reasons and surfaces for both the plot and a supervisor. The JSON key status maps to
 * plotStatus through the field annotation and its getter and setter. The inherited getStatus is
 * hidden from JSON, so the two do not clash. Both status setters turn null into the ordinal of
 * NONE, and instances sort by pacCode.
 */
package com.sylerio.plaguemanagement.model.entities;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.rennera.ada.Entity;
import com.rennera.ada.annotations.TableField;
import com.rennera.ada.validators.ValidationResult;

import java.util.List;

/**
 * Unlike the Plot subclasses, status is left out of the ignore list, because here it names the
 * plot status property.
 */
@JsonIgnoreProperties(value = {"ID", "lazyLoaded", "parent", "validationResult", "validationResultString"}, ignoreUnknown = true)
public class OrderPlot extends com.rennera.ada.Entity implements Comparable<OrderPlot> {

    public static final String PLOT_STATUS = "plot_status";
    public static final String SWOFI_ID = "swofi_id";

    @TableField(datatype = 3, name = SWOFI_ID, unique = true)
    public Long id;
    @TableField(datatype = 7)
    public String pacCode;
    @JsonProperty("status")
    @TableField(datatype = 2, name = PLOT_STATUS)
    public Integer plotStatus;
    @TableField(datatype = 7)
    public String reason;
    @TableField(datatype = 7)
    public String supervisorReason;
    @TableField(datatype = 2)
    public Integer supervisorStatus;
    @TableField(datatype = 4)
    public Double surface;
    @TableField(datatype = 1)
    public Boolean surfaceModified = false;
    @TableField(datatype = 4)
    public Double supervisorSurface;
    // Ignored on the field and on both accessors, so this flag never appears in JSON in either
    // direction.
    @JsonIgnore
    @TableField(datatype = 1)
    public Boolean supervisorSurfaceModified = false;

    // Ordinals are VOID 0, VERIFIED 1 and NONE 2. The status fields store these ints, so
    // reordering the constants changes what stored values mean.
    public enum STATUS_TYPE {VOID, VERIFIED, NONE}

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    // Hidden from JSON so the base status does not compete with the status key that getPlotStatus
    // and setPlotStatus handle.
    @Override
    @JsonIgnore
    public int getStatus() {
        return super.getStatus();
    }

    @JsonGetter("status")
    public int getPlotStatus() {
        return this.plotStatus;
    }

    @JsonGetter("pacCode")
    public String getPacCode() {
        return this.pacCode;
    }

    // Stored with ':' in place of '-'
    @JsonSetter("pacCode")
    public void setPacCode(String pacCode) {
        // A null input is skipped; otherwise every hyphen is replaced, so "12-3-45" is stored as
        // "12:3:45".
        if (pacCode != null) {
            this.pacCode = pacCode.replaceAll("-", ":");
        }
    }

    public String getSupervisorReason() {
        return supervisorReason;
    }

    public void setSupervisorReason(String supervisorReason) {
        this.supervisorReason = supervisorReason;
    }

    @JsonIgnore
    public Boolean getSupervisorSurfaceModified() {
        return supervisorSurfaceModified;
    }

    @JsonIgnore
    public void setSupervisorSurfaceModified(Boolean supervisorSurfaceModified) {
        this.supervisorSurfaceModified = supervisorSurfaceModified;
    }

    public Double getSupervisorSurface() {
        return supervisorSurface;
    }

    public void setSupervisorSurface(Double supervisorSurface) {
        this.supervisorSurface = supervisorSurface;
    }

    public Integer getSupervisorStatus() {
        return supervisorStatus;
    }

    public void setSupervisorStatus(Integer supervisorStatus) {
        // A null supervisor status is stored as NONE.ordinal(), which is 2, so the field is not
        // left null by this call.
        if (supervisorStatus == null) {
            supervisorStatus = STATUS_TYPE.NONE.ordinal();
        }
        this.supervisorStatus = supervisorStatus;
    }

    @JsonSetter("status")
    public void setPlotStatus(Integer plotStatus) {
        if (plotStatus == null) {
            plotStatus = STATUS_TYPE.NONE.ordinal();
        }
        this.plotStatus = plotStatus;
    }

    // The validation and parent accessors are overridden only to attach @JsonIgnore, keeping them
    // out of serialized output.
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

    @Override
    @JsonIgnore
    public Entity getParent() {
        return super.getParent();
    }

    @Override
    public int compareTo(OrderPlot plot) {
        // Orders by string comparison of pacCode, so "1:2" sorts before "1:3"; a null argument
        // gives -1, placing this plot ahead of it.
        if (plot != null) {
            return this.pacCode.compareTo(plot.pacCode);
        } else {
            return -1;
        }
    }


}
