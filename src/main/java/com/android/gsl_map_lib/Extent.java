/*
 * An axis-aligned 2D bounding box whose bounds are tagged with a coordinate reference system code,
 * defaulting to EPSG:4326. Containment works corner by corner: a box counts as inside when all
 * four of its corners are inside, or in the other mode when any one corner is. Each point is first
 * reprojected into the extent's projection when the codes differ. A LinearRing outline of the box
 * is built lazily and cached, and every setter and reprojection destroys it so it is rebuilt from
 * the current bounds. Static contains overloads run the same tests on raw numbers without an
 * instance.
 */
package com.android.gsl_map_lib;

import android.util.Log;

import com.android.gsl_map_lib.geometry.LinearRing;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.geometry.Rectangle;

import geo.srs.SrsConverter;

import java.util.ArrayList;

/**
 * 
 * Implements a 2D extent
 */
public class Extent {

    public double _minX;
    public double _minY;
    public double _maxX;
    public double _maxY;

    /**
     * Cached closed ring of the box corners, built by getGeometry(). Null means it has to be
     * rebuilt.
     */
    public LinearRing geometry = null;

    //-- Coordinate Reference System associated to the geometry (coordinates)
    public String _projection = "EPSG:4326";

    public Extent(double iMinX, double iMinY, double iMaxX, double iMaxY) {

        _minX = iMinX;
        _minY = iMinY;
        _maxX = iMaxX;
        _maxY = iMaxY;
    }

    public Extent(double iMinX, double iMinY, double iMaxX, double iMaxY, String iProjection) {

        _minX = iMinX;
        _minY = iMinY;
        _maxX = iMaxX;
        _maxY = iMaxY;
        _projection = iProjection;
    }

    /**
     * Shorthand that requires all four corners of the box to be inside.
     */
    public static boolean contains(double iExtentMinX, double iExtentMinY, double iExtentMaxX,
            double iExtentMaxY, String iExtentProjection, double iMinX,
            double iMinY, double iMaxX, double iMaxY, String iProjection) {
        return contains(iExtentMinX, iExtentMinY, iExtentMaxX, iExtentMaxY, iExtentProjection,
                iMinX, iMinY, iMaxX, iMaxY, iProjection, true);
    }

    public static boolean contains(double iExtentMinX,
            double iExtentMinY,
            double iExtentMaxX,
            double iExtentMaxY,
            String iExtentProjection,
            double iMinX,
            double iMinY,
            double iMaxX,
            double iMaxY,
            String iProjection,
            boolean iContainsAll)
    {
        boolean contains = false;

        contains = contains(iExtentMinX, iExtentMinY, iExtentMaxX, iExtentMaxY, iExtentProjection,
                iMinX, iMinY, iProjection);

        // With iContainsAll false, only one corner has to fall inside. Example: for an extent
        // spanning 0..10 on both axes and a box spanning x 5..15, y 2..3, the corners (5,2) and
        // (5,3) are inside, so any-mode gives true and all-mode gives false. A thin strip that
        // crosses the extent without any corner inside gives false in both modes.
        if(iContainsAll)
        {
            contains = contains &&
                       (contains(iExtentMinX, iExtentMinY, iExtentMaxX, iExtentMaxY, iExtentProjection,
                                 iMaxX, iMinY, iProjection) &&
                        contains(iExtentMinX, iExtentMinY, iExtentMaxX, iExtentMaxY, iExtentProjection,
                                 iMinX, iMaxY, iProjection) &&
                        contains(iExtentMinX, iExtentMinY, iExtentMaxX, iExtentMaxY, iExtentProjection,
                                 iMaxX, iMaxY, iProjection));
        }
        else
        {
            contains = contains ||
                       (contains(iExtentMinX, iExtentMinY, iExtentMaxX, iExtentMaxY, iExtentProjection,
                                 iMaxX, iMinY, iProjection) ||
                        contains(iExtentMinX, iExtentMinY, iExtentMaxX, iExtentMaxY, iExtentProjection,
                                 iMinX, iMaxY, iProjection) ||
                        contains(iExtentMinX, iExtentMinY, iExtentMaxX, iExtentMaxY, iExtentProjection,
                                 iMaxX, iMaxY, iProjection));
        }

        return contains;
    }

    public static boolean contains(double iExtentMinX,
            double iExtentMinY,
            double iExtentMaxX,
            double iExtentMaxY,
            String iExtentProjection,
            double iX,
            double iY,
            String iProjection)
    {
        double x = iX;
        double y = iY;

        // Reprojection happens only when both codes are known and differ. If either code is null,
        // the raw numbers are compared.
        if( iExtentProjection != null && iProjection != null && iProjection.compareTo(iExtentProjection) != 0) {
            double[] coordinates = Coordinates.changeProjection(iX, iY, iProjection, iExtentProjection);
            x = coordinates[0];
            y = coordinates[1];
        }

        // Bounds are inclusive, so a point lying exactly on an edge counts as inside.
        return (x >= iExtentMinX && y >= iExtentMinY && x <= iExtentMaxX && y <= iExtentMaxY);
    }

    /**
     * Change projection of the extent's coordinates
     *
     * @param iProjection
     */
    public void changeProjection(final String iProjection)
    {

        try
        {
            // Only the min corner and the max corner are transformed, so the new bounds come from
            // those two points alone.
            if(iProjection != null && iProjection.compareTo(_projection) != 0)
            {
                ArrayList<Double> point = SrsConverter.transformPoint(_projection, iProjection, _minX, _minY);
                ArrayList<Double> point2 = SrsConverter.transformPoint(_projection, iProjection, _maxX, _maxY);

                _minX = point.get(0).doubleValue();
                _minY = point.get(1).doubleValue();

                _maxX = point2.get(0).doubleValue();
                _maxY = point2.get(1).doubleValue();

                _projection = iProjection;

                if (geometry != null)
                {
                    geometry.destroy();
                    geometry = null;
                }
            }

        }
        catch (Exception e) {e.printStackTrace();
        // The exception is logged rather than rethrown, so a caller cannot tell from the return
        // that the reprojection failed.
        if (e.getMessage() != null) Log.e("[Extent]", "Exception (changeProjection): " + e.getMessage());
        else Log.e("[Extent]", "Exception (changeProjection): " + "Unspecified error.");}

    }

    @Override
    public Extent clone() {

        // The copy gets the bounds and projection code but not the cached ring, which it rebuilds
        // on demand.
        if( _projection != null ) {
            return new Extent(this.getMinX(), this.getMinY(), this.getMaxX(), this.getMaxY(), this.getProjection().toString());
        }
        else {
            return new Extent(this.getMinX(), this.getMinY(), this.getMaxX(), this.getMaxY(), null );
        }
    }

    /**
     * Test whether this Extent contains given point
     *
     * @param iCoordinates : Point
     * @return contained
     */
    public boolean contains(Coordinates iCoordinates)
    {

        // The bounds test reads X and Y back from iCoordinates after changeProjection, so it
        // relies on that call converting the passed object itself.
        if( iCoordinates.getProjection().compareTo(getProjection()) != 0 )
            iCoordinates.changeProjection(getProjection());

        return (iCoordinates.getX() >= getMinX() && iCoordinates.getY() >= getMinY() && iCoordinates.getX() <= getMaxX() && iCoordinates.getY() <= getMaxY());
    }

    //-- metodo pubblico contains( double , double )
    public boolean contains(double iX, double iY)
    {
        // The point is taken to be in the extent's own projection, so no conversion happens.
        return contains(iX, iY, this.getProjection());
    }

    public boolean contains(double iMinX, double iMinY, double iMaxX, double iMaxY) {
        return contains(iMinX, iMinY, iMaxX, iMaxY, true);
    }

    public boolean contains(double iMinX, double iMinY, double iMaxX, double iMaxY, String iProjection, boolean iContainsAll)
    {
        boolean contains = false;

        contains = contains(iMinX, iMinY, iProjection);

        if(iContainsAll)
        {
            contains = contains &&
                       (contains(iMaxX, iMinY, iProjection) &&
                        contains(iMinX, iMaxY, iProjection) &&
                        contains(iMaxX, iMaxY, iProjection));
        }
        else
        {
            contains = contains ||
                       (contains(iMaxX, iMinY, iProjection) ||
                        contains(iMinX, iMaxY, iProjection) ||
                        contains(iMaxX, iMaxY, iProjection));
        }

        return contains;
    }

    public boolean contains(double iMinX, double iMinY, double iMaxX, double iMaxY, boolean iContainsAll) {
        return contains(iMinX, iMinY, iMaxX, iMaxY, getProjection(), iContainsAll);
    }

    public boolean contains(double iX, double iY, String iProjection) {

        double x = iX;
        double y = iY;

        // Unlike the static form, this calls compareTo on iProjection directly, so both codes must
        // be non-null.
        if( iProjection.compareTo(getProjection()) != 0) {
            double[] coordinates = Coordinates.changeProjection(iX, iY, iProjection, getProjection());

            x = coordinates[0];
            y = coordinates[1];
        }


        return (x >= getMinX() && y >= getMinY() && x <= getMaxX() && y <= getMaxY());
    }

    /**
     * Containment of a geometry is delegated to a Rectangle built from the min corner plus width
     * and height in the same projection.
     */
    public boolean contains(Geometry iGeometry) {return new Rectangle(_minX, _minY, (_maxX - _minX), (_maxY - _minY), _projection).contains(iGeometry);}

    public boolean contains(Extent iExtent) {

        return contains(iExtent, true);
    }

    /**
     * The corners of iExtent are tested in iExtent's projection, and each one is reprojected
     * separately by the point overload.
     */
    public boolean contains(Extent iExtent, boolean iContainsAll)
    {
        boolean contains = false;

        double x = iExtent.getMinX();
        double y = iExtent.getMinY();
        String projection = iExtent.getProjection();

        if(iContainsAll)
        {
            contains = contains(x, y, projection) &&
                       (contains(iExtent.getMaxX(), iExtent.getMinY(), iExtent.getProjection()) &&
                        contains(iExtent.getMinX(), iExtent.getMaxY(), iExtent.getProjection()) &&
                        contains(iExtent.getMaxX(), iExtent.getMaxY(), iExtent.getProjection()));
        }
        else
        {
            contains = contains(x, y, projection) ||
                       (contains(iExtent.getMaxX(), iExtent.getMinY(), iExtent.getProjection()) ||
                        contains(iExtent.getMinX(), iExtent.getMaxY(), iExtent.getProjection()) ||
                        contains(iExtent.getMaxX(), iExtent.getMaxY(), iExtent.getProjection()));
        }

        return contains;
    }

    public void destroy() {

        if(geometry != null) geometry.destroy();
        geometry = null;
        _projection = null;
    }

    /**
     * The center is the midpoint of each axis. getCenterArray returns the same two values without
     * a projection.
     */
    public Coordinates getCenter() {return new Coordinates((_maxX + _minX) / 2, (_maxY + _minY) / 2, _projection);}
    public double[] getCenterArray() {
        double [] center = new double[2];
        center[0] = (_maxX + _minX) / 2;
        center[1] = (_maxY + _minY) / 2;
        return center;
    }

    /**
     * Five points trace min,min to max,min to max,max to min,max and back to the start, which
     * closes the ring.
     */
    public LinearRing getGeometry() {

        if(geometry == null) {

            ArrayList<Geometry> geom = new ArrayList<Geometry>();
            geom.add(new Point(getMinX(), getMinY(), getProjection()));
            geom.add(new Point(getMaxX(), getMinY(), getProjection()));
            geom.add(new Point(getMaxX(), getMaxY(), getProjection()));
            geom.add(new Point(getMinX(), getMaxY(), getProjection()));
            geom.add(new Point(getMinX(), getMinY(), getProjection()));

            geometry = new LinearRing(geom, getProjection());

            geom.clear();
        }

        return geometry;
    }

    public double getHeight() {return _maxY - _minY;}
    public double getMinX() {return _minX;}
    public double getMinY() {return _minY;}
    public double getMaxX() {return _maxX;}
    public double getMaxY() {return _maxY;}
    public String getProjection() {return _projection;} 
    public double getWidth() {return _maxX - _minX;}

    //-- metodo pubblico intersects( double , double )
    public boolean intersects(double iX, double iY) {return contains(iX, iY);}

    public boolean intersects(double iX, double iY, String iProjection) {
        return contains(iX, iY, iProjection);
    }

    /**
     * An inclusive overlap test on raw numbers that ignores projection codes, so both extents must
     * share one. Example: x ranges 0..10 and 10..20 touch at 10 and count as intersecting.
     */
    public boolean intersects(Extent iExtent) {

        final double mx = getMinX();
        final double mX = getMaxX();
        final double my = getMinY();
        final double mY = getMaxY();

        final double nx = iExtent.getMinX();
        final double nX = iExtent.getMaxX();
        final double ny = iExtent.getMinY();
        final double nY = iExtent.getMaxY();

        return (mX >= nx && mx <= nX && mY >= ny && my <= nY);
    }

    /**
     * A point uses the reprojecting point test. Any other geometry intersects when its bounds lie
     * wholly inside or when its shape crosses the extent's outline ring.
     */
    public boolean intersects(Geometry iGeometry) {

        if(iGeometry instanceof Point) {

            final Point pt = (Point)iGeometry;
            return(contains(pt.getX(), pt.getY(), pt.getProjection()));
        }
        else return contains(iGeometry.getBounds()) || iGeometry.intersects(getGeometry());
    }

    /**
     * Each setter drops the cached ring so getGeometry() rebuilds it with the new bound.
     */
    public void setMinX(double iMinX) {

        _minX = iMinX;
        if (geometry != null) {

            geometry.destroy();
            geometry = null;
        }
    }

    public void setMinY(double iMinY) {

        _minY = iMinY;
        if (geometry != null) {

            geometry.destroy();
            geometry = null;
        }
    }

    public void setMaxX(double iMaxX) {

        _maxX = iMaxX;
        if (geometry != null) {

            geometry.destroy();
            geometry = null;
        }
    }

    public void setMaxY(double iMaxY) {

        _maxY = iMaxY;
        if (geometry != null) {

            geometry.destroy();
            geometry = null;
        }
    }

    /**
     * Unlike changeProjection, nothing is converted here: the numbers must already be expressed in
     * iProjection.
     */
    public void setValues(double minX, double minY, double maxX, double maxY, String iProjection)
    {
        _minX = minX;
        _minY = minY;
        _maxX = maxX;
        _maxY = maxY;
        _projection = iProjection;

        if( geometry != null ) {
            geometry.destroy();
            geometry = null;
        }
    }

    public String toString() {
        return "Extent: (" + _minX + ", " + _minY + ", " + _maxX + ", " + _maxY + ") " + _projection;
    }
}
