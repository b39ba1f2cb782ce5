/*
 * Records one observation identified by id and linked to plot, crop and plague ids, carrying its
 * time, location, comments, photos and the list of measures taken. Time is held twice: performTime
 * holds epoch milliseconds and date holds a Date, and the setters make date follow performTime.
 * Location is also held twice, as a Point and as the string dbLocation: setLocation writes the
 * string and setDbLocation parses it back. JSON hides storage-only fields such as date, the
 * coordinate strings and dbLocation, while owner and hasPhotos are accepted on input only. search
 * and cloneEntity match or copy measurements by id.
 */
package com.sylerio.plaguemanagement.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.sylerio.plaguemanagement.model.Point;
import com.rennera.ada.Entity;
import com.rennera.ada.annotations.TableField;
import com.rennera.ada.validators.ValidationResult;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@JsonIgnoreProperties(ignoreUnknown = true, value = {"ID", "parent", "status", "validationResult", "validationResultString", "lazyLoaded"})
public class Measurement extends Entity {

    public static final String TYPE_NAME = "Measurement";

    public static final String DATE = "date";

    public static final String SWOFI_ID = "swofi_id";

    public static final String SWOFI_POI_ID = "swofi_plot_id";

    public static final String SWOFI_PLAGUE_ID = "plague";

    public static final String SWOFI_CROP_ID = "swofi_crop_id";

    // JsonIgnore on the field removes the whole date property from JSON, including getDate, so
    // JSON carries the time only as performTime.
    @JsonIgnore
    @TableField(datatype = 14, name = DATE)
    public Date date;

    public String type;

    public String deviceId;

    @JsonIgnore
    public String latitude;

    @JsonIgnore
    public String longitude;

    // location is the form used in JSON, and dbLocation is the stored string form of the same
    // point.
    public Point location;

    public Long performTime;

    @TableField(datatype = 7)
    public String plotComments;

    @TableField(datatype = 1, name = "unable_to_measure")
    public Boolean notMeasurable;

    @JsonIgnore
    @TableField(datatype = 13, name = "photos")
    public List<MeasurementPhoto> photos;

    @JsonIgnore
    @TableField(datatype = 7, name = "location")
    public String dbLocation;

    @TableField(datatype = 13, name = "measures")
    public List<Measure> measures;

    @TableField(datatype = 7, name = "observations_field")
    public String comments;

    @JsonIgnore
    @TableField(datatype = 7)
    public String owner;

    // hasPhotos defaults to false and is not included in cloneEntity copies.
    @JsonIgnore
    public boolean hasPhotos = false;

    //SWOFI Values

    @TableField(datatype = 3, name = SWOFI_ID, unique = true)
    public Long id;

    // These ids are stored as columns and also appear in JSON through their getters and setters.
    @TableField(datatype = 3, name = SWOFI_POI_ID)
    public Long plot;

    @TableField(datatype = 3, name = SWOFI_PLAGUE_ID)
    public Long plague;

    @TableField(datatype = 3, name = SWOFI_CROP_ID)
    public Long crop;


    public Measurement() {
        super();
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

    @Override
    @JsonIgnore
    public int getStatus() {
        return super.getStatus();
    }

    @Override
    @JsonIgnore
    public Entity getParent() {
        return super.getParent();
    }

    /*	GETTERS	*/
    public Long getId() {
        return id;
    }

    public Long getPlot() {
        return plot;
    }

    public Long getCrop() {
        return crop;
    }

    public Long getPlague() {
        return plague;
    }

    // Builds date lazily, from performTime when that is set and otherwise from the current time.
    // The result is stored, so repeated calls return the same Date until setDate or setPerformTime
    // replaces it.
    public Date getDate() {
        if (date == null) {
            date = new Date();
            if (performTime != null) {
                date.setTime(performTime);
            }
        }
        return date;
    }

    public String getType() {
        return type;
    }

    public String getDeviceId() {
        return deviceId;
    }

    @JsonIgnore
    public String getLatitude() {
        return latitude;
    }

    @JsonIgnore
    public String getLongitude() {
        return longitude;
    }

    public Point getLocation() {
        return location;
    }

    public Long getPerformTime() {
        return performTime;
    }

    public String getPlotComments() {
        return plotComments;
    }

    public Boolean getNotMeasurable() {
        return notMeasurable;
    }

    public List<MeasurementPhoto> getPhotos() {
        return photos;
    }

    @JsonIgnore
    public String getDbLocation() {
        return dbLocation;
    }

    public List<Measure> getMeasures() {
        return measures;
    }

    public String getComments() {
        return comments;
    }

    @JsonIgnore
    public String getOwner() {
        return owner;
    }

    /**
     * This function searches in the list the object with the same id as the actual object
     *
     * @param measurements List of measurements that can correspond to actual measures
     * @return the measurement if exists or null if no.
     */
    public Measurement search(List<Measurement> measurements) {
        // Matches by id value: the primitive copy is compared against each entry's id. The first
        // match in list order is returned, and null comes back when nothing matches or the list is
        // empty.
        long searchedID = this.id;
        for (Measurement measurement : measurements) {
            if (searchedID == measurement.id) {
                return measurement;
            }
        }
        return null;
    }

	/*	SETTERS	*/

    public void setId(Long id) {
        this.id = id;
    }

    public void setPlot(Long plot) {
        this.plot = plot;
    }

    public void setPlague(Long plague) {
        this.plague = plague;
    }

    public void setCrop(Long crop) {
        this.crop = crop;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    @JsonIgnore
    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    @JsonIgnore
    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setLocation(Point location) {
        this.location = location;
        // A null location leaves the previous dbLocation string in place rather than clearing it.
        if (location != null) {
            dbLocation = location.toString();
        }
    }

    public void setPerformTime(Long performTime) {
        this.performTime = performTime;
        // A fresh Date is made on every call, so date always mirrors the latest performTime,
        // including replacing any date set earlier by setDate.
        date = new Date();
        date.setTime(performTime);
    }

    public void setPlotComments(String plotComments) {
        this.plotComments = plotComments;
    }

    public void setNotMeasurable(Boolean notMeasurable) {
        this.notMeasurable = notMeasurable;
    }

    public void setPhotos(List<MeasurementPhoto> photos) {
        this.photos = photos;
    }

    public void setMeasures(List<Measure> measures) {
        this.measures = measures;
    }

    @JsonIgnore
    public void setDbLocation(String dbLocation) {
        this.dbLocation = dbLocation;
        // A new Point always replaces the earlier location before parsing starts.
        this.location = new Point();
        try {
            // Expects text such as {"type":"Point","coordinates":[2.5,41.3]}, which yields type
            // Point, x 2.5 and y 41.3. Coordinate index 0 becomes x and index 1 becomes y.
            JSONObject locationJSON = new JSONObject(dbLocation);
            this.location.setType(locationJSON.getString("type"));
            JSONArray coordinates = locationJSON.getJSONArray("coordinates");
            this.location.x = coordinates.getDouble(0);
            this.location.y = coordinates.getDouble(1);
        } catch (JSONException e) {
            // On malformed text the stack trace is printed and the new Point has its type forced
            // to Point. Any coordinate assigned before the failure stays set, and the rest keep
            // Point's defaults.
            e.printStackTrace();
            this.location.setType("Point");
        }
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    // The ignored field and getter keep owner out of output, while this setter still reads it from
    // incoming JSON.
    @JsonProperty("owner")
    public void setOwner(String owner) {
        this.owner = owner;
    }

    @JsonIgnore
    public boolean isHasPhotos() {
        return hasPhotos;
    }

    @JsonProperty("hasPhotos")
    public void setHasPhotos(boolean hasPhotos) {
        this.hasPhotos = hasPhotos;
    }

    /**
     * This method creates a new item, with values copied from the actual measurement.
     */
    public Measurement cloneEntity() {
        // Copies the ids as they are, unlike Measure.cloneEntity, which clears its measurement
        // link. The date, measures and photos are shared by reference. type, deviceId, latitude,
        // longitude, performTime and hasPhotos are not carried over.
        Measurement measurement = new Measurement();
        measurement.setId(this.id);
        measurement.setPlot(this.plot);
        measurement.setCrop(this.crop);
        measurement.setPlague(this.plague);
        measurement.setDate(this.date);
        // location is rebuilt by parsing dbLocation rather than copied, and this step is skipped
        // when dbLocation is null so the parser is never given null.
        if (this.dbLocation != null) {
            measurement.setDbLocation(this.dbLocation);
        }
        measurement.setMeasures(this.measures);
        measurement.setNotMeasurable(this.notMeasurable);
        measurement.setPhotos(this.photos);
        measurement.setComments(this.comments);
        measurement.setOwner(this.owner);
        measurement.setPlotComments(this.plotComments);
        return measurement;
    }
}
