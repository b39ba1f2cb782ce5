/*
 * Extends the picture record with the plague and plot ids it belongs to, a modification date, a
 * description, a name and an upload state. The state is stored as an integer ordinal of
 * PHOTO_STATES and starts at NOT_SAVED when an instance is constructed. cloneEntity copies both
 * the inherited picture fields and these fields into a new instance through their setters.
 */
package com.sylerio.plaguemanagement.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.rennera.ada.annotations.TableField;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true, value = {"ID", "parent", "status", "validationResult", "validationResultString", "lazyLoaded"})
public class MeasurementPhoto extends Picture {

    public static final String DATE = "date";

    public static final String SWOFI_PLAGUE_ID = "plague";

    public static final String SWOFI_POI_ID = "swofi_plot_id";

    public static final String PHOTO_STATUS = "photo_status";

    public static final String FOLDER_NAME = "MeasurementPhotos";

    // Stored values are ordinals (NOT_SAVED 0, SAVED 1, SYNCHRONIZED 2), so reordering or
    // inserting constants changes the meaning of rows already saved.
    public enum PHOTO_STATES {NOT_SAVED, SAVED, SYNCHRONIZED; public int getNumVal() { return ordinal(); }};

    // plague is hidden from JSON on the field and on both accessors, so it exists only in storage.
    @JsonIgnore
    @TableField(datatype = 3, name = SWOFI_PLAGUE_ID)
    public Long plague;

    @TableField(datatype = 3, name = SWOFI_POI_ID)
    public Long plot;

    // Serialized and read under the JSON name modificationDate rather than date.
    @JsonProperty("modificationDate")
    @TableField(datatype = 14, name = DATE)
    public Date date;

    @TableField(datatype = 7, name = "description")
    public String description;

    @TableField(datatype = 2, name = PHOTO_STATUS)
    public Integer photoStatus;

    @TableField(datatype = 7, name = "name")
    public String name;

    public MeasurementPhoto() {
        super();
        // New photos start in the NOT_SAVED state, stored as 0.
        photoStatus = PHOTO_STATES.NOT_SAVED.ordinal();
    }

    public Long getPlot() {
        return plot;
    }

    public void setPlot(Long plot) {
        this.plot = plot;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getPhotoStatus() {
        return photoStatus;
    }

    public void setPhotoStatus(Integer photoStatus) {
        this.photoStatus = photoStatus.intValue();
    }

    @JsonIgnore
    public Long getPlague() {
        return plague;
    }

    @JsonIgnore
    public void setPlague(Long plague) {
        this.plague = plague;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * This method creates a new item, with values copied from the actual photo.
     */
    public MeasurementPhoto cloneEntity() {
        MeasurementPhoto measurementPhoto = new MeasurementPhoto();
        // id, url, height, width and path come from the Picture superclass and are read directly
        // from its fields.
        measurementPhoto.setId(this.id);
        measurementPhoto.setUrl(this.url);
        measurementPhoto.setHeight(this.height);
        measurementPhoto.setWidth(this.width);
        measurementPhoto.setPath(this.path);
        measurementPhoto.setPlot(this.plot);
        measurementPhoto.setPlague(this.plague);
        measurementPhoto.setDate(this.date);
        measurementPhoto.setDescription(this.description);
        measurementPhoto.setPhotoStatus(this.photoStatus);
        measurementPhoto.setName(this.name);
        return measurementPhoto;
    }
}
