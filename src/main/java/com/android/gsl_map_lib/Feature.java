/*
 * Models one map feature: a geometry in a vector layer, plus its paints, optional icon markers, a
 * text label, a maptip and touch handling. setLayer reprojects the geometry and, when the layer
 * has a map, calls assignToMap, which registers the feature as a touch listener and subscribes
 * _actionTapHandler to "singletapconfirmed". draw and drawLabel pick paints in a fixed order:
 * per-zoom lists, then per-scale lists, then indexed lists, then defaults. drawLabel caches the
 * label's pixel position and rotation in fields that are cleared when the map resolution or active
 * styles change. A tap is handled in two stages: onTouch hit-tests on ACTION_UP and records
 * singleTapped and the touched pixel, then _actionTapHandler re-tests on the confirmed tap, fires
 * "featuretouched" and toggles the maptip.
 */
package com.android.gsl_map_lib;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

import com.android.gsl_map_lib.geometry.Collection;
import com.android.gsl_map_lib.geometry.LinearRing;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.geometry.Polygon;
import com.android.gsl_map_lib.geometry.Rectangle;
import com.android.gsl_map_lib.graphicobject.Marker;
import com.android.gsl_map_lib.layer.Vector;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class Feature implements OnTouchListener{
	/**
	 * Identifier. Constructors without an id generate "feature_" followed by a random integer from
	 * 0 to 9999999; removeFromMap sets it to null.
	 */
	public String _id;
	/**
	 * The geometry everything is drawn and hit-tested against. setGeometry and setLayer reproject
	 * it in place to the feature's, layer's or map's projection.
	 */
	public Geometry _geometry;
	/**
	 * Owning layer, assigned by setLayer. select, unselect, destroyMapTip and the maptip builders
	 * dereference it without a null check, so they need a layer that has a map.
	 */
	public Vector _layer;
	/**
	 * Icon drawn instead of the plain paint while unselected. When it is non-null, hit tests also
	 * accept a touch inside its pixel box (see _isMarkerPointTouched).
	 */
	public Marker _iconMarker=null;
	/**
	 * Icon used while selected. getCurrentMarker returns it, even if null, whenever _selected is
	 * true, so a selected feature without a selected icon is drawn with its paint.
	 */
	public Marker _selectedIconMarker=null;
	public boolean _selected=false;
	public boolean _selectable=true;
	public NameValueList _attributes=new NameValueList();
	/**
	 * Indexed fill and line paints. _selectedStyle picks the one used normally and
	 * _selectedStyleWhenSelected the one used while selected. -1 in either means no choice, and
	 * getSelectedStyle falls through to the next option, ending at _defaultStyle.
	 */
	public ArrayList <Paint> _styleList = new ArrayList <Paint> ();
	public int _selectedStyle=-1;
	public int _selectedStyleWhenSelected=-1;
	public Paint _defaultStyle = new Paint ();
	/**
	 * Optional extent. When it is set, maptips are anchored at its centre instead of a point taken
	 * from the geometry.
	 */
	public Extent _bounds=null;
	public boolean _visibility=true;
	public boolean _navigable=true;
	public boolean _touchable=false;
	public View _mapTipContent=null;
	public MapTip _mapTip=null;
	/**
	 * Four offsets, passed in order to the MapTip constructor and to setOffsetValues; null means
	 * all four are zero.
	 */
	public Integer [] _mapTipOffset=null;
	/**
	 * Five flags applied in order: draw on top, close on click, close on map click, exclusive,
	 * adjust to geometry. An array with fewer entries throws when it is applied.
	 */
	public Boolean [] _mapTipOptions=null;
	public boolean _pointerMoved=false;
	/**
	 * Stored inverted: setPropagateFeatureTouch(true) sets it to false, and
	 * getPropagateFeatureTouch returns its negation.
	 */
	public boolean consumeTouchEvent=true;
	/**
	 * Set by onTouch when a confirmed single tap lands on the feature at ACTION_UP. It is reset at
	 * the start of each onTouch call and set back to false by the "singletapconfirmed" handlers
	 * once they act on it.
	 */
	public boolean singleTapped=false;
	/**
	 * Hit tolerance in pixels. Any value above 0 overrides the layer's tolerance; 0 or less defers
	 * to the layer.
	 */
	public int _touchingTolerance=0;
	public boolean centerMaptipOnMiddlePoint=false;
	public Pixel _touchedPoint=null;
	/**
	 * Pixel of the last tap that hit the feature. onTouch sets it before returning true and clears
	 * it on the other paths that finish its hit test; _actionTapHandler reads it and clears it
	 * once the tap is handled.
	 */
	public Integer _touchedPixelX=null;
	public Integer _touchedPixelY=null;
	public boolean _projectTouchedPointToGeometry=false;
	public boolean _useMarkerTouchingTolerace=false;
	/**
	 * LOW makes assignToMap register this listener at position 0 of the panels' listener lists.
	 * HIGH, NONE and null all append it.
	 */
	public TouchPriority _touchPriority=null;
	public String _label=null;
	public boolean _showLabel=false;
	public Paint _labelDefaultStyle = new Paint ();
	public Paint _labelStyle=null;
	public Paint _labelSelectedStyle=null;
	/**
	 * Label anchor in map coordinates. When it is null, drawLabel sets it to the geometry
	 * centroid, or to the bounds centre if there is no centroid.
	 */
	public Coordinates _labelPosition=null;
	public Pixel _labelPixelPosition = null;
	/**
	 * Cached pixel where drawText starts: the left edge of the centred text and its baseline. If
	 * either value is null the position counts as not computed, and drawLabel computes it again.
	 */
	public Integer _labelPixelPositionX, _labelPixelPositionY =null;
	/**
	 * Pivot pixel for the label rotation. computeTextLabelPositionOrientation sets it only for
	 * geometries that are neither points nor lines.
	 */
	public Integer _labelRotationPixelPositionX, _labelRotationPixelPositionY=null;

	/**
	 * Extra vertical pixel offset added to the baseline when the text is painted. It plays no part
	 * in the orientation search.
	 */
	public int _mLabelOffsetY = 0;

	/**
	 * Label rotation in degrees; the search only produces 0 or negative angles down to -360. null
	 * means computeLabelOrientation must search again. select, unselect, setGeometry and the
	 * style-level setters reset it.
	 */
	public Float _labelOrientation=null;
	/**
	 * Padding in pixels added on every side of the text box before the box is tested against the
	 * geometry.
	 */
	public int _labelSafeMargin=0;

	public int mLabelBorderColor = Color.WHITE;

	/**
	 * Stroke width of the outline painted behind the label text; 0 or less paints no outline.
	 */
	public float mLabelBorderSize = 5f;
	
	/**
	 * Honoured only for rings, polygons and line geometries; setDrawBorder forces it to false for
	 * anything else.
	 */
	public boolean _drawBorder=false;
	/**
	 * Border paints. addBorderStyle stores each one as a copy forced to STROKE.
	 */
	public ArrayList <Paint> _borderStyleList=new ArrayList <Paint> ();
	public Paint _defaultBorderStyle=new Paint();
	public int _borderSelectedStyle=-1;
	public int _borderSelectedStyleWhenSelected=-1;
	
	/**
	 * Per-scale and per-zoom style lists. Each element's name is a numeric threshold parsed by the
	 * matching set...Active method, and its value is a Paint, or null to suppress drawing at that
	 * level. The ...Active fields below hold the chosen element index, or null when the list is
	 * null.
	 */
	public NameValueList _stylePerScaleList = null;
	public NameValueList _selectedStylePerScaleList = null;
	public NameValueList _borderStylePerScaleList = null;
	public NameValueList _selectedBorderStylePerScaleList = null;
	public NameValueList _labelStylePerScaleList = null;
	public NameValueList _selectedLabelStylePerScaleList = null;
	public Integer _stylePerScaleActive = null;
	public Integer _selectedStylePerScaleActive = null;
	public Integer _borderStylePerScaleActive = null;
	public Integer _selectedBorderStylePerScaleActive = null;
	public Integer _labelStylePerScaleActive = null;
	public Integer _selectedLabelStylePerScaleActive = null;
	public NameValueList _stylePerZoomLevelList = null;
	public NameValueList _selectedStylePerZoomLevelList = null;
	public NameValueList _borderStylePerZoomLevelList = null;
	public NameValueList _selectedBorderStylePerZoomLevelList = null;
	public NameValueList _labelStylePerZoomLevelList = null;
	public NameValueList _selectedLabelStylePerZoomLevelList = null;
	public Integer _stylePerZoomLevelActive = null;
	public Integer _selectedStylePerZoomLevelActive = null;
	public Integer _borderStylePerZoomLevelActive = null;
	public Integer _selectedBorderStylePerZoomLevelActive = null;
	public Integer _labelStylePerZoomLevelActive = null;
	public Integer _selectedLabelStylePerZoomLevelActive = null;
	/**
	 * Touch point stored for the maptip. For features without an icon, it is used instead of the
	 * default anchor for line geometries and in ONTOUCH mode.
	 */
	public Coordinates _maptipCoordinates=null;
	public MaptipPositioning _maptipPositioningMode=MaptipPositioning.CENTER;
	/**
	 * When true, touch and draw culling test the extent against the geometry itself rather than
	 * only its bounding box.
	 */
	public boolean discriminateByGeometryOnTouch=false;
	public boolean discriminateByGeometryOnDraw=false;
	/**
	 * Set by draw to whether the feature was actually painted on the last pass. onTouch and
	 * _actionTapHandler ignore the feature while it is false.
	 */
	public boolean drawn=false;
	/**
	 * When true, removeFromMap clears icon markers with true, unless the layer holds their graphic
	 * as an icon.
	 */
	public boolean _recicleMarkerBitmapOnDelete=true;
	/**
	 * Map resolution the label orientation was computed for; -1 means none yet. When the map's
	 * resolution differs from it, the orientation is cleared before the next computation.
	 */
	public double _labelResolution=-1;

	
	
	/**
	 * Every constructor ends with init, which prepares the fallback paints. The constructors
	 * without an attribute list keep the empty one created by the field initialiser.
	 */
	public Feature(Geometry geometry) {
		_id="feature_"+(int)(Math.random()*10000000);
		_geometry=geometry;
		init();
	}

	public Feature(Geometry geometry, NameValueList attributes) {
		_id="feature_"+(int)(Math.random()*10000000);
		_geometry=geometry;
		_attributes=attributes;
		init();
	}
	
	public Feature(String id, Geometry geometry, NameValueList attributes) {
		_id=id;
		_geometry=geometry;
		_attributes=attributes;
		init();
	}
	
	public Feature(String id, Geometry geometry) {
		_id=id;
		_geometry=geometry;
		init();
	}

	/**
	 * Turns a MotionEvent action code into a readable name for logging; codes other than the five
	 * listed give "OTHER?".
	 */
	private String getActionName(int action)
	{
		switch(action){
			case MotionEvent.ACTION_DOWN:
				return "ACTION_DOWN";
			case MotionEvent.ACTION_UP:
				return "ACTION_UP";
			case MotionEvent.ACTION_MOVE:
				return "ACTION_MOVE";
			case MotionEvent.ACTION_POINTER_DOWN:
				return "ACTION_POINTER_DOWN";
			case MotionEvent.ACTION_POINTER_UP:
				return "ACTION_POINTER_UP";
			default:
				return "OTHER?";
		}
	}
	
	/**
	 * Prepares the three fallback paints used when no other style applies: fill, border and label.
	 * All are antialiased in the same grey, and the label paint fills text at size 20.
	 */
	public void _createDefaultStyle()
	{
		_defaultStyle.setAntiAlias(true);
		_defaultStyle.setColor (Color.rgb (66, 66, 66));
		
		_defaultBorderStyle.setAntiAlias(true);
		_defaultBorderStyle.setColor (Color.rgb (66, 66, 66));

		_labelDefaultStyle.setAntiAlias(true);
		_labelDefaultStyle.setColor (Color.rgb (66, 66, 66));
		_labelDefaultStyle.setStyle (Style.FILL);
		_labelDefaultStyle.setTextSize(20);
	}
	
	/**
	 * Appends a green paint with a 5-pixel stroke to both style lists and points the when-selected
	 * indices at it. addStyle and addBorderStyle make the first entry of an empty list the normal
	 * style, so the previous indices are saved and restored. Example: with no styles,
	 * _selectedStyle is -1; addStyle sets it to 0, and the restore puts back -1, so the unselected
	 * feature keeps _defaultStyle while the selected one uses index 0.
	 */
	public void _createStyleWhenSelected()
	{
		
		int selectedStyle = _selectedStyle;
		Paint pChanged=new Paint();
		pChanged.setAntiAlias(true);
		pChanged.setColor(Color.GREEN);
		pChanged.setStrokeWidth(5);
		
		addStyle(pChanged);
		
		_selectedStyleWhenSelected=_styleList.size()-1;
		_selectedStyle=selectedStyle;
		
		int borderSelectedStyle = _borderSelectedStyle;
		Paint dfs = new Paint(pChanged);
		addBorderStyle(dfs);
		_borderSelectedStyleWhenSelected=_borderStyleList.size()-1;
		_borderSelectedStyle=borderSelectedStyle;
		
	}
	
	/**
	 * Checks whether a pixel lies inside the icon box of a point, or of any point in a Collection.
	 * The class is compared exactly, so subclasses of Collection are not searched. The box starts
	 * at the point's pixel minus the marker's gravity point and spans the graphic's size. Example:
	 * a point at pixel (100,200) with gravity (16,32) and a 32x32 graphic gives x 84..116 and y
	 * 168..200; a tolerance of 5 widens this to 79..121 and 163..205.
	 */
	public boolean _isMarkerPointTouched(Geometry geometry, double x, double y)
	{
		if(geometry instanceof Point)
		{
			
			Point p=(Point)geometry;
			// Reads _iconMarker even while the feature is selected, so the touch box always has
			// the unselected icon's size and anchor.
			int [] coord=_layer.getMap().getPixelFromCoordArray(p.getX (),p.getY (),p.getProjection());
			
			double px1=coord[0]-_iconMarker.getGravityPoint().getX();
			double y1=coord[1]-_iconMarker.getGravityPoint().getY();
			double x2=px1+_iconMarker.getGraphic().getWidth();
			double y2=y1+_iconMarker.getGraphic().getHeight();
			// Tolerance applies only when it is enabled. The feature's own value wins over the
			// layer's, and neither is used unless it is positive.
			if (getUseMarkerTouchingTolerance()){
				int tolerance;
				if (getTouchingTolerance()>0){
					tolerance = getTouchingTolerance();
				}else if(_layer.getTouchingTolerance()>0){
					tolerance = _layer.getTouchingTolerance();
				}else{
					tolerance=0;
				}
				if(tolerance>0)
				{
					px1-=tolerance;
					y1-=tolerance;
					x2+=tolerance;
					y2+=tolerance;
				}
			}
			if(px1<=x && x2>=x && y1<=y && y2>=y)
				return true;			
			
		}
		else if(geometry.getClass().equals(Collection.class))
		{
			Collection coll=(Collection)geometry;
			int nc=coll.getNumComponents();
			for(int i=0;i<nc;i++)
				if(_isMarkerPointTouched(coll.getComponent(i),x,y))
					return true;
		}
		return false;
	}

	public boolean _isMarkerPointTouched(Geometry geometry, Pixel px) {
		return _isMarkerPointTouched(geometry, px.getX(), px.getY());
	}

	/**
	 * Copies the paint, so setting STROKE here leaves the caller's object alone. The first border
	 * added becomes the normal border style.
	 */
	public void addBorderStyle(Paint style)
	{
		Paint p = new Paint(style);
		p.setStyle(Paint.Style.STROKE);
		_borderStyleList.add(p);
		if(_borderStyleList.size()==1)
			_borderSelectedStyle=0;
	}
	
	/**
	 * Keeps the caller's Paint object itself, so later changes to it show on the next draw. The
	 * first style added becomes the normal style.
	 */
	public void addStyle(Paint style)
	{
		_styleList.add(style);
		if(_styleList.size ()==1)
			_selectedStyle=0;
	}

	/**
	 * Registers this feature as a touch listener on the map panel and, if present, on the map
	 * view's overlay panel. It then subscribes _actionTapHandler to "singletapconfirmed" and
	 * copies the map's geometry-discrimination flags. The subscription goes through
	 * getLayer().getMap() rather than the argument, so _layer must already be set and have a map.
	 */
	public void assignToMap(Map map)
	{
		if (map==null) return;
		if(_touchPriority!=null&&_touchPriority==TouchPriority.LOW){
			map.getPanel().addTouchListener(this,0);
		}else{
			map.getPanel().addTouchListener(this);
		}
		if (map.getGoogleView()!=null&&map.getGoogleView().getOverlayPanel()!=null){
			if(_touchPriority!=null&&_touchPriority==TouchPriority.LOW){
				map.getGoogleView().getOverlayPanel().addTouchListener(this,0);
			}else{
				map.getGoogleView().getOverlayPanel().addTouchListener(this);
			}
		}
		getLayer().getMap().getEvents().register(_actionTapHandler,"singletapconfirmed");
		this.setDiscriminateByGeometryOnDraw(map.getDiscriminateFeaturesByGeometryOnDraw());
		this.setDiscriminateByGeometryOnTouch(map.getDiscriminateFeaturesByGeometryOnTouch());
	}
	/**
	 * Reprojects the geometry and the label anchor in place. Cached label pixels are left as they
	 * are.
	 */
	public void changeProjection(String projection){
		_geometry.changeProjection(projection);
		if(_labelPosition!=null){
			_labelPosition.changeProjection(projection);
		}
	}

	public void clearAndComputeTextLabelPositionOrientation(LatLng latLngTopLeftCorner, Projection projection){
		clearAndComputeTextLabelPositionOrientation(latLngTopLeftCorner, projection, null);
	}

	/**
	 * Drops the cached label pixel position and clears the orientation only when no resolution was
	 * recorded or the map's resolution has changed; then it computes both again. Example: the
	 * orientation was found at resolution 2.0; a pan at 2.0 only moves the label, while zooming to
	 * 1.0 also reruns the rotation search.
	 */
	public void clearAndComputeTextLabelPositionOrientation(LatLng latLngTopLeftCorner, Projection projection, Matrix matrix){
		clearLabelPixelPosition();
		double resolution = _labelResolution;
		if(_labelResolution==-1 || (resolution!=_layer.getMap().getResolution())){
			_labelResolution=_layer.getMap().getResolution();
			clearLabelOrientation();
		}
		computeTextLabelPositionOrientation(latLngTopLeftCorner, projection, matrix);
	}
	public void clearLabelComputedPixels(){
		clearLabelComputedPixels(false);
	}

	/**
	 * Always clears the position. The orientation is cleared only when asked for, because
	 * computing it again reruns the rotation search.
	 */
	public void clearLabelComputedPixels(boolean clearOrientation){
		clearLabelPixelPosition();
		if(clearOrientation){
			clearLabelOrientation();
		}
	}

	public void clearLabelOrientation(){
		_labelOrientation=null;
		_labelRotationPixelPositionX=null;
		_labelRotationPixelPositionY=null;
	}

	public void clearLabelPixelPosition(){
		_labelPixelPosition=null;
		_labelPixelPositionX=null;
		_labelPixelPositionY=null;
	}

	/**
	 * Clearing the touched pixel makes isPixelTouched false, so _actionTapHandler ignores the
	 * feature until a new hit is recorded.
	 */
	public void clearTouchedPixel()
	{
		_touchedPixelX=null;
		_touchedPixelY=null;
	}

	public void clearTouchedPoint()
	{
		_touchedPoint=null;
	}
	
	/**
	 * Same search without a map-view projection for the pixel-to-coordinate conversion.
	 */
	public void computeLabelOrientation(float initx1,float initx2,int initPivotx, int initPivotY,Paint paint){
		computeLabelOrientation(initx1, initx2, initPivotx, initPivotY, paint, null);
	}
	// Rotates the label box around the pivot, one degree at a time, until all its corners lie inside the geometry
	public void computeLabelOrientation(float initx1,float initx2,int initPivotx, int initPivotY,Paint paint, Projection googleVisibleProjection){
		// The search runs only when no orientation is cached. Until a caller clears it, later
		// calls keep the stored angle.
		if(_labelOrientation==null){
			float x1=initx1;
			float x2=initx2;
			// The box runs from the top of the text (baseline minus text size) down to the
			// baseline, and the safe margin widens it at both ends.
			float y1=initPivotY-paint.getTextSize()-_labelSafeMargin;
			float y2=initPivotY+_labelSafeMargin;
			// All four corners go through one conversion call. The result holds x,y pairs in the
			// order top-left, top-right, bottom-left, bottom-right.
			double coord [] = _layer.getMap().getCoordFromPixelArray(Math.round(x1), Math.round(y1), Math.round(x2), Math.round(y1),
					 											 Math.round(x1), Math.round(y2), Math.round(x2), Math.round(y2), false, googleVisibleProjection);
			boolean containingFound=_geometry.contains(coord[0], coord[1], _labelPosition.getProjection()) 
				&& _geometry.contains(coord[2], coord[3], _labelPosition.getProjection())
				&& _geometry.contains(coord[4], coord[5], _labelPosition.getProjection()) 
				&& _geometry.contains(coord[6], coord[7], _labelPosition.getProjection());
			Matrix matrix = new Matrix();
			float [] src=new float [4*2];
			float [] dst=new float [4*2];
			// 0 doubles as "no fallback found", because the loop only tests angles from -1
			// downwards.
			float firstAngleGoodLocation=0;
			boolean noFirstAngleDefinedYet=true;
			// Value kept when no fitting angle is found or the search is switched off.
			_labelOrientation=(float) 0;
			// The rotation search runs only when the layer asks for computed orientations;
			// otherwise the label stays horizontal even if it does not fit.
			if (getLayer()!=null&&getLayer().getComputeLabelOrientation()){
				// Tests angles -1, -2, ... down to -360 and stops at the first one that fits and
				// is not upside down; -360 is the same as no rotation.
				for(float angle=(float) 0;!containingFound&&angle>-360;){
					angle--;
					matrix.reset();
					matrix.setRotate(angle, initPivotx, initPivotY);
					src[0]=x1;
					src[1]=y1;
					src[2]=x2;
					src[3]=y1;
					src[4]=x1;
					src[5]=y2;
					src[6]=x2;
					src[7]=y2;
					// Rotates the four unrotated corners about the pivot into dst, which is then
					// converted to map coordinates and tested.
					matrix.mapPoints(dst,src);
					coord = _layer.getMap().getCoordFromPixelArray(Math.round(dst[0]), Math.round(dst[1]), Math.round(dst[2]), Math.round(dst[3]),
																   Math.round(dst[4]), Math.round(dst[5]), Math.round(dst[6]), Math.round(dst[7]), false, googleVisibleProjection);
					containingFound=_geometry.contains(coord[0], coord[1], _labelPosition.getProjection()) 
					&& _geometry.contains(coord[2], coord[3], _labelPosition.getProjection())
					&& _geometry.contains(coord[4], coord[5], _labelPosition.getProjection()) 
					&& _geometry.contains(coord[6], coord[7], _labelPosition.getProjection());
					// Upside-down angles are only kept as a fallback
					if(containingFound&&(angle>-270&&angle<-90)){
						// Only the first upside-down fit is remembered; later ones are passed
						// over.
						if(noFirstAngleDefinedYet){
							noFirstAngleDefinedYet=false;
							firstAngleGoodLocation=angle;
						}
						containingFound=false;
					}
					if (containingFound){
						_labelOrientation = angle;
					}
				}
				
			}
			// Without an upright fit, the first upside-down fit is used. If there was none either,
			// the angle stays 0.
			if(!containingFound){
				if(firstAngleGoodLocation!=0){
					_labelOrientation=firstAngleGoodLocation;
				}
			}
		}
	}
	/**
	 * Does nothing when there is no pivot.
	 */
	public void computeLabelOrientation(float initx1,float initx2,Pixel initPivot,Paint paint){
		if (initPivot!=null)computeLabelOrientation(initx1, initx2, initPivot.getX(), initPivot.getY(), paint);
	}
	/**
	 * Both shorter overloads pass null for the top-left corner and projection, so the map's own
	 * conversion is used.
	 */
	public void computeTextLabelPositionOrientation(){
		computeTextLabelPositionOrientation(null,null,null);
	}

	public void computeTextLabelPositionOrientation(Matrix mapMatrix){
		computeTextLabelPositionOrientation(null,null,mapMatrix);
	}

	/**
	 * Computes the pixel where the label text starts and, for geometries that are neither points
	 * nor lines, its rotation. latLngTopLeftCorner and projection, when given, go to the map's
	 * coordinate conversion. mapMatrix, when it is not the identity, moves the converted anchor
	 * into canvas space. Nothing changes when no label paint applies, for example when an active
	 * style list has a null entry.
	 */
	public void computeTextLabelPositionOrientation(LatLng latLngTopLeftCorner, Projection projection, Matrix mapMatrix){
		Paint paint = getLabelSelectedStyle();
		float textSizeX;
		if(paint==null){
			return;
		}
		
		getLabelPixelPosition();
		// Reuses a cached pivot array if there is one; its values are overwritten below.
		int [] rotationPivotPosition= getLabelRotationPixelPosition();
		if(_layer!=null && _layer.getMap() != null &&_labelPosition!=null){
			// Text width in pixels for the active label paint, used to centre the text on its
			// anchor.
			textSizeX=paint.measureText(_label);
			setLabelPixelPosition(_layer.getMap().getPixelFromCoordArray(_labelPosition.getX(), _labelPosition.getY(), _labelPosition.getProjection(), latLngTopLeftCorner, projection));
			int [] feature_position = getLabelPixelPosition();
			float [] src = new float[2];
			float [] dst = new float[2];
			src[0]=feature_position[0];
			src[1]=feature_position[1];
			if(mapMatrix!=null&&!mapMatrix.isIdentity()){
				mapMatrix.mapPoints(dst, src);
			}else{
				dst[0]=src[0];
				dst[1]=src[1];
			}
			// Points and lines get no orientation search and no new pivot.
			if(!(_geometry instanceof Point) && !getGeometry().isLineType()){
				// The search box spans the text width centred on the label position, padded by the
				// margin on both sides.
				computeLabelOrientation(feature_position[0]-Math.round(textSizeX/2)-_labelSafeMargin,
						feature_position[0]+Math.round(textSizeX/2)+_labelSafeMargin, feature_position[0], feature_position[1], paint, projection);
				if (rotationPivotPosition==null){
					rotationPivotPosition=new int[2];
				}
				// The orientation search above works on the untransformed anchor, while the pivot
				// stored here is the matrix-transformed one.
				rotationPivotPosition[0]=Math.round(dst[0]);
				rotationPivotPosition[1]=Math.round(dst[1]);
				setLabelRotationPixelPosition(rotationPivotPosition[0],rotationPivotPosition[1]);
			}
			// Shifts left by half the text width, so the text is centred on the anchor. Example:
			// an anchor at (200,150) with a width of 60 gives a start pixel of (170,150).
			feature_position[0]=Math.round(dst[0])-Math.round(textSizeX/2);
			feature_position[1]=Math.round(dst[1]);
			setLabelPixelPosition(feature_position[0], feature_position[1]);
		}
	}
	
	/**
	 * Destroys the maptip and undoes its event subscriptions. "mapclicked" is removed only when
	 * the maptip closes on map click and the layer does not unselect on map click, the same
	 * condition under which manageFeatureMaptip and showMaptip add it. Otherwise the layer-level
	 * subscription made in setLayer stays.
	 */
	public void destroyMapTip(){
		if (_mapTip!=null){
			_mapTip.destroy();
			getLayer().getMap().getEvents().unregister(_actionHandler,"forceclosemaptip");
			if (_mapTip.getCloseOnMapClick() && !getLayer().getUnselectFeaturesOnMapClick()){
				getLayer().getMap().getEvents().unregister(_actionHandler,"mapclicked");
			}
			_layer.removeMapTip(_mapTip);
			_mapTip=null;
		}
	}
	
	/**
	 * Overloads without explicit pixel bounds use the map's current extent; those without the flag
	 * pass false for avoidSmallPolylines.
	 */
	public void draw(Canvas canvas, int left, int top,Extent intersectionExtent){
		draw(canvas, left, top, intersectionExtent, false);
	}
	
	public void draw(Canvas canvas, int left, int top,Extent intersectionExtent,boolean avoidSmallPolylines){
		draw(canvas,_layer.getMap().getExtent(),left,top,intersectionExtent, avoidSmallPolylines);
	}
	
	public void draw(Canvas canvas, Matrix matrix,Extent intersectionExtent){
		draw(canvas, matrix, intersectionExtent, false);
	}
	
	public void draw(Canvas canvas, Matrix matrix,Extent intersectionExtent,boolean avoidSmallPolylines){
		draw(canvas,_layer.getMap().getExtent(),matrix,intersectionExtent, avoidSmallPolylines);
	}

	/**
	 * Draws with no offset.
	 */
	public void draw(Canvas canvas, Extent intersectionExtent){
		draw(canvas, 0, 0, intersectionExtent, false);
	}
	
	public void draw(Canvas canvas, Extent pxBounds, int left, int top,Extent intersectionExtent){
		draw(canvas, pxBounds, left, top, intersectionExtent,false);
	}
	
	/**
	 * Draws the feature shifted by left/top. It is skipped, with drawn set to false, when hidden,
	 * outside intersectionExtent (tested against the geometry or only its bounds, per
	 * discriminateByGeometryOnDraw), or when the active paint is null. With an icon, the geometry
	 * draws itself with the marker. Otherwise areas are filled first, then the border goes on top,
	 * and lines are drawn last, over their border.
	 */
	public void draw(Canvas canvas, Extent pxBounds, int left, int top,Extent intersectionExtent,boolean avoidSmallPolylines){
		if(_visibility)
		{
			if(discriminateByGeometryOnDraw){
				if(!intersectionExtent.intersects(_geometry)){
					drawn=false;
					return;
				}
			}else{
				if(!intersectionExtent.intersects(_geometry.getBounds())){
					drawn=false;
					return;
				}
			}
			Marker defIcoMarker = getCurrentMarker();
			if(defIcoMarker==null)
			{
				Paint style = getSelectedStyle();
				if(style==null){
					drawn=false;
					return;
				}
				if(!_geometry.isLineType()){
					_geometry.draw(canvas, getLayer().getMap(), pxBounds, style, left, top,avoidSmallPolylines);
				}
				if(_drawBorder){
					// A null border paint ends drawing here and leaves drawn as it was.
					Paint borderStyle = getBorderSelectedStyle();
					if(borderStyle==null)
							return;
					_geometry.draw(canvas, getLayer().getMap(), pxBounds, borderStyle, left, top,avoidSmallPolylines);
				}
				if(_geometry.isLineType()){
					_geometry.draw(canvas, getLayer().getMap(), pxBounds, style, left, top,avoidSmallPolylines);
				}
			}
			else
			{
				_geometry.draw (canvas, getLayer ().getMap (), pxBounds, getSelectedStyle(), defIcoMarker, left, top, avoidSmallPolylines);
			}
			drawn=true;
		}else{
			drawn=false;
		}
	}
	public void draw(Canvas canvas,Extent pxBounds,Matrix matrix,Extent intersectionExtent){
		draw(canvas, pxBounds, matrix, intersectionExtent, false);
	}
	/**
	 * Same steps as the offset variant, but a Matrix carries the pixel transform instead of
	 * left/top.
	 */
	public void draw(Canvas canvas,Extent pxBounds,Matrix matrix,Extent intersectionExtent,boolean avoidSmallPolylines){
		if(_visibility)
		{
			if(discriminateByGeometryOnDraw){
				if(!intersectionExtent.intersects(_geometry)){
					drawn=false;
					return;
				}
			}else{
				if(!intersectionExtent.intersects(_geometry.getBounds())){
					drawn=false;
					return;
				}
			}
			Marker defIcoMarker = getCurrentMarker();
			if(defIcoMarker==null)
			{
				Paint style = getSelectedStyle();
				if(style==null){
					drawn=false;
					return;
				}
				if(!_geometry.isLineType()){
					_geometry.draw(canvas, getLayer().getMap(), pxBounds, style, matrix,avoidSmallPolylines);
				}
				if(_drawBorder){
					Paint borderStyle = getBorderSelectedStyle();
					if(borderStyle==null){
						return;
					}
					_geometry.draw(canvas, getLayer().getMap(), pxBounds, borderStyle, matrix,avoidSmallPolylines);
				}
				if(_geometry.isLineType()){
					_geometry.draw(canvas, getLayer().getMap(), pxBounds, style, matrix,avoidSmallPolylines);
				}
			}
			else
			{
				_geometry.draw(canvas, getLayer().getMap(), pxBounds, getSelectedStyle(), defIcoMarker, matrix,avoidSmallPolylines);
			}
			drawn=true;
		}else{
			drawn=false;
		}
	}

	/**
	 * Label overloads without pixel bounds use the map's current extent; those without the flag
	 * keep any cached label position.
	 */
	public void drawLabel(Canvas canvas, int left, int top,Extent intersectionExtent)
	{
		drawLabel(canvas, left, top, intersectionExtent, false);
	}
	public void drawLabel(Canvas canvas, int left, int top,Extent intersectionExtent,boolean recalculateLabelPosition)
	{
		drawLabel(canvas,_layer.getMap().getExtent(),left,top,intersectionExtent, recalculateLabelPosition);
	}
	public void drawLabel(Canvas canvas,Matrix matrix,Extent intersectionExtent)
	{
		drawLabel(canvas, matrix, intersectionExtent, false);
	}
	public void drawLabel(Canvas canvas,Matrix matrix,Extent intersectionExtent, boolean recalculateLabelPosition)
	{
		drawLabel(canvas, _layer.getMap().getExtent(), matrix, intersectionExtent, recalculateLabelPosition);
	}
	public void drawLabel(Canvas canvas,Extent intersectionExtent){
		drawLabel(canvas, intersectionExtent, false);
	}

	public void drawLabel(Canvas canvas,Extent pxBounds, int left, int top,Extent intersectionExtent){
		drawLabel(canvas, pxBounds, left, top, intersectionExtent, false);
	}
	
	/**
	 * Builds a translation matrix from left/top only when there is no canvas or no cached pixel
	 * position. With a cached position it passes null, since the matrix is only used when the
	 * position has to be computed.
	 */
	public void drawLabel(Canvas canvas,Extent pxBounds, int left, int top,Extent intersectionExtent, boolean recalculateLabelPosition){
		if(_label!=null&&!_label.isEmpty()){
			Matrix matrix=null;
			if(canvas==null||getLabelPixelPosition()==null){
				matrix=new Matrix();
				matrix.reset();
				matrix.setTranslate(left, top);
			}
			drawLabel(canvas, pxBounds, matrix, intersectionExtent, recalculateLabelPosition);
		}
	}

	public void drawLabel(Canvas canvas,Extent pxBounds, Matrix matrix,Extent intersectionExtent){
		drawLabel(canvas, pxBounds, matrix, intersectionExtent, false);
	}

	/**
	 * Draws the label only when the feature is visible and attached to a map, its label is
	 * non-empty and shown, it intersects the extent, and a label paint applies.
	 * recalculateLabelPosition drops the cached pixel position, and also the orientation if the
	 * resolution changed. The position is computed only when it is missing, so repeated draws
	 * reuse it. Exceptions are printed and not rethrown.
	 */
	public void drawLabel(Canvas canvas,Extent pxBounds, Matrix matrix,Extent intersectionExtent, boolean recalculateLabelPosition){
		try{
			if(_visibility&&_layer!=null&&_layer.getMap()!=null&&_label!=null&&!_label.isEmpty()&&_showLabel)
			{
				if(discriminateByGeometryOnDraw){
					if(!intersectionExtent.intersects(_geometry)){
						return;
					}
				}else{
					if(!intersectionExtent.intersects(_geometry.getBounds())){
						return;
					}
				}
				Paint paint = getLabelSelectedStyle();
				if(paint==null)
				{
					return;
				}
				if(_labelPosition == null){
					double coord [] = getGeometry().getCentroidArray();
					if(coord!=null){
						setLabelPosition(coord[0], coord[1], getGeometry().getProjection());
					}else{
						coord = getGeometry().getBounds().getCenterArray();
						setLabelPosition(coord[0], coord[1], getGeometry().getProjection());
					}						
				}
				if(recalculateLabelPosition){
					clearLabelPixelPosition();
					double resolution = _labelResolution;
					if(_labelResolution==-1 || (resolution!=_layer.getMap().getResolution())){
						_labelResolution=_layer.getMap().getResolution();
						clearLabelOrientation();
					}
				}
				if(!hasLabelPixelPosition()){
					computeTextLabelPositionOrientation(matrix);
				}
				if(hasLabelPixelPosition()){
					drawTextLabel(canvas);
				}				
			}
		}catch(Exception e){
			e.printStackTrace ();
		}
	}
	/**
	 * Same sequence as the matrix variant, but the position is computed without any transform.
	 */
	public void drawLabel(Canvas canvas,Extent intersectionExtent, boolean recalculateLabelPosition){
		try{
			if(_visibility&&_layer!=null&&_layer.getMap()!=null)
			{
				if(_label==null||_label.isEmpty()){
					return;
				}
				if(discriminateByGeometryOnDraw){
					if(!intersectionExtent.intersects(_geometry)){
						return;
					}
				}else{
					if(!intersectionExtent.intersects(_geometry.getBounds())){
						return;
					}
				}
				if(_showLabel)
				{					
					Paint paint;
					paint = getLabelSelectedStyle();
					if(paint==null)
					{
						return;
					}
					if(_labelPosition == null){
						double coord [] = getGeometry().getCentroidArray();
						if(coord!=null)
							setLabelPosition(coord[0], coord[1], getGeometry().getProjection());
						else{
							coord = getGeometry().getBounds().getCenterArray();
							setLabelPosition(coord[0], coord[1], getGeometry().getProjection());
						}
							
					}
					if(recalculateLabelPosition){
						clearLabelPixelPosition();
						double resolution = _labelResolution;
						if(_labelResolution==-1 || (resolution!=_layer.getMap().getResolution())){
							_labelResolution=_layer.getMap().getResolution();
							clearLabelOrientation();
						}
					}
					if(!hasLabelPixelPosition()){
						computeTextLabelPositionOrientation();
					}
					if(hasLabelPixelPosition()){
						drawTextLabel(canvas);
					}				
				}
			}
		}catch(Exception e){
			e.printStackTrace ();
		}
	}
	/**
	 * Paints the cached label. It rotates the canvas about the pivot, draws the outline stroke in
	 * the border colour and width, then draws the text fill over it. Finally it rotates back by
	 * the same angle, so later drawing on the canvas is unaffected. Nothing is painted without a
	 * canvas or a cached position, and there is no rotation without a pivot or with angle 0.
	 */
	public void drawTextLabel(Canvas canvas)
	{
		
		boolean h = false;
		Paint baseStyle = getLabelSelectedStyle();
		if(baseStyle==null)
		{
			return;
		}
		if(canvas!=null&&_labelPixelPositionX!=null&&_labelPixelPositionY!=null){
						
			if(_labelRotationPixelPositionX!=null&&_labelRotationPixelPositionY!=null&&_labelOrientation!=null&&_labelOrientation!=0){
				canvas.rotate(_labelOrientation, _labelRotationPixelPositionX, _labelRotationPixelPositionY);
				h = true;
			}

			float borderSize = getLabelBorderSize();
			Paint borderPaint = null;
			if(borderSize > 0){
				// Copies the label paint, so switching it to STROKE leaves the shared style
				// unchanged.
				borderPaint = new Paint(getLabelSelectedStyle());
				borderPaint.setStyle(Paint.Style.STROKE);
				borderPaint.setStrokeWidth(getLabelBorderSize());
				borderPaint.setColor(getLabelBorderColor());
			}

			if(borderPaint != null){
				canvas.drawText(_label, _labelPixelPositionX,_labelPixelPositionY + _mLabelOffsetY, borderPaint);
			}


			canvas.drawText(_label,_labelPixelPositionX,_labelPixelPositionY +_mLabelOffsetY,baseStyle);
			
			

			if(h){
				canvas.rotate(-_labelOrientation, _labelRotationPixelPositionX, _labelRotationPixelPositionY);
			}
		}
	}
	
	public NameValueList getAttributeList()
	{
		return _attributes;
	}
	
	public Object getAttributeValue (String name)
	{
		return _attributes.getValue(name);
	}

	/**
	 * Border paint precedence: the active per-zoom list for the current selection state, then the
	 * active per-scale list, then the when-selected index while selected, then the normal index,
	 * then the default. A null value in an active list entry returns null, which makes draw stop
	 * before the border. Any exception while reading the lists is logged and answered with the
	 * default.
	 */
	public Paint getBorderSelectedStyle()
	{
		try{
			if(_selected&&_selectedBorderStylePerZoomLevelList!=null&&_selectedBorderStylePerZoomLevelActive!=null){
				if (_selectedBorderStylePerZoomLevelList.getElement(_selectedBorderStylePerZoomLevelActive).getValue()!=null){
					return (Paint)_selectedBorderStylePerZoomLevelList.getElement(_selectedBorderStylePerZoomLevelActive).getValue();
				}else{
					return null;
				}
				
			}else if(!_selected&&_borderStylePerZoomLevelList!=null&&_borderStylePerZoomLevelActive!=null){
				if (_borderStylePerZoomLevelList.getElement(_borderStylePerZoomLevelActive).getValue()!=null){
					return (Paint)_borderStylePerZoomLevelList.getElement(_borderStylePerZoomLevelActive).getValue();
				}else{
					return null;
				}
			} else
			if(_selected&&_selectedBorderStylePerScaleList!=null&&_selectedBorderStylePerScaleActive!=null){
				if (_selectedBorderStylePerScaleList.getElement(_selectedBorderStylePerScaleActive).getValue()!=null){
					return (Paint)_selectedBorderStylePerScaleList.getElement(_selectedBorderStylePerScaleActive).getValue();
				}else{
					return null;
				}
			}else if(!_selected&&_borderStylePerScaleList!=null&&_borderStylePerScaleActive!=null){
				if (_borderStylePerScaleList.getElement(_borderStylePerScaleActive).getValue()!=null){
					return (Paint)_borderStylePerScaleList.getElement(_borderStylePerScaleActive).getValue();
				}else{
					return null;
				}
			}else
			if(_selected&&_borderSelectedStyleWhenSelected>=0&&_borderSelectedStyleWhenSelected<_borderStyleList.size()){
				return _borderStyleList.get(_borderSelectedStyleWhenSelected);
			}else
			if(_borderSelectedStyle>=0&&_borderSelectedStyle<_borderStyleList.size()){
				return _borderStyleList.get(_borderSelectedStyle);
			}else{
				return _defaultBorderStyle;
			}
		}catch(Exception e){
			Log.e ("[Feature]","Error loading border style.");
			return _defaultBorderStyle;
		}
	}
	public Paint getBorderStyle(int index)
	{
		return _borderStyleList.get(index);
	}

	public Integer getBorderStylePerScaleActive() {
		return _borderStylePerScaleActive;
	}

	public NameValueList getBorderStylePerScaleList() {
		return _borderStylePerScaleList;
	}

	public Integer getBorderStylePerZoomLevelActive() {
		return _borderStylePerZoomLevelActive;
	}

	public NameValueList getBorderStylePerZoomLevelList() {
		return _borderStylePerZoomLevelList;
	}

	public Extent getBounds()
	{
		return _bounds;
	}
	
	public boolean getCenterMaptipOnMiddlePoint() {
		return centerMaptipOnMiddlePoint;
	}

	/**
	 * Chooses the icon by selection state only; a null result makes draw use the paint.
	 */
	public Marker getCurrentMarker()
	{
		if(_selected)
		{
			return _selectedIconMarker;
		}
		else 
		{
			return _iconMarker;
		}
	}
	
	public boolean getDiscriminateByGeometryOnDraw() {
		return discriminateByGeometryOnDraw;
	}

	public boolean getDiscriminateByGeometryOnTouch() {
		return discriminateByGeometryOnTouch;
	}
	public Geometry getGeometry()
	{
		return _geometry;
	}
	/**
	 * Returns the geometry itself when no projection is requested or the projection already
	 * matches. Otherwise it returns a reprojected clone and leaves the feature's geometry
	 * untouched.
	 */
	public Geometry getGeometry (String projection)
	{
		Geometry geometry = getGeometry ();
		if(projection!=null && projection.compareTo(geometry.getProjection())!=0){
			geometry = geometry.clone ();
			geometry.changeProjection (projection);
		}
		return geometry;
	}
	public String getId()
	{
		return _id;
	}


	public int getLabelBorderColor() {
		return mLabelBorderColor;
	}

	public float getLabelBorderSize() {
		return mLabelBorderSize;
	}


	/**
	 * Returns a new array on each call. Editing it does not change the cache until it is passed
	 * back to setLabelPixelPosition.
	 */
	public int [] getLabelPixelPosition() {
		
		if(hasLabelPixelPosition()){
			return new int []{_labelPixelPositionX,_labelPixelPositionY};}
		else{
			return null;
		}
	}

	public int [] getLabelRotationPixelPosition() {
		if(hasLabelRotationPixelPosition()){
		int [] position_values = new int[]{_labelRotationPixelPositionX,_labelRotationPixelPositionY};
		return position_values;
		}else{
			return null;
		}
	}

	public int getLabelSafeMargin(int margin) {
		return _labelSafeMargin;
	}

	/**
	 * Label paint precedence. The first four branches use the active per-zoom, then per-scale,
	 * list for the current selection state. Otherwise, when _labelStyle is set, the order is: the
	 * selected label style while selected; null for a null active entry in the selected zoom list;
	 * the unselected zoom list's active entry; null for a null selected-scale entry; the
	 * unselected scale list's entry; then _labelStyle. Example: a selected feature with
	 * _labelStyle set, no selected styles and an active unselected zoom list uses that list's
	 * entry. Without _labelStyle, the default label paint is used.
	 */
	public Paint getLabelSelectedStyle()
	{
		try{
			if(_selected&&_selectedLabelStylePerZoomLevelList!=null&&_selectedLabelStylePerZoomLevelActive!=null){
				if (_selectedLabelStylePerZoomLevelList.getElement(_selectedLabelStylePerZoomLevelActive).getValue()!=null){
					return (Paint)_selectedLabelStylePerZoomLevelList.getElement(_selectedLabelStylePerZoomLevelActive).getValue();
				}else{
					return null;
				}
				
			}else if(!_selected&&_labelStylePerZoomLevelList!=null&&_labelStylePerZoomLevelActive!=null){
				if (_labelStylePerZoomLevelList.getElement(_labelStylePerZoomLevelActive).getValue()!=null){
					return (Paint)_labelStylePerZoomLevelList.getElement(_labelStylePerZoomLevelActive).getValue();
				}else{
					return null;
				}
			} else
			if(_selected&&_selectedLabelStylePerScaleList!=null&&_selectedLabelStylePerScaleActive!=null){
				if (_selectedLabelStylePerScaleList.getElement(_selectedLabelStylePerScaleActive).getValue()!=null){
					return (Paint)_selectedLabelStylePerScaleList.getElement(_selectedLabelStylePerScaleActive).getValue();
				}else{
					return null;
				}
			}else if(!_selected&&_labelStylePerScaleList!=null&&_labelStylePerScaleActive!=null){
				if (_labelStylePerScaleList.getElement(_labelStylePerScaleActive).getValue()!=null){
					return (Paint)_labelStylePerScaleList.getElement(_labelStylePerScaleActive).getValue();
				}else{
					return null;
				}
			}else
			if(_labelStyle!=null){
				if(_selected&&_labelSelectedStyle!=null){
					return _labelSelectedStyle;
				}else if(_selectedLabelStylePerZoomLevelList!=null&&_selectedLabelStylePerZoomLevelActive!=null&&_selectedLabelStylePerZoomLevelList.getElement(_selectedLabelStylePerZoomLevelActive).getValue()==null){
					return null;
				}else if(_labelStylePerZoomLevelList!=null&&_labelStylePerZoomLevelActive!=null){
					if (_labelStylePerZoomLevelList.getElement(_labelStylePerZoomLevelActive).getValue()==null){
						return null;
					}else{
						return (Paint)_labelStylePerZoomLevelList.getElement(_labelStylePerZoomLevelActive).getValue();
					}
				}else if(_selectedLabelStylePerScaleList!=null&&_selectedLabelStylePerScaleActive!=null&&_selectedLabelStylePerScaleList.getElement(_selectedLabelStylePerScaleActive).getValue()==null){
					return null;
				}else if(_labelStylePerScaleList!=null&&_labelStylePerScaleActive!=null){
					if (_labelStylePerScaleList.getElement(_labelStylePerScaleActive).getValue()==null){
						return null;
					}else{
						return (Paint)_labelStylePerScaleList.getElement(_labelStylePerScaleActive).getValue();
					}
				}else{
					return _labelStyle;
				}
			}else{
				return _labelDefaultStyle;
			}
		}catch(Exception e){
			Log.e ("[Feature]","Error loading label style");
			return _labelDefaultStyle;
		}
	}

	/**
	 * Unboxes the Integer, so it throws when no label per-scale list has set an active index.
	 */
	public int getLabelStylePerScaleActive() {
		return _labelStylePerScaleActive;
	}

	public NameValueList getLabelStylePerScaleList() {
		return _labelStylePerScaleList;
	}

	public int getLabelStylePerZoomLevelActive() {
		return _labelStylePerZoomLevelActive;
	}

	public NameValueList getLabelStylePerZoomLevelList() {
		return _labelStylePerZoomLevelList;
	}

	public Vector getLayer()
	{
		return _layer;
	}
	
	public View getMapTip(){
		return _mapTip;
	}
	
	public View getMapTipContent()
	{
		if(_mapTip!=null)
			return _mapTip.getContent();
		else
			return null;
	}
	
	public Coordinates getMaptipCoordinates() {
		return _maptipCoordinates;
	}

	public MaptipPositioning getMaptipPositioningMode() {
		return _maptipPositioningMode;
	}
	
	public boolean getNavigable() {
		return _navigable;
	}

	public int getNumBorderStyles()
	{
		return _borderStyleList.size();
	}
	public int getNumStyles()
	{
		return _styleList.size();
	}
	
	public boolean getProjectTouchedPointToGeometry() {
		return _projectTouchedPointToGeometry;
	}
	
	public String getProjection()
	{
		if(_geometry!=null){
			return _geometry.getProjection();
		}
		return null;
	}
	
	public boolean getPropagateFeatureTouch() {
		return !consumeTouchEvent;
	}
	
	public boolean getRecicleMarkerBitmapOnDelete() {
		return _recicleMarkerBitmapOnDelete;
	}
	
	public boolean getSelectable()
	{
		return _selectable;
	}
	
	public Integer getSelectedBorderStylePerScaleActive() {
		return _selectedBorderStylePerScaleActive;
	}

	public NameValueList getSelectedBorderStylePerScaleList() {
		return _selectedBorderStylePerScaleList;
	}

	public Integer getSelectedBorderStylePerZoomLevelActive() {
		return _selectedBorderStylePerZoomLevelActive;
	}

	public NameValueList getSelectedBorderStylePerZoomLevelList() {
		return _selectedBorderStylePerZoomLevelList;
	}

	public int getSelectedLabelStylePerScaleActive() {
		return _selectedLabelStylePerScaleActive;
	}

	public NameValueList getSelectedLabelStylePerScaleList() {
		return _selectedLabelStylePerScaleList;
	}

	public int getSelectedLabelStylePerZoomLevelActive() {
		return _selectedLabelStylePerZoomLevelActive;
	}

	public NameValueList getSelectedLabelStylePerZoomLevelList() {
		return _selectedLabelStylePerZoomLevelList;
	}

	public Marker getSelectedMarker()
	{
		return _selectedIconMarker;
	}
	
	/**
	 * Same precedence as getBorderSelectedStyle, over the fill lists. A null from an active list
	 * entry makes draw skip the feature.
	 */
	public Paint getSelectedStyle()
	{
		try{
			if(_selected&&_selectedStylePerZoomLevelList!=null&&_selectedStylePerZoomLevelActive!=null){
				if (_selectedStylePerZoomLevelList.getElement(_selectedStylePerZoomLevelActive).getValue()!=null){
					return (Paint)_selectedStylePerZoomLevelList.getElement(_selectedStylePerZoomLevelActive).getValue();
				}else{
					return null;
				}
			}else if(!_selected&&_stylePerZoomLevelList!=null&&_stylePerZoomLevelActive!=null){
				if (_stylePerZoomLevelList.getElement(_stylePerZoomLevelActive).getValue()!=null){
					return (Paint)_stylePerZoomLevelList.getElement(_stylePerZoomLevelActive).getValue();
				}else{
					return null;
				}
			} else
			if(_selected&&_selectedStylePerScaleList!=null&&_selectedStylePerScaleActive!=null){
				if (_selectedStylePerScaleList.getElement(_selectedStylePerScaleActive).getValue()!=null){
					return (Paint)_selectedStylePerScaleList.getElement(_selectedStylePerScaleActive).getValue();
				}else{
					return null;
				}
			}else if(!_selected&&_stylePerScaleList!=null&&_stylePerScaleActive!=null){
				if (_stylePerScaleList.getElement(_stylePerScaleActive).getValue()!=null){
					return (Paint)_stylePerScaleList.getElement(_stylePerScaleActive).getValue();
				}else{
					return null;
				}
			}else
			if(_selected&&_selectedStyleWhenSelected>=0&&_selectedStyleWhenSelected<_styleList.size()){
				return _styleList.get(_selectedStyleWhenSelected);
			}else
			if(_selectedStyle>=0&&_selectedStyle<_styleList.size()){
				return _styleList.get(_selectedStyle);
			}else{
				return _defaultStyle;
			}
		}catch(Exception e){
			Log.e("[Feature]","Error loading style.");
			return _defaultStyle;
		}
	}
	
	public Integer getSelectedStylePerScaleActive() {
		return _selectedStylePerScaleActive;
	}

	public NameValueList getSelectedStylePerScaleList() {
		return _selectedStylePerScaleList;
	}

	public Integer getSelectedStylePerZoomLevelActive() {
		return _selectedStylePerZoomLevelActive;
	}

	public NameValueList getSelectedStylePerZoomLevelList() {
		return _selectedStylePerZoomLevelList;
	}

	public Paint getStyle(int index)
	{
		return _styleList.get(index);
	}

	public Integer getStylePerScaleActive() {
		return _stylePerScaleActive;
	}

	public NameValueList getStylePerScaleList() {
		return _stylePerScaleList;
	}

	public Integer getStylePerZoomLevelActive() {
		return _stylePerZoomLevelActive;
	}

	public NameValueList getStylePerZoomLevelList() {
		return _stylePerZoomLevelList;
	}
	
	public OnTouchListener getTouchListener() {
		return this;
	}
	
	public TouchPriority getTouchPriority() {
		return _touchPriority;
	}

	public boolean getTouchable()
	{
		return _touchable;
	}
	
	public Integer getTouchedPixelX() {
		return _touchedPixelX;
	}

	public Integer getTouchedPixelY() {
		return _touchedPixelY;
	}
	
	public Pixel getTouchedPoint() {
		return _touchedPoint;
	}
	
	public int getTouchingTolerance(){
		return _touchingTolerance;
	}
	
	public Marker getUnselectedMarker()
	{
		return _iconMarker;
	}
	public boolean getUseMarkerTouchingTolerance() {
		return _useMarkerTouchingTolerace;
	}

	public boolean getVisibility(){
		return _visibility;
	}
	
	
	/**
	 * True only when the label is shown and has at least one character.
	 */
	public boolean hasLabel(){
		return _showLabel && _label!=null && !_label.isEmpty();
	}
	
	
	/**
	 * Both coordinates must be present; drawLabel and drawTextLabel treat anything else as not
	 * computed.
	 */
	public boolean hasLabelPixelPosition(){
		return _labelPixelPositionX!=null&&_labelPixelPositionY!=null;
	}
	public boolean hasLabelRotationPixelPosition(){
		return _labelRotationPixelPositionX!=null && _labelRotationPixelPositionY!=null;
	}

	/**
	 * Acts only on a visible maptip that has content. The layer decides whether closing hides the
	 * maptip for reuse or destroys it.
	 */
	public void hideMaptip ()
	{
		if(_mapTipContent!=null && _mapTip!=null && _mapTip.isVisible ()){
			if (!_layer.getDestroyMapTipOnClose()){
				_mapTip.hide ();
			}else{
				destroyMapTip();
			}
		}
	}

	public void init(){
		_createDefaultStyle();
	}
	/**
	 * Hit-tests a pixel against the geometry, widened by the touching tolerance, or against the
	 * icon box. With no layer the outer check passes, but the inner one needs a layer, so the
	 * result is false.
	 */
	public boolean isPixelInFeature(int pxx, int pxy){
		if(_layer==null || (_layer.isTouchinEnabled() && this.getLayer().isFeatureSelectionEnabled())){			
			if(_layer!=null&&_touchable&&_geometry!=null&&_layer!=null&&_layer.getVisibility()&&_layer.getMap()!=null)
			{
				double [] coord=_layer.getMap().getCoordFromPixelArray(pxx, pxy,false);
				int geometryTouchingTolerance = 0;
				double geometryTouchingToleranceAsMeters=0;
				if (getTouchingTolerance()>0){
					geometryTouchingTolerance = getTouchingTolerance();
				}else if (_layer.getTouchingTolerance()>0){
					geometryTouchingTolerance = _layer.getTouchingTolerance();
				}
				if(geometryTouchingTolerance>0){
					// Turns the pixel tolerance into map units by converting pixels (0,0) and
					// (tolerance,0) and taking the x difference. Example: with a tolerance of 10,
					// if those pixels map to x 500 and 520, the tolerance becomes 20 units.
					double optimumPixels [] = _layer.getMap().getCoordFromPixelArray(0,0,geometryTouchingTolerance,0,false);
					geometryTouchingToleranceAsMeters = optimumPixels[2] - optimumPixels[0];
				}
					if(_geometry.contains(coord[0],coord[1],_layer.getMap().getProjection(),geometryTouchingToleranceAsMeters)||((_iconMarker!=null)&&_isMarkerPointTouched(_geometry, pxx,pxy)))
							return true;
			}
		}
		return false;		
	}
	public boolean isPixelTouched() {
		return _touchedPixelX!=null && _touchedPixelY!=null;
	}
	
	public boolean isResizable ()
	{
		if(_geometry!=null)
			return _geometry.isResizable();
		else
			return false;
	}

	public boolean isSelected(){
			return _selected;
	}

	/**
	 * True only while the active panel reports a single tap and the pixel is inside the feature.
	 * The active panel is the overlay panel when the map view is shown, otherwise the main panel.
	 */
	public boolean isTouched(int pxx, int pxy){
		if(_layer==null || (_layer.isTouchinEnabled() && this.getLayer().isFeatureSelectionEnabled())){
			if(_layer!=null&&((!_layer.getMap().googleMapsViewVisible()&&_layer.getMap().getPanel().getSingleTapped())||(_layer.getMap().googleMapsViewVisible()&&_layer.getMap().getGoogleView().getOverlayPanel().getSingleTapped()))){
						return isPixelInFeature(pxx,pxy);
			}
		}
		return false;		
	}
	/**
	 * Toggles the maptip for a tap. It does nothing when the layer disables maptips or there is no
	 * content, and a selectable feature must be selected. Without a maptip it builds one, anchored
	 * at the bounds centre, else at the touch point projected onto the geometry when that is
	 * enabled, else at the middle point, centroid or first vertex. A visible maptip is hidden or
	 * destroyed; a hidden one is shown again.
	 */
	public void manageFeatureMaptip(){
		if (getLayer() !=null && !getLayer ().getShowMaptipEnabled ())
		{
			return;
		}
		if(_mapTipContent!=null&&((_selectable && isSelected()) || (!_selectable))){
			if(_mapTip==null){
				Coordinates position=null;
				if (getBounds()==null){
					if(getGeometry()!=null&&getGeometry()!=null){
						boolean thisIsLineGeometryType=getGeometry().isLineType();
						boolean positionFound=false;
						// Projecting the touch onto the geometry can return null; the default
						// anchor is then used.
						if(getProjectTouchedPointToGeometry()&&isPixelTouched()){
							double [] touchCoordProjectedToGeometry=_layer.getMap().getCoordFromPixelArray(getTouchedPixelX(),getTouchedPixelY(),false);
							touchCoordProjectedToGeometry = getGeometry().pointGeometryProjectionArray(touchCoordProjectedToGeometry[0],touchCoordProjectedToGeometry[1],_layer.getMap().getProjection());
							if (touchCoordProjectedToGeometry!=null){
								position = new Coordinates(touchCoordProjectedToGeometry [0],touchCoordProjectedToGeometry [1],getGeometry().getProjection());
								positionFound=true;
							}
						}
						if (!positionFound){
							if(getCenterMaptipOnMiddlePoint()){
								double coords [] = getGeometry().getMiddlePointArray();
								if(coords!=null)
									position= new Coordinates(coords[0],coords[1],getGeometry().getProjection());
								else{
									coords=getGeometry().getCentroidArray();
									if (coords!=null){
										position= new Coordinates(coords[0],coords[1],getGeometry().getProjection());
									}
									else
										position = new Coordinates(getGeometry().getVertices(thisIsLineGeometryType).get(0).getX(),getGeometry().getVertices(thisIsLineGeometryType).get(0).getY(),getGeometry().getProjection());
								}
							}else{
								position = new Coordinates(getGeometry().getVertices(thisIsLineGeometryType).get(0).getX(),getGeometry().getVertices(thisIsLineGeometryType).get(0).getY(),getGeometry().getProjection());
							}
						}
					}
				}else{
					position = getBounds ().getCenter ();
				}
				if(position!=null){
					if(_mapTipOffset!=null){
						_mapTip = new MapTip(getLayer().getMap().getContext(),position,_mapTipOffset[0],_mapTipOffset[1],_mapTipOffset[2],_mapTipOffset[3]);
					}else{
						_mapTip = new MapTip(getLayer().getMap().getContext(),position,0 ,0 ,0 ,0 );
					}
					// For features without an icon, line geometries and ONTOUCH mode move the
					// maptip to the stored touch coordinates instead of the anchor.
					if(getMaptipCoordinates()!=null && getGeometry()!=null && (getGeometry().isLineType() || _maptipPositioningMode==MaptipPositioning.ONTOUCH) && _iconMarker==null){
						_mapTip.setCoordinates(getMaptipCoordinates());
					}
					if(_mapTipOptions!=null){
						_mapTip.setDrawOnTop(_mapTipOptions[0]);
						_mapTip.setCloseOnClick(_mapTipOptions[1]);
						_mapTip.setCloseOnMapClick(_mapTipOptions[2]);
						_mapTip.setExclusive(_mapTipOptions[3]);
						_mapTip.setAdjustToGeometry(_mapTipOptions[4]);
					}
					_mapTip.setFeature(this);
					_mapTip.setContent(_mapTipContent);
					_mapTip.setMap (getLayer().getMap());
					_layer.addMapTip(_mapTip);
					// destroyMapTip removes these subscriptions under the same condition.
					getLayer().getMap().getEvents().register(_actionHandler,"forceclosemaptip");
					if (_mapTip.getCloseOnMapClick() && !getLayer().getUnselectFeaturesOnMapClick()){
						getLayer().getMap().getEvents().register(_actionHandler,"mapclicked");
					}
				}
			}else{
				if (_mapTip.isVisible ())
				{
					if(!_layer.getDestroyMapTipOnClose()){
						_mapTip.hide ();
					}else{
						destroyMapTip();
					}
				}else
				{
					if(getMaptipCoordinates()!=null && getGeometry()!=null && (getGeometry().isLineType() || _maptipPositioningMode==MaptipPositioning.ONTOUCH) && _iconMarker==null){
						_mapTip.setCoordinates(getMaptipCoordinates());
					}
					_mapTip.show ();
				}
			}
		}
	}
	
	/**
	 * Moves a point feature by a pixel offset. The point is converted to pixels, the offset is
	 * added, and the result is converted back in the map projection; the maptip follows. Other
	 * geometry types are left where they are. Example: a point at pixel (100,100) moved by (5,-3)
	 * ends at pixel (105,97).
	 */
	public void moveFeature (int pxx, int pxy)
	{
		if(_layer!=null&&_layer.getMap()!=null && getGeometry().getType().compareTo("Point")==0){
			int [] pixel=_layer.getMap().getPixelFromCoordArray(((Point)getGeometry()).getX(),((Point)getGeometry()).getY(),((Point)getGeometry()).getProjection());
			double coord [] = _layer.getMap().getCoordFromPixelArray(pixel[0]+pxx, pixel[1]+pxy,false);
			setGeometry(((Point)getGeometry()).setCoordinates(coord[0],coord[1],_layer.getMap().getProjection()));
			setMaptipCoordinates(coord [0],coord [1],_layer.getMap().getProjection(),true);
		}	
	}
	
	public void moveFeature (Pixel p)
	{
		moveFeature (p.getX(), p.getY());
	}
	
	/**
	 * First stage of tap handling. Only ACTION_UP events are examined, plus ACTION_DOWN when the
	 * map registers feature-over, and only for a drawn, touchable feature on a visible layer with
	 * touch and selection enabled. A confirmed single tap at ACTION_UP that hits the geometry or
	 * icon records the pixel, sets singleTapped, fires "featureclicked" and returns true. A hit on
	 * ACTION_DOWN only fires "featureover". Every other case returns false.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
    	// Reset on each event, so a missed tap cannot leave an earlier hit pending for the tap
    	// handler.
    	singleTapped=false;
    	if(_layer!=null&&drawn&&((event.getAction()==MotionEvent.ACTION_DOWN&&(event.getAction()!=MotionEvent.ACTION_DOWN || _layer.getMap().isRegisterFeatureOverEnabled())) || event.getAction()==MotionEvent.ACTION_UP)&&_layer.isTouchinEnabled() && this.getLayer().isFeatureSelectionEnabled() && _touchable&&_geometry!=null&&_layer!=null&&_layer.getVisibility()&&_layer.getMap()!=null)
		{
			boolean zooming=false;
			// A double tap on the active panel is treated as zooming and ends handling with false.
			if((!_layer.getMap().googleMapsViewVisible()&&_layer.getMap().getPanel().getDoubleTapped())||(_layer.getMap().googleMapsViewVisible()&&_layer.getMap().getGoogleView().getOverlayPanel().getDoubleTapped())){
				zooming=true;
			}
        	if(zooming){
                return false;
            }
        	boolean singleTapConfirmed = false;
        	if((!_layer.getMap().googleMapsViewVisible()&&_layer.getMap().getPanel().getSingleTapped())||(_layer.getMap().googleMapsViewVisible()&&_layer.getMap().getGoogleView().getOverlayPanel().getSingleTapped())){
        		singleTapConfirmed = true;
        	}
        	// A pointer going down only reports the feature under it
        	boolean mouseMoved = _layer.getMap()!=null && _layer.getMap().isRegisterFeatureOverEnabled() && event.getAction()==MotionEvent.ACTION_DOWN;
        	if (singleTapConfirmed || mouseMoved){
	        	if(!discriminateByGeometryOnTouch){
	            	// The view's tag must hold the visible Extent. Features outside it are
	            	// rejected before any coordinate work.
	            	if(!((Extent)v.getTag()).intersects(_geometry.getBounds())){
	                	return false;
	                }
	            }else{
	            	if(!((Extent)v.getTag()).intersects(_geometry)){
	                	return false;
	                }
	            }
				
				// Converts the touch pixel to map coordinates in the map projection.
				double [] coord=_layer.getMap().getCoordFromPixelArray((int) event.getX(), (int) event.getY(),false);
			    String projection = _layer.getMap().getProjection();
			    
			    int geometryTouchingTolerance = 0;
				double geometryTouchingToleranceAsMeters=0;
				if (getTouchingTolerance ()>0){
					geometryTouchingTolerance = getTouchingTolerance ();
				}
				else if (_layer.getTouchingTolerance ()>0){
					geometryTouchingTolerance = _layer.getTouchingTolerance ();
				}
				if(geometryTouchingTolerance>0){
					double optimumPixels [] = _layer.getMap().getCoordFromPixelArray(0,0,geometryTouchingTolerance,0,false);
					geometryTouchingToleranceAsMeters = optimumPixels[2] - optimumPixels[0];
				}
				// The touch area and the geometry bounds must overlap, unless the geometry is a point or a rectangle
				Extent bb;
				boolean containedByExtent=true;
				if(_geometry!=null&&!(_geometry instanceof Point)&&!(_geometry instanceof Rectangle)){
					bb = _geometry.getBounds();
					// Calls Extent.contains with the bounds and the tolerance box in both argument
					// orders. The geometry test below runs only if either call succeeds.
					containedByExtent=Extent.contains(bb.getMinX(), bb.getMinY(), bb.getMaxX(), bb.getMaxY(), bb.getProjection(),coord[0]-geometryTouchingToleranceAsMeters,coord[1]-geometryTouchingToleranceAsMeters,coord[0]+geometryTouchingToleranceAsMeters, coord[1]+geometryTouchingToleranceAsMeters,projection,false);
					if(!containedByExtent){
						containedByExtent=Extent.contains(coord[0]-geometryTouchingToleranceAsMeters,coord[1]-geometryTouchingToleranceAsMeters,coord[0]+geometryTouchingToleranceAsMeters, coord[1]+geometryTouchingToleranceAsMeters,projection,bb.getMinX(), bb.getMinY(), bb.getMaxX(),  bb.getMaxY(), bb.getProjection(), false);
					}
				}
				
				// A confirmed tap counts only on ACTION_UP; on other actions the feature-over
				// branch below is skipped.
				if(singleTapConfirmed){
					if(((_geometry!=null&& containedByExtent &&_geometry.contains(coord[0],coord[1],projection,geometryTouchingToleranceAsMeters))||((_iconMarker!=null)&&_isMarkerPointTouched(_geometry,  (int) event.getX(), (int) event.getY())))&&event.getAction()==MotionEvent.ACTION_UP){
						singleTapped=true;
		                setTouchedPixel((int) event.getX(), (int) event.getY());
						if(_mapTipContent!=null){
	                		if(_geometry!=null && (_geometry.isLineType() || (_maptipPositioningMode==MaptipPositioning.ONTOUCH && _iconMarker==null))){
	                			// Snaps the maptip point onto the geometry when possible and
	                			// switches to the geometry's projection. Otherwise the raw touch
	                			// coordinates in the map projection are kept.
	                			double [] touchCoordProjectedToGeometry = _geometry.pointGeometryProjectionArray(coord[0],coord[1],projection);
	                			if(touchCoordProjectedToGeometry!=null){
	                				coord = touchCoordProjectedToGeometry;
	                				projection = _geometry.getProjection();
	                			}
	                			setMaptipCoordinates(coord[0],coord[1],projection);
	                		}
		                }
		                // Returning true here skips clearTouchedPixel, so _actionTapHandler can
		                // still read the recorded pixel.
		                _layer.getMap().getEvents().trigger(new Event("featureclicked"));
						return true;
					}
				}else if((_geometry!=null&& containedByExtent &&_geometry.contains(coord[0],coord[1],projection,geometryTouchingToleranceAsMeters))||((_iconMarker!=null)&&_isMarkerPointTouched(_geometry,  (int) event.getX(), (int) event.getY()))){
					_layer.getMap().getEvents().trigger(new Event("featureover",this));
				}
        	}
			// Reached by every examined event that did not return earlier, so no stale pixel
			// reaches _actionTapHandler.
			clearTouchedPixel();
		}
		return false;
	}
	
	
	public void removeFromMap(Map map)
	{
		removeFromMap(map,true);	
	}
	
	/**
	 * Tears the feature down. The maptip is destroyed while _layer is still set, because
	 * destroyMapTip needs it; then listeners and events are unregistered, geometry, markers and
	 * styles are released, and most fields are nulled. A marker whose graphic the layer holds as
	 * an icon is cleared with false; otherwise it is cleared with true when recycling is on or the
	 * map is being destroyed. Afterwards _layer and the style lists are null, so the feature
	 * cannot be drawn or touched again.
	 */
	public void removeFromMap(Map map,boolean unregisterAsTouchListener)
	{
		if (_mapTip!=null){
			destroyMapTip();
		}
		if(unregisterAsTouchListener){
			map.getPanel().removeTouchListener(this);
		}
		boolean mapBeingDestroyed = map.isDestroyingMap();
		if(unregisterAsTouchListener&&(map.getGoogleView()!=null&&map.getGoogleView().getOverlayPanel()!=null)){
			map.getGoogleView().getOverlayPanel().removeTouchListener(this);
		}
		getLayer ().getMap().getEvents().unregister(_actionTapHandler,"singletapconfirmed");
		if(getLayer().getUnselectFeaturesOnMapClick()){
			getLayer().getMap().getEvents().unregister(_actionHandler,"mapclicked");
		}
		
		_id=null;
		if(_geometry!=null)
		{
			_geometry.destroy();
			_geometry=null;
		}
		if(_iconMarker!=null)
		{
			if(_layer!=null&&_layer.containsIcon (_iconMarker.getGraphic()))
			{
				_iconMarker.clear(false);
			}else if(_recicleMarkerBitmapOnDelete||mapBeingDestroyed)
			{
				_iconMarker.clear(true);
			}
			_iconMarker=null;			
		}
		if(_selectedIconMarker!=null)
		{
			if(_layer!=null&&_layer.containsIcon(_selectedIconMarker.getGraphic()))
			{
				_selectedIconMarker.clear(false);
			}else if(_recicleMarkerBitmapOnDelete||mapBeingDestroyed){
				_selectedIconMarker.clear(true);
			}
			_selectedIconMarker=null;			
		}
		
		// The attribute and style lists are emptied and dropped only when they have entries; empty
		// lists remain.
		if(_attributes.getSize()>0)
		{
			_attributes.clear();
			_attributes=null;
		}
			
			
		if(_styleList.size()>0){
			_styleList.clear();
			_styleList=null;
		}	
		
		if(_borderStyleList.size()>0)
		{
			_borderStyleList.clear ();
			_borderStyleList = null;
		}
		_defaultStyle=null;
		_defaultBorderStyle=null;
		
		
		_layer=null;
		_bounds=null;
		_mapTipContent=null;
		_mapTip=null;
		_mapTipOffset=null;
		_mapTipOptions=null;
		_touchedPoint=null;
		_touchedPixelX=null;
		_touchedPixelY=null;
		_label=null;
		_labelStyle=null;
		_labelDefaultStyle=null;
		_labelSelectedStyle=null;
		_labelPosition=null;
		_labelOrientation=null;
		_labelPixelPosition = null;
		_labelPixelPositionX = null;
		_labelPixelPositionY = null;
		_labelRotationPixelPositionX = null;
		_labelRotationPixelPositionY = null;
		_stylePerScaleList = null;
		_selectedStylePerScaleList = null;
		_borderStylePerScaleList = null;
		_selectedBorderStylePerScaleList = null;
		_labelStylePerScaleList = null;
		_selectedLabelStylePerScaleList = null;
		_stylePerScaleActive = null;
		_selectedStylePerScaleActive = null;
		_borderStylePerScaleActive = null;
		_selectedBorderStylePerScaleActive = null;
		_labelStylePerScaleActive = null;
		_selectedLabelStylePerScaleActive = null;
		_maptipCoordinates=null;
	}
	
	/**
	 * Selects only selectable features. The first selection without a chosen when-selected style
	 * creates the green ones. The orientation is cleared because the selected label paint can have
	 * a different text size, and the visible panel is redrawn.
	 */
	public void select()
	{
		if(_selectable){
			_selected=true;
			if(_defaultStyle!=null&&_selectedStyleWhenSelected<0)	
					_createStyleWhenSelected();
			_labelOrientation=null;
			if (_layer.getMap().googleMapsViewVisible()){
				_layer.getMap().getGoogleView().redrawOverlay();
			}else{
				_layer.getMap().getMainPanel().refreshPanel();
			}
		}
	}
	/**
	 * Out-of-range indices are ignored and leave the previous choice; the three methods below
	 * follow the same rule.
	 */
	public void selectBorderStyle(int index)
	{
		if(index>=0&&index<_borderStyleList.size ())
		{
			_borderSelectedStyle=index;
		}
	}
	public void selectBorderStyleWhenSelected(int index)
	{
		if(index>=0&&index<_borderStyleList.size ())
		{
			_borderSelectedStyleWhenSelected=index;
		}
	}

	public void selectStyle(int index)
	{
		if(index>=0&&index<_styleList.size())
		{
			_selectedStyle=index;
		}
	}
	public void selectStyleWhenSelected(int index)
	{
		if(index>=0&&index<_styleList.size ())
		{
			_selectedStyleWhenSelected=index;
		}
	}
	public void setAttribute (String name, Object value)
	{
		_attributes.addValue(name, value);
	}
	
	public void setAttribute (String name, String value)
	{
		_attributes.addValue(name, value);
	}

	/**
	 * Picks the first entry whose name, parsed as a double, is at least the scale, or the last
	 * entry when the scale exceeds them all. Example: names 1000, 5000 and 20000 give index 0 for
	 * scale 500, 1 for 3000 and 2 for 50000. An empty list yields -1. A name that does not parse
	 * throws out of this method.
	 */
	public void setBorderStylePerScaleActive(double scale) {
		int activeStyleIndex = 0;
		if(_borderStylePerScaleList!=null){
			for (int i=0;i<_borderStylePerScaleList.getSize();i++){
				if(scale<=Double.parseDouble(_borderStylePerScaleList.getElement(i).getName())){
					break;
				}else{
					activeStyleIndex++;
				}
			}
			if (activeStyleIndex>=_borderStylePerScaleList.getSize()){
				activeStyleIndex = _borderStylePerScaleList.getSize()-1;
			}
			this._borderStylePerScaleActive=activeStyleIndex;
		}else{
			this._borderStylePerScaleActive=null;
		}
	}

	/**
	 * With a layer on a map, the active entry is chosen at once from the current scale. Otherwise
	 * only the list is stored, and the active index keeps its old value until
	 * setStylesPerScaleActives runs.
	 */
	public void setBorderStylePerScaleList(NameValueList styleList) {
		if(_layer!=null && _layer.getMap()!=null){
			setBorderStylePerScaleList(styleList, _layer.getMap().getActualScale());
		}else{
			this._borderStylePerScaleList=styleList;
		}		
	}

	public void setBorderStylePerScaleList(NameValueList styleList, double scale) {
		this._borderStylePerScaleList=styleList;
		setBorderStylePerScaleActive(scale);
	}

	/**
	 * Counts the leading entries whose name, parsed as an int, is greater than the zoom level,
	 * then clamps to the last entry. Example: names 15, 10 and 5 give index 0 for zoom 18, 1 for
	 * zoom 12 and 2 for zoom 3.
	 */
	public void setBorderStylePerZoomLevelActive(int zoomLevel) {
		int activeStyleIndex = 0;
		if(_borderStylePerZoomLevelList!=null){
			for (int i=0;i<_borderStylePerZoomLevelList.getSize();i++){
				if(zoomLevel<Integer.parseInt(_borderStylePerZoomLevelList.getElement(i).getName())){
					activeStyleIndex++;
				}else{
					break;
				}
			}
			if (activeStyleIndex>=_borderStylePerZoomLevelList.getSize()){
				activeStyleIndex = _borderStylePerZoomLevelList.getSize()-1;
			}
			this._borderStylePerZoomLevelActive=activeStyleIndex;
		}else{
			this._borderStylePerZoomLevelActive=null;
		}
	}

	/**
	 * With a layer on a map, the active entry follows the current zoom level at once; otherwise
	 * only the list is stored.
	 */
	public void setBorderStylePerZoomLevelList(NameValueList styleList) {
		if(_layer!=null && _layer.getMap() != null){
			setBorderStylePerZoomLevelList(styleList, _layer.getMap().getZoomLvl());
		}else{
			this._borderStylePerZoomLevelList=styleList;
		}		
	}

	public void setBorderStylePerZoomLevelList(NameValueList styleList, int zoomLevel) {
		this._borderStylePerZoomLevelList=styleList;
		setBorderStylePerZoomLevelActive(zoomLevel);		
	}

	public void setBounds(Extent bounds)
	{
		_bounds=bounds;
	}

	public void setCenterMaptipOnMiddlePoint(boolean centerMaptipOnMiddlePoint) {
		this.centerMaptipOnMiddlePoint = centerMaptipOnMiddlePoint;
	}
	

	public void setDiscriminateByGeometryOnDraw(boolean discriminateByGeometryOnDraw) {
		this.discriminateByGeometryOnDraw = discriminateByGeometryOnDraw;
	}
	public void setDiscriminateByGeometryOnTouch(
			boolean discriminateByGeometryOnTouch) {
		this.discriminateByGeometryOnTouch = discriminateByGeometryOnTouch;
	}
	
	/**
	 * Borders are allowed only for rings, polygons and line geometries. The geometry must be set
	 * before this is called.
	 */
	public void setDrawBorder(boolean drawBorder)
	{
		if(_geometry instanceof LinearRing || _geometry instanceof Polygon || _geometry.isLineType())
		{
			_drawBorder=drawBorder;
		}else
		{
			_drawBorder=false;
		}
	}
	public void setDrawn(boolean drawn) {
		this.drawn = drawn;
	}
	

	public void setFeatureTouched(){
		setFeatureTouched(null, null);
	}

	/**
	 * Fires "featuretouched" carrying this feature and the pixel when both coordinates are given,
	 * otherwise a bare event. A layer is required.
	 */
	public void setFeatureTouched(Float pxx, Float pxy){

		if(_layer.getMap ()!=null)
		{
			if (pxx!=null && pxy!=null){
				getLayer().getMap().getEvents().trigger(new Event("featuretouched", this, pxx.floatValue(),pxy.floatValue()));
			}else{
				_layer.getMap().getEvents().trigger(new Event("featuretouched"));
			}
		}
	}
	
	/**
	 * Replaces the geometry, reprojecting it in place to the current geometry's projection, else
	 * the layer's, else the map's. An existing label anchor moves to the new centroid or bounds
	 * centre, and a cached pixel position is recomputed from it. The orientation is always
	 * cleared, so the rotation search runs again.
	 */
	public void setGeometry(Geometry geometry)
	{
		String featureProjection = getProjection();
		if(featureProjection==null && _layer!=null){
			featureProjection=_layer.getProjection();
			if (featureProjection==null){
				featureProjection=_layer.getMap().getProjection();
			}
		}
		// The incoming geometry object itself is changed, not a copy.
		if(featureProjection!=null && geometry.getProjection().compareTo(featureProjection)!=0){
			geometry.changeProjection (featureProjection);
		}
		_geometry=geometry;
		if(_labelPosition!=null){
			double coord [] = _geometry.getCentroidArray();
			if(coord!=null)
				setLabelPosition(coord[0], coord[1], _geometry.getProjection());
			else{
				coord = _geometry.getBounds().getCenterArray();
				setLabelPosition(coord[0], coord[1], _geometry.getProjection());
			}
		}
		if(hasLabelPixelPosition() && _layer!=null && _layer.getMap() != null){
			setLabelPixelPosition(_layer.getMap().getPixelFromCoordArray(_labelPosition.getX(), _labelPosition.getY(), _labelPosition.getProjection()));
		}else{
			clearLabelPixelPosition();
		}
		clearLabelOrientation();
	}

	public void setIconImage(Marker iconMarker)
	{
		_iconMarker=iconMarker;
	}
	
	public void setId (String id)
	{
		_id=id;

	}

	public void setLabel(String label){
		setLabel(label, true);
	}

	/**
	 * Stores a copy of the text and the show flag. The layer is refreshed only when the text
	 * actually changed (null counts as a value) and the label is shown.
	 */
	public void setLabel(String label,boolean show){		
		boolean changed=false;
		if((_label!=null&&label!=null&& !_label.equals(label))||(label!=null&&_label==null)||(label==null&&_label!=null)){
			changed = true;
		}
		_label=label!=null?new String(label):null;		 
		_showLabel=show;
		if(changed&&show&&getLayer()!=null){
			getLayer().refresh();
		}
	}

	/**
	 * The style is set before the text, so a refresh triggered by setLabel already finds it.
	 */
	public void setLabel(String label,boolean show, Paint featureLabelStyle){
		setLabelStyle(featureLabelStyle);
		setLabel(label,show);
	}

	public void setLabel(String label,boolean show, Paint featureLabelStyle,Paint featuresSelectedLabelStyle){
		setLabelStyle(featureLabelStyle);
		setLabelSelectedStyle(featuresSelectedLabelStyle);
		setLabel(label,show);	
	}

	public void setLabelBorderColor(int mLabelBorderColor) {
		this.mLabelBorderColor = mLabelBorderColor;
	}

	public void setLabelBorderSize(float mLabelBorderSize) {
		this.mLabelBorderSize = mLabelBorderSize;
	}
	public void setLabelOffsetY(int offset) {
		this._mLabelOffsetY  = offset;
	}


	public void setLabelPixelPosition(int x, int y) {
		_labelPixelPositionX=x;
		_labelPixelPositionY=y;
	}

	public void setLabelPixelPosition(int [] labelPixelPositions) {
		setLabelPixelPosition(labelPixelPositions[0], labelPixelPositions[1]);
	}

	/**
	 * Updates the existing Coordinates in place, so any holder of the same object sees the change.
	 */
	public void setLabelPosition(double x, double y, String projection) {
		if(_labelPosition==null){
			_labelPosition=new Coordinates(x,y,projection);
		}else{
			_labelPosition.setValues(x,y,projection);
		}
	}
	
	public void setLabelPosition(Coordinates labelPosition) {
		this._labelPosition = labelPosition;
	}

	public void setLabelRotationPixelPosition(int x,int y) {
		this._labelRotationPixelPositionX = x;
		this._labelRotationPixelPositionY = y;
	}

	public void setLabelSafeMargin(int margin) {
		this._labelSafeMargin = margin;
	}
	/**
	 * Stores a copy, so later edits to the caller's paint are not picked up; the same holds for
	 * setLabelStyle.
	 */
	public void setLabelSelectedStyle(Paint featureLabelSelectedStyle)
	{		
		if(featureLabelSelectedStyle!=null){
			_labelSelectedStyle = new Paint(featureLabelSelectedStyle);
		}else{
			_labelSelectedStyle = null;
		}
	}
	
	public void setLabelStyle(Paint featureLabelStyle) {		
		if(featureLabelStyle!=null){
			_labelStyle = new Paint(featureLabelStyle);
		}else{
			_labelStyle = null;
		}
	}

	/**
	 * Same selection rule as setBorderStylePerScaleActive, applied to the unselected label list.
	 */
	public void setLabelStylePerScaleActive(double scale) {
		int activeStyleIndex = 0;
		if(_labelStylePerScaleList!=null){
			for (int i=0;i<_labelStylePerScaleList.getSize();i++){
				if(scale<=Double.parseDouble(_labelStylePerScaleList.getElement(i).getName())){
					break;
				}else{
					activeStyleIndex++;
				}
			}
			if (activeStyleIndex>=_labelStylePerScaleList.getSize()){
				activeStyleIndex = _labelStylePerScaleList.getSize()-1;
			}
			this._labelStylePerScaleActive=activeStyleIndex;
		}else{
			this._labelStylePerScaleActive=null;
		}
	}

	/**
	 * Chooses the active entry immediately only when the layer has a map, like
	 * setBorderStylePerScaleList.
	 */
	public void setLabelStylePerScaleList(NameValueList styleList) {
		if(_layer!=null && _layer.getMap()!=null){
			setLabelStylePerScaleList(styleList, _layer.getMap().getActualScale());
		}else{
			this._labelStylePerScaleList=styleList;
		}		
	}

	public void setLabelStylePerScaleList(NameValueList styleList, double scale) {
		this._labelStylePerScaleList=styleList;
		setLabelStylePerScaleActive(scale);
	}

	/**
	 * Same selection rule as setBorderStylePerZoomLevelActive, applied to the unselected label
	 * list.
	 */
	public void setLabelStylePerZoomLevelActive(int zoomLevel) {
		int activeStyleIndex = 0;
		if(_labelStylePerZoomLevelList!=null){
			for (int i=0;i<_labelStylePerZoomLevelList.getSize();i++){
				if(zoomLevel<Integer.parseInt(_labelStylePerZoomLevelList.getElement(i).getName())){
					activeStyleIndex++;
				}else{
					break;
				}
			}
			if (activeStyleIndex>=_labelStylePerZoomLevelList.getSize()){
				activeStyleIndex = _labelStylePerZoomLevelList.getSize()-1;
			}
			this._labelStylePerZoomLevelActive=activeStyleIndex;
		}else{
			this._labelStylePerZoomLevelActive=null;
		}
	}

	public void setLabelStylePerZoomLevelList(NameValueList styleList) {
		if(_layer!=null && _layer.getMap() != null){
			setLabelStylePerZoomLevelList(styleList, _layer.getMap().getZoomLvl());
		}else{
			this._labelStylePerZoomLevelList=styleList;
		}		
	}

	public void setLabelStylePerZoomLevelList(NameValueList styleList, int zoomLevel) {
		this._labelStylePerZoomLevelList=styleList;
		setLabelStylePerZoomLevelActive(zoomLevel);		
	}

	/**
	 * Attaches the feature to a layer. The geometry is reprojected to the layer's projection, or
	 * the map's when the layer has none; then the feature registers with the map if there is one.
	 * It subscribes to "mapclicked" when the layer unselects features on map click. The layer must
	 * not be null.
	 */
	public void setLayer(Vector layer)
	{
		this._layer=layer;
		
		if(getGeometry()!=null)
		{
			if(_layer.getProjection()!=null&&getGeometry().getProjection().compareTo(_layer.getProjection())!=0){
				getGeometry().changeProjection(_layer.getProjection());
			}
			else if(_layer.getMap()!=null&&_layer.getMap().getProjection()!=null&&getGeometry().getProjection().compareTo(_layer.getMap().getProjection())!=0){
				getGeometry().changeProjection(_layer.getMap().getProjection());
			}
		}
		
		if(layer.getMap()!=null){
			assignToMap(layer.getMap());
		}
		
		if(layer.getUnselectFeaturesOnMapClick()){
			getLayer().getMap().getEvents().register(_actionHandler,"mapclicked");
		}
	}
	
	/**
	 * Swaps the maptip content. An existing maptip is removed and destroyed. If it was visible, a
	 * new one is built at the old anchor with the stored offset, options and touch coordinates;
	 * otherwise the field is cleared, so the next show builds one.
	 */
	public void setMapTipContent (View mapTipContent)
	{
		_mapTipContent=mapTipContent;	
		if (_mapTip!=null){
			Coordinates position = new Coordinates (_mapTip.getAnchor ().getX (),_mapTip.getAnchor ().getY (),_mapTip.getAnchor ().getProjection());
			boolean wasVisible = _mapTip.isVisible ();
			_layer.removeMapTip(_mapTip);
			_mapTip.destroy();
			if (wasVisible)
			{
				if(_mapTipOffset!=null){
					_mapTip = new MapTip(getLayer().getMap().getContext(),position,_mapTipOffset[0],_mapTipOffset[1],_mapTipOffset[2],_mapTipOffset[3]);
				}else{
					_mapTip = new MapTip(getLayer().getMap().getContext(),position,0 ,0 ,0 ,0 );
				}
				if(getMaptipCoordinates()!=null && getGeometry()!=null && (getGeometry().isLineType() || _maptipPositioningMode==MaptipPositioning.ONTOUCH) && _iconMarker==null){
					_mapTip.setCoordinates(getMaptipCoordinates());
				}
				_mapTip.setFeature (this);
				_mapTip.setContent (_mapTipContent);
				if(_mapTipOptions!=null){
					_mapTip.setDrawOnTop(_mapTipOptions[0]);
					_mapTip.setCloseOnClick(_mapTipOptions[1]);
					_mapTip.setCloseOnMapClick(_mapTipOptions[2]);
					_mapTip.setExclusive(_mapTipOptions[3]);
					_mapTip.setAdjustToGeometry(_mapTipOptions[4]);
				}
				_mapTip.setMap (getLayer().getMap());
				_layer.addMapTip(_mapTip);				
			}else
			{
				_mapTip=null;
			}
		}
	}
	
	public void setMapTipContent (View mapTipContent,Boolean[] options)
	{		
		setMapTipOptions(options);
		setMapTipContent (mapTipContent);		
	}
	
	public void setMapTipContent (View mapTipContent,Integer[] offset)
	{		
		setMapTipOffset(offset);
		setMapTipContent (mapTipContent);
	}
	
	public void setMapTipContent (View mapTipContent, Integer [] offset,Boolean[] options)
	{
		setMapTipOffset(offset);
		setMapTipOptions (options);		
		setMapTipContent (mapTipContent);
	}
	
	/**
	 * The array needs four entries, and an open maptip gets the new offsets immediately.
	 */
	public void setMapTipOffset (Integer [] offset)
	{
		_mapTipOffset=offset;
		if(_mapTip!=null){
			_mapTip.setOffsetValues(offset[0], offset[1], offset[2], offset[3]);
		}
	}
	
	/**
	 * Needs five entries, which are applied at once to an open maptip.
	 */
	public void setMapTipOptions (Boolean [] options)
	{
		_mapTipOptions=options;
		if(_mapTip!=null){
			_mapTip.setDrawOnTop(_mapTipOptions[0]);
			_mapTip.setCloseOnClick(_mapTipOptions[1]);
			_mapTip.setCloseOnMapClick(_mapTipOptions[2]);
			_mapTip.setExclusive(_mapTipOptions[3]);
			_mapTip.setAdjustToGeometry(_mapTipOptions[4]);
		}
	}
	
	/**
	 * Reuses the existing Coordinates object when there is one.
	 */
	public void setMaptipCoordinates(double x, double y, String projection) {
		if(_maptipCoordinates==null){
			_maptipCoordinates = new Coordinates (x,y,projection);
		}else{
			_maptipCoordinates.setValues (x,y,projection);
		}
	}
	/**
	 * Optionally also moves an open maptip to the new point.
	 */
	public void setMaptipCoordinates(double x, double y, String projection, boolean setMaptipPosition) {
		setMaptipCoordinates(x, y,projection);
		if(_mapTip!=null&&setMaptipPosition){
			_mapTip.setCoordinates(x, y, projection);
		}
	}
	
	public void setMaptipCoordinates(Coordinates maptipCoordinates) {
		setMaptipCoordinates(maptipCoordinates.getX(),maptipCoordinates.getY(),maptipCoordinates.getProjection());
	}
	
	public void setMaptipCoordinates(Coordinates maptipCoordinates, boolean setMaptipPosition) {
		setMaptipCoordinates(maptipCoordinates);
		if(_mapTip!=null&&setMaptipPosition){
			_mapTip.setCoordinates(maptipCoordinates);
		}
	}

	public void setMaptipPositioningMode(MaptipPositioning maptipPositioningMode) {
		this._maptipPositioningMode = maptipPositioningMode;
	}
	
	public void setNavigable(boolean navigable) {
		this._navigable = navigable;
	}
	
	public void setProjectTouchedPointToGeometry(boolean touchedPointProjectionToGeometry) {
		this._projectTouchedPointToGeometry = touchedPointProjectionToGeometry;
	}
	
	public void setPropagateFeatureTouch(boolean propagateFeatureTouch) {
		this.consumeTouchEvent = !propagateFeatureTouch;
	}
	
	public void setRecicleMarkerBitmapOnDelete(boolean recicleMarkerBitmapOnDelete) {
		this._recicleMarkerBitmapOnDelete = recicleMarkerBitmapOnDelete;
	}
	
	public void setSelectable(boolean isSelectable)
	{
		_selectable=isSelectable;
	}
	
	/**
	 * Same selection rule as setBorderStylePerScaleActive, applied to the selected border list.
	 */
	public void setSelectedBorderStylePerScaleActive(double scale) {
		int activeStyleIndex = 0;
		if(_selectedBorderStylePerScaleList!=null){
			for (int i=0;i<_selectedBorderStylePerScaleList.getSize();i++){
				if(scale<=Double.parseDouble(_selectedBorderStylePerScaleList.getElement(i).getName())){
					break;
				}else{
					activeStyleIndex++;
				}
			}
			if (activeStyleIndex>=_selectedBorderStylePerScaleList.getSize()){
				activeStyleIndex = _selectedBorderStylePerScaleList.getSize()-1;
			}
			this._selectedBorderStylePerScaleActive=activeStyleIndex;
		}else{
			this._selectedBorderStylePerScaleActive=null;
		}
	}

	public void setSelectedBorderStylePerScaleList(NameValueList styleList) {
		if(_layer!=null && _layer.getMap() != null){
			setSelectedBorderStylePerScaleList(styleList, _layer.getMap().getActualScale());
		}else{
			this._selectedBorderStylePerScaleList=styleList;
		}		
	}

	public void setSelectedBorderStylePerScaleList(NameValueList styleList, double scale) {
		this._selectedBorderStylePerScaleList=styleList;
		setSelectedBorderStylePerScaleActive(scale);
	}

	/**
	 * Same selection rule as setBorderStylePerZoomLevelActive, applied to the selected border
	 * list.
	 */
	public void setSelectedBorderStylePerZoomLevelActive(int zoomLevel) {
		int activeStyleIndex = 0;
		if(_selectedBorderStylePerZoomLevelList!=null){
			for (int i=0;i<_selectedBorderStylePerZoomLevelList.getSize();i++){
				if(zoomLevel<Integer.parseInt(_selectedBorderStylePerZoomLevelList.getElement(i).getName())){
					activeStyleIndex++;
				}else{
					break;
				}
			}
			if (activeStyleIndex>=_selectedBorderStylePerZoomLevelList.getSize()){
				activeStyleIndex = _selectedBorderStylePerZoomLevelList.getSize()-1;
			}
			this._selectedBorderStylePerZoomLevelActive=activeStyleIndex;
		}else{
			this._selectedBorderStylePerZoomLevelActive=null;
		}
	}

	public void setSelectedBorderStylePerZoomLevelList(NameValueList styleList) {
		if(_layer!=null && _layer.getMap() != null){
			setSelectedBorderStylePerZoomLevelList(styleList, _layer.getMap().getZoomLvl());
		}else{
			this._selectedBorderStylePerZoomLevelList=styleList;
		}		
	}

	public void setSelectedBorderStylePerZoomLevelList(NameValueList styleList, int zoomLevel) {
		this._selectedBorderStylePerZoomLevelList=styleList;
		setSelectedBorderStylePerZoomLevelActive(zoomLevel);
	}

	public void setSelectedIconImage (Marker selectedIconMarker){
		_selectedIconMarker = selectedIconMarker;
	}
	
	/**
	 * Same selection rule as setBorderStylePerScaleActive, applied to the selected label list.
	 */
	public void setSelectedLabelStylePerScaleActive(double scale) {
		int activeStyleIndex = 0;
		if(_selectedLabelStylePerScaleList!=null){
			for (int i=0;i<_selectedLabelStylePerScaleList.getSize();i++){
				if(scale<=Double.parseDouble(_selectedLabelStylePerScaleList.getElement(i).getName())){
					break;
				}else{
					activeStyleIndex++;
				}
			}
			if (activeStyleIndex>=_selectedLabelStylePerScaleList.getSize()){
				activeStyleIndex = _selectedLabelStylePerScaleList.getSize()-1;
			}
			this._selectedLabelStylePerScaleActive=activeStyleIndex;
		}else{
			this._selectedLabelStylePerScaleActive=null;
		}
	}

	public void setSelectedLabelStylePerScaleList(NameValueList styleList) {
		if(_layer!=null && _layer.getMap() != null){
			setSelectedLabelStylePerScaleList(styleList, _layer.getMap().getActualScale());
		}else{
			this._selectedLabelStylePerScaleList=styleList;
		}
	}

	public void setSelectedLabelStylePerScaleList(NameValueList styleList, double scale) {
		this._selectedLabelStylePerScaleList=styleList;
		setSelectedLabelStylePerScaleActive(scale);
	}

	/**
	 * Same selection rule as setBorderStylePerZoomLevelActive, applied to the selected label list.
	 */
	public void setSelectedLabelStylePerZoomLevelActive(int zoomLevel) {
		int activeStyleIndex = 0;
		if(_selectedLabelStylePerZoomLevelList!=null){
			for (int i=0;i<_selectedLabelStylePerZoomLevelList.getSize();i++){
				if(zoomLevel<Integer.parseInt(_selectedLabelStylePerZoomLevelList.getElement(i).getName())){
					activeStyleIndex++;
				}else{
					break;
				}
			}
			if (activeStyleIndex>=_selectedLabelStylePerZoomLevelList.getSize()){
				activeStyleIndex = _selectedLabelStylePerZoomLevelList.getSize()-1;
			}
			this._selectedLabelStylePerZoomLevelActive=activeStyleIndex;
		}else{
			this._selectedLabelStylePerZoomLevelActive=null;
		}
	}

	public void setSelectedLabelStylePerZoomLevelList(NameValueList styleList) {
		if(_layer!=null && _layer.getMap() != null){
			setSelectedLabelStylePerZoomLevelList(styleList, _layer.getMap().getZoomLvl());
		}else{
			this._selectedLabelStylePerZoomLevelList=styleList;
		}		
	}

	public void setSelectedLabelStylePerZoomLevelList(NameValueList styleList, int zoomLevel) {
		this._selectedLabelStylePerZoomLevelList=styleList;
		setSelectedLabelStylePerZoomLevelActive(zoomLevel);		
	}

	/**
	 * Same selection rule as setBorderStylePerScaleActive, applied to the selected fill list.
	 */
	public void setSelectedStylePerScaleActive(double scale) {
		int activeStyleIndex = 0;
		if(_selectedStylePerScaleList!=null){
			for (int i=0;i<_selectedStylePerScaleList.getSize();i++){
				if(scale<=Double.parseDouble(_selectedStylePerScaleList.getElement(i).getName())){
					break;
				}else{
					activeStyleIndex++;
				}
			}
			if (activeStyleIndex>=_selectedStylePerScaleList.getSize()){
				activeStyleIndex = _selectedStylePerScaleList.getSize()-1;
			}
			this._selectedStylePerScaleActive=activeStyleIndex;
		}else{
			this._selectedStylePerScaleActive=null;
		}
	}

	public void setSelectedStylePerScaleList(NameValueList styleList) {
		if(_layer!=null && _layer.getMap() != null){
			setSelectedStylePerScaleList(styleList, _layer.getMap().getActualScale());
		}else{
			this._selectedStylePerScaleList=styleList;
		}		
	}

	public void setSelectedStylePerScaleList(NameValueList styleList, double scale) {
		this._selectedStylePerScaleList=styleList;
		setSelectedStylePerScaleActive(scale);
	}

	/**
	 * Same selection rule as setBorderStylePerZoomLevelActive, applied to the selected fill list.
	 */
	public void setSelectedStylePerZoomLevelActive(int zoomLevel) {
		int activeStyleIndex = 0;
		if(_selectedStylePerZoomLevelList!=null){
			for (int i=0;i<_selectedStylePerZoomLevelList.getSize();i++){
				if(zoomLevel<Integer.parseInt(_selectedStylePerZoomLevelList.getElement(i).getName())){
					activeStyleIndex++;
				}else{
					break;
				}
			}
			if (activeStyleIndex>=_selectedStylePerZoomLevelList.getSize()){
				activeStyleIndex = _selectedStylePerZoomLevelList.getSize()-1;
			}
			this._selectedStylePerZoomLevelActive=activeStyleIndex;
		}else{
			this._selectedStylePerZoomLevelActive=null;
		}
	}

	public void setSelectedStylePerZoomLevelList(NameValueList styleList) {
		if(_layer!=null && _layer.getMap() != null){
			setSelectedStylePerZoomLevelList(styleList, _layer.getMap().getZoomLvl());
		}else{
			this._selectedStylePerZoomLevelList=styleList;
		}		
	}

	public void setSelectedStylePerZoomLevelList(NameValueList styleList, int zoomLevel) {
		this._selectedStylePerZoomLevelList=styleList;
		setSelectedStylePerZoomLevelActive(zoomLevel);		
	}


	/**
	 * Same selection rule as setBorderStylePerScaleActive, applied to the fill list.
	 */
	public void setStylePerScaleActive(double scale) {
		int activeStyleIndex = 0;
		if(_stylePerScaleList!=null){
			for (int i=0;i<_stylePerScaleList.getSize();i++){
				if(scale<=Double.parseDouble(_stylePerScaleList.getElement(i).getName())){
					break;
				}else{
					activeStyleIndex++;
				}
			}
			if (activeStyleIndex>=_stylePerScaleList.getSize()){
				activeStyleIndex = _stylePerScaleList.getSize()-1;
			}
			this._stylePerScaleActive=activeStyleIndex;
		}else{
			this._stylePerScaleActive=null;
		}
	}

	public void setStylePerScaleList(NameValueList styleList) {
		if(_layer!=null && _layer.getMap()!=null){
			setStylePerScaleList(styleList, _layer.getMap().getActualScale());
		}else{
			this._stylePerScaleList=styleList;
		}		
	}

	public void setStylePerScaleList(NameValueList styleList, double scale) {
		this._stylePerScaleList=styleList;
		setStylePerScaleActive(scale);
	}

	/**
	 * Same selection rule as setBorderStylePerZoomLevelActive, applied to the fill list.
	 */
	public void setStylePerZoomLevelActive(int zoomLevel) {
		int activeStyleIndex = 0;
		if(_stylePerZoomLevelList!=null){
			for (int i=0;i<_stylePerZoomLevelList.getSize();i++){
				if(zoomLevel<Integer.parseInt(_stylePerZoomLevelList.getElement(i).getName())){
					activeStyleIndex++;
				}else{
					break;
				}
			}
			if (activeStyleIndex>=_stylePerZoomLevelList.getSize()){
				activeStyleIndex = _stylePerZoomLevelList.getSize()-1;
			}
			this._stylePerZoomLevelActive=activeStyleIndex;
		}else{
			this._stylePerZoomLevelActive=null;
		}
	}

	public void setStylePerZoomLevelList(NameValueList styleList) {
		if(_layer!=null && _layer.getMap() != null){
			setStylePerZoomLevelList(styleList, _layer.getMap().getZoomLvl());
		}else{
			this._stylePerZoomLevelList=styleList;
		}		
	}

	public void setStylePerZoomLevelList(NameValueList styleList, int zoomLevel) {
		this._stylePerZoomLevelList=styleList;
		setStylePerZoomLevelActive(zoomLevel);		
	}
	/**
	 * Recomputes all twelve active indices for a new scale and zoom level. Each group clears the
	 * label orientation, so labels are re-fitted with the new paints.
	 */
	public void setStylesActives(double scale, int zoomLevel){
		setStylesPerScaleActives(scale);
		setStylesPerZoomLevelActives(zoomLevel);
	}
	public void setStylesPerScaleActives(double scale){
		setStylePerScaleActive(scale);
		setSelectedStylePerScaleActive(scale);
		setBorderStylePerScaleActive(scale);
		setSelectedBorderStylePerScaleActive(scale);
		setLabelStylePerScaleActive(scale);
		setSelectedLabelStylePerScaleActive(scale);
		_labelOrientation=null;
	}
	public void setStylesPerZoomLevelActives(int zoomLevel){
		setStylePerZoomLevelActive(zoomLevel);
		setSelectedStylePerZoomLevelActive(zoomLevel);
		setBorderStylePerZoomLevelActive(zoomLevel);
		setSelectedBorderStylePerZoomLevelActive(zoomLevel);
		setLabelStylePerZoomLevelActive(zoomLevel);
		setSelectedLabelStylePerZoomLevelActive(zoomLevel);
		_labelOrientation=null;
	}
	
	
	public void setTouchPriority(TouchPriority touchPriority) {
		this._touchPriority = touchPriority;
	}
	public void setTouchable(boolean isTouchable)
	{
		_touchable=isTouchable;
	}
	
	public void setTouchedPixel(int touchedPixelX, int touchedPixelY) {
		_touchedPixelX = touchedPixelX;
		_touchedPixelY = touchedPixelY;
	}
	
	/**
	 * Reuses the Pixel object if one exists.
	 */
	public void setTouchedPoint(int pointX,int pointY) {
		if (_touchedPoint!=null){
			_touchedPoint.setValues(pointX, pointY);
		}else{
			_touchedPoint = new Pixel(pointX,pointY);	
		}	
	}
	public void setTouchingTolerance(int pxToleranceAccepted){
		_touchingTolerance = pxToleranceAccepted;
	}
	
	/**
	 * Registers or unregisters _actionHandler for map clicks. Any failure, such as a missing layer
	 * or map, is only logged.
	 */
	public void setUnselectOnMapClick(boolean unselectOnMapClick) {
		try{
			if(unselectOnMapClick){
				getLayer().getMap().getEvents().register(_actionHandler,"mapclicked");
			}else{
				getLayer().getMap().getEvents().unregister(_actionHandler,"mapclicked");
			}
		}catch(Exception e){
			Log.e("[Feature]","Exception "+((unselectOnMapClick)?"registering":"unregistering")+" mapclick events");
		}
	}
	
	public void setUseMarkerTouchingTolerance(boolean useMarkerTouchingTolerance){
		this._useMarkerTouchingTolerace = useMarkerTouchingTolerance;
	}
	
	public void setVisibility(boolean visibility)
	{
		setVisibility(visibility,true);
	}
	
	/**
	 * Refreshes the map only when asked, when attached to a map, and when the visibility actually
	 * changes. Hiding also marks the feature as not drawn, so taps ignore it straight away.
	 */
	public void setVisibility(boolean visibility, boolean redrawMap)
	{
		if (redrawMap){
			if(getLayer()!=null&&getLayer().getMap()!=null){
				if(visibility != _visibility){
					getLayer().getMap().refreshMap();
				}
			}
		}	
		_visibility=visibility;
		if(!visibility){
			setDrawn(false);
		}
	}
	
	public void showLabel(boolean showFeatureTextLabel){
		showLabel(showFeatureTextLabel,true);
	}

	/**
	 * Refreshes the layer only when the flag changes and refreshMap is true.
	 */
	public void showLabel(boolean showFeatureTextLabel,boolean refreshMap){
		boolean hasChanged=false;
		if(_showLabel!=showFeatureTextLabel&&refreshMap){
			hasChanged=true;
		}
		_showLabel=showFeatureTextLabel;
		if(hasChanged&&getLayer()!=null){
			getLayer().refresh();
		}
	}
	
	/**
	 * Opens the maptip without toggling. It builds one the way manageFeatureMaptip does, but
	 * without the touch-point anchor and whatever the selection state, or shows a hidden one. A
	 * visible maptip is left as it is.
	 */
	public void showMaptip ()
	{		
		if (getLayer() !=null && !getLayer ().getShowMaptipEnabled ())
		{
			return;
		}
		if(_mapTipContent!=null){
			if(_mapTip==null ){
				Coordinates position = null;
				if (getBounds() == null){
					if(getGeometry()!=null){
						boolean thisIsLineGeometryType=getGeometry().isLineType();
						if(getCenterMaptipOnMiddlePoint()){
							double coords [] = getGeometry().getMiddlePointArray();
							if(coords!=null)
								position= new Coordinates(coords[0],coords[1],getGeometry().getProjection());
							else{
								coords=getGeometry().getCentroidArray();
								if (getGeometry().getCentroid()!=null){
									position= new Coordinates(coords[0],coords[1],getGeometry().getProjection());
								}
								else
									position = new Coordinates(getGeometry().getVertices(thisIsLineGeometryType).get(0).getX(),getGeometry().getVertices(thisIsLineGeometryType).get(0).getY(),getGeometry().getProjection());
							}
						}else{
							position = new Coordinates(getGeometry().getVertices(thisIsLineGeometryType).get(0).getX(),getGeometry().getVertices(thisIsLineGeometryType).get(0).getY(),getGeometry().getProjection());
						}
					}
				}else{
					position = getBounds ().getCenter ();
				}
				
				if (position !=null){
					if(_mapTipOffset!=null){
						_mapTip = new MapTip(getLayer().getMap().getContext(),position,_mapTipOffset[0],_mapTipOffset[1],_mapTipOffset[2],_mapTipOffset[3]);
					}else{
						_mapTip = new MapTip(getLayer().getMap().getContext(),position,0 ,0 ,0 ,0 );
					}
					if(getMaptipCoordinates()!=null && getGeometry()!=null && (getGeometry().isLineType() || _maptipPositioningMode==MaptipPositioning.ONTOUCH) && _iconMarker==null){
						_mapTip.setCoordinates(getMaptipCoordinates());
					}
					if(_mapTipOptions!=null){
						_mapTip.setDrawOnTop(_mapTipOptions[0]);
						_mapTip.setCloseOnClick(_mapTipOptions[1]);
						_mapTip.setCloseOnMapClick(_mapTipOptions[2]);
						_mapTip.setExclusive(_mapTipOptions[3]);
						_mapTip.setAdjustToGeometry(_mapTipOptions[4]);
					}
					_mapTip.setFeature (this);
					_mapTip.setContent (_mapTipContent);
					_mapTip.setMap (getLayer().getMap());
					_layer.addMapTip(_mapTip);
					getLayer().getMap().getEvents().register(_actionHandler,"forceclosemaptip");
					if (_mapTip.getCloseOnMapClick() && !getLayer().getUnselectFeaturesOnMapClick()){
						getLayer().getMap().getEvents().register(_actionHandler,"mapclicked");
					}
				}
			}else{
				if (!_mapTip.isVisible ())
				{
					if(getMaptipCoordinates()!=null && getGeometry()!=null && (getGeometry().isLineType() || _maptipPositioningMode==MaptipPositioning.ONTOUCH) && _iconMarker==null){
						_mapTip.setCoordinates(getMaptipCoordinates());
					}
					_mapTip.show ();
				}
			}
		}
	}
		
	/**
	 * Closes the maptip first, then clears the selection and redraws the visible panel. The
	 * orientation is cleared because the unselected label paint may differ. A layer on a map is
	 * required.
	 */
	public void unselect()
	{				
		hideMaptip();
		_selected=false;
		if (_layer.getMap().googleMapsViewVisible()){
			_layer.getMap().getGoogleView().redrawOverlay();
		}else{
			_layer.getMap().getMainPanel().refreshPanel();
		}
		_labelOrientation=null;
	}
	
	public void updateMaptip ()
	{
		updateMaptip(false);
	}
	
	/**
	 * With forceResize, an open maptip's content is resized; otherwise a visible maptip is
	 * refreshed. Nothing happens without content or a maptip.
	 */
	public void updateMaptip(boolean forceResize)
	{
		if (_mapTipContent != null && _mapTip != null && !forceResize)
		{
			if (_mapTip.isVisible ())
			{
				_mapTip.refresh ();
			}
		}else if(_mapTipContent != null && _mapTip!=null && forceResize){
			_mapTip.resizeContent();
		}
	}
	
	/**
	 * For features without an icon, ONTOUCH anchors the maptip at the stored touch point projected
	 * onto the geometry. With CENTER, the default, only line geometries do so; others use the
	 * anchor derived from the bounds or the geometry.
	 */
	public static enum MaptipPositioning
	{
		ONTOUCH,  
		CENTER;
	}
	/**
	 * Only LOW changes behaviour: assignToMap then registers at position 0.
	 */
	public static enum TouchPriority{
		HIGH,LOW,NONE		
	}

	/**
	 * Handles map events for this feature. "forceclosemaptip" hides or destroys an open maptip.
	 * "mapclicked" closes a visible maptip that closes on map click and unselects the feature when
	 * the layer asks for it. "singletapconfirmed" fires "featuretouched" for a pending tap. It
	 * always returns false.
	 */
	public ActionListener _actionHandler = new ActionListener() {
		
		@Override
		public boolean actionPerformed(Event evt)
		{
			if (evt.getType ().compareTo ("forceclosemaptip")==0){
				if(_mapTip!=null && _mapTip.isVisible()){
					if(!getLayer().getDestroyMapTipOnClose()){
						_mapTip.hide();
					}else{
						destroyMapTip();
					}
				}
			}else if (_mapTip!=null && _mapTip.getCloseOnMapClick () && evt.getType ().compareTo ("mapclicked")==0)
			{
				// When the map reports that a feature was clicked, this click leaves the maptip
				// and selection alone.
				if(getLayer()==null || getLayer().getMap()==null || getLayer().getMap().getFeatureClicked()){
					return false;
				}
				
				if(_mapTip.isVisible () && _mapTip.getViewVisibility ())
				{
					if(!getLayer().getDestroyMapTipOnClose()){
						_mapTip.hide ();
					}else{
						destroyMapTip();
					}
				}
				if (getLayer ().getUnselectFeaturesOnMapClick() && isSelected()){
					unselect();
				}
				
			}else if (evt.getType ().compareTo ("singletapconfirmed")==0){
				if(singleTapped){
					setFeatureTouched(Float.valueOf(evt.getPxX()), Float.valueOf(evt.getPxY()));
					singleTapped=false;
				}				
			}else if (evt.getType ().compareTo ("mapclicked")==0 && getLayer ().getUnselectFeaturesOnMapClick() && isSelected()){
				unselect();
			}			
			return false;
		}
		
	};
	
	/**
	 * Second stage of tap handling, subscribed in assignToMap. On "singletapconfirmed" it re-tests
	 * the pixel recorded by onTouch against the feature. If singleTapped is still set, it fires
	 * "featuretouched", toggles the maptip, clears the pending tap and returns true. onTouch must
	 * therefore have handled the tap before this event arrives.
	 */
	public ActionListener _actionTapHandler = new ActionListener() {
		
		@Override
		public boolean actionPerformed(Event evt)
		{
		
			// getLayer() must be non-null here, so the rest of the condition only applies the
			// visibility, touch and selection checks.
			if(drawn && getLayer()!=null && (getLayer()==null || (getLayer().getVisibility()&&getLayer().isTouchinEnabled() && getLayer().isFeatureSelectionEnabled()))){
				if("singletapconfirmed".compareTo(evt.getType())==0){
					if(isPixelTouched()&&isPixelInFeature(getTouchedPixelX(), getTouchedPixelY())){
						if(singleTapped){
							setFeatureTouched(Float.valueOf(getTouchedPixelX().intValue()), Float.valueOf(getTouchedPixelY().intValue()));
							manageFeatureMaptip();
							clearTouchedPixel();
							singleTapped=false;
							return true;
						}
					}
				}
			}
			return false;
		}
		
	};

}
