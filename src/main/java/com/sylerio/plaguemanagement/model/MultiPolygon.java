/*
 * Holds polygons as lists of rings, each ring a list of [x, y] double pairs, reports a bounding
 * box over their first rings and renders them as GeoJSON-style MultiPolygon text.
 */
package com.sylerio.plaguemanagement.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;

public class MultiPolygon {

    @JsonIgnore
    public ArrayList<ArrayList<ArrayList<double[]>>> coords;
    public String type;

    public MultiPolygon() {
        type = new String();
        coords = new ArrayList<>();
    }

    @JsonIgnore
    public double[] getBoundingBox() {
        // Seeds min and max from the first point of the first ring of the first polygon, then
        // returns [minX, minY, maxX, maxY].
        double[] boundingBox;

        try {
            double minX = coords.get(0).get(0).get(0)[0];
            double minY = coords.get(0).get(0).get(0)[1];
            double maxX = minX;
            double maxY = minY;

            for (ArrayList<ArrayList<double[]>> mPolygon : coords) {
                // Only ring 0 of each polygon is scanned, so later rings never widen the box. A
                // polygon with no rings throws here, and the catch then returns all zeros.
                ArrayList<double[]> coordList = mPolygon.get(0);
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
            // Any exception, including empty coords or a short point array, gives [0, 0, 0, 0].
            boundingBox = new double[]{0, 0, 0, 0};
        }
        return boundingBox;
    }

    public ArrayList<ArrayList<ArrayList<double[]>>> getCoordinates() {
        if (coords == null) {
            coords = new ArrayList<>();
        }
        return coords;
    }

    public String getType() {
        return type;
    }

    /**
     * A null argument is ignored, so coords keeps its previous list.
     */
    public void setCoordinates(ArrayList<ArrayList<ArrayList<double[]>>> coordinates) {
        if (coordinates != null)
            coords = coordinates;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        String str = "";

        // An empty coords gives an empty string. Each level drops its trailing comma before
        // closing, so an empty ring renders as [] and an empty polygon as [].
        if (coords.size() > 0) {
            // The output type is always "MultiPolygon", whatever the type field holds.
            str = "{\"type\":\"MultiPolygon\",\"coordinates\":[";
            for (ArrayList<ArrayList<double[]>> mPolygon : coords) {
                str += "[";
                for (ArrayList<double[]> coordinate : mPolygon) {
                    str += "[";
                    for (double[] coordinate2 : coordinate) {
                        if (coordinate2.length >= 2) {
                            str += "[" + coordinate2[0] + "," + coordinate2[1] + "],";
                        }
                    }
                    if (str.endsWith(","))
                        str = str.substring(0, str.length() - 1);
                    str += "],";
                }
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
