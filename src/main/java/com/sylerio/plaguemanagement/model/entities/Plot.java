/*
 * Models a cultivated plot as a Jackson-serialisable entity whose fields carry TableField
 * mappings. Several values are held twice, as a stored string and as a working object or list, and
 * the setters keep each pair in step. setDbLocation parses a JSON point into location and
 * setLocation writes it back. setPlagues and setPlagueFields turn lists into strings, and
 * setNotProspectedPlagues and setNotProspectedPlagueList convert the comma-separated
 * not-prospected plague ids in both directions. Nullable counters and flags are read through
 * getters that substitute 0 or false, and plots sort by plotOrder.
 */
package com.sylerio.plaguemanagement.model.entities;

import app.util.StringUtils;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.sylerio.plaguemanagement.model.Point;
import com.rennera.ada.Entity;
import com.rennera.ada.annotations.TableField;
import com.rennera.ada.validators.ValidationResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plot model class. It represents a plot, a unique clearly defined area
 * on a land that is cultivated with a specific crop (or trees).
 */
@JsonIgnoreProperties(value = {"ID", "lazyLoaded", "parent", "status", "validationResult", "validationResultString"}, ignoreUnknown = true)
public class Plot extends Entity implements Comparable<Plot> {

    // Names used by the TableField annotations on entityFilterId and id; the id mapping is marked
    // unique.
    public static final String ENTITY_ID = "entity_id";
    public static final String SWOFI_ID = "swofi_id";

    public enum TYPES {PLOT, ORDER_NUMBER, NURSERY, POSTCONTROL, AGROVALUE}

    // Filled from the incoming JSON property atriaId through setEntityFilterId, but the field and
    // its getter are ignored by Jackson, so it is never written back out.
    @TableField(datatype = 3, name = ENTITY_ID)
    @JsonIgnore
    public Long entityFilterId;

    @TableField(datatype = 3, name = SWOFI_ID, unique = true)
    public Long id;

    @TableField(datatype = 7, name = "sigpac_code")
    public String pacCode;

    @TableField(datatype = 7, name = "name")
    public String name;

    @TableField(datatype = 7, name = "plotCategory")
    public String plotCategory;

    @TableField(datatype = 7, name = "description")
    public String description;

    @TableField(datatype = 3, name = "crop")
    public Long cropId;

    // Stored JSON form of location. The getter and setter suffixes name the DbLocation accessors,
    // so a value set through the mapping passes through setDbLocation, which also rebuilds
    // location.
    @JsonIgnore
    @TableField(datatype = 7, name = "location", setterSuffix = "DbLocation", getterSuffix = "DbLocation")
    public String dbLocation;

    // Working point derived from dbLocation; it has no TableField of its own and is the form
    // Jackson serialises.
    public Point location;

    @TableField(datatype = 7, name = "secondary_pois")
    public String pois;

    // Derived from plagues by setPlagues, and also settable directly through setPlagueOrder.
    @JsonIgnore
    @TableField(datatype = 7, name = "plague_order")
    public String plagueOrder;

    @TableField(datatype = 7, name = "geometry")
    public String geometry;

    @JsonIgnore
    @TableField(datatype = 2, name = "plot_order")
    public Integer plotOrder;

    // String form of plagueFields written by setPlagueFields; setting it directly through
    // setEnabledPlagueFields does not rebuild plagueFields.
    @JsonIgnore
    @TableField(datatype = 7, name = "enabled_plague_fields")
    public String enabledPlagueFields;

    @JsonIgnore
    @TableField(datatype = 7, name = "municipality_filter_name")
    public String municipalityFilterName;


    @JsonIgnore
    @TableField(datatype = 1, name = "editable")
    public Boolean editable;

    @TableField(datatype = 1, name = "enable_creation")
    public Boolean enableCreation;

    @JsonIgnore
    @TableField(datatype = 2, name = "modified")
    public Integer modified = 0; // Technical property, not send these to server

    @JsonIgnore
    @TableField(datatype = 3, name = "assigned_to")
    public Long assignedTo;

    @JsonIgnore
    @TableField(datatype = 2, name = "point_moved")
    public Integer pointMoved = 0;

    @JsonIgnore
    @TableField(datatype = 2, name = "measured")
    public Integer measured = 0;

    @JsonIgnore
    @TableField(datatype = 13, name = "map_image")
    public MapImage mapImage;

    @JsonIgnore
    @TableField(datatype = 7)
    public String unableToMeasureCause = null;
    @JsonIgnore
    @TableField(datatype = 1)
    public boolean unableToMeasure = false;

    @JsonIgnore
    @TableField(datatype = 7)
    public String elementComments = null;

    // Nested id lists with no TableField mapping, so enabledPlagueFields carries their stored
    // form.
    public List<List<Long>> plagueFields;

    // Lazily creates an empty list so callers can add to it, without updating plagueOrder.
    public List<Long> getPlagues() {
        if (plagues == null) {
            plagues = new ArrayList<>();
        }
        return plagues;
    }

    // Records the list and derives plagueOrder from its bracketed toString, e.g. [5, 9] gives "[5,
    // 9]", which is then passed to trimEdges with 1 and 1. It expects a non-null list, since
    // toString is called on it.
    public void setPlagues(List<Long> plagues) {
        this.plagues = plagues;
        this.plagueOrder = StringUtils.trimEdges(this.plagues.toString(), 1, 1);
    }

    public List<Long> plagues;

    // Neither this nor measurementCounter has a TableField mapping, and both are hidden from JSON.
    @JsonIgnore
    public boolean hasMeasurementHistory = false;
    @JsonIgnore
    public int measurementCounter = 0;


    @TableField(datatype = 7, name = "not_prospected_plagues")
    @JsonIgnore
    public String notProspectedPlagues;

    // Parsed form of notProspectedPlagues, built lazily by getNotProspectedPlagueList or eagerly
    // by setNotProspectedPlagues.
    @JsonIgnore
    public List<Long> notProspectedPlagueList;

    public Plot() {
        super();
    }

    @JsonIgnore
    public Long getAssignedTo() {
        return assignedTo;
    }

    @JsonIgnore
    public void setAssignedTo(Long assignedTo) {
        this.assignedTo = assignedTo;
    }

    public Long getCropId() {
        return cropId;
    }

    @JsonIgnore
    public String getDbLocation() {
        return dbLocation;
    }

    public String getDescription() {
        return description;
    }

    @JsonIgnore
    public String getEnabledPlagueFields() {
        return enabledPlagueFields;
    }

    public String getGeometry() {
        return geometry;
    }

    public Long getId() {
        return id;
    }

    public Point getLocation() {
        return location;
    }

    @JsonIgnore
    public MapImage getMapImage() {
        return mapImage;
    }

    public String getName() {
        return name;
    }

    // A null counter reads as 0, so callers can compare or add without null checks; getMeasured
    // and getPointMoved follow the same rule.
    @JsonIgnore
    public Integer getModified() {
        if (modified != null) {
            return modified;
        } else {
            return 0;
        }
    }

    @JsonIgnore
    public Integer getMeasured() {
        if (measured != null) {
            return measured;
        } else {
            return 0;
        }
    }

    // On first access this parses the stored string into the list. If that string is null, the
    // list stays null and null is returned.
    @JsonIgnore
    public List<Long> getNotProspectedPlagueList() {
        if (notProspectedPlagueList == null) {
            setNotProspectedPlagues(notProspectedPlagues);
        }
        return notProspectedPlagueList;
    }

    public String getPois() {
        return pois;
    }

    @JsonIgnore
    public String getPlagueOrder() {
        return plagueOrder;
    }

    @JsonIgnore
    public Integer getPlotOrder() {
        return plotOrder;
    }

    @JsonIgnore
    public Integer getPointMoved() {
        if (pointMoved != null) {
            return pointMoved;
        } else {
            return 0;
        }
    }

    // These overrides delegate to the base class and add JsonIgnore, so status and validation data
    // stay out of serialised plots, matching the class-level ignore list.
    @Override
    @JsonIgnore
    public int getStatus() {
        return super.getStatus();
    }

    @Override
    @JsonIgnore
    public String getValidationResultString() {
        return super.getValidationResultString();
    }

    @Override
    @JsonIgnore
    public List<ValidationResult> getValidationResult() {
        return super.getValidationResult();
    }

    // A null flag reads as false; getEnableCreation does the same.
    public Boolean getEditable() {
        if (editable != null) {
            return editable;
        } else {
            return false;
        }
    }

    public Boolean getEnableCreation() {
        if (enableCreation != null) {
            return enableCreation;
        } else {
            return false;
        }
    }

    public String getPlotCategory() {
        return plotCategory;
    }

    @JsonGetter("pacCode")
    public String getPacCode() {
        return pacCode;
    }


    // Lazily creates an empty list; like getPlagues, it does not touch the derived string.
    public List<List<Long>> getPlagueFields() {
        if (plagueFields == null) {
            plagueFields = new ArrayList<>();
        }
        return plagueFields;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    // Always replaces location with a new Point, then reads the type and the first two coordinates
    // of a JSON object such as {"type":"Point","coordinates":[2.5,41.3]}, giving x 2.5 and y 41.3.
    // On a parse error the stack trace is printed and the type is forced to Point; any coordinates
    // already read stay set.
    @JsonIgnore
    public void setDbLocation(String dbLocation) {
        this.dbLocation = dbLocation;
        this.location = new Point();
        try {
            JSONObject jsonLocation = new JSONObject(dbLocation);
            this.location.setType(jsonLocation.getString("type"));
            JSONArray coordinates = jsonLocation.getJSONArray("coordinates");
            this.location.x = coordinates.getDouble(0);
            this.location.y = coordinates.getDouble(1);
        } catch (JSONException e) {
            e.printStackTrace();
            this.location.setType("Point");
        }
    }

    public void setCropId(Long cropId) {
        this.cropId = cropId;
    }

    public void setGeometry(String geometry) {
        this.geometry = geometry;
    }

    public void setId(Long id) {
        this.id = id;
    }

    // Works in the opposite direction to setDbLocation: it keeps the Point and stores its toString
    // as dbLocation, so location must be non-null.
    public void setLocation(Point location) {
        this.location = location;
        this.dbLocation = location.toString();
    }

    @JsonIgnore
    public void setEnabledPlagueFields(String enabledPlagueFields) {
        this.enabledPlagueFields = enabledPlagueFields;
    }

    @JsonProperty("mapImage")
    public void setMapImage(MapImage mapImage) {
        this.mapImage = mapImage;
    }

    public void setName(String name) {
        this.name = name;
    }

    @JsonIgnore
    public void setModified(Integer modified) {
        this.modified = modified;
    }

    @JsonIgnore
    public void setMeasured(Integer measured) {
        this.measured = measured;
    }

    // Stores the list and rewrites the string without brackets, e.g. [3, 7] becomes "3, 7", which
    // setNotProspectedPlagues can split back on commas. A null list clears both.
    @JsonIgnore
    public void setNotProspectedPlagueList(List<Long> notProspectedPlagueList) {
        this.notProspectedPlagueList = notProspectedPlagueList;
        if(null != notProspectedPlagueList) {
            this.notProspectedPlagues = notProspectedPlagueList.toString().replace("[", "").replace("]", "");
        } else {
            this.notProspectedPlagues = null;
        }
    }

    // Parses a comma-separated id string, trimming each entry, so "3, 7" yields [3, 7]. An
    // existing list is cleared and refilled rather than replaced, so references obtained earlier
    // see the new contents. Entries that are not valid longs are skipped after their stack trace
    // is printed, and a null string leaves the list untouched.
    @JsonIgnore
    public void setNotProspectedPlagues(String notProspectedPlagues) {
        this.notProspectedPlagues = notProspectedPlagues;
        if (notProspectedPlagues != null) {
            if (this.notProspectedPlagueList != null) {
                this.notProspectedPlagueList.clear();
            } else {
                this.notProspectedPlagueList = new ArrayList<>();
            }

            for (String notProspected : notProspectedPlagues.split(",")) {
                try {
                    this.notProspectedPlagueList.add(Long.parseLong(notProspected.trim()));
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }
            }
        }
    }

    // Converts every hyphen to a colon, e.g. "12-5-3" becomes "12:5:3"; a null value is ignored
    // and the current code is kept.
    @JsonSetter("pacCode")
    public void setPacCode(String pacCode) {
        if (pacCode != null) {
            this.pacCode = pacCode.replaceAll("-", ":");
        }
    }

    // Stores the nested list and derives enabledPlagueFields from its toString, e.g. [[1, 2], [3]]
    // gives "[[1, 2], [3]]" before trimEdges is applied. A null list clears the string.
    public void setPlagueFields(List<List<Long>> plagueFields) {
        this.plagueFields = plagueFields;
        if (plagueFields != null) {
            this.enabledPlagueFields = plagueFields.toString();
            this.enabledPlagueFields = StringUtils.trimEdges(this.enabledPlagueFields, 1, 1);
        } else {
            this.enabledPlagueFields = null;
        }
    }

    @JsonIgnore
    public void setPlagueOrder(String plagueOrder) {
        this.plagueOrder = plagueOrder;
    }

    public void setPlotCategory(String plotCategory) {
        this.plotCategory = plotCategory;
    }

    @JsonIgnore
    public void setPlotOrder(Integer plotOrder) {
        this.plotOrder = plotOrder;
    }

    @JsonIgnore
    public void setPointMoved(Integer pointMoved) {
        this.pointMoved = pointMoved;
    }

    public void setPois(String pois) {
        this.pois = pois;
    }

    public void setEditable(Boolean editable) {
        this.editable = editable;
    }

    public void setEnableCreation(Boolean enableCreation) {
        this.enableCreation = enableCreation;
    }

    // Bound to the incoming JSON property atriaId; a null value is ignored, so an id already
    // present is kept.
    @JsonProperty("atriaId")
    public void setEntityFilterId(Long entityFilterId) {
        if (entityFilterId != null) {
            this.entityFilterId = entityFilterId;
        }
    }

    @JsonIgnore
    public Long getEntityFilterId() {
        return entityFilterId;
    }

    // Goes through the getter so a stored string is parsed first, and creates a list when none
    // exists. Ids already present are skipped, and the result is written back through
    // setNotProspectedPlagueList so the string stays in step.
    @JsonIgnore
    public void addNotProspectedPlague(Long id) {
        if ((id != null)) {
            List<Long> prospectList = getNotProspectedPlagueList();
            if (null == prospectList) {
                prospectList = new ArrayList<>();
            }
            if (!prospectList.contains(id)) {
                prospectList.add(id);
                this.setNotProspectedPlagueList(prospectList);
            }
        }
    }

    @JsonIgnore
    public void removeNotProspectedPlague(Long id) {
        if ((id != null)) {
            List<Long> prospectList = getNotProspectedPlagueList();
            if (null != prospectList) {
                if (prospectList.contains((id))) {
                    // With a Long argument this resolves to List.remove(Object), which removes the
                    // value rather than an index; the following setter then rewrites the stored
                    // string.
                    prospectList.remove(id);
                    this.setNotProspectedPlagueList(prospectList);
                }
            }
        }
    }

    // Reads the list field directly, so unlike the count and add/remove methods it does not
    // trigger the lazy parse. It sees ids only once the list has been built.
    @JsonIgnore
    public boolean isNotProspectedPlague(Long id) {
        if (this.notProspectedPlagueList != null) {
            if ((id != null)) {
                return this.notProspectedPlagueList.contains((id));
            }
        }
        return false;
    }

    // Uses the getter, so the stored string is parsed if needed; a null list counts as 0.
    @JsonIgnore
    public int getNotProspectedPlagueListCount() {
        List<Long> notProspectedPlaguesList = getNotProspectedPlagueList();
        if (notProspectedPlaguesList != null) {
            return notProspectedPlaguesList.size();
        }
        return 0;
    }

    @JsonIgnore
    public String getNotProspectedPlagues() {
        return notProspectedPlagues;
    }

    // Hidden from JSON like the other overridden base-class accessors.
    @Override
    @JsonIgnore
    public Entity getParent() {
        return super.getParent();
    }

    // Orders by plotOrder ascending; a null argument ranks after this plot.
    @Override
    public int compareTo(Plot plot) {
        if (plot != null) {
            return this.plotOrder.compareTo(plot.plotOrder);
        }
        return -1;
    }
}
