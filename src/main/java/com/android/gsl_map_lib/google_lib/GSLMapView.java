/*
 * Wraps the Google Maps view so callers can move the camera, switch map types and toggle map
 * features through one object, while keeping a cached copy of the visible bounds and a link to a
 * vector overlay panel. Every call that touches the GoogleMap first checks both the ready flag and
 * mMap. Until setGoogleMap and setMapReady(true) have both been called, these calls do nothing and
 * the getters return null or 0. Each camera move uses moveCamera, which applies at once, and is
 * followed by updateBounds so _googleBounds matches the new view.
 */
package com.android.gsl_map_lib.google_lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;

import com.android.gsl_map_lib.overlaypanel.VectorOverlayPanel;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class GSLMapView extends MapView {

    public boolean isMapReady() {
		return mapReady;
	}

	public void setMapReady(boolean mapReady) {
		this.mapReady = mapReady;
	}

    /**
     * When the map is dragging, scroll it.
     * @param dx Horizontal scroll in screen pixels
     * @param dy Vertical scroll in screen pixels
     */
	public void scrollViewBy(float dx, float dy) {
        // The scroll is in screen pixels, not degrees, so the same dx moves the view the same
        // on-screen distance at any zoom level; bounds are refreshed because the visible region
        // changed.
        if(isMapReady() && this.mMap!=null){
            mMap.moveCamera(CameraUpdateFactory.scrollBy(dx, dy));
            updateBounds();
        }
    }

    /**
     * Enables or disables the display of 3D buildings on the map.
     * @param b
     */
    public void setBuildingsEnabled(boolean b){
        if(isMapReady() && this.mMap!=null){
            mMap.setBuildingsEnabled(b);
        }
    }

    /**
     * Set map center.
     * @param center
     */
    public void setCenter(LatLng center) {
        if (isMapReady() && this.mMap != null){
            mMap.moveCamera(CameraUpdateFactory.newLatLng(center));
            updateBounds();
        }
    }

    /**
     * Enables or disables the display of indoor content on the map.
     * @param b
     */
    public void setIndoorEnabled(boolean b){
        if(isMapReady() && this.mMap!=null){
            mMap.setIndoorEnabled(b);
        }
    }

    /**
     * Sets the map zoom
     * @param z
     */
    public void setZoom(int z) {
        if (isMapReady() && this.mMap != null) {
            // The int is widened to float, so only whole zoom levels can be set here, while zoomBy
            // can leave the camera at a fractional level.
            mMap.moveCamera(CameraUpdateFactory.zoomTo((float)z));
            updateBounds();
        }
    }

    /**
     * Stops any camera animation in progress
     */
    public void stopAnimation(){
        if(isMapReady() && this.mMap!=null){
            mMap.stopAnimation();
        }
    }

    /**
     * Zooms by an amount around a focus point.
     * @param amount Float - Amount of zoom desired.
     * @param focusPoint Point - Screen point to keep fixed while zooming
     */
    public void zoomBy(float amount, Point focusPoint) {
    	if(isMapReady() && this.mMap!=null){    		
    		// The focus point keeps its screen position while the zoom changes; a negative amount
    		// zooms out.
    		mMap.moveCamera(CameraUpdateFactory.zoomBy(amount, focusPoint));
    		updateBounds();
    	}
    }

	/**
	 * Stays null until the first camera move made through this class; gestures and calls made
	 * directly on mMap do not refresh it here.
	 */
	public LatLngBounds _googleBounds = null;
    public GoogleMap mMap;
    /**
     * This flag is set separately from mMap, so a map can be attached and still be ignored until
     * the flag is true.
     */
    public boolean mapReady = false;
    public int mDefaultMapType = GoogleMap.MAP_TYPE_NORMAL;
    
    public VectorOverlayPanel _overlayPanel = null;
    public boolean triggerRedrawEvent = false;
    
    public GSLMapView(Context context) {
        super(context);
    }
    public GSLMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public GSLMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    public GSLMapView(Context context, GoogleMapOptions options) {
        super(context, options);
    }
    private void updateBounds(){
        if(isMapReady() && this.mMap!=null){
            // Reads the projection of the current camera, so it must run after moveCamera to
            // capture the new region.
            LatLngBounds bounds = mMap.getProjection().getVisibleRegion().latLngBounds;
            _googleBounds = bounds;
        }
    }
    
    public void destroy()
    {
       	_overlayPanel = null;
    }
    
    public void dispatchDraw(Canvas canvas)
    {
	    // Children are drawn first, and only then is a pending redraw request cleared, so a raised
	    // flag lasts until one full frame has been drawn.
	    super.dispatchDraw(canvas);
	    if(triggerRedrawEvent)
			notifyRedraw(false);
    }
    
    public LatLngBounds getGoogleBounds() {
    	return _googleBounds;
    }

    /**
     * Getter GoogleMap
     * @return GoogleMap
     */
    public GoogleMap getGoogleMap() {
        return mMap;
    }
    
    /**
     * Return map center
     * @return
     */
    public LatLng getMapCenter() {
    	// Returns null when the map is not ready; setCenter is guarded the same way, so updateView
    	// passes that null through without effect.
    	if (isMapReady() && this.mMap != null)
    		return mMap.getCameraPosition().target;
        return null;
    }

    /**
     * Returns the maximum zoom level of the current view
     * @return int
     */
    public int getMaxZoomLevel() {
    	if(isMapReady() && this.mMap!=null)
            return (int)mMap.getMaxZoomLevel();
        return 0;
    }

    /**
     * Returns the zoom level
     * @return
     */
    public int getZoom() {
    	// Zoom is truncated, not rounded: a camera at 14.7 reports 14. The 0 returned when the map
    	// is not ready looks the same as zoom level 0.
    	if(isMapReady() && this.mMap!=null)
            return (int)mMap.getCameraPosition().zoom;
        return 0;
    }

 // =========================================================================
    // Overlay Methods
    // =========================================================================
    
    /**
     * Creates a notification to redraw the overlay.
     *
     */
    public void notifyRedraw(boolean state)
    {
    	triggerRedrawEvent = state;
    }
    
    /**
     * Redraw overlay.
     */
    public void redrawOverlay(int sX, int sY, float d)
    {
    	// Empty
    }
    
    /**
     * Redraw overlay.
     */
    public void redrawOverlay(double x_, double y_)
    {
    	// Empty
    }
    
    /**
     * Redraw entire overlay
     */
    public void redrawOverlay()
    {
    	// Delegates the full refresh to the panel; with no panel attached, or after destroy, this
    	// does nothing.
    	if(_overlayPanel != null)
    		_overlayPanel.refreshPanel();
    }
    
    public void setDefaultMapType(int b){
        // Any value outside the five GoogleMap type constants falls back to MAP_TYPE_NORMAL, so
        // passing 99 stores MAP_TYPE_NORMAL as the type that the setX(false) switches restore.
        if(b == GoogleMap.MAP_TYPE_NORMAL
                || b == GoogleMap.MAP_TYPE_NONE
                || b == GoogleMap.MAP_TYPE_HYBRID
                || b == GoogleMap.MAP_TYPE_SATELLITE
                || b == GoogleMap.MAP_TYPE_TERRAIN
                ){
            mDefaultMapType = b;
        }
        else {
            mDefaultMapType = GoogleMap.MAP_TYPE_NORMAL;
        }
    }
    public void setGoogleMap(GoogleMap mMap) {
        this.mMap = mMap;
    }

    /**
     * Switches the map to hybrid type, or back to the default map type when flag is false.
     */
    public void setHybrid(boolean flag) {
        if (isMapReady() && this.mMap != null)
        {
            // False does not restore the previous type but mDefaultMapType, so setSatellite(true)
            // followed by setHybrid(false) leaves the default type, not satellite.
            mMap.setMapType(flag ? GoogleMap.MAP_TYPE_HYBRID : mDefaultMapType);
        }
    }

    /**
     * Switches the map to no base tiles, or back to the default map type when flag is false.
     */
    public void setNone(boolean flag) {
        if (isMapReady() && this.mMap != null)
        {
            mMap.setMapType(flag ? GoogleMap.MAP_TYPE_NONE : mDefaultMapType);
        }
    }

    /**
     * Switches the map to normal type, or back to the default map type when flag is false.
     */
    public void setNormal(boolean flag) {
        if (isMapReady() && this.mMap != null)
        {
            mMap.setMapType(flag ? GoogleMap.MAP_TYPE_NORMAL : mDefaultMapType);
        }
    }

    /**
     * Switches the map to satellite type, or back to the default map type when flag is false.
     */
    public void setSatellite(boolean flag) {
        if (isMapReady() && this.mMap != null)
        {
            mMap.setMapType(flag ? GoogleMap.MAP_TYPE_SATELLITE : mDefaultMapType);
        }
    }

    /**
     * Street View is not supported; this method does nothing.
     */
    public void setStreetView(boolean flag) {
    }

    /**
     * Switches the map to terrain type, or back to the default map type when flag is false.
     */
    public void setTerrain(boolean flag){
        if (isMapReady() && this.mMap != null)
        {
            mMap.setMapType(flag ? GoogleMap.MAP_TYPE_TERRAIN : mDefaultMapType);
        }
    }
    
    /**
     * Traffic overlay is not supported; this method does nothing.
     * @param b
     */
    public void setTraffic(boolean b){
        isMapReady();
    }

    /**
     * Public method to set the overlay panel of the overlay
     * @param overlayPanel
     */
    public void setOverlayPanel(VectorOverlayPanel overlayPanel)
    {
    	_overlayPanel = overlayPanel;
    }
    public void updateView(){
        // Re-applies the current center only to refresh the cached bounds; when the map is not
        // ready both calls do nothing and only the panel reset takes effect.
        setCenter(getMapCenter());
        if (_overlayPanel != null)
        {
            _overlayPanel.resetPanel();
        }
    }
}
