/*
 * Describes a tiled map source: projection, image format, maximum extent, the list of resolutions
 * and the tile size, together with an ordered list of WMS layers and an optional WMSC layer. The
 * two constructors differ only in whether that WMSC is supplied. Both start with an empty layer
 * list, so addWMSCLayer can be called straight away.
 */
package com.android.gsl_map_lib;

import com.android.gsl_map_lib.layer.WMSC;

import java.util.ArrayList;

public class TileSet {
    public String                  _projection = "";
    public String                  _format = "";
    public Extent                  _maxExtent = null;
    public int                     _tileHeight = 256;
    public int                     _tileWidth = 256;
    /**
     * Holds the list object passed to the constructor, so later changes to that list show here.
     */
    public ArrayList<Double>       _resolutionList = null;
    public ArrayList<WMSLayer>     _wmsLayers = null;
    public WMSC                    _wmsc = null;

    public TileSet(String projection, Extent maxExtent, ArrayList<Double> resolutions,
                   String format, int tileWidth, int tileHeight) {
        _projection = projection;
        _maxExtent = maxExtent;
        _resolutionList = resolutions;
        _format = format;
        _tileWidth = tileWidth;
        _tileHeight = tileHeight;
        _wmsLayers = new ArrayList<WMSLayer>();
    }

    public TileSet(String projection, Extent maxExtent, ArrayList<Double> resolutions,
                   String format, int tileWidth, int tileHeight, WMSC wms) {
        _projection = projection;
        _maxExtent = maxExtent;
        _resolutionList = resolutions;
        _format = format;
        _tileWidth = tileWidth;
        _tileHeight = tileHeight;
        _wmsc = wms;
        _wmsLayers = new ArrayList<WMSLayer>();
    }

    public void addWMSCLayer(WMSLayer l) {
        _wmsLayers.add(l);
    }

    public String getFormat() {
        return _format;
    }

    public Extent getMaxExtent() {
        return _maxExtent;
    }

    public int getNumWMSLayers() {
        return _wmsLayers.size();
    }

    public String getProjection() {
        return _projection;
    }

    public ArrayList<Double> getResolutionList() {
        return _resolutionList;
    }

    public int getTileHeight() {
        return _tileHeight;
    }

    public int getTileWidth() {
        return _tileWidth;
    }

    public WMSC getWMSC() {
        return _wmsc;
    }

    /**
     * Returns null instead of throwing when the index is outside 0 to the layer count minus one.
     */
    public WMSLayer getWMSLayer(int index) {
        if ((index >= 0) && (index < _wmsLayers.size())) {
            return _wmsLayers.get(index);
        }
        return null;
    }

    public void setWMSC(WMSC wms) {
        _wmsc = wms;
    }

    /**
     * The current list is emptied before the given list replaces it, so any other holder of the
     * old list object sees it empty.
     */
    public void setWMSCLayerList(ArrayList<WMSLayer> l) {
        _wmsLayers.clear();
        _wmsLayers = l;
    }
}
