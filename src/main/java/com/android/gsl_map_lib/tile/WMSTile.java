package com.android.gsl_map_lib.tile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;

import app.util.StringUtils;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.GraphicObject;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.Pixel;
import com.android.gsl_map_lib.RequesterThread;
import com.android.gsl_map_lib.Tile;
import com.android.gsl_map_lib.layer.WMS;
import com.android.gsl_map_lib.layer.WMSC;
import com.android.gsl_map_lib.requesterthread.HTTPRequesterThread;
import com.android.gsl_map_lib.requesterthread.TileProviderRequesterThread;

/**
 * Class representing a WMS tile
 */
public class WMSTile extends Tile{
    //************************************************************
    // Attributes
    //************************************************************
    /**
     * Tile graphic object
     */
    public GraphicObject _graphicObject = null;
    /**
     * Request thread
     */
    public RequesterThread _thread;
    /**
     * Last request calculated
     */
    public String _lastRequest = null;
    /**
     * Flag to store whether this tile is displaying or not the default tile 
     * image (current layer's default image)
     */
    public boolean _isDefaultTileImageLoaded = false;
    /**
     * Listener for request timeouts
     */
    public ActionListener _listener = null;

    //************************************************************
    // Constructor methods
    //************************************************************
    /**
     * Tile constructor
     *
     * @param rowIndex row index
     * @param colIndex column index
     * @param pix display pixel
     * @param layer the layer object
     */
    public WMSTile(int rowIndex, int colIndex, Pixel pix, WMS layer) {
        // Every constructor calls init() after super(), so the timeout listener is only created
        // once the base class has set the layer.
        super(rowIndex, colIndex, pix, layer);
        init();
    }

    /**
     * Tile constructor
     *
     * @param pix display pixel
     * @param layer the layer object
     */
    public WMSTile(Pixel pix, WMS layer) {
        super(pix, layer);
        init();
    }

    /**
     * Tile constructor
     *
     * @param currentLayer layer
     */
    public WMSTile(Layer currentLayer) {
        super((WMS)currentLayer);
        init();
    }

    /**
     * Tile constructor
     * @param rowIndex row index
     * @param colIndex column index
     * @param layer layer
     */
    public WMSTile (int rowIndex, int colIndex, WMS layer) {
        super(rowIndex, colIndex, layer);
        init();
    }

    //************************************************************
    // Private methods
    //************************************************************

    /**
     * Item initialization. Listener for timeouts
     *
     */
    private void init() {
        // The timeout listener is registered only when the layer has a map and shows a default
        // tile on loading failure; destroyTile() checks the same condition before it unregisters.
        if (this.getLayer()!=null && this.getLayer().getMap()!=null &&
                this.getLayer().getShowDefaultTileOnLoadingFail()) {
            _listener = new ActionListener() {
                @Override
                public boolean actionPerformed(Event event) {
                    //Handle a timeout of the running request
                    if (event.getType().compareTo("timeout")==0) {
                        // The timeout is broadcast on the map's event bus to every tile, so each
                        // tile acts only while its own request thread is still running and not
                        // done.
                        if (_thread!=null && _thread.isAlive() && !_thread.isDone()) {
                            //Set default tile image
                            if (((WMS)_layer).getDefaultTileImage()!=null) {
                                _isDefaultTileImageLoaded = true;
                                try {
                                    // Events are not raised here because the timeout branch raises
                                    // its own error events just after this.
                                    setGraphicObject(((WMS)_layer).getDefaultTileImage(),
                                            false);
                                } catch (OutOfMemoryError e) {
                                    e.printStackTrace();
                                }
                            }
                            //Stop the running request
                            stopRequest();
                            if (_layer!=null && _layer.getMap()!=null) {
                                StringUtils.triggerEvent("tilerequestederror", _layer.getMap().getEvents());
                                StringUtils.triggerEvent("tileloadingerror", _layer.getMap().getEvents());
                            }
                        }
                    }
                    // Returning false lets the timeout event reach the other registered tiles too.
                    return false;
                }
            };
            this.getLayer().getMap().getEvents().register(_listener, "timeout");
        }
    }

    //************************************************************
    // Public methods
    //************************************************************

    /**
     * Set tile status when loading error.
     * Called from actionPerformed on a 'loadingerror' event
     *
     * @param event the loading error event
     */
    public void _onLoadingError(final Event event) {
        // The layer error event is raised only when the failed request is the one this tile last
        // issued, so errors from stale requests are not reported as this tile's failure.
        if (_lastRequest!=null && _lastRequest.compareTo((String)event.getObject())==0) {
            _layer.getEvents().trigger(new Event("loadingerror", this));
            if (_layer!=null && _layer.getMap()!=null)
                StringUtils.triggerEvent("tileloadingerror", _layer.getMap().getEvents());
        }

        //Use default image if there is one
        if (((WMS)_layer).getDefaultTileImage()!=null){
            this._isDefaultTileImageLoaded = true;
            this.setGraphicObject(((WMS)_layer).getDefaultTileImage(), false);
            if (_layer!=null && _layer.getMap()!=null)
                StringUtils.triggerEvent("tileloaded", _layer.getMap().getEvents());
        }
    }

    /**
     * Set tile status when loading success.
     * Called from actionPerformed on a 'loadingsuccess' event
     * @param event the loading success event
     */
    public void _onLoadingSuccess(final Event event) {
        // A successful response without an image falls back to the layer's default image, if there
        // is one; otherwise the current graphic is left unchanged.
        if (((RequesterThread)event.getObject()).getImg()!=null){
            this._isDefaultTileImageLoaded = false;
            this.setGraphicObject(((RequesterThread)event.getObject()).getImg());
        } else if (((WMS)_layer).getDefaultTileImage()!=null){
            this._isDefaultTileImageLoaded = true;
            this.setGraphicObject(((WMS)_layer).getDefaultTileImage());
        }

        if (_layer!=null && _layer.getMap()!=null)
            StringUtils.triggerEvent("tileloaded", _layer.getMap().getEvents());
    }

    /**
     * Handles events thrown by the requester thread
     *
     * @param event thrown event
     */
    @Override
    public boolean actionPerformed(final Event event) {
        // Any other event type is ignored.
        if (event.getType().compareTo("loadingerror")==0) {
            this._onLoadingError(event);
        } else if (event.getType().compareTo("loadingsuccess")==0) {
            this._onLoadingSuccess(event);
        }
        return false;
    }

    /* (non-Javadoc)
     * @see com.android.gsl_map_lib.Tile#clear()
     */
    @Override
    public void clear() {
        super.clear();
        // The request is stopped before the image is cleared so that a late response cannot set a
        // graphic again on a cleared tile.
        this.stopRequest();

        if (_graphicObject!=null && _graphicObject.getGraphic()!=null){
            // The argument is false while the layer's shared default image is shown, so that
            // shared bitmap is not released by one tile.
            _graphicObject.clear(!this._isDefaultTileImageLoaded);
        }
    }

    /* (non-Javadoc)
     * @see com.android.gsl_map_lib.Tile#destroyTile()
     */
    @Override
    public void destroyTile() {
        super.destroyTile();
        this.stopRequest();

        if (this.getGraphicObject()!=null)
            this.getGraphicObject().clear();

        if (this.getLayer()!=null &&
                this.getLayer().getMap()!=null &&
                this.getLayer().getShowDefaultTileOnLoadingFail()){
            // This mirrors the registration condition in init(), so it unregisters only a listener
            // that was actually registered.
            this.getLayer().getMap().getEvents().unregister(_listener, "timeout");
        }
    }
    
    /**
     * Draws the tile
     *
     * @param g graphics
     * @param width map width
     * @param height map height
     */
    @Override
    public void draw(Canvas g, int width, int height) {
        super.draw(g, width, height);
        GraphicObject go = this.getGraphicObject();

        if (go==null)
            return;

        //Draw tile
        go.draw(g, _dispX, _dispY);
    }

    /**
     * Returns the tile graphic object
     *
     * @return tile graphic object
     */
    public GraphicObject getGraphicObject() {
        return _graphicObject;
    }

    /**
     * Returns the request to perform
     *
     * @return the string request
     */
    public String getRequest() {
        return ((WMS)this.getLayer()).getRequest(this.getWidth(), this.getHeight(),
                this.getExtent());
    }

    /**
     * Returns the request to perform
     *
     * @param ext the extent for which the WMS request is generated
     * @param width the requested image width
     * @param height the requested image height
     * 
     * @return the string request
     */
    public String getRequest(Extent ext, int width, int height) {
    	return ((WMS)this.getLayer()).getRequest(width, height, ext);    	
    }

    /* (non-Javadoc)
     * @see com.android.gsl_map_lib.Tile#hide()
     */
    @Override
    public void hide() {
        super.hide();

        if (_graphicObject!=null)
            _graphicObject.setVisibility(false);
    }

    /**
     * Sets the tile image and raises the loaded events
     *
     * @param bmImg tile image to display
     */
    public void setGraphicObject(Bitmap bmImg) {
        this.setGraphicObject(bmImg, true);
    }

    /**
     * Move the image to the tile location
     * @param bmImg image to set
     * @param raiseEvents flag to raise events
     */
    public void setGraphicObject(Bitmap bmImg, boolean raiseEvents ) {
        // A null bitmap removes the graphic object; update() relies on this to drop the previous
        // image.
        if (bmImg!=null) {
            if (_graphicObject!=null) {
                // The previous bitmap is released only if it is not the shared default image.
                _graphicObject.setBitmap(bmImg, !this._isDefaultTileImageLoaded);
                if (_pixel!=null) {
                    _graphicObject.setPixel(_pixel);
                }
            }
            else {
                // A new graphic object needs _pixel to be set already; there is no null check on
                // this branch.
                _graphicObject = new GraphicObject(bmImg, _pixel.getX(), _pixel.getY());
            }

            _isLoaded = true;

            if (raiseEvents) {
                this.getEvents().trigger(new Event("tileloaded", this));
                if (this._layer!=null && this._layer.getMap()!=null)
                    this._layer.getMap().getEvents().trigger(new Event("tileloaded", this));
            }

            // The graphic takes the tile's current visibility, so an image that arrives for a
            // hidden tile stays hidden.
            _graphicObject.setVisibility(_visibility);
        } else {
            if (_graphicObject!=null) {
                _graphicObject.clear(!this._isDefaultTileImageLoaded);
                _graphicObject = null;
            }
        }
    }

    /* (non-Javadoc)
     * @see com.android.gsl_map_lib.Tile#setPixel(com.android.gsl_map_lib.Pixel)
     */
    @Override
    public void setPixel(Pixel pix) {
        super.setPixel(pix);
        if (_graphicObject!=null)
            _graphicObject.setPixel(pix);
    }

    /* (non-Javadoc)
     * @see com.android.gsl_map_lib.Tile#setSize(int, int)
     */
    @Override
    public void setSize(int width, int height) {
        // Unlike the other overrides, this one does not call super.setSize.
        this.setWidth(width);
        this.setHeight(height);

        if (_graphicObject!=null && _graphicObject.getGraphic()!=null){
            Bitmap rescaledBm = null;

            try{
                // The current image is scaled to the new size without filtering. The old bitmap is
                // cleared only after scaling has succeeded, so on failure the tile keeps its old
                // image.
                rescaledBm = Bitmap.createScaledBitmap(
                        _graphicObject.getGraphic(), width, height, false);

                _graphicObject.clear(!this._isDefaultTileImageLoaded &&
                        rescaledBm != _graphicObject.getGraphic());

                _graphicObject = new GraphicObject(rescaledBm);
                if (_pixel != null)
                    _graphicObject.setPixel(_pixel);

            } catch (OutOfMemoryError e) {
                Log.e("[WMSTile]","Error setting new tile size");
            } catch (Exception e) {
                Log.e("[WMSTile]","Error setting new tile size");
            }
        }
    }

    /* (non-Javadoc)
     * @see com.android.gsl_map_lib.Tile#show()
     */
    @Override
    public void show() {
        super.show();

        if (_graphicObject!=null)
            _graphicObject.setVisibility(true);
    }

    /**
     * Stop the request of the tile
     */
    public void stopRequest(){
        // cancel execution and ignore any pending response
        if (_thread!=null) {
            _thread.cancelExecution();
            _thread.ignoreResponse();
        }
    }

    /* (non-Javadoc)
     * @see com.android.gsl_map_lib.Tile#update()
     */
    @Override
    public void update() {
        // Any request still in flight is stopped first, so its response cannot overwrite the one
        // about to be started.
        this.stopRequest();
        super.update();
        
        // A new request is made only for a visible layer and a tile not yet loaded.
        if (this.getLayer().getVisibility() && !this._isLoaded){
            //Get request
            _lastRequest = this.getRequest();

            //Clear tile from screen
            if (_layer.getType().compareTo("WMS")==0?
                    ((WMS)_layer).getClearOnRefresh():
                    _layer.getType().compareTo("WMSC")==0?
                            ((WMSC)_layer).getClearOnRefresh():true)
                this.clear();
            this.getLayer().getEvents().trigger(new Event("layerloading", this.getLayer()));

            //Layer is loading tiles
            if (this.getLayer().getType().contains("WMS") &&
                    (((WMS)this.getLayer()).isSingleTile() ||
                    !((WMS)this.getLayer()).isLoadingTiles())) {
                ((WMS)this.getLayer()).setLoadingTiles(true);
                this.getLayer().getMap().addPendingLayerRequests();
            }
            
            this.setGraphicObject(null);
            
            //clear previous image
            if (_thread!=null && _thread.getImg()!=null && !_isDefaultTileImageLoaded) {
                _thread.getImg().recycle();
            }

            //Load tile
            int rType = 0;
            // Layers that are not WMSC always use HTTP requests (type 0). Type 3 and any other
            // value start no request.
            if (_layer instanceof WMSC)
              rType = ((WMSC)_layer).getRequesterType();
            boolean debugMode = false;
            if (getLayer()!=null && getLayer().getMap()!=null) {
                debugMode = getLayer().getMap().isDebugModeOn();
            }  
            try {
              switch (rType){
                case 0:
                    _thread = new HTTPRequesterThread(_lastRequest, debugMode);
                    _thread.registerEvent(this, "loadingerror");
                    _thread.registerEvent(this, "loadingsuccess");
                    // As daemon threads, pending requests do not keep the process alive.
                    _thread.setDaemon(true);
                    _thread.start();
                    break;
                case 1:
                    _thread = new TileProviderRequesterThread(_lastRequest, 1, debugMode);
                    _thread.registerEvent(this, "loadingerror");
                    _thread.registerEvent(this, "loadingsuccess");
                    _thread.setDaemon(true);
                    _thread.start();
                    break;
                case 2:
                    _thread = new TileProviderRequesterThread(_lastRequest, 2, debugMode);
                    _thread.registerEvent(this, "loadingerror");
                    _thread.registerEvent(this, "loadingsuccess");
                    _thread.setDaemon(true);
                    _thread.start();
                    break;
                case 4:
                    _thread = new TileProviderRequesterThread(_lastRequest, 4, debugMode);
                    _thread.registerEvent(this, "loadingerror");
                    _thread.registerEvent(this, "loadingsuccess");
                    _thread.setDaemon(true);
                    _thread.start();
                    break;
                default:
                    //Unsupported requester type: nothing is requested
                    break;
              }
            } catch (OutOfMemoryError e) {
              e.printStackTrace();
              System.gc();
              // On out of memory, the error event goes to this tile's own event bus.
              StringUtils.triggerEvent("loadingerror", _events);
            }
        }
    }
}
