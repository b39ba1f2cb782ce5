/*
 * Holds the drawing setup shared by all features of one type. It covers fill, border and label
 * paints for the normal and selected states, optional per-scale and per-zoom style lists, and icon
 * resources anchored by a named position or a Pixel. It also holds the map-tip view with its
 * offsets and option flags, plus touch settings. Each constructor fills one subset of these.
 * Everything else stays null until a setter runs or the public fields are assigned directly.
 * Getters return the stored references, so callers must treat null as "not configured".
 */
package com.android.gsl_map_lib;

import android.graphics.Paint;
import android.view.View;

public class FeatureTypeGraphicConf
{
	/**
	 * Identifies the feature type this configuration applies to; every constructor requires it and
	 * no setter changes it.
	 */
	public String _typeName;
	/**
	 * Boxed so that null can mean "no icon"; the constructors that take a resource set a default
	 * anchor only when this is non-null.
	 */
	public Integer _resource = null;
	public Integer _selectedResource = null;
	public Paint _style = null;
	public Paint _selectedStyle = null;
	public Paint _borderStyle = null;
	public Paint _borderSelectedStyle = null;
	public Paint _labelStyle = null;
	public Paint _labelSelectedStyle = null;
	/**
	 * Boxed Integer; null until setLabelTextSafeMargin is called.
	 */
	public Integer _labelSafeMargin = null;
	/**
	 * Each normal-state list here has a matching selected-state list; they are stored and returned
	 * as given, with no lookup done in this class.
	 */
	public NameValueList _stylePerScaleList = null;
	public NameValueList _selectedStylePerScaleList = null;
	public NameValueList _borderStylePerScaleList = null;
	public NameValueList _selectedBorderStylePerScaleList = null;
	public NameValueList _labelStylePerScaleList = null;
	public NameValueList _selectedLabelStylePerScaleList = null;
	/**
	 * Per-zoom-level counterparts of the per-scale lists above, also stored as given.
	 */
	public NameValueList _stylePerZoomLevelList = null;
	public NameValueList _selectedStylePerZoomLevelList = null;
	public NameValueList _borderStylePerZoomLevelList = null;
	public NameValueList _selectedBorderStylePerZoomLevelList = null;
	public NameValueList _labelStylePerZoomLevelList = null;
	public NameValueList _selectedLabelStylePerZoomLevelList = null;
	/**
	 * Named anchor for the icon; constructors that take a resource or a position string default it
	 * to "BOTTOM", while the Pixel-based constructors leave it null.
	 */
	public String _resourcePosition = null;
	/**
	 * Anchor given as a Pixel, set only by the Pixel-based constructors or
	 * setResourcePixelPosition.
	 */
	public Pixel _resourcePixelPosition = null;
	public String _selectedResourcePosition = null;
	public Pixel _selectedResourcePixelPosition = null;
	public View _mapTipContent = null;
	/**
	 * When present, holds four slots in the order bottom, left, right, top, as written by
	 * setMapTipContent and setMapTipOffset.
	 */
	public Integer[] _mapTipOffsetValues = null;
	/**
	 * When created here it has five slots: skip feature, skip label, skip symbol, skip callout,
	 * adjust to geometry; a null slot means that option was not given.
	 */
	public Boolean[] _mapTipOptionValues = null;
	public Geometry.GeometrySegmentStyle drawGeometryStyle = null;
	/**
	 * Boxed so null can mean "not set"; the setter takes a primitive, so once set it can only be
	 * true or false.
	 */
	public Boolean drawGeometrySegments = null;
	public Integer touchingTolerance = null;
	
	// touch priority of the objects of this type
	public Feature.TouchPriority _touchPriority = null;
	public Feature.MaptipPositioning _maptipPositioningMode = null;
	
	/**
	 * Sets only the type name; every other field keeps its null default.
	 */
	public FeatureTypeGraphicConf(String typeName)
	{
		_typeName = typeName;
	}
	
	/**
	 * Sets only the fill paints; the border, label and resource fields stay null.
	 */
	public FeatureTypeGraphicConf(String typeName, Paint style, Paint selectedStyle)
	{
		_typeName = typeName;
		_style = style;
		_selectedStyle = selectedStyle;
	}
	
	/**
	 * After this constructor, getBorderStyle returns the same Paint object as getStyle, so
	 * changing one changes the other.
	 */
	public FeatureTypeGraphicConf(String typeName, Paint style, Paint selectedStyle, Paint borderStyle, Paint borderSelectedStyle)
	{
		_typeName = typeName;
		_style = style;
		_selectedStyle = selectedStyle;
		
		// The border paints take the fill paints; the border arguments are not used
		_borderStyle = style;
		_borderSelectedStyle = selectedStyle;
	}
	
	/**
	 * With a null resource the matching position also stays null; for example, (name, icon, null)
	 * leaves the selected resource and its position null.
	 */
	public FeatureTypeGraphicConf(String typeName, Integer resource, Integer selectedResource)
	{
		_typeName = typeName;
		_resource = resource;
		if(resource != null)
			_resourcePosition = "BOTTOM";
		_selectedResource = selectedResource;
		if(selectedResource != null)
			_selectedResourcePosition = "BOTTOM";
	}
	
	/**
	 * Same resource and "BOTTOM" defaults as the three-argument resource constructor, plus the
	 * fill paints.
	 */
	public FeatureTypeGraphicConf(String typeName, Integer resource, Integer selectedResource, Paint style, Paint selectedStyle)
	{
		_typeName = typeName;
		_resource = resource;
		if(resource != null)
			_resourcePosition = "BOTTOM";
		_selectedResource = selectedResource;
		if(selectedResource != null)
			_selectedResourcePosition = "BOTTOM";
		_style = style;
		_selectedStyle = selectedStyle;
	}
	
	public FeatureTypeGraphicConf(String typeName, Integer resource, Integer selectedResource, Paint style, Paint selectedStyle, Paint borderStyle, Paint borderSelectedStyle)
	{
		_typeName = typeName;
		_resource = resource;
		if(resource != null)
			_resourcePosition = "BOTTOM";
		_selectedResource = selectedResource;
		if(selectedResource != null)
			_selectedResourcePosition = "BOTTOM";
		_style = style;
		_selectedStyle = selectedStyle;
		
		// The border paints take the fill paints; the border arguments are not used
		_borderStyle = style;
		_borderSelectedStyle = selectedStyle;
	}
	
	/**
	 * Sets pixel anchors instead of named ones, so _resourcePosition and _selectedResourcePosition
	 * stay null.
	 */
	public FeatureTypeGraphicConf(String typeName, Integer resource, Integer selectedResource, Pixel pixelPosition, Pixel selectedPixelPosition)
	{
		_typeName = typeName;
		_resource = resource;
		if(pixelPosition != null)
			_resourcePixelPosition = pixelPosition;
		_selectedResource = selectedResource;
		if(pixelPosition != null)
			_selectedResourcePixelPosition = selectedPixelPosition;
	}
	
	/**
	 * Same pixel-anchor handling as the constructor above, plus the fill paints.
	 */
	public FeatureTypeGraphicConf(String typeName, Integer resource, Integer selectedResource, Pixel pixelPosition, Pixel selectedPixelPosition, Paint style, Paint selectedStyle)
	{
		_typeName = typeName;
		_resource = resource;
		if(pixelPosition != null)
			_resourcePixelPosition = pixelPosition;
		_selectedResource = selectedResource;
		if(pixelPosition != null)
			_selectedResourcePixelPosition = selectedPixelPosition;
		_style = style;
		_selectedStyle = selectedStyle;
	}
	
	public FeatureTypeGraphicConf(String typeName, Integer resource, Integer selectedResource, Pixel pixelPosition, Pixel selectedPixelPosition, Paint style, Paint selectedStyle, Paint borderStyle, Paint borderSelectedStyle)
	{
		_typeName = typeName;
		_resource = resource;
		if(pixelPosition != null)
			_resourcePixelPosition = pixelPosition;
		_selectedResource = selectedResource;
		if(pixelPosition != null)
			_selectedResourcePixelPosition = selectedPixelPosition;
		_style = style;
		_selectedStyle = selectedStyle;
		
		// The border paints take the fill paints; the border arguments are not used
		_borderStyle = style;
		_borderSelectedStyle = selectedStyle;
	}
	
	/**
	 * When position is null, both the normal and the selected named anchor fall back to "BOTTOM";
	 * the pixel anchors stay null.
	 */
	public FeatureTypeGraphicConf(String typeName, Integer resource, Integer selectedResource, String position, String selectedPosition)
	{
		_typeName = typeName;
		_resource = resource;
		if(position != null)
			_resourcePosition = position;
		else
			_resourcePosition = "BOTTOM";
		_selectedResource = selectedResource;
		if(position != null)
			_selectedResourcePosition = selectedPosition;
		else
			_selectedResourcePosition = "BOTTOM";
	}
	
	/**
	 * Same named-anchor handling as the constructor above, plus the fill paints.
	 */
	public FeatureTypeGraphicConf(String typeName, Integer resource, Integer selectedResource, String position, String selectedPosition, Paint style, Paint selectedStyle)
	{
		_typeName = typeName;
		_resource = resource;
		if(position != null)
			_resourcePosition = position;
		else
			_resourcePosition = "BOTTOM";
		_selectedResource = selectedResource;
		if(position != null)
			_selectedResourcePosition = selectedPosition;
		else
			_selectedResourcePosition = "BOTTOM";
		_style = style;
		_selectedStyle = selectedStyle;
	}
	
	public FeatureTypeGraphicConf(String typeName, Integer resource, Integer selectedResource, String position, String selectedPosition, Paint style, Paint selectedStyle, Paint borderStyle, Paint borderSelectedStyle)
	{
		_typeName = typeName;
		_resource = resource;
		if(position != null)
			_resourcePosition = position;
		else
			_resourcePosition = "BOTTOM";
		_selectedResource = selectedResource;
		if(position != null)
			_selectedResourcePosition = selectedPosition;
		else
			_selectedResourcePosition = "BOTTOM";
		_style = style;
		_selectedStyle = selectedStyle;
		
		// The border paints take the fill paints; the border arguments are not used
		_borderStyle = style;
		_borderSelectedStyle = selectedStyle;
	}
	
	/**
	 * Returns the stored Paint itself, so changes made to it by a caller affect every feature
	 * drawn with this configuration.
	 */
	public Paint getBorderStyle()
	{
		return _borderStyle;
	}
	
	/**
	 * Returns null when setDrawGeometrySegments has never been called.
	 */
	public Boolean getDrawGeometrySegments()
	{
		return drawGeometrySegments;
	}

	public NameValueList getBorderStylePerScaleList()
	{
		return _borderStylePerScaleList;
	}
	
	public NameValueList getBorderStylePerZoomLevelList()
	{
		return _borderStylePerZoomLevelList;
	}
	
	public Geometry.GeometrySegmentStyle getDrawGeometryStyle()
	{
		return drawGeometryStyle;
	}
	
	public Paint getLabelStyle()
	{
		return _labelStyle;
	}
	
	public NameValueList getLabelStylePerScaleList()
	{
		return _labelStylePerScaleList;
	}
	
	public NameValueList getLabelStylePerZoomLevelList()
	{
		return _labelStylePerZoomLevelList;
	}

    /** Gets the text-label safe margin */
	public Integer getLabelTextSafeMargin()
	{
		return _labelSafeMargin;
	}
	
	/**
	 * Returns null when no map-tip view has been set.
	 */
	public View getMapTipContent()
	{
		return _mapTipContent;
	}
	
	/**
	 * Returns the live array, not a copy; a later setMapTipOffset call writes into this same array
	 * when it exists.
	 */
	public Integer[] getMapTipOffset()
	{
		return _mapTipOffsetValues;
	}
	
	/**
	 * Returns the live array; entries may be null for options never given.
	 */
	public Boolean[] getMapTipOptions()
	{
		return _mapTipOptionValues;
	}
	
	public Feature.MaptipPositioning getMaptipPositioningMode()
	{
		return _maptipPositioningMode;
	}
	
	public Integer getResource()
	{
		return _resource;
	}
	
	public Pixel getResourcePixelPosition()
	{
		return _resourcePixelPosition;
	}
	
	/**
	 * Returns the named anchor; the value is null after a Pixel-based constructor unless set
	 * later.
	 */
	public String getResourcePosition()
	{
		return _resourcePosition;
	}
	
	public Paint getSelectedBorderStyle()
	{
		return _borderSelectedStyle;
	}
	
	public NameValueList getSelectedBorderStylePerScaleList()
	{
		return _selectedBorderStylePerScaleList;
	}
	
	public NameValueList getSelectedBorderStylePerZoomLevelList()
	{
		return _selectedBorderStylePerZoomLevelList;
	}
	
	public Paint getSelectedLabelStyle()
	{
		return _labelSelectedStyle;
	}
	
	public NameValueList getSelectedLabelStylePerScaleList()
	{
		return _selectedLabelStylePerScaleList;
	}
	
	public NameValueList getSelectedLabelStylePerZoomLevelList()
	{
		return _selectedLabelStylePerZoomLevelList;
	}
	
	public Integer getSelectedResource()
	{
		return _selectedResource;
	}
	
	public Pixel getSelectedResourcePixelPosition()
	{
		return _selectedResourcePixelPosition;
	}
	
	public String getSelectedResourcePosition()
	{
		return _selectedResourcePosition;
	}
	
	public Paint getSelectedStyle()
	{
		return _selectedStyle;
	}
	
	public NameValueList getSelectedStylePerScaleList()
	{
		return _selectedStylePerScaleList;
	}
	
	public NameValueList getSelectedStylePerZoomLevelList()
	{
		return _selectedStylePerZoomLevelList;
	}
	
	public Paint getStyle()
	{
		return _style;
	}
	
	public NameValueList getStylePerScaleList()
	{
		return _stylePerScaleList;
	}
	
	public NameValueList getStylePerZoomLevelList()
	{
		return _stylePerZoomLevelList;
	}
	
	public Feature.TouchPriority getTouchPriority()
	{
		return _touchPriority;
	}
	
	/**
	 * Returns null when no tolerance has been set.
	 */
	public Integer getTouchingTolerance()
	{
		return touchingTolerance;
	}
	
	public String getTypeName()
	{
		return _typeName;
	}
	
	public void setBorderStyle(Paint paint)
	{
		this._borderStyle = paint;
	}
	
	public void setBorderStylePerScaleList(NameValueList nvl)
	{
		this._borderStylePerScaleList = nvl;
	}
	
	public void setBorderStylePerZoomLevelList(NameValueList nvl)
	{
		this._borderStylePerZoomLevelList = nvl;
	}
	
	/**
	 * The primitive argument is boxed, so after this call getDrawGeometrySegments never returns
	 * null.
	 */
	public void setDrawGeometrySegments(boolean drawSegments)
	{
		this.drawGeometrySegments = drawSegments;
	}

	public void setDrawGeometryStyle(Geometry.GeometrySegmentStyle drawGeometryStyle)
	{
		this.drawGeometryStyle = drawGeometryStyle;
	}
	
	public void setLabelStyle(Paint paint)
	{
		this._labelStyle = paint;
	}
	
	public void setLabelStylePerScaleList(NameValueList nvl)
	{
		this._labelStylePerScaleList = nvl;
	}
	
	public void setLabelStylePerZoomLevelList(NameValueList nvl)
	{
		this._labelStylePerZoomLevelList = nvl;
	}

    /** Sets the text-label safe margin */
	public void setLabelTextSafeMargin(int margin)
	{
		// The int is boxed into _labelSafeMargin, so after this call the getter never returns
		// null.
		_labelSafeMargin = margin;
	}
	
	/**
	 * Changes only the adjust-to-geometry flag in slot 4 and keeps any skip flags already set. It
	 * relies on an existing array having at least five slots, and every array this class creates
	 * has five.
	 */
	public void setMapTipAdjustToGeometry(boolean adjustToGeometry)
	{
		// If the values array is already created
		if(_mapTipOptionValues != null)
		{
			// Set the value to the 5-th element
			_mapTipOptionValues[4] = adjustToGeometry;
		}
		else
		{
			// Create a new values array
			_mapTipOptionValues = new Boolean[5];
			// The other values are not defined, so set them to null
			_mapTipOptionValues[0] = null;
			_mapTipOptionValues[1] = null;
			_mapTipOptionValues[2] = null;
			_mapTipOptionValues[3] = null;
			// Set the value to the 5-th element
			_mapTipOptionValues[4] = adjustToGeometry;
		}
	}
	
	public void setMapTipContent(View mapTipContent)
	{
		_mapTipContent = mapTipContent;
	}
	
	/**
	 * Replaces the offsets with a new array and leaves any option flags as they were.
	 */
	public void setMapTipContent(View mapTipContent, int offset_bottom, int offset_left, int offset_right, int offset_top)
	{
		_mapTipContent = mapTipContent;
		_mapTipOffsetValues = new Integer[4];
		_mapTipOffsetValues[0] = offset_bottom;
		_mapTipOffsetValues[1] = offset_left;
		_mapTipOffsetValues[2] = offset_right;
		_mapTipOffsetValues[3] = offset_top;
	}
	
	/**
	 * Replaces both the offset and option arrays, so earlier values in either are dropped.
	 */
	public void setMapTipContent(View mapTipContent, int offset_bottom, int offset_left, int offset_right, int offset_top, boolean option_skip_feature, boolean option_skip_label, boolean option_skip_symbol, boolean option_skip_callout, boolean option_adjust_to_geometry)
	{
		_mapTipContent = mapTipContent;
		_mapTipOffsetValues = new Integer[4];
		_mapTipOffsetValues[0] = offset_bottom;
		_mapTipOffsetValues[1] = offset_left;
		_mapTipOffsetValues[2] = offset_right;
		_mapTipOffsetValues[3] = offset_top;
		_mapTipOptionValues = new Boolean[5];
		_mapTipOptionValues[0] = option_skip_feature;
		_mapTipOptionValues[1] = option_skip_label;
		_mapTipOptionValues[2] = option_skip_symbol;
		_mapTipOptionValues[3] = option_skip_callout;
		_mapTipOptionValues[4] = option_adjust_to_geometry;
	}
	
	/**
	 * Replaces the option array, so skip flags set earlier become null; the offsets array is left
	 * as it is.
	 */
	public void setMapTipContent(View mapTipContent, boolean option_adjust_to_geometry)
	{
		_mapTipContent = mapTipContent;
		_mapTipOptionValues = new Boolean[5];
		_mapTipOptionValues[0] = null;
		_mapTipOptionValues[1] = null;
		_mapTipOptionValues[2] = null;
		_mapTipOptionValues[3] = null;
		_mapTipOptionValues[4] = option_adjust_to_geometry;
	}
	
	/**
	 * Replaces the option array with all five flags given and leaves the offsets as they are.
	 */
	public void setMapTipContent(View mapTipContent, boolean option_skip_feature, boolean option_skip_label, boolean option_skip_symbol, boolean option_skip_callout, boolean option_adjust_to_geometry)
	{
		_mapTipContent = mapTipContent;
		_mapTipOptionValues = new Boolean[5];
		_mapTipOptionValues[0] = option_skip_feature;
		_mapTipOptionValues[1] = option_skip_label;
		_mapTipOptionValues[2] = option_skip_symbol;
		_mapTipOptionValues[3] = option_skip_callout;
		_mapTipOptionValues[4] = option_adjust_to_geometry;	
	}
	
	/**
	 * Writes into the existing array when there is one, so a caller holding the result of
	 * getMapTipOffset sees the new values. Otherwise it creates a new four-slot array.
	 */
	public void setMapTipOffset(int offset_bottom, int offset_left, int offset_right, int offset_top)
	{
		if(_mapTipOffsetValues != null)
		{
			_mapTipOffsetValues[0] = offset_bottom;
			_mapTipOffsetValues[1] = offset_left;
			_mapTipOffsetValues[2] = offset_right;
			_mapTipOffsetValues[3] = offset_top;
		}
		else
		{
			_mapTipOffsetValues = new Integer[4];
			_mapTipOffsetValues[0] = offset_bottom;
			_mapTipOffsetValues[1] = offset_left;
			_mapTipOffsetValues[2] = offset_right;
			_mapTipOffsetValues[3] = offset_top;
		}
	}
	
	public void setMaptipPositioningMode(Feature.MaptipPositioning mode)
	{
		_maptipPositioningMode = mode;
	}
	
	public void setResource(Integer resource)
	{
		_resource = resource;
	}
	
	public void setResourcePixelPosition(Pixel resourcePixelPosition)
	{
		_resourcePixelPosition = resourcePixelPosition;
	}
	
	public void setResourcePosition(String resourcePosition)
	{
		_resourcePosition = resourcePosition;
	}
	
	public void setSelectedBorderStyle(Paint paint)
	{
		this._borderSelectedStyle = paint;
	}
	
	public void setSelectedBorderStylePerScaleList(NameValueList nvl)
	{
		this._selectedBorderStylePerScaleList = nvl;
	}
	
	public void setSelectedBorderStylePerZoomLevelList(NameValueList nvl)
	{
		this._selectedBorderStylePerZoomLevelList = nvl;
	}
	
	public void setSelectedLabelStyle(Paint paint)
	{
		this._labelSelectedStyle = paint;
	}
	
	public void setSelectedLabelStylePerScaleList(NameValueList nvl)
	{
		this._selectedLabelStylePerScaleList = nvl;
	}
	
	public void setSelectedLabelStylePerZoomLevelList(NameValueList nvl)
	{
		this._selectedLabelStylePerZoomLevelList = nvl;
	}
	
	public void setSelectedResource(Integer selectedResource)
	{
		_selectedResource = selectedResource;
	}
	
	public void setSelectedResourcePixelPosition(Pixel selectedResourcePixelPosition)
	{
		_selectedResourcePixelPosition = selectedResourcePixelPosition;
	}
	
	public void setSelectedResourcePosition(String selectedResourcePosition)
	{
		_selectedResourcePosition = selectedResourcePosition;
	}
	
	public void setSelectedStyle(Paint paint)
	{
		this._selectedStyle = paint;
	}
	
	public void setSelectedStylePerScaleList(NameValueList nvl)
	{
		this._selectedStylePerScaleList = nvl;
	}
	
	public void setSelectedStylePerZoomLevelList(NameValueList nvl)
	{
		this._selectedStylePerZoomLevelList = nvl;
	}
	
	public void setStyle(Paint paint)
	{
		this._style = paint;
	}
	
	public void setStylePerScaleList(NameValueList nvl)
	{
		this._stylePerScaleList = nvl;
	}
	
	public void setStylePerZoomLevelList(NameValueList nvl)
	{
		this._stylePerZoomLevelList = nvl;
	}
	
	public void setTouchPriority(Feature.TouchPriority priority)
	{
		_touchPriority = priority;
	}
	
	/**
	 * Accepts null, which returns the tolerance to "not set".
	 */
	public void setTouchingTolerance(Integer toleranceValue)
	{
		touchingTolerance = toleranceValue;
	}
}
