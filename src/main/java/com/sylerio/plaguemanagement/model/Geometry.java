/*
 * Holds a geometry as a type name plus untyped nested coordinate lists, and turns them on demand
 * into MultiLineString or MultiPolygon objects made of double[] points. setType and setCoordinates
 * fill the raw state. Each get...Geometry method builds its typed object once and caches it in a
 * field, so setter calls made afterwards do not change a result that was already built.
 * getMultiPolygonGeometry and getMultiPolygonGeometryFromMultiLineString share the
 * multiPolygonGeometry cache, so whichever runs first decides what the other returns. toString
 * chooses the conversion from the type name and renders the result as GeoJSON-style text.
 */
package com.sylerio.plaguemanagement.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;

public class Geometry {

    @JsonIgnore
    public MultiLineString multiLineStringGeometry;
    @JsonIgnore
    public MultiPolygon multiPolygonGeometry;
    /**
     * Raw coordinates as nested lists with numeric leaves. A MultiLineString read expects three
     * levels and a MultiPolygon read expects four.
     */
    @JsonIgnore
    public Object coords;
    public String type;

    public Geometry() {
    }

    @JsonIgnore
    public MultiLineString getMultiLineStringGeometry() {
        // Built only on the first call; later calls return the cached object even if coords or
        // type has changed since.
        if (multiLineStringGeometry == null) {
            multiLineStringGeometry = new MultiLineString();
            multiLineStringGeometry.setType(type);
            ArrayList<ArrayList<double[]>> coordinates = new ArrayList<>();
            // Unchecked cast: elements may actually be Integer or Double, so each value is read as a
            // Number.
            ArrayList<ArrayList<ArrayList<Double>>> mPolygons = (ArrayList<ArrayList<ArrayList<Double>>>) coords;
            if (mPolygons != null) {
                for (ArrayList<ArrayList<Double>> mPolygon : mPolygons) {
                    ArrayList<double[]> mCoordinates = new ArrayList<>();
                    for (ArrayList<Double> mCoord : mPolygon) {
                        // A point with fewer than two values is skipped, and any values beyond the
                        // second, such as a third axis, are ignored.
                        if (mCoord.size() >= 2) {
                            double[] coordinate = new double[2];
                            // Reading through ArrayList<?> yields a plain Object, so an Integer
                            // element is not treated as a Double; Number.doubleValue turns 3 into
                            // 3.0.
                            coordinate[0] = ((Number) ((ArrayList<?>) mCoord).get(0)).doubleValue();
                            coordinate[1] = ((Number) ((ArrayList<?>) mCoord).get(1)).doubleValue();
                            mCoordinates.add(coordinate);
                        }
                    }
                    coordinates.add(mCoordinates);
                }
            }
            multiLineStringGeometry.setCoordinates(coordinates);
        }
        return multiLineStringGeometry;
    }

    @JsonIgnore
    public MultiPolygon getMultiPolygonGeometry() {
        if (multiPolygonGeometry == null) {
            multiPolygonGeometry = new MultiPolygon();
            multiPolygonGeometry.setType(type);
            ArrayList<ArrayList<ArrayList<double[]>>> coordinates = new ArrayList<>();
            // Four levels are read here: polygons, rings, points, values. A null coords leaves a
            // MultiPolygon with no polygons.
            ArrayList<ArrayList<ArrayList<ArrayList<Object>>>> mPolygons = (ArrayList<ArrayList<ArrayList<ArrayList<Object>>>>) coords;
            if (mPolygons != null) {
                for (ArrayList<ArrayList<ArrayList<Object>>> mPolygon : mPolygons) {
                    ArrayList<ArrayList<double[]>> mCoordinates = new ArrayList<>();
                    for (ArrayList<ArrayList<Object>> mCoord : mPolygon) {
                        ArrayList<double[]> mCoordinate = new ArrayList<>();
                        for (ArrayList<Object> mC : mCoord) {
                            // A point with fewer than two values is skipped, and the loop moves on
                            // to the next point.
                            if (mC.size() >= 2) {
                                double[] coordinate = new double[2];

                                // A Double is used as is, and an Integer is converted through its
                                // text, e.g. 5 becomes "5.0" and then 5.0. Any other type breaks
                                // out of this ring's point loop, which drops this point and every
                                // later point of the ring; the ring itself is still added.
                                if (mC.get(0) instanceof Double)
                                    coordinate[0] = (Double) mC.get(0);
                                else if (mC.get(0) instanceof Integer) {
                                    coordinate[0] = Double.parseDouble(mC.get(0) + ".0");
                                } else
                                    break;

                                if (mC.get(1) instanceof Double)
                                    coordinate[1] = (Double) mC.get(1);
                                else if (mC.get(1) instanceof Integer) {
                                    coordinate[1] = Double.parseDouble(mC.get(1) + ".0");
                                } else
                                    break;

                                mCoordinate.add(coordinate);
                            }
                        }
                        mCoordinates.add(mCoordinate);
                    }
                    coordinates.add(mCoordinates);
                }
            }
            multiPolygonGeometry.setCoordinates(coordinates);
        }
        return multiPolygonGeometry;
    }

    @JsonIgnore
    public MultiPolygon getMultiPolygonGeometryFromMultiLineString() {
        // Shares the multiPolygonGeometry cache with getMultiPolygonGeometry, so a result already
        // built there is returned unchanged.
        if (multiPolygonGeometry == null) {

            ArrayList<ArrayList<ArrayList<double[]>>> coordinates = new ArrayList<>();

            multiPolygonGeometry = new MultiPolygon();
            // The type is always "MultiPolygon", whatever the type field holds.
            multiPolygonGeometry.setType(MultiPolygon.class.getSimpleName());
            ArrayList<ArrayList<double[]>> mPolygonCoordinates = new ArrayList<>();
            // coords is read at MultiLineString depth: lines, points, values.
            ArrayList<ArrayList<ArrayList<Object>>> mPolygons = (ArrayList<ArrayList<ArrayList<Object>>>) coords;

            if (mPolygons != null) {
                for (ArrayList<ArrayList<Object>> mPolygon : mPolygons) {
                    ArrayList<double[]> mCoordinates = new ArrayList<>();
                    for (ArrayList<Object> mCoord : mPolygon) {
                        if (mCoord.size() >= 2) {
                            double[] coordinate = new double[2];

                            if (mCoord.get(0) instanceof Double)
                                coordinate[0] = (Double) mCoord.get(0);
                            else if (mCoord.get(0) instanceof Integer) {
                                coordinate[0] = Double.parseDouble(mCoord.get(0) + ".0");
                            } else
                                break;

                            if (mCoord.get(1) instanceof Double)
                                coordinate[1] = (Double) mCoord.get(1);
                            else if (mCoord.get(1) instanceof Integer) {
                                coordinate[1] = Double.parseDouble(mCoord.get(1) + ".0");
                            } else
                                break;

                            mCoordinates.add(coordinate);
                        }
                    }
                    // Closes each ring by appending its first point again, as the same array
                    // object. A line that ends up with no points, because it was empty or its
                    // first point broke the loop, makes get(0) throw IndexOutOfBoundsException.
                    mCoordinates.add(mCoordinates.get(0));
                    mPolygonCoordinates.add(mCoordinates);
                }
            }
            // Every line becomes a ring of one single polygon. For example, two lines give one
            // polygon with two rings, and a null coords still gives one polygon with no rings.
            coordinates.add(mPolygonCoordinates);

            multiPolygonGeometry.setCoordinates(coordinates);
        }
        return multiPolygonGeometry;
    }

    public String getType() {
        return type;
    }

    public void setCoordinates(Object coordinates) {
        this.coords = coordinates;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        String str = "";
        if (type != null && !type.isEmpty()) {
            // The type name is matched without regard to case. A null, empty or other type yields
            // an empty string.
            if (type.equalsIgnoreCase(MultiLineString.class.getSimpleName())) {
                MultiPolygon multiPolygon = getMultiPolygonGeometryFromMultiLineString();
                str = multiPolygon.toString();

            } else if (type.equalsIgnoreCase(MultiPolygon.class.getSimpleName())) {
                MultiPolygon multiPolygon = getMultiPolygonGeometry();
                str = multiPolygon.toString();
            }
        }
        return str;
    }
}
