/*
 * Extends the plot model with postcontrol data such as code, bank, seed date, variety and control
 * status, plus a second geometry. That geometry is held twice: dbPlotGeometry is the stored JSON
 * string and plotGeometry is the parsed Geometry that Jackson serialises. setDbPlotGeometry parses
 * the string into the object, and setPlotGeometry writes the object back to the string. A copy
 * constructor builds a postcontrol plot from a plain Plot through the parent setters, so the
 * derived strings and lists are rebuilt along the way.
 */
package com.sylerio.plaguemanagement.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.sylerio.plaguemanagement.model.Geometry;
import com.sylerio.plaguemanagement.model.MultiLineString;
import com.sylerio.plaguemanagement.model.MultiPolygon;
import com.rennera.ada.annotations.TableField;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Specialized plot entity for postcontrol plots.
 */

@JsonIgnoreProperties(value = {"ID", "lazyLoaded", "parent", "status", "validationResult", "validationResultString"}, ignoreUnknown = true)
public class PostcontrolPlot extends Plot {

    // Names used by the TableField annotations below.
    public final static String PLOT_CODE = "plot_code";
    public final static String PLOT_BANK = "plot_bank";
    public final static String SEED_DATE = "seed_date";
    public final static String PLOT_CONCENTRATION = "plot_concentration";
    public final static String SOWING_LOT = "sowing_lot";

    public final static String POSTCONTROL_ENTITY = "postcontrol_entity";

    public final static String CATEGORY = "category";
    public final static String POSTCONTROL_VARIETY  = "postcontrol_variety";

    public final static String CONTROL_TYPE = "control_type";
    public final static String LAST_CONTROL_UPDATED = "last_control_status_updated";
    public final static String LAST_CONTROL_STATUS = "last_control_status";

    public final static String PLOT_GEOMETRY = "plot_geometry";
    public final static String POSTCONTROL_COM_AUTO = "postcontrol_com_auto";

    public enum CONTROL_STATUS {
        NONE, INSPECTED, ANNULLED, UPCOMING_REVIEW
    }

    @TableField(datatype = 7, name = PLOT_CODE)
    public String plotCode;

    @TableField(datatype = 7, name = PLOT_BANK)
    public String bank;

    @TableField(datatype = 14, name = SEED_DATE)
    public Date seedDate;

    @TableField(datatype = 7, name = PLOT_CONCENTRATION)
    public String plotConcentration = null;

    @TableField(datatype = 7, name = SOWING_LOT)
    public String sowingLot;

    @TableField(datatype = 7, name = POSTCONTROL_ENTITY)
    public String entity;

    @TableField(datatype = 7, name = CATEGORY)
    public String category;

    @TableField(datatype = 7, name = POSTCONTROL_VARIETY)
    public String variety;

    @TableField(datatype = 7, name = CONTROL_TYPE)
    public String controlType;

    // Bookkeeping kept out of JSON, starting as false and 0.
    @JsonIgnore
    @TableField(datatype = 1, name = LAST_CONTROL_UPDATED)
    public Boolean lastControlStatusUpdated = false;
    @JsonIgnore
    @TableField(datatype = 2, name = LAST_CONTROL_STATUS)
    public Integer lastControlStatus = 0;

    // Stored JSON of plotGeometry, hidden from JSON, while plotGeometry itself is serialised.
    @JsonIgnore
    @TableField(datatype = 7, name = PLOT_GEOMETRY)
    public String dbPlotGeometry;
    public Geometry plotGeometry;


    @TableField(datatype = 7, name = POSTCONTROL_COM_AUTO)
    public String comAuto;

    // Has no TableField mapping, but Jackson still serialises it.
    public int controlStatus = 0;


    public PostcontrolPlot() {
        super();
    }

    // Copies through setters, so derived values are recomputed. setDbLocation re-parses location,
    // setPacCode repeats the hyphen replacement, setNotProspectedPlagues rebuilds the id list, and
    // setEntityFilterId keeps the default when the source id is null. A null plot yields an
    // instance with default values.
    public PostcontrolPlot(Plot plot) {
        super();
        if (plot != null) {
            this.setPlotCategory(plot.getPlotCategory());
            this.setId(plot.getId());
            this.setName(plot.getName());
            this.setDescription(plot.getDescription());
            this.setDbLocation(plot.getDbLocation());
            this.setCropId(plot.getCropId());
            // setPlagues derives plagueOrder from the copied list, and two lines later that value
            // is overwritten with the source's own plagueOrder. The list is shared with the source
            // plot, not copied.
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
            this.setPlotOrder((plot.getPlotOrder()));
            this.setGeometry(plot.getGeometry());

            // getPlagueFields creates an empty list on the source when it has none, so
            // enabledPlagueFields is always derived from a non-null list here; that list is also
            // shared with the source.
            this.setPlagueFields(plot.getPlagueFields());
            this.setNotProspectedPlagues(plot.getNotProspectedPlagues());
            this.setEntityFilterId(plot.getEntityFilterId());
            // These fields have no setters and are copied directly; hasMeasurementHistory and
            // measurementCounter are not copied and keep their defaults.
            this.municipalityFilterName = plot.municipalityFilterName;
            this.unableToMeasureCause = plot.unableToMeasureCause;
            this.unableToMeasure = plot.unableToMeasure;
            this.elementComments = plot.elementComments;
        }
    }

    @JsonIgnore
    public String getDbPlotGeometry() {
        return dbPlotGeometry;
    }

    @JsonIgnore
    public Integer getLastControlStatus() {
        return lastControlStatus;
    }

    @JsonIgnore
    public Boolean getLastControlStatusUpdated() {
        return lastControlStatusUpdated;
    }

    public Geometry getPlotGeometry() {
        return plotGeometry;
    }

    public Date getSeedDate() {
        return seedDate;
    }

    // Picks the parser by substring: a string containing MultiLineString is tried first, otherwise
    // one containing MultiPolygon. Any other string leaves plotGeometry unchanged.
    @JsonIgnore
    public void setDbPlotGeometry(String dbPlotGeometry) {
        this.dbPlotGeometry = dbPlotGeometry;
        if (dbPlotGeometry.contains(MultiLineString.class.getSimpleName())) {
            MultiLineString multiLineString = new MultiLineString();
            try {
                JSONObject jsonLocation = new JSONObject(dbPlotGeometry);
                multiLineString.setType(jsonLocation.getString("type"));
                JSONArray coordinates = jsonLocation.getJSONArray("coordinates");
                // Holds lines, each a list of [x, y] pairs, and only the first two numbers of each
                // position are kept. For example,
                // {"type":"MultiLineString","coordinates":[[[1,2],[3,4]]]} yields one line with
                // points (1,2) and (3,4).
                ArrayList<ArrayList<double[]>> list = new ArrayList<>();

                for (int c = 0; c < coordinates.length(); c++) {
                    ArrayList<double[]> firstLevel = new ArrayList<>();
                    JSONArray secondLevelArray = coordinates.getJSONArray(c);
                    for (int i = 0; i < secondLevelArray.length(); i++) {
                        double[] secondLevel = new double[2];
                        JSONArray jsonCoordinateArray = secondLevelArray.getJSONArray(i);
                        secondLevel[0] = jsonCoordinateArray.getDouble(0);
                        secondLevel[1] = jsonCoordinateArray.getDouble(1);
                        firstLevel.add(secondLevel);
                    }
                    list.add(firstLevel);
                }

                multiLineString.setCoordinates(list);
            } catch (JSONException e) {
                // A parse error discards anything built so far and falls back to a fresh
                // MultiLineString, whose type and coordinates then fill plotGeometry.
                multiLineString = new MultiLineString();
            }
            this.plotGeometry = new Geometry();
            this.plotGeometry.setCoordinates(multiLineString.getCoordinates());
            this.plotGeometry.setType(multiLineString.getType());

        } else if (dbPlotGeometry.contains(MultiPolygon.class.getSimpleName())) {
            MultiPolygon multiPolygon = new MultiPolygon();
            try {
                JSONObject jsonLocation = new JSONObject(dbPlotGeometry);
                multiPolygon.setType(jsonLocation.getString("type"));
                JSONArray coordinates = jsonLocation.getJSONArray("coordinates");

                // Nested as polygons, then rings, then [x, y] positions, the same depth as GeoJSON
                // MultiPolygon coordinates.
                ArrayList<ArrayList<ArrayList<double[]>>> list = new ArrayList<>();

                for (int f = 0; f < coordinates.length(); f++) {
                    JSONArray firstLevelArray = coordinates.getJSONArray(f);
                    ArrayList<ArrayList<double[]>> firstLevel = new ArrayList<>();
                    for (int s = 0; s < firstLevelArray.length(); s++) {
                        ArrayList<double[]> secondLevel = new ArrayList<>();
                        JSONArray secondLevelArray = firstLevelArray.getJSONArray(s);
                        for (int t = 0; t < secondLevelArray.length(); t++) {
                            double[] thirdLevel = new double[2];
                            JSONArray jsonCoordinateArray = secondLevelArray.getJSONArray(t);
                            thirdLevel[0] = jsonCoordinateArray.getDouble(0);
                            thirdLevel[1] = jsonCoordinateArray.getDouble(1);
                            secondLevel.add(thirdLevel);
                        }
                        firstLevel.add(secondLevel);
                    }
                    list.add(firstLevel);
                }

                multiPolygon.setCoordinates(list);
            } catch (JSONException e) {
                // Uses the same fallback as the line branch.
                multiPolygon = new MultiPolygon();
            }
            this.plotGeometry = new Geometry();
            this.plotGeometry.setCoordinates(multiPolygon.getCoordinates());
            this.plotGeometry.setType(multiPolygon.getType());
        }
    }

    @JsonIgnore
    public void setLastControlStatus(Integer status) {
        this.lastControlStatus = status;
    }

    @JsonIgnore
    public void setLastControlStatusUpdated(Boolean lastControlStatusUpdated) {
        this.lastControlStatusUpdated = lastControlStatusUpdated;
    }

    // Works in the reverse direction to setDbPlotGeometry. A null argument installs an empty
    // Geometry and sets dbPlotGeometry to an empty string. For a non-null geometry with no type,
    // or whose toString is empty, the object is kept but dbPlotGeometry is left as it was.
    // Otherwise its toString becomes dbPlotGeometry. An exception prints the stack trace and sets
    // dbPlotGeometry to null, while plotGeometry keeps whatever was already assigned.
    public void setPlotGeometry(Geometry plotGeometry) {
        try {
            String geometryString;
            if (plotGeometry == null) {
                this.plotGeometry = new Geometry();
                geometryString = new String();
            } else {
                this.plotGeometry = plotGeometry;
                if (this.plotGeometry.getType() == null) {
                    return;
                }
                geometryString = this.plotGeometry.toString();
                if (geometryString.isEmpty()) {
                    return;
                }
            }
            this.dbPlotGeometry = geometryString;
        } catch (Exception e) {
            e.printStackTrace();
            dbPlotGeometry = null;
        }
    }

    public void setSeedDate(Date seedDate) {
        this.seedDate = seedDate;
    }
}
