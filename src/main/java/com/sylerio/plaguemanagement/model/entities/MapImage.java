/*
 * Map image picture with a name, a modification time and a bounding polygon, each of the last two
 * kept in two forms. The time is a stored Date column beside an epoch-millisecond Long for JSON;
 * the polygon is a stored text column beside a Polygon object. The setters link each pair, and the
 * getters fill a missing time on first read, falling back to the current time.
 */
package com.sylerio.plaguemanagement.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.sylerio.plaguemanagement.model.Polygon;
import com.rennera.ada.annotations.TableField;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@JsonIgnoreProperties(value = {"ID", "parent", "status", "validationResult", "validationResultString", "lazyLoaded"}, ignoreUnknown = true)
public class MapImage extends Picture {
    
    public static final String FOLDER_NAME = "MapImages";
    
    @TableField(name = "image_name", datatype = 7)
    public String name;
    
    @JsonIgnore
    @TableField(name = "modification_date", datatype = 14)
    public Date modDate;
    
    public Long modificationDate;
    
    public Polygon boundingGeometry;
    
    @JsonIgnore
    @TableField(name = "bounding_geometry", datatype = 7)
    public String dbBoundingGeometry;

    public MapImage() {
    }

    public Polygon getBoundingGeometry() {
        return boundingGeometry;
    }
    
    @JsonIgnore
    public String getDbBoundingGeometry() {
        return dbBoundingGeometry;
    }

    @JsonIgnore
    public Date getModDate() {
        // Derived from getModificationDate, so with neither time set both become the current time.
        if (modDate == null) {
            modDate = new Date();
            modDate.setTime(getModificationDate());
        }
        return modDate;
    }

    // Defaults to modDate, or else the current time, on first read and keeps that value afterwards.
    public Long getModificationDate() {
        if (modificationDate == null) modificationDate = (modDate != null ? modDate : new Date()).getTime();
        return modificationDate;
    }

    public String getName() {
        return name;
    }

    public void setBoundingGeometry(Polygon boundingGeometry) {
        this.boundingGeometry = boundingGeometry;
        // A null polygon leaves the stored text as it was.
        if (boundingGeometry != null) this.dbBoundingGeometry = boundingGeometry.toString();
    }

    @JsonIgnore
    public void setDbBoundingGeometry(String dbBoundingGeometry) {
        this.dbBoundingGeometry = dbBoundingGeometry;
        // Parses text such as {"type":"Polygon","coordinates":[[[0,0],[1,0],[1,1],[0,0]]]} into
        // one ring of four points. Only the first two numbers of each point are read.
        this.boundingGeometry = new Polygon();
        try {
            JSONObject obj = new JSONObject(dbBoundingGeometry);
            boundingGeometry.setType(obj.getString("type"));
            JSONArray coords = obj.getJSONArray("coordinates");
            ArrayList<ArrayList<double[]>> polygonCoords = new ArrayList<>();
            for (int i = 0; i < coords.length(); i++) {
                ArrayList<double[]> lineCoords = new ArrayList<>();
                JSONArray line = coords.getJSONArray(i);
                for (int k = 0; k < line.length(); k++) {
                    double[] pointCoords = new double[2];
                    JSONArray point = line.getJSONArray(k);
                    pointCoords[0] = point.getDouble(0);
                    pointCoords[1] = point.getDouble(1);
                    lineCoords.add(pointCoords);
                }
                polygonCoords.add(lineCoords);
            }
            boundingGeometry.coords = polygonCoords;
        } catch (JSONException ex) {
            ex.printStackTrace();
            boundingGeometry.setType("Polygon");
            boundingGeometry.coords = new ArrayList<>();
        }
    }

    @JsonIgnore
    public void setModDate(Date modDate) {
        // Only modDate changes; a modificationDate already read or set keeps its old value.
        this.modDate = modDate;
    }

    public void setModificationDate(Long modificationDate) {
        this.modificationDate = modificationDate;
        // A null value clears the millisecond form but leaves modDate as it was. A value of 1000,
        // for example, sets modDate to one second after the epoch.
        if (modificationDate != null) {
            this.modDate = new Date();
            this.modDate.setTime(modificationDate);
            
        }
    }

    public void setName(String name) {
        this.name = name;
    }
    
    
    
}
