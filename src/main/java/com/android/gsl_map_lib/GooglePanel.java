package com.android.gsl_map_lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import app.util.StringUtils;

import com.android.gsl_map_lib.google_lib.GSLMapView;
import com.android.gsl_map_lib.layer.Google;
import com.android.gsl_map_lib.layer.WMS;
import com.android.gsl_map_lib.overlaypanel.VectorOverlayPanel;
import com.google.android.gms.maps.model.LatLng;

public class GooglePanel extends RelativeLayout {

    public GSLMapView _googleMapObject;
    public VectorOverlayPanel _overlayPanel = null;
    public Google _googleLayer = null;
    public Map _map = null;
    public ImageViewPanel _screenCaptureView = null;

    public GooglePanel(Context context) {
        this(context, null);
    }

    public GooglePanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GooglePanel(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public GooglePanel(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * GooglePanel constructor.
     *
     * @param map the map where Google maps will be shown
     */
    public GooglePanel(Map map) {
        super(map.getContext());
        init(map);
    }

    /**
     * GooglePanel constructor. Creates a GooglePanel object and sets the Google layer that will show Google Maps to the given one.
     *
     * @param map    the map where Google maps will be shown
     * @param layer google layer show
     */
    public GooglePanel(Map map, Google layer) {
        super(map.getContext());
        _googleLayer = layer;
        init(map);
    }

    /**
     * Method to destroy a <code>GooglePanel</code> object, deleting all its elements.
     */
    public void destroy() {
        // _overlayPanel is used without a null check, so destroy() must not be called twice; after
        // the first call the fields are null.
        _overlayPanel.destroy();

        _overlayPanel = null;
        _googleLayer = null;
        _map = null;

        if(_screenCaptureView != null){
            _screenCaptureView.destroy();
        }
        _screenCaptureView = null;

    }

    /**
     * Method to disable drawing in GooglePanel
     */
    public void disableDrawing() {
        if (_overlayPanel != null) {
            _overlayPanel.disableDrawing();
            _overlayPanel.invalidate();
        }
    }

    /**
     * Method to enable drawing in GooglePanel
     */
    public void enableDrawing() {
        if (_overlayPanel != null) {
            _overlayPanel.enableDrawing();
            _overlayPanel.invalidate();
        }
    }

    /**
     * Method to get Google map center.
     *
     * @return LatLng with center coordinates, or null if there is no Google layer.
     */
    public LatLng getCenter() {

        if (getGoogleLayer() != null) {
            return getGoogleLayer().getCenter();
        }

        return null;
    }

    /**
     * Returns the Google layer which show Google maps.
     *
     * @return layer of Google
     */
    public Google getGoogleLayer() {
        return _googleLayer;
    }

    /**
     * Obtain the current configured projection in Google layer.
     *
     * @return projection of the Google layer.
     */
    public String getGoogleLayerProjection() {
        // Throws NullPointerException when no Google layer is set, unlike the getters that return
        // -1 or null.
        return getGoogleLayer().getProjection();
    }

    /**
     * Returns the Google map object.
     *
     * @return map object of Google
     */
    public GSLMapView getGoogleMapObject() {
        // An explicitly set map object takes precedence; otherwise the view is taken from the
        // Google layer, and null is returned when neither exists.
        if (_googleMapObject != null) {
            return _googleMapObject;
        }

        if (_googleLayer != null) {
            return _googleLayer.getGoogleMapObject();
        }

        return null;
    }

    /**
     * Method to get Google zoom level corresponding to the indicated resolution.
     *
     * @param resolution resolution to transform.
     * @return Zoom number, or -1 if not found.
     */
    public int getGoogleZoomForResolution(double resolution) {

        if (getGoogleLayer() != null) {
            return getGoogleLayer().getGoogleZoomForResolution(resolution);
        }

        return -1;
    }

    /**
     * Method to obtain the maximum zoom level available.
     *
     * @return max zoom level or -1 if not valid
     */
    public int getMaxZoomLevelAvailable() {

        if (getGoogleLayer() != null) {
            return getGoogleLayer().getMaxZoomLevelAvailable();
        }
        return -1;
    }

    public VectorOverlayPanel getOverlayPanel() {
        return _overlayPanel;
    }

    /**
     * Method to get resolution index from Google zoom level indicated.
     *
     * @param zoom zoom level from which obtain resolution index.
     * @return resolution index or -1 if not found.
     */
    public int getResolutionIndexForGoogleZoom(int zoom) {

        if (getGoogleLayer() != null) {
            return getGoogleLayer().getResolutionIndexForGoogleZoom(zoom);
        }

        return -1;
    }

    public ImageViewPanel getScreenCaptureView(){
        return _screenCaptureView;
    }

    /**
     * Method to get current Google map zoom level in use.
     *
     * @return current zoom level if valid. Otherwise, -1 will be returned.
     */
    public int getZoom() {

        if (getGoogleLayer() != null) {
            return getGoogleLayer().getZoom();
        }

        return -1;
    }

    /**
     * Obtain a valid map zoom for the given resolution provided.
     *
     * @param resolution resolution to transform.
     * @return Zoom number, or -1 if not found.
     */
    public int getZoomForResolution(double resolution) {

        if (getGoogleLayer() != null) {
            return getGoogleLayer().getZoomForResolution(resolution);
        }

        return -1;
    }

    public void init(Map map) {

        setId(R.id.map_google_maps_view);

        _map = map;

        _overlayPanel = new VectorOverlayPanel(map.getContext());
        _overlayPanel.setConsumeTouchEvent(true);
        _overlayPanel.setTriggerMapClick(true);

        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParams.leftMargin = 0;
        layoutParams.topMargin = 0;
        _overlayPanel.setLayoutParams(layoutParams);
        _overlayPanel.setMap(map);

        addView(_overlayPanel);

        ActionListener listener = new ActionListener() {

            @Override
            public boolean actionPerformed(Event event) {

                // The listener is registered only for "mapviewresized", and the event object is
                // expected to be RelativeLayout.LayoutParams for the Google view. Returning false
                // leaves the event unconsumed.
                if (event.getType().compareTo("mapviewresized") == 0) {
                    _map.getGoogleView().setLayoutParams((LayoutParams) event.getObject());
                }
                return false;
            }
        };

        _map.getEvents().register(listener, "mapviewresized");

        // Software layering is applied only when the map asks for hardware acceleration to be
        // disabled.
        if (_map.getDisableHardwareAcceleration()) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

    }

    /**
     * Check if drawing is disabled in GooglePanel object.
     *
     * @return true if drawing is disabled, false otherwise.
     */
    public boolean isDrawingDisabled() {

        if (_overlayPanel != null) {
            return _overlayPanel.isDrawingDisabled();
        } else {
            return false;
        }

    }

    /**
     * Notify the Google map object whether it must be redrawn.
     *
     * @param redraw passed to the map object; if true, a redrawn event is also triggered.
     */
    public void notifyRedraw(boolean redraw) {
        if (getGoogleMapObject() != null) {
            getGoogleMapObject().notifyRedraw(redraw);

            if (redraw) {
                StringUtils.triggerEvent("viewpanelredrawn", this._map.getEvents());
            }
        }

    }

    /**
     * Method to force redraw of a Layer. If valid Google layer is found, it will be refreshed.
     */
    public void redraw() {
        if (_googleLayer != null) {
            _googleLayer.refresh();
        }
    }

    /**
     * Method to refresh overlayPanel.
     */
    public void redrawOverlay() {
        if (_overlayPanel != null) {
            _overlayPanel.refreshPanel();
        }
    }

    /**
     * Has no effect.
     *
     * @param x operation x coordinate
     * @param y operation y coordinate
     */
    public void redrawOverlay(double x, double y) {
    }

    public void redrawOverlay(int w, int h, float angle) {}

    /**
     * Method to set new Google map center.
     *
     * @param latLng LatLng element with coordinates of new center
     */
    public void setCenter(LatLng latLng) {

        if (getGoogleLayer() != null) {
            getGoogleLayer().setCenter(latLng);
        }
    }

    /**
     * Method to establish a new Google layer for GooglePanel object.
     *
     * @param layer Google layer to set
     */
    public void setGoogleLayer(Google layer) {

        boolean mustInsert = true;

        // The current map view is removed only when the new layer brings a different view; if both
        // layers share the same GSLMapView it is kept in place and not added twice.
        if(_googleLayer != null && getGoogleMapObject() != null){
            if(getGoogleMapObject() == layer.getGoogleMapObject()){
                mustInsert = false;
            }else{
                removeView(getGoogleMapObject());
            }

        }

        this._googleLayer = layer;
        // The map object is stored before it is added, so getGoogleMapObject() returns the new
        // layer's view from here on instead of the old one.
        setGoogleMapObject(layer.getGoogleMapObject());
        if (mustInsert) {
            addView(_googleLayer.getGoogleMapObject());
        }

        // The overlay panel is raised again after the map view is added so it stays drawn above
        // the Google map and keeps receiving touches.
        _overlayPanel.bringToFront();

        StringUtils.triggerEvent("addoverlayedelement", this._map.getEvents());

        // The screen capture view is created once, on the first call, taking the margins this
        // panel has at that moment. Later calls only raise it above the map view that was just
        // added. It starts INVISIBLE, so it never covers the map until it is shown.
        if(_screenCaptureView == null) {

            _screenCaptureView = new ImageViewPanel(getContext());
            LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            // getLayoutParams() must already be RelativeLayout.LayoutParams here; if the panel has
            // not been attached to a parent yet, this cast or dereference fails.
            layoutParams.leftMargin = ((LayoutParams) getLayoutParams()).leftMargin;
            layoutParams.topMargin = ((LayoutParams) getLayoutParams()).topMargin;
            _screenCaptureView.setLayoutParams(layoutParams);
            _screenCaptureView.setViewDisplacement(layoutParams.leftMargin, 0);
            _screenCaptureView.setIgnoreMapSizeChanges(true);
            _screenCaptureView.setMap(_map);
            addView(_screenCaptureView);

            _screenCaptureView.setVisibility(View.INVISIBLE);
            _screenCaptureView.setFocusable(true);

        }else{
            _screenCaptureView.bringToFront();
        }
        _screenCaptureView.invalidate();


    }

    /**
     * Method to change Google layer projection.
     *
     * @param projection new projection code.
     */
    public void setGoogleLayerProjection(String projection) {
        getGoogleLayer().changeProjection(projection);
    }

    /**
     * Set a new Google object map to GooglePanel object.
     *
     * @param mapObject new Google object map to set.
     */
    public void setGoogleMapObject(GSLMapView mapObject) {
        this._googleMapObject = mapObject;
    }

    /**
     * Establishes visibility of the GooglePanel configuring or releasing the needed resources.
     *
     * @param visibility what states :View.INVISIBLE & View.GONE or visible (View.VISIBLE states).
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        // The loading flag is raised only when no load was already in progress, and lowered only
        // in that case. A caller that owns an ongoing load keeps its flag untouched.
        boolean mapLoading = _map.isMapLoading();
        if (visibility == View.VISIBLE) {

            if (!mapLoading) {
                this._map.setMapLoading(true);
            }

            // Showing the Google panel hides the regular map panel. Every visible WMS or WMSC base
            // layer has its requests stopped, a "layerloaded" event fired so listeners stop
            // waiting, and is then hidden. A failure on one layer is logged and the loop continues
            // with the next.
            this._map.getPanel().setVisibility(View.INVISIBLE);
            int lCount = this._map.getNumLayers();
            int index;
            for (index = 0; index < lCount; index++) {
                try {
                    if (this._map.getLayers().get(index).getVisibility() && (((this._map.getLayers().get(index).getType().compareTo("WMS") == 0) || (this._map.getLayers().get(index).getType().compareTo("WMSC") == 0)) && this._map.getLayers().get(index).getIsBaseLayer())) {
                        ((WMS) this._map.getLayers().get(index)).stopRequests();
                        _map.getLayers().get(index).getEvents().trigger(new Event("layerloaded"));
                        this._map.getLayers().get(index).setVisibility(false, false);
                    }
                } catch (Exception e) {
                    StringUtils.logException(e, StringUtils.newMessage("Exception (setVisibility): "), "[GooglePanel]");
                }
            }

            // _googleLayer is dereferenced without a null check, so a layer must have been set
            // with setGoogleLayer before the panel is made visible.
            _googleLayer.setVisibility(true);
            _map.changeMapPropertiesForGoogle();

            if (_overlayPanel != null) {
                _overlayPanel.setVisibility(visibility);
            }

            enableDrawing();

            if (!mapLoading) {
                this._map.setMapLoading(false);
            }

            requestLayout();
        } else {

            if (!mapLoading) {
                this._map.setMapLoading(true);
            }

            disableDrawing();


            // Hiding reverses the visible branch: hidden WMS or WMSC base layers are shown again,
            // the map panel returns, and map properties are restored only if the Google layer was
            // still visible.
            int lCount = this._map.getNumLayers();
            for(int index = 0; index < lCount;index++){
                try{
                    if(!this._map.getLayers().get(index).getVisibility() && (((this._map.getLayers().get(index).getType().compareTo("WMS")==0)||(this._map.getLayers().get(index).getType().compareTo("WMSC")==0)) && this._map.getLayers().get(index).getIsBaseLayer())){
                        this._map.getLayers().get(index).setVisibility(true, false);
                    }
                }catch (Exception e) {
                    StringUtils.logException(e, StringUtils.newMessage("Exception (setVisibility): "), "[GooglePanel]");
                }
            }

            this._map.getPanel().setVisibility(View.VISIBLE);

            if (_overlayPanel != null) {
                _overlayPanel.setVisibility(visibility);
            }

            if (_googleLayer != null && _googleLayer.getVisibility()) {
                _googleLayer.setVisibility(false);
                _map.restoreMapPropertiesFromGoogle();
            }

            if (!mapLoading) {
                this._map.setMapLoading(false);
            }
        }

    }

    /**
     * Sets new zoom level in Google layer.
     *
     * @param zoom new zoom level to set
     */
    public void setZoom(int zoom) {

        if (getGoogleLayer() != null) {
            getGoogleLayer().setZoom(zoom);
        }
    }


}
