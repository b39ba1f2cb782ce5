/*
 * Feature whose border flag can only be on for line geometries, linear rings, polygons and
 * multipolygons. For any other geometry, setDrawBorder quietly turns a true request into false.
 */
package app.location2;

import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.Geometry;
import com.android.gsl_map_lib.NameValueList;
import com.android.gsl_map_lib.geometry.LinearRing;
import com.android.gsl_map_lib.geometry.MultiPolygon;
import com.android.gsl_map_lib.geometry.Polygon;

/**
 * Feature that only draws a border for line and polygon geometries.
 *
 */

public class BorderFeature extends Feature {

    public BorderFeature(RouteMapController owner, Geometry geometry, NameValueList data) {
        super(geometry, data);
    }

    @Override
    public void setDrawBorder(boolean drawBorder) {
        if (!_geometry.isLineType()){
            // Here a point-like geometry gets false even when true was asked, while a false
            // request passes through unchanged.
            if (!(_geometry instanceof LinearRing) && !(_geometry instanceof Polygon) && !(_geometry instanceof MultiPolygon)){
                drawBorder = false;
            }
        }

        _drawBorder = drawBorder;
    }
}
