package com.android.gsl_map_lib.tile;

import android.graphics.Bitmap;

import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.Pixel;
import com.android.gsl_map_lib.layer.XYZ;

/**
 * A tile whose image comes from the layer's XYZ tile source and is addressed by x, y and zoom
 * indexes.
 */
public class XYZTile extends ImageTile{
    //************************************************************
    // Attributes
    //************************************************************

    /**
     * Source data object associated to the tile. It could be any object,
     * for example a query.
     */
    public Object tileSourceDataObject = null;
    
    /**
     * The number of rendering retries for this tile
     */
    public int mRenderRetries = 0;


    //************************************************************
    // Constructor methods
    //************************************************************
    public XYZTile(int rowIndex, int colIndex, Pixel pix, Layer layer) {
        super(rowIndex, colIndex, pix, layer);
    }
    public XYZTile(Pixel pix, Layer layer) {
        super(pix, layer);
    }
    /**
     * Only this constructor resets the retries explicitly; the field initializer already starts
     * them at 0.
     */
    public XYZTile(Layer layer) {
        super(layer);
        resetRenderRetries();
    }
    public XYZTile(int rowIndex, int colIndex, Layer layer) {
        super(rowIndex, colIndex, layer);
    }

    //************************************************************
    // Public methods
    //************************************************************
    /**
     * Returns the object to get the tile data
     * @return the tile source data object
     */
    public Object getTileSourceDataObject() {
        return tileSourceDataObject;
    }

    /**
     * @return the mRenderRetries
     */
    public int getRenderRetries() {
        return mRenderRetries;
    }

    /**
     * Computes the x, y and zoom level indexes of this tile
     *
     * @return array with tile x, tile y and zoom level, or null on error
     */
    public int[] getXYZForTile(){
        int[] tileXYZ = new int[3];

        //Get resolution
        double resolution  = getLayer().getMap().getResolution();

        try {
            // Tile indexes count 256-pixel tiles from the left and from the top of the layer's max
            // extent. For example, at resolution 10, an extent starting 5120 units right of the
            // max extent's minX gives 5120/(10*256) = 2. Rounding absorbs small floating-point
            // drift.
            int tileX = (int)Math.round((_extent.getMinX() -
                    _layer.getMaxExtent().getMinX())/ (resolution*256.0) );
            int tileY = (int)Math.round((_layer.getMaxExtent().getMaxY() -
                    _extent.getMaxY())/(resolution*256.0) );
            tileXYZ[0] = tileX;
            tileXYZ[1] = tileY;
            tileXYZ[2] = getLayer().getMap().getZoomLvl();
        } catch (Exception e) {
            e.printStackTrace();
            // This returns null if the extents are missing, since the resulting
            // NullPointerException is caught here.
            return null;
        }

        return tileXYZ;
    }
    
    public void increaseRenderRetries() {
        mRenderRetries++;
    }

    /**
     * Counts a failed rendering attempt
     */
    public void onRenderFail() {
        increaseRenderRetries();
    }
    
    /**
     * Resets the retries after a successful rendering
     */
    public void onRenderSuccess() {
        resetRenderRetries();
    }
    
    public void resetRenderRetries() {
        mRenderRetries = 0;
    }
    
    /**
     * The tile will show or not the image depending on the tile xyz and image
     * xyz parameters
     * @param bmImg tile image to draw/update
     * @param pixelXYZ xyz tile associated to the comming image
     */
	public void setGraphicObject(Bitmap bmImg, int[] pixelXYZ) {
        if (getLayer()!=null && getLayer().getVisibility()) {
            // Images rendered for a tile position or zoom level that no longer matches this tile
            // are dropped, as are images when getXYZForTile() returns null.
            int[] tileXYZ = this.getXYZForTile();
            if (tileXYZ != null && tileXYZ[0] == pixelXYZ[0] && tileXYZ[1] == pixelXYZ[1] && 
                    tileXYZ[2] == pixelXYZ[2]) {
                super.setGraphicObject(bmImg);
            }
        }
    }
    
    /**
     * Sets the object to get the tile data
     * @param obj the source data object
     */
    public void setTileSourceDataObject(Object obj) {
        tileSourceDataObject = obj;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.android.gsl_map_lib.tile.ImageTile#update()
     */
    @Override
    public void update() {
        // The base update runs before the tile source is asked to load the tile.
        super.update();
        
        //Let the tile source load this tile
        ((XYZ)getLayer()).getXYZTileSource().update(this);
    }
    
}
