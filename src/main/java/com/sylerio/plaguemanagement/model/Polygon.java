/*
 * Holds rings as lists of [x, y] double pairs, reports the bounding box of the first ring and
 * renders them as GeoJSON-style Polygon text.
 */
package com.sylerio.plaguemanagement.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;

public class Polygon {

    @JsonIgnore
    public ArrayList<ArrayList<double[]>> coords;
    public String type;

    public Polygon() {
        this.type = new String();
        this.coords = new ArrayList<>();
    }

    @JsonIgnore
    public double[] getBoundingBox() {
        // Only coords.get(0) is scanned, so later rings never widen the box. Empty coords or an
        // empty first ring throw, and the catch returns [0, 0, 0, 0].
        double[] boundingBox;

        try {
            double minX = coords.get(0).get(0)[0];
            double minY = coords.get(0).get(0)[1];
            double maxX = minX;
            double maxY = minY;

            // Seeding from a real point means no value can be both below the minimum and above the
            // maximum, so else-if is enough.
            for (double[] coord : coords.get(0)) {
                if (coord[0] < minX)
                    minX = coord[0];
                else if (coord[0] > maxX)
                    maxX = coord[0];

                if (coord[1] < minY)
                    minY = coord[1];
                else if (coord[1] > maxY)
                    maxY = coord[1];
            }

            boundingBox = new double[4];
            boundingBox[0] = minX;
            boundingBox[1] = minY;
            boundingBox[2] = maxX;
            boundingBox[3] = maxY;
        } catch (Exception e) {
            boundingBox = new double[]{0, 0, 0, 0};
        }
        return boundingBox;
    }

    public ArrayList<ArrayList<double[]>> getCoordinates() {
        if (coords == null)
            coords = new ArrayList<>();
        return coords;
    }

    public String getType() {
        return type;
    }

    /**
     * A null argument is ignored, so coords keeps its previous list.
     */
    public void setCoordinates(ArrayList<ArrayList<double[]>> coordinates) {
        if (coordinates != null)
            this.coords = coordinates;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // Unlike MultiLineString and MultiPolygon, an empty coords still renders a geometry:
        // {"type":"Polygon","coordinates":[]}.
        String str = "{\"type\":\"Polygon\",\"coordinates\":[";
        for (ArrayList<double[]> coord1 : coords) {
            str += "[";
            for (double[] coord2 : coord1) {
                if (coord2.length >= 2) {
                    str += "[" + coord2[0] + "," + coord2[1] + "],";
                }
            }
            // Removes the comma after the last point. A ring with no usable points renders as [].
            if (str.endsWith(","))
                str = str.substring(0, str.length() - 1);
            str += "],";
        }
        if (str.endsWith(","))
            str = str.substring(0, str.length() - 1);
        str += "]}";
        return str;
    }
}
