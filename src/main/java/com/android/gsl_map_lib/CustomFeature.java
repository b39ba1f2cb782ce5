/*
 * A Feature that skips drawing itself when the map is zoomed out past a per-feature maximum scale.
 * One limit applies while the Google Maps view is visible and another applies otherwise. Both draw
 * overloads run the same scale check before handing off to Feature's drawing, and they clear the
 * drawn flag when they skip. setDrawBorder keeps a border request only for line, ring and polygon
 * geometries.
 */
package com.android.gsl_map_lib;

import android.graphics.Canvas;
import android.graphics.Matrix;

import com.android.gsl_map_lib.geometry.LinearRing;
import com.android.gsl_map_lib.geometry.MultiPolygon;
import com.android.gsl_map_lib.geometry.Polygon;

public class CustomFeature extends Feature {

    /**
     * Only this constructor sets the two scale limits. The others leave them null, which turns the
     * scale check off, so the feature draws through Feature as usual.
     */
    public CustomFeature(final String iName, Geometry iGeometry, NameValueList iAttributes,
            Double iGoogleMapDisplayMaxScale, Double iNormalMapDisplayMaxScale)
    {
        super(iName, iGeometry, iAttributes);

        mGoogleMapDisplayMaxScale = iGoogleMapDisplayMaxScale;
        mNormalMapDisplayMaxScale = iNormalMapDisplayMaxScale;
    }

    public CustomFeature(final Geometry iGeometry)
    {
        super(iGeometry);
    }

    public CustomFeature(final Geometry iGeometry, final NameValueList iAttributes)
    {
        super(iGeometry, iAttributes);
    }

    public CustomFeature(final String iName, final Geometry iGeometry)
    {
        super(iName, iGeometry);
    }
    
    public CustomFeature(final String iName, final Geometry iGeometry, final NameValueList iAttributes)
    {
        super(iName, iGeometry, iAttributes);
    }

    /**
     * Null means no limit. The feature is hidden when the limit is strictly below
     * map.getMapScale(): a limit of 5000 hides it at scale 5001 but still draws it at scale 5000.
     */
    public Double mGoogleMapDisplayMaxScale = null;
    public Double mNormalMapDisplayMaxScale = null;

    @Override
    public void draw(Canvas iCanvas, Extent iExtent, int iScreenWidth, int iScreenHeight,
            Extent iLayerExtent, boolean iClipToLayerExtent) {

        // Without a layer or a map there is no scale to compare, so the check is skipped and the
        // feature draws normally.
        if( _layer != null  &&  _layer.getMap() != null ) {
            Map map = _layer.getMap();
            if( map.googleMapsViewVisible() ) {
                if( mGoogleMapDisplayMaxScale != null  &&  mGoogleMapDisplayMaxScale < map.getMapScale() ) {
                    // Setting drawn to false records that nothing was painted for this pass,
                    // because the early return bypasses Feature's drawing.
                    this.drawn = false;
                    return;
                }
            }
            else {
                if( mNormalMapDisplayMaxScale != null  &&  mNormalMapDisplayMaxScale < map.getMapScale() ) {
                    this.drawn = false;
                    return;
                }
            }
        }

        super.draw(iCanvas, iExtent, iScreenWidth, iScreenHeight, iLayerExtent, iClipToLayerExtent);
    }

    /**
     * Same scale gating as the screen-size overload, here for drawing through a transformation
     * matrix, so the two blocks must be kept in step.
     */
    @Override
    public void draw(Canvas iCanvas, Extent iExtent, Matrix iTransformation,
            Extent iLayerExtent, boolean iClipToLayerExtent) {

        if( _layer != null  &&  _layer.getMap() != null ) {
            Map map = _layer.getMap();
            if( map.googleMapsViewVisible() ) {
                if( mGoogleMapDisplayMaxScale != null  &&  mGoogleMapDisplayMaxScale < map.getMapScale() ) {
                    this.drawn = false;
                    return;
                }
            }
            else {
                if( mNormalMapDisplayMaxScale != null  &&  mNormalMapDisplayMaxScale < map.getMapScale() ) {
                    this.drawn = false;
                    return;
                }
            }
        }

        super.draw(iCanvas, iExtent, iTransformation, iLayerExtent, iClipToLayerExtent);
    }

	/**
	 * A true request becomes false for any other geometry, such as a point. A false request never
	 * reads _geometry, because the && short-circuits.
	 */
	@Override
    public void setDrawBorder(boolean iDrawBorder) {
    	
    	//-- Only for LineString, LinearRing, Polygon or MultiPolygon
    	iDrawBorder = iDrawBorder && ( _geometry.isLineType() || 
                                       _geometry instanceof LinearRing || 
                                       _geometry instanceof Polygon || 
                                       _geometry instanceof MultiPolygon );
    	
    	this._drawBorder = iDrawBorder;
    }
}
