/*
 * Holds one x, y position with a type name and renders it as GeoJSON-style Point text.
 */
package com.sylerio.plaguemanagement.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class Point {

    @JsonIgnore
    public double x;
    @JsonIgnore
    public double y;
    public String type;

    public Point() {
    }

    /**
     * Returns a fresh array on each call, so writing into it does not move the point.
     */
    public double[] getCoordinates() {
        return new double[]{x, y};
    }

    public String getType() {
        return type;
    }

    /**
     * An array with fewer than two values leaves x and y unchanged.
     */
    public void setCoordinates(double[] coordinates) {
        if (coordinates.length >= 2) {
            x = coordinates[0];
            y = coordinates[1];
        }
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "{\"type\":\"Point\",\"coordinates\":[" + x + "," + y + "]}";
    }
}
