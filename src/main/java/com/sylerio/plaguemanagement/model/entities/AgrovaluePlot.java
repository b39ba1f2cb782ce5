/*
 * Extends Plot with a variety, a plot concentration and a plot geometry, and keeps the geometry in
 * two forms: a Geometry object carried in JSON and a string stored in a table column.
 * setDbPlotGeometry goes from string to object by parsing JSON with a type and a coordinates
 * array, while setPlotGeometry goes from object to string through Geometry.toString. Neither
 * setter calls the other, so each refreshes the opposite field itself. The constructors copy
 * shared Plot state from an existing Plot and leave the added fields at their defaults.
 */
package com.sylerio.plaguemanagement.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.sylerio.plaguemanagement.model.Geometry;
import com.sylerio.plaguemanagement.model.MultiLineString;
import com.sylerio.plaguemanagement.model.MultiPolygon;
import com.rennera.ada.annotations.TableField;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@JsonIgnoreProperties(
        value = {"ID", "lazyLoaded", "parent", "status", "validationResult", "validationResultString"},
        ignoreUnknown = true)
public class AgrovaluePlot extends Plot{

    public static final String VARIETY = "variety";
    @TableField(datatype = 7, name = VARIETY)
    public String variety = null;

    public static final String PLOT_CONCENTRATION = "plot_concentration";
    @TableField(datatype = 7, name = PLOT_CONCENTRATION)
    public String plotConcentration = null;

    // Object form of the geometry and the one JSON carries; dbPlotGeometry below is hidden from
    // JSON and holds the text for the plot_geometry column.
    public Geometry plotGeometry;
    public static final String PLOT_GEOMETRY = "plot_geometry";
    @JsonIgnore
    @TableField(datatype = 7, name = PLOT_GEOMETRY)
    public String dbPlotGeometry;

    @JsonIgnore
    public String getDbPlotGeometry() {
        return this.dbPlotGeometry;
    }


    public Geometry getPlotGeometry() {
        return this.plotGeometry;
    }


    @JsonIgnore
    public void setDbPlotGeometry(String s) {

        // The raw string is stored before parsing, so it is kept even when it names neither type
        // or fails to parse. s must be non-null, since contains is called on it.
        this.dbPlotGeometry = s;

        // The type is chosen by a substring test on the simple class name, with MultiLineString
        // checked first, so text naming both takes this branch.
        if (s.contains(MultiLineString.class.getSimpleName())){
            ArrayList coord_objects = null;

            MultiLineString mls = new MultiLineString();

            try {
                JSONObject jsob_coordinates = new JSONObject(s);
                mls.setType(jsob_coordinates.getString("type"));
                JSONArray jsar = jsob_coordinates.getJSONArray("coordinates");

                coord_objects = new ArrayList();

                // Each coordinates element is one line made of positions, and only the first two
                // numbers of each position are kept: [[[1.0,2.0],[3.0,4.0]]] becomes one line
                // holding {1.0, 2.0} and {3.0, 4.0}.
                for (int i = 0; i < jsar.length(); i++) {
                    ArrayList lines = new ArrayList();
                    JSONArray jsls = jsar.getJSONArray(i);
                    for (int j = 0; j < jsls.length(); j++) {
                        double[] points = new double[2];
                        JSONArray coords = jsls.getJSONArray(j);
                        points[0] = coords.getDouble(0);
                        points[1] = coords.getDouble(1);
                        lines.add(points);
                    }
                    coord_objects.add(lines);
                }
                mls.setCoordinates(coord_objects);

            } catch (JSONException e) {
                // A parse error throws away the partly filled object, and plotGeometry is still
                // replaced, taking a fresh MultiLineString's type and coordinates rather than half
                // of the input.
                mls = new MultiLineString();
            }

            this.plotGeometry = new Geometry();
            this.plotGeometry.setCoordinates(mls.getCoordinates());
            this.plotGeometry.setType(mls.getType());
        }else{
            if (s.contains(MultiPolygon.class.getSimpleName())){
                ArrayList coord_objects = null;

                MultiPolygon mpg = new MultiPolygon();

                try {
                    JSONObject jsob_coordinates = new JSONObject(s);
                    mpg.setType(jsob_coordinates.getString("type"));
                    JSONArray jsar = jsob_coordinates.getJSONArray("coordinates");

                    coord_objects = new ArrayList();

                    // One level deeper than the line case: each polygon is a list of rings of
                    // two-number positions, so [[[[0,0],[1,0],[1,1]]]] yields one polygon with one
                    // three-point ring.
                    for (int i = 0; i < jsar.length(); i++) {
                        JSONArray jspols = jsar.getJSONArray(i);
                        ArrayList pols = new ArrayList();
                        for (int j = 0; j < jspols.length(); j++) {
                            ArrayList polygons = new ArrayList();
                            JSONArray jspol = jspols.getJSONArray(j);
                            for (int k = 0; k < jspol.length(); k++) {
                                double[] points = new double[2];
                                JSONArray coords = jspol.getJSONArray(k);
                                points[0] = coords.getDouble(0);
                                points[1] = coords.getDouble(1);
                                polygons.add(points);
                            }
                            pols.add(polygons);
                        }
                        coord_objects.add(pols);
                    }
                    mpg.setCoordinates(coord_objects);

                } catch (JSONException e) {
                    mpg = new MultiPolygon();
                }

                this.plotGeometry = new Geometry();
                this.plotGeometry.setCoordinates(mpg.getCoordinates());
                this.plotGeometry.setType(mpg.getType());

            }else{
                // Text naming neither type leaves plotGeometry as it was, though dbPlotGeometry
                // already holds the new string.
                return;
            }
        }
    }

    public void setPlotGeometry(Geometry geom) {

        try {
            String toString = "";

            // A null argument becomes an empty Geometry, and the stored string is set to empty.
            if (geom == null) {
                this.plotGeometry = new Geometry();
                toString = new String();
            } else {
                this.plotGeometry = geom;

                // A geometry without a type, or with empty text, is kept as the object while
                // dbPlotGeometry keeps its previous value.
                if (this.plotGeometry.getType() == null) {
                    return;
                }

                toString = this.plotGeometry.toString();
                if (toString.isEmpty()) {
                    return;
                }
            }

            this.dbPlotGeometry = toString;

        } catch(Exception e) {
            // Any failure while building the text clears the stored string to null.
            e.printStackTrace();
            this.dbPlotGeometry = null;
        }


    }

    public AgrovaluePlot(){
        this(null);
    }


    public AgrovaluePlot(Plot original) {

        if (original != null) {

            // Takes the original's category.
            this.setPlotCategory(original.getPlotCategory());
            this.setId(original.getId());
            this.setName(original.getName());
            this.setDescription(original.getDescription());
            this.setDbLocation(original.getDbLocation());
            this.setCropId(original.getCropId());
            this.setPlagues(original.getPlagues());
            this.setPois(original.getPois());
            this.setPlagueOrder(original.getPlagueOrder());
            this.setModified(original.getModified());
            this.setEditable(original.getEditable());
            this.setEnableCreation(original.getEnableCreation());
            this.setAssignedTo(original.getAssignedTo());
            this.setPointMoved(original.getPointMoved());
            this.setMeasured(original.getMeasured());
            this.setPacCode(original.getPacCode());
            this.setMapImage(original.getMapImage());
            this.setPlotOrder(original.getPlotOrder());
            this.setGeometry(original.getGeometry());
            this.setPlagueFields(original.getPlagueFields());
            this.setNotProspectedPlagues(original.getNotProspectedPlagues());
            this.setEntityFilterId(original.getEntityFilterId());
            // These four fields are assigned directly rather than through setters, so the new plot
            // refers to the original's values.
            this.municipalityFilterName = original.municipalityFilterName;
            this.unableToMeasureCause = original.unableToMeasureCause;
            this.unableToMeasure = original.unableToMeasure;
            this.elementComments = original.elementComments;
        }
    }
}
