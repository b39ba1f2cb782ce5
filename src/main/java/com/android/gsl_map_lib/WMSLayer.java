/*
 * Builds a tree of WMS layers, each with a name, a title, a visibility flag and a list of styles
 * with one selected. getNamesString and getStylesString walk the tree in pre-order and produce
 * comma-separated layer and style lists, one style entry per name entry, so the two line up.
 * Changes that affect what is shown, such as reordering, removing a visible child or changing the
 * selected style, ask the service to refresh when a service is set.
 */
package com.android.gsl_map_lib;

import com.android.gsl_map_lib.layer.WMS;

import java.util.ArrayList;

public class WMSLayer {

    public WMS                     _service = null;
    public String                  _title = "";
    public String                  _name = "";
    public WMSLayer                _parentLayer = null;
    public ArrayList<WMSLayer>     _children  = null;
    public boolean                 _visibility = true;
    public ArrayList<Style>        _styleList = null;
    /**
     * Index into _styleList; -1 means none, and getStyleSelected then returns null.
     */
    public int                     _styleSelected = -1;

    
    /**
     * The single argument is used as both name and title. The style list starts with one default
     * Style, which is selected.
     */
    public WMSLayer(String title) {
    	_children = new ArrayList<WMSLayer>();
        _name = title;
        _styleList = new ArrayList<Style>();
        _title = _name;
        _initDefaultStyleList();
    }

    public WMSLayer(String name, String title) {
        _name = name;
        _children = new ArrayList<WMSLayer>();
        _styleList = new ArrayList<Style>();
        _title = title;
        _initDefaultStyleList();
    }

    /**
     * The empty list made here is replaced by the given one, whose first entry is selected when it
     * has any.
     */
    public WMSLayer(String name, String title, ArrayList<Style> styleList) {
        _name = name;
        _children = new ArrayList<WMSLayer>();
        _styleList = new ArrayList<Style>();
        _title = title;
        this.setStyleList(styleList);
    }


    public WMSLayer(String name, String title, ArrayList<Style> styleList, int styleIndex) {
        _name = name;
        _children = new ArrayList<WMSLayer>();
        _styleList = new ArrayList<Style>();
        _title = title;
        this.setStyleList(styleList);
        this.setStyleSelectedIndex(styleIndex);
    }
    
    /**
     * The child gets this layer's service and parent link only when this layer already has a
     * service; otherwise they stay unset. Returns the child's index, which is the last position.
     */
    public int addLayer(WMSLayer l) {
        _children.add(l);
        if (_service != null) {
            l.setService(_service);
            l.setParentLayer(this);
        }
        return _children.size() - 1;
    }

    /**
     * Moves every layer out of the given list, leaving it empty, and returns the index of the last
     * child.
     */
    public int addLayers(ArrayList<WMSLayer> layers) {
    	while(layers.size() > 0)
    		this.addLayer(layers.remove(0));
    	return _children.size()-1;
    }

    /**
     * The first style added becomes the selected one.
     */
    public void addStyle(Style s) {
        _styleList.add(s);
        if (_styleList.size() == 1) {
            this.setStyleSelectedIndex(0);
        }
    }

    /**
     * newPosition indexes the children after the layer has been taken out, so it must lie between
     * 0 and the child count minus one. Returns the new index, or -1 when the layer is not a child.
     */
    public int changeLayerPosition(WMSLayer layer, int newPosition) {
        int index = this._children.indexOf(layer);
        if (index > -1) {
            layer = _children.remove(index);
            _children.add(newPosition, layer);
            if (layer.getVisibility()) {
                if (_service != null) {
                    _service.refresh();
                }
            }
            index = this._children.indexOf(layer);
            return index;
        }
        return -1;
    }

    public WMSLayer getLayer(int index) {
        return _children.get(index);
    }

    public int getLayerPosition(WMSLayer layer) {
        return this._children.indexOf(layer);
    }

    public String getName() {
        return _name;
    }

    /**
     * Puts the layer's own name first, if it is non-empty and the layer is visible, then each
     * child's string, joined by commas; a hidden layer's children still contribute. For a nameless
     * root with visible A and hidden B holding visible C, the result is A,C. Returns null when
     * nothing is added.
     */
    public String getNamesString() {
        String str = "";
        if (this.getName() != null && this.getName().compareTo("") != 0 && this.getVisibility()) {
            str += this.getName();
        }
        for (int i = 0; i < _children.size(); i++) {
            WMSLayer l = _children.get(i);
            String lStr = l.getNamesString();
            if (lStr != null) {
                if (str.compareTo("") != 0) {
                    str += ",";
                }
                str += lStr;
            }
        }
        if (str.compareTo("") != 0) {
            return str;
        }
        return null;
    }

    public int getNumLayers() {
        return _children.size();
    }

    public int getNumStyles() {
        return _styleList.size();
    }

    public WMSLayer getParentLayer() {
        return _parentLayer;
    }

    public WMS getService() {
        return _service;
    }

    public Style getStyle(int i) {
        return _styleList.get(i);
    }

    public Style getStyleSelected() {
        if (_styleSelected >= 0 && _styleSelected < _styleList.size()) {
            return _styleList.get(_styleSelected);
        }
        return null;
    }

    public int getStyleSelectedIndex() {
        return _styleSelected;
    }

    /**
     * Mirrors getNamesString. A named visible layer with no selected style adds an empty entry,
     * tracked by usingDefault so that commas still separate it. A styleless named P whose child A
     * has style a gives ,a beside the names P,A. Returns an empty string rather than null when
     * only empty entries were added.
     */
    public String getStylesString() {
        String str = "";
        boolean usingDefault = false;
        if (this.getName() != null && this.getName().compareTo("") != 0 && this.getVisibility()) {
            Style s = this.getStyleSelected();
			usingDefault = s == null;
            if (!usingDefault) {
                str += s.getName();
            }
        }
        for (int i = 0; i < _children.size(); i++) {
            WMSLayer l = _children.get(i);
            String lStr = l.getStylesString();
            if (lStr != null) {
                if (str.compareTo("") != 0 || usingDefault) {
                    str += ",";
                }
                str += lStr;
                // Once any child has contributed, later children are always preceded by a comma,
                // even when the entries so far are empty strings.
                usingDefault = true;
            }
        }
        if (str.compareTo("") != 0 || usingDefault) {
            return str;
        }
        return null;
    }

    public String getTitle() {
        return _title;
    }

    public boolean getVisibility() {
        return _visibility;
    }

    private void _initDefaultStyleList() {
        _styleList.clear();
        _styleList.add(new Style());
        _styleSelected = 0;
    }

    public boolean removeLayer(WMSLayer layer) {
        // Find the index of the layer
        int index = this._children.indexOf(layer);
        if (index >= 0) {
            // Remove the child from collection
            this._children.remove(index);
            // Update the map if the layer is visible
            if (layer.getVisibility() && this._service != null) {
                this._service.refresh();
            }
            return true;
        }
        return false;
    }

    /**
     * Keeps the same style selected when an earlier one is removed: for [a, b, c] with c selected,
     * removing a leaves index 1. Removing the selected style selects the one before it, or the
     * first, or -1 when the list is empty.
     */
    public void removeStyle(Style s) {
        int index = _styleList.indexOf(s);
        if(index >= 0) {
            _styleList.remove(index);
            if(_styleSelected > index) {
                _styleSelected--;
            }
            else if(_styleSelected == index) {
                if(_styleSelected>0) {
                    this.setStyleSelectedIndex(_styleSelected - 1);
                }
                else {
                    if (_styleList.size() > 0) {
                        this.setStyleSelectedIndex(0);
                    }
                    else {
                        this.setStyleSelectedIndex(-1);
                    }
                }
            }
        }
    }

    public void setName(String name) {
        _name = name;
    }

    /**
     * A visible child makes a hidden parent visible, which may refresh the map through the parent,
     * and then refreshes this layer's service.
     */
    public void setParentLayer(WMSLayer parent) {
        _parentLayer = parent;
        if (!parent.getVisibility() && this.getVisibility()) {
            parent.setVisibility(true);
            if (_service != null) {
                _service.refresh();
            }
        }
    }

    public void setService(WMS service) {
        _service = service;
    }

    /**
     * With an empty list the select call fails and the old index is kept.
     */
    public void setStyleList(ArrayList<Style> list) {
        _styleList = list;
        this.setStyleSelectedIndex(0);
    }

    public  boolean setStyleSelected(Style s) {
        int index = _styleList.indexOf(s);
        if (index < 0) { return false; }
        this.setStyleSelectedIndex(_styleList.indexOf(s));
        return true;
    }

    /**
     * Only the upper bound is checked, so -1 is accepted to clear the selection. A refresh is
     * requested only when a service is set and this layer is visible.
     */
    public boolean setStyleSelectedIndex(int index) {
        if  (index  >= _styleList.size()) {
            return false;
        }
        _styleSelected = index;
        if (_service != null) {
            if (_visibility) {
                _service.refresh();
            }
        }
        return true;
    }

    public void setTitle(String title) {
        _title = title;
    }

    public void setVisibility(boolean visibility) {
        setVisibility(visibility, true);
    }
    
    /**
     * The map is refreshed before the flag is stored, and only when updateMap is true and the
     * value actually changes.
     */
    public void setVisibility(boolean visibility, boolean updateMap) {
    	if (updateMap) {
	    	if (_service != null && _service.getMap() != null) {
	            if (visibility != _visibility) {
	                _service.getMap().refreshMap();
	            }
	    	}
    	}
        _visibility = visibility;
    }

}
