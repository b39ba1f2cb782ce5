/*
 * Extends GeoJSON parsing so polygon coordinates become a CustomPolygon whose rings are closed:
 * each ring is a LinearRing subclass that keeps its first point repeated at the end whenever
 * components are added. Both parseCoords overloads handle only the type string "polygon"
 * themselves and pass any other type to GeoJSON. The two-argument form projects with
 * _externalProjection when it is set, and the three-argument form uses the projection it is given.
 * Each ring's points are parsed by calling parseCoords with "point", and errors while reading a
 * ring or a point are logged.
 */
package com.android.gsl_map_lib.format;

import android.util.Log;

import com.android.gsl_map_lib.Geometry;
import com.android.gsl_map_lib.geometry.Collection;
import com.android.gsl_map_lib.geometry.CustomPolygon;
import com.android.gsl_map_lib.geometry.LinearRing;
import com.android.gsl_map_lib.geometry.Point;

import java.util.ArrayList;

import org.json.JSONArray;

public class CustomGeoJSON extends GeoJSON {
    /**
     * Builds a polygon from a JSON array of rings, each an array of positions. An empty outer
     * array still yields a polygon, with no rings.
     */
    @Override
    public Geometry parseCoords(String type, JSONArray coordinates) {
        Geometry geometry = null;
        JSONArray array = null;
        Geometry newPolygon;
        ArrayList<Geometry> rings =
            new ArrayList<Geometry>();
        LinearRing ring;
        ArrayList<Geometry> components = new ArrayList<Geometry>();
        
        // compareTo here is a case-sensitive exact match, so only the lowercase string "polygon"
        // is handled. Anything else, including "Polygon", goes to GeoJSON.
        if (type.compareTo("polygon") == 0) {
            int numRings = coordinates.length();
            for (int i = 0; i < numRings; i++) {
                // Both branches build the same closing ring. They differ only in whether the ring
                // is created with _externalProjection.
                if (_externalProjection != null) {
                    ring = new LinearRing(_externalProjection) {
                        @SuppressWarnings("unchecked")
                        @Override
                        public void addComponents(
                            ArrayList<Geometry> geometries
                        ) {
                        	// For GeoJSON polygon ring, we require that
                        	// the ring always needs to start and end
                        	// with the same point
                            if (_components.size() > 0) {
                                // Drops the current closing point so new points go before it. E.g.
                                // [A,B,A] plus [C] becomes [A,B], then [A,B,C], then [A,B,C,A]. On
                                // an empty ring, [P,Q,R] becomes [P,Q,R,P].
                                _components.remove(_components.size() - 1);
                            }
                            
                            if ((geometries != null) &&
                                (_components != null)) {
                                @SuppressWarnings("rawtypes")
								ArrayList temp =
                                    (ArrayList)geometries.clone();
                                _components.addAll(temp);
                            }
                            
                            // The closing entry is the first Point object itself, not an equal
                            // copy, so both ends of the ring refer to one object.
                            _components.add((Point) _components.get(0));
                            clearBounds();
                        }
                    };
                }
                else {
                    ring = new LinearRing() {
                        @SuppressWarnings("unchecked")
                        @Override
                        public void addComponents(
                            ArrayList<Geometry> geometries
                        ) {
                        	// For polygon ring, we require that the ring
                        	// always needs to start and end with the same point
                            if (_components.size() > 0) {
                                _components.remove(_components.size() - 1);
                            }
                            
                            if ((geometries != null) &&
                                (_components != null)) {
                                @SuppressWarnings("rawtypes")
								ArrayList temp =
                                    (ArrayList)geometries.clone();
                                _components.addAll(temp);
                            }
                            
                            _components.add((Point) _components.get(0));
                            clearBounds();
                        }
                    };
                }
                // components is reused across rings, so it is emptied here. geometry is reset once
                // per ring, not once per point.
                components.clear();
                try {
                    geometry = null;
                    // If this ring is not a JSON array, the outer catch logs it, no points are
                    // collected, and the ring is dropped. If reading fails partway, the points
                    // gathered so far still form the ring.
                    array = coordinates.getJSONArray(i);
                    int numCoordinates = array.length();
                    for (int j = 0; j < numCoordinates; j++) {
                        try {
                            Geometry extPoint = null;
                            
                            // With an external projection, the three-argument override is called.
                            // For "point" it falls through to GeoJSON's projected parse.
                            if (_externalProjection != null) {
                                extPoint =
                                    parseCoords("point",
                                                array.getJSONArray(j),
                                                _externalProjection);
                            }
                            else {
                                extPoint =
                                    parseCoords("point", array.getJSONArray(j));
                            }

                            // A non-point result fails this cast and is logged by the catch below.
                            geometry = (Point) extPoint;
                        }
                        catch (Exception e) {
                            Log.e("[GeoJSON]", e.toString());
                        }
                        
                        if (geometry != null) {
                            // Each point is given the ring as its parent before the ring receives
                            // the batch.
                            geometry.setParent(ring);
                            components.add(geometry);
                        }
                    }
                }
                catch (Exception e) {
                    Log.e("[GeoJSON]", e.toString());
                }
                
                // Rings with no parsed points are left out of the polygon, so the rings list can
                // be shorter than the JSON array.
                if (components.isEmpty() == false) {
                    ring.addComponents(components);
                    rings.add(ring);
                }
            }
            
            // Unlike the rings, the polygon's addComponents appends a shallow copy of the list
            // with no closing logic. The choice between the two constructors follows
            // _externalProjection, as it does for the rings.
            if (_externalProjection != null) {
                newPolygon = new CustomPolygon(rings, _externalProjection) {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void addComponents(ArrayList<Geometry> geometries) {
                        if ((geometries != null) && (_components != null)) {
                            @SuppressWarnings("rawtypes")
							ArrayList temp = (ArrayList)geometries.clone();
                            _components.addAll(temp);
                        }
                    }
                };
            }
            else {
                newPolygon = new CustomPolygon(rings) {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void addComponents(ArrayList<Geometry> geometries) {
                        if ((geometries != null) && (_components != null)) {
                            @SuppressWarnings("rawtypes")
							ArrayList temp = (ArrayList)geometries.clone();
                            _components.addAll(temp);
                        }
                    }
                };
            }
            
            return newPolygon;
        }
        
        // Non-polygon types use the inherited parser unchanged.
        return super.parseCoords(type, coordinates);
    }
    
    /**
     * Projected variant: builds rings and the polygon the same way as the two-argument form. The
     * difference is that every ring, point and the polygon use the projection argument instead of
     * _externalProjection.
     */
    @Override
    public Geometry parseCoords(String type,
                                JSONArray coordinates,
                                String projection) {
        Geometry geometry = null;
        JSONArray array = null;
        Geometry newPolygon;
        ArrayList<Geometry> rings =
            new ArrayList<Geometry>();
        LinearRing ring;
        ArrayList<Geometry> components = new ArrayList<Geometry>();
        
        if (type.compareTo("polygon") == 0) {
            int numRings = coordinates.length();
            for (int i = 0; i < numRings; i++) {            
                // Each ring is built with the given projection and the same closing addComponents
                // as above: the existing closing point is removed, the new points are appended,
                // and the first point is appended again.
                ring = new LinearRing(projection) {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void addComponents(ArrayList<Geometry> geometries) {
                    	// For polygon ring, we require that the ring
                    	// always needs to start and end with the same point
                        if (_components.size() > 0) {
                            _components.remove(_components.size() - 1);
                        }
                        
                        if ((geometries != null) && (_components != null)) {
                            @SuppressWarnings("rawtypes")
							ArrayList temp = (ArrayList)geometries.clone();
                            _components.addAll(temp);
                        }
                        
                        _components.add((Point) _components.get(0));
                        clearBounds();
                    }
                };
                
                components.clear();
                try {
                    geometry = null;
                    array = coordinates.getJSONArray(i);
                    int numCoordinates = array.length();
                    for (int j = 0; j < numCoordinates; j++) {
                        try {
                            // Recurses into this override with "point", which is not "polygon", so
                            // it reaches GeoJSON's three-argument parse. A cast or read failure is
                            // logged.
                            geometry = (Point) parseCoords("point",
                                                           array.getJSONArray(j),
                                                           projection);
                        }
                        catch (Exception e) {
                            Log.e("[GeoJSON]", e.toString());
                        }
                        
                        if (geometry != null) {
                            geometry.setParent(ring);
                            components.add(geometry);
                        }
                    }
                }
                catch (Exception e) {
                    Log.e("[GeoJSON]", e.toString());
                }
                
                // Empty rings are dropped here too.
                if (components.isEmpty() == false) {
                    ring.addComponents(components);
                    rings.add(ring);
                }
            }
            
            // Built even when rings is empty, with the same plain-append addComponents as the
            // two-argument form.
            newPolygon = new CustomPolygon(rings, projection) {
                @SuppressWarnings("unchecked")
                @Override
                public void addComponents(ArrayList<Geometry> geometries) {
                    if ((geometries != null) && (_components != null)) {
                        @SuppressWarnings("rawtypes")
                        ArrayList temp = (ArrayList)geometries.clone();
                        _components.addAll(temp);
                    }
                }
            };
            
            return newPolygon;
        }
        
        // Other types, including point, are parsed by GeoJSON with the given projection.
        return super.parseCoords(type, coordinates, projection);
    }
}
