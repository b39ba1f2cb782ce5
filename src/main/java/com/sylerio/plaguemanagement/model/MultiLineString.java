/*
 * Holds lines as lists of [x, y] double pairs, reports their bounding box and renders them as
 * GeoJSON-style MultiLineString text.
 */
package com.sylerio.plaguemanagement.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;

public class MultiLineString {

    @JsonIgnore
    public ArrayList<ArrayList<double[]>> coords;
    public String type;

    public MultiLineString() {
        this.type = new String();
        this.coords = new ArrayList<>();
    }

    @JsonIgnore
    public double[] getBoundingBox() {
        // Returns [minX, minY, maxX, maxY] over every point of every line. For example, (2,5),
        // (0,7) and (4,1) give [0, 1, 4, 7].
        double[] boundingBox;

        // Seeding min and max from a real point means no value can be both below the minimum and
        // above the maximum, so else-if is enough.
        try {
            double minX = coords.get(0).get(0)[0];
            double minY = coords.get(0).get(0)[1];
            double maxX = minX;
            double maxY = minY;

            for (ArrayList<double[]> coordList : coords) {
                for (double[] coord : coordList) {
                    if (coord[0] < minX)
                        minX = coord[0];
                    else if (coord[0] > maxX)
                        maxX = coord[0];

                    if (coord[1] < minY)
                        minY = coord[1];
                    else if (coord[1] > maxY)
                        maxY = coord[1];
                }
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
        String str = "";

        // An empty coords yields an empty string rather than an empty geometry.
        if (coords.size() > 0) {
            str = "{\"type\":\"MultiLineString\",\"coordinates\":[";
            // The output type is always "MultiLineString" and never the type field. Doubles use
            // Java's text form, so 1e7 prints as 1.0E7.
            for (ArrayList<double[]> coord1 : coords) {
                str += "[";
                for (double[] coord2 : coord1) {
                    if (coord2.length >= 2) {
                        str += "[" + coord2[0] + "," + coord2[1] + "],";
                    }
                }
                // Removes the comma after the last point. An empty line keeps its "[" and renders
                // as [].
                if (str.endsWith(","))
                    str = str.substring(0, str.length() - 1);
                str += "],";
            }
            if (str.endsWith(","))
                str = str.substring(0, str.length() - 1);
            str += "]}";
        }
        return str;
    }
}
