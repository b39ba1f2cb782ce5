package com.android.gsl_map_lib.control;

import android.graphics.Paint;
import android.graphics.Typeface;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Control;
import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.Geometry;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.Pixel;
import com.android.gsl_map_lib.geometry.LineString;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.layer.Vector;

import java.util.ArrayList;

/**
 * Class MeasureDistance definition. This control allows to measure
 * distances between a set of geographical points.
 * 
 */
public class MeasureDistance extends Control {

    // The projection for internal storage of coordinates
    // in order to calculate distance between coordinate pairs
    public static final String MEASUREMENT_PROJECTION = "EPSG:4326";
    
    // The minimum number of map click provided to finalize the measure; thus
    // the expected distance is the sum of the distances between each pair of coordinates
    // tapped
    public int mMinPointsToFinalize;

    // The name for internal vector layer
    // to show the measurement feature
    public String mMeasureNameLayer;
    
    // Helper feature to build the measurement geometry and
    // to print it on screen
    public Feature feature;
    
    // Internal vector layer
    // to show the measurement feature
    public Vector vLayer;
    
    // List of coordinates for measured geometry (features).
    // in map projection
    public ArrayList<Coordinates> coordinatesList = null;

    // List of coordinates for measured geometry (features)
    // in latlon (EPSG:4326)
    public ArrayList<Coordinates> measureCoordinatesList = null;

    // List of points which represents the measured LineString
    public ArrayList<Geometry> pointList = new ArrayList<Geometry>();

    // Coordinates list size; using internally to compare states regarding calculated length.
    public int pointListLength = 0;
    
    // Value of measured distance
    // for coordinates (in meters)
    public double distance = 0;

    // Style for measured line
    public Paint drawStyle = null;
    
    // Style for border where measured line draw is layer over
    public Paint drawBorderStyle = null;
    
    // The style of the measured labels
    public Paint labelStyle = null;
    
    // Margin to avoid placing (or removing) labels from this
    // feature beyond this pixel-margin from any side
    public int mLabelSafeMargin = 0;
    
    // The label displacement (in pixels) in the vertical axis for this feature
    public int mLabelOffsetY = -20;
    
    // Flag to determine if measurement is finished
    // i.e., if a new measurement feature must be
    // created instead of adding new measure point(s)
    // to existing one.
    public boolean measureFinished = true;
    
    // Last tapped pixel, used to detect taps on the same pixel
    public float _lastPxX = Float.NaN;
    /**
     * Together with _lastPxX these stay NaN until the first accepted tap and are reset to NaN by
     * finalizeMeasure, so checkTappedPoint accepts the first tap of every measure.
     */
    public float _lastPxY = Float.NaN;
    /**
     * Distance in pixels on each axis at or below which a tap counts as the same pixel, e.g. taps
     * at 100.0 and 100.05 are treated as equal.
     */
    public float _minSamePixelErr = 0.1f;
    
    /**
     * The string to format the measured distance
     * in case distance is in kilometers
     */
    public String mMajorUnits = "%.3f Km";

    /**
     * The string to format the measured distance
     * in case distance is in meters
     */
    public String mMinorUnits = "%.3f m";
    
    /**
     * The magnitude for switching between formatting units,
     * (eg: meters to kilometers)
     */
    public int mMajorUnitsMagnitudeSwitch = 1000;

    // ActionListener for control events
    public ActionListener controlListener = new ActionListener() {
        
        @Override
        public boolean actionPerformed(Event event) {
            // Event types are matched by exact string comparison, so a type spelled differently is
            // ignored and the listener returns false.
            if (event.getType().compareTo("mapclicked") == 0) {
                updateMeasure(event.getPxX(), event.getPxY());
            }
            else if (event.getType().compareTo("featuretouched") == 0) {
                // A touched feature without a pixel position cannot be turned into map
                // coordinates, so the event falls through and returns false.
                if (event.hasPixel()) {
                    Feature touchedFeat = (Feature)event.getObject();
                    updateMeasure(event.getPxX(), event.getPxY());
                    return true;
                }
            }
            // on projection change update the distance value
            else if (event.getType().compareTo("changeprojection") == 0) {
                // Recomputes the label only; the stored distance is not recalculated because
                // measureCoordinatesList is kept in EPSG:4326 whatever the map projection is.
                updateDistance();
            }
            else if (event.getType().compareTo("doubletap") == 0) {
                if (!MeasureDistance.this.measureFinished) {
                    // A line needs at least two points; with fewer, the pending point feature is
                    // removed from the layer instead of being kept as a finished measure.
                    if (MeasureDistance.this.pointList.size() > 1) {
                        MeasureDistance.this.finalizeMeasure();
                        return true;
                    }
                    else
                        // Remove the pending single-point feature
                        MeasureDistance.this.finalizeMeasure(true);
                 }
            }
            return false;
        }
    };
    
    /**
     * Basic Constructor for Class MeasureDistance
     * use default styles
     */
    public MeasureDistance() {
        super();
        init();
    }

    /**
     * Constructor for Class MeasureDistance, using a Paint object as feature style.
     */
    public MeasureDistance(android.graphics.Paint _drawStyle) {
    	super();
        drawStyle = _drawStyle;
        init();
    }

    /**
     * @param _isToggle flag passed to the base control constructor
     */
    public MeasureDistance(boolean _isToggle) {
    	super(_isToggle);
        init();
    }
    
    /**
     * @param _isToggle flag passed to the base control constructor
     * @param _drawStyle the Paint object to style the feature of the measurement.
     *                   Null for default style
     */
    public MeasureDistance(boolean _isToggle, Paint _drawStyle) {
    	super(_isToggle);
        drawStyle = _drawStyle;
        init();
    }

    /**
     * @param _isToggle flag passed to the base control constructor
     * @param _drawStyle the Paint object to style the feature of the measurement.
     *                   Null for default style
     * @param _labelStyle the Paint object to style the label of the feature of the measurement.
     *                   Null for default style
     */
    public MeasureDistance(boolean _isToggle, Paint _drawStyle, Paint _labelStyle) {
    	super(_isToggle);
    	drawStyle = _drawStyle;
    	labelStyle = _labelStyle;
        init();
    }

    /**
     * Activates the control when this control is attached to a map
     */
    public void activate() {
    	// Disallow re-activation
    	boolean wasActive = _active;
    	// wasActive is read before super.activate() changes _active, so a repeated activate
    	// restarts the measure while layer and listener setup run only on the first one.
    	super.activate();
    	if (wasActive) {
    		// If it was active, then restart measure.
    		Feature feature = this.feature;
    		// Clear last measure
            finalizeMeasure();
    		if (vLayer != null)
    			vLayer.removeAllFeatures();
    	}
    	
        // Set up layer and listeners only on first activation
        if (!wasActive && _map != null &&  _map.getPanel() != null) {
        	
            // The layer is created lazily because createMeasureLayer needs _map, which may be
            // unset at construction time.
            if (this.vLayer == null) {
                this.createMeasureLayer();
            }
            else if (this.feature != null) {
            	// Clear last feature
            	this.vLayer.removeFeature(feature);
            }
        	
        	// Clear last measure
            finalizeMeasure();

        	// Add internal listeners
           	_map.getEvents().register(this.controlListener, "changeprojection");
        	// Each registered type must be unregistered in deactivate, or the listener keeps
        	// receiving events after detaching.
        	_map.getEvents().register(this.controlListener, "mapclicked");
        	_map.getEvents().register(this.controlListener, "doubletap");
        	_map.getEvents().register(this.controlListener, "featuretouched");
        }
    }

    /**
     * Method for checking if a new point is a different one to be considered a valid click
     * 
     * @param px
     * @param py
     * @return
     */
    public boolean checkTappedPoint(float px, float py) {
    	if (Float.isNaN(px) || Float.isNaN(py))
    		return false;
    	// Both axes must move more than _minSamePixelErr; a tap that moves along only one axis is
    	// still rejected.
    	if (!Float.isNaN(this._lastPxX) && !Float.isNaN(this._lastPxY)) {
    		return  (Math.abs(px - this._lastPxX) > this._minSamePixelErr) &&
		    		(Math.abs(py - this._lastPxY) > this._minSamePixelErr);
    	}
    	return true;
    }
    
    /**
     * Creates the vector _layer
     */
    public void createMeasureLayer() {
        vLayer = new Vector(mMeasureNameLayer);
        _map.addLayer(vLayer);
    } 

    /**
     * De-activates the control when this control is detached from the map.
     */
    public void deactivate() {
    	if ((this._map != null) && (this._map.getPanel() != null)) {
    		this._map.getEvents().unregister(this.controlListener, "changeprojection");
    		this._map.getEvents().unregister(this.controlListener, "mapclicked");
    		this._map.getEvents().unregister(this.controlListener, "doubletap");
        	_map.getEvents().unregister(this.controlListener, "featuretouched");
        	
            // The layer is dropped and set to null so the next activation creates a fresh one
            // through createMeasureLayer.
            if (this.vLayer != null) {
                this.vLayer.removeAllFeatures();
                _map.removeLayer(this.vLayer);
                this.vLayer = null;
            }
            
            // Clear last measure
            finalizeMeasure();
    	}
        // The base deactivate always runs, even when no map or panel was attached.
        super.deactivate();
    }
    
    /**
     * Finalizes and clears the measurement feature,
     * and clears the internal lists.
     * Thus starting from scratch.
     */
    public void finalizeMeasure() {
    	this.finalizeMeasure(false);
    }
    
    /**
     * Finalizes the measurement feature,
     * and clears the internal lists.
     * Thus starting from scratch.
     */
    public void finalizeMeasure(boolean removeFeat) {
        // clear internal arrays and variables
        coordinatesList.clear();
        // Requires init() to have run first; both lists are null before that and clear() would
        // throw.
        measureCoordinatesList.clear();
        pointList.clear();
        pointListLength = 0;
        distance = 0;
        // remove last feature
        if (removeFeat && (this.feature != null) && (vLayer != null)) {
            vLayer.removeFeature(this.feature);
        }
        this.feature = null;
        this.measureFinished = true;
        // Resetting the last pixel lets the first tap of the next measure land anywhere, including
        // the last tapped spot.
        this._lastPxX = Float.NaN;
        this._lastPxY = Float.NaN;
    }
    
    /**
     * @return the vertical label offset in pixels
     */
    public int getLabelOffsetY() {
    	return mLabelOffsetY;
    }
    
    /**
     * @return the label safe margin in pixels
     */
    public int getLabelSafeMargin() {
    	return mLabelSafeMargin;
    }
    
    /**
     * Initializes the control
     */
    public void init() {
        // only 1:minimum amount of points to be selected to finalize measurement (create length line)
    	mMinPointsToFinalize = 1;
        // Vector _layer name for measurement
    	mMeasureNameLayer = "measureDistanceLayer";
        // toggle behavior by default
        _isToggle = true;
        // no excluder behavior by default
        _isExcluder = false;
        // Instances internal arrays
        coordinatesList = new ArrayList<Coordinates>();
        measureCoordinatesList = new ArrayList<Coordinates>();
        
        // default style and labels
        if (drawStyle == null) {
        	drawStyle = new Paint();
        	drawStyle.setAntiAlias(true);
        	// TODO see from internal color definitions
        	drawStyle.setColor(0xFF3366FF);
        	drawStyle.setStrokeCap(Paint.Cap.ROUND);
        	drawStyle.setStrokeWidth(5f);
        }
        
        // default border style
        if (drawBorderStyle == null) {
        	// Copies drawStyle so the border shares its cap and antialiasing but is wider and
        	// drawn beneath the line, showing as an outline.
        	drawBorderStyle = new Paint(drawStyle);
        	drawBorderStyle.setColor(0xFFFFFFFF);
        	drawBorderStyle.setAlpha(180);
        	drawBorderStyle.setStrokeWidth(10f);
        }

        if (labelStyle == null) {
            labelStyle = new Paint();
            labelStyle.setStyle(Paint.Style.FILL);
            labelStyle.setAntiAlias(true);
            labelStyle.setColor(0xFF3366FF);
            labelStyle.setTextSize(40);
            labelStyle.setTextAlign(Paint.Align.CENTER);
            labelStyle.setTypeface(Typeface.DEFAULT_BOLD);
            this.mLabelSafeMargin = 0;
        }
    }

    /**
     * Method that can be overridden to show the measured distance.
     * By default it prints the distance on the measure feature label.
     * <br>
     * Pay special attention to the value of {@link #distance}, which is updated
     * just before this function is called.
     * 
     *
     */
    public void onDistanceUpdated(){
    	if ((_map != null) && (!_map.isDestroyingMap()) && (this.feature != null)) {
	        String strLength;
	    	// The switch compares meters against mMajorUnitsMagnitudeSwitch, but the major value
	    	// always divides by 1000; e.g. 1500 m gives "1.500 Km".
	    	if(distance >= mMajorUnitsMagnitudeSwitch){
	    		strLength = String.format(mMajorUnits, distance / 1000.0);
	    	} else {
	    		strLength = String.format(mMinorUnits, distance);
	    	}
	        
	    	this.feature.setLabel(strLength);
    	}
    }
    
    /**
     * Method to set the measure feature styles (line and label).
     * 
     * @param drawStyle The line style;
     * @param labelStyle The label style;
     */
    public void setDrawStyles(Paint drawStyle, Paint drawBorderStyle, Paint labelStyle) {
    	this.drawStyle = drawStyle;
        this.labelStyle = labelStyle;
        // With no points there is no feature on the layer, so the new styles apply only from the
        // next measure.
        if (pointList.size() > 0) {
        	// reset measure feature
        	vLayer.removeFeature(feature);
        	// A single point cannot form a LineString, so the feature is rebuilt as a Point at the
        	// last stored coordinate.
        	if (pointList.size() == 1) {
        		Point measurePoint  = new Point(
        				coordinatesList.get(coordinatesList.size() - 1).getX(),
        				coordinatesList.get(coordinatesList.size() - 1).getY(),
        				coordinatesList.get(coordinatesList.size() - 1).getProjection());
        		feature = new Feature(measurePoint);
        	}
        	else {
        		Geometry measureLine = new LineString(pointList);
        		measureLine.setDrawSegments(true);
        		feature = new Feature(measureLine);
        	}
            if (this.drawStyle != null) {
            	feature.addStyle(this.drawStyle);
            }
        	if (this.drawBorderStyle != null) {
        		feature.addBorderStyle(this.drawBorderStyle);
        		feature.setDrawBorder(true);
        	}
            if (this.labelStyle == null) {
            	this.labelStyle = new Paint(feature.getLabelSelectedStyle());
            }
            feature.setLabelStyle(this.labelStyle);
            feature.setLabelSafeMargin(this.mLabelSafeMargin);
            feature.setLabelOffsetY(this.mLabelOffsetY);
            vLayer.addFeature(feature);
        }
    }

    /**
     * @param mLabelOffset the vertical label offset in pixels
     */
    public void setLabelOffsetY(int mLabelOffset) {
    	this.mLabelOffsetY = mLabelOffset;
    }

    /**
     * @param mLabelSafeMargin the mLabelSafeMargin to set
     */
    public void setLabelSafeMargin(int mLabelSafeMargin) {
    	this.mLabelSafeMargin = mLabelSafeMargin;
    }

    /**
     * Sets the map to bind the control with the map to use.
     * 
     * @param m Map for the control to be used on.
     */
    public void setMap (Map m) {
        _map = m;
        if (_active)
            activate();
    }

    /**
     * Updates the distance value for the current coordinates
     */
    public void updateDistance() {
        int coordsListSize = measureCoordinatesList.size();
        // Each call adds only the last segment; e.g. points A, B, C give dist(A,B) and then
        // dist(B,C), summing to the total path length.
        if (coordsListSize > mMinPointsToFinalize) {
        	// if coordinatesList size has changed, update distance
            if (this.pointListLength != coordsListSize)
                // add last distance between points
                distance += _map.getAndroidCoordDistanceInMeters(
                				measureCoordinatesList.get(coordsListSize - 2),
                                measureCoordinatesList.get(coordsListSize - 1));
            // Runs on every call with enough points so the label follows the current projection
            // and styles.
            onDistanceUpdated();
        }
        
        // backup actual coordinates size
        pointListLength = measureCoordinatesList.size();
    }

    /**
     * Updates the measure with a new point
     * @param px the x pixel coordinate ( map view dimensions)
     * @param py the y pixel coordinate ( map view dimensions)
     */
    public void updateMeasure(float px, float py) {
    	// NaN pixels are ignored before any state changes, so the measure stays as it was.
    	if (Float.isNaN(px) || Float.isNaN(py))
    		return;
    	// Register the new point
    	this._lastPxX = px;
    	this._lastPxY = py;
    	this.measureFinished = false;

    	// Optimizable: should not instantiate new Pixel each time
    	coordinatesList.add(_map.getCoordFromPixel(new Pixel((int) px, (int) py), false));

		// register coordinate in measurement projection
    	Coordinates coordEPSG4326 = coordinatesList.get(coordinatesList.size() - 1).clone();
		coordEPSG4326.changeProjection(MEASUREMENT_PROJECTION);
		measureCoordinatesList.add(coordEPSG4326);
	
        // The first point opens a new measure with a point feature, since a line needs two points.
        if (coordinatesList.size() == 1) {
        	Point measurePoint = new Point(
      			  coordinatesList.get(coordinatesList.size() - 1).getX(),
      			  coordinatesList.get(coordinatesList.size() - 1).getY(),
      			  coordinatesList.get(coordinatesList.size() - 1).getProjection());
        	pointList.add(measurePoint);
        	// Create feature with just a point geometry to be defined
        	this.feature = new Feature(measurePoint.clone());
            if (drawStyle != null) {
                this.feature.addStyle(drawStyle);
            }
            if (drawBorderStyle != null) {
                this.feature.addBorderStyle(drawBorderStyle);
                this.feature.setDrawBorder(true);
            }
            if (labelStyle != null) {
                this.feature.setLabelStyle(labelStyle);
            }
            this.feature.setLabelSafeMargin(this.mLabelSafeMargin);
            this.feature.setLabelOffsetY(this.mLabelOffsetY);
            vLayer.addFeature(this.feature);
        	
        } 
        // Not the first point for current measure
        else {
        	Point measurePoint = new Point(
      			  coordinatesList.get(coordinatesList.size() - 1).getX(),
      			  coordinatesList.get(coordinatesList.size() - 1).getY(),
      			  coordinatesList.get(coordinatesList.size() - 1).getProjection());
        	pointList.add(measurePoint);
        				
			if (this.feature != null) {
				// Feature has a point as geometry
				// So it should be converted to Linestring 
				if (pointList.size() == 2) {
					// A copy of pointList is passed so later additions to pointList do not change
					// the line's own component list.
					Geometry measureLine = new LineString(new ArrayList<Geometry>(pointList));
					measureLine.setDrawSegments(true);
					this.feature.setGeometry(measureLine);
				}
				else {
					// From the third point on the geometry is already a LineString, so the point
					// is appended instead of rebuilding the line.
					LineString line =  (LineString) this.feature.getGeometry();
					line.addComponent(measurePoint.clone());
					// Feature needs to clear (pixel) computed cache of label,
					// therefore calling the below with true parameter
					this.feature.clearLabelComputedPixels(true);						
				}
				
		        // Draw border only if a border style is set
				this.feature.setDrawBorder(this.drawBorderStyle == null  ? false : true);
			}
			// no feature was created
            else
            {
            	// Reached when the feature was cleared while points remained, e.g. by
            	// finalizeMeasure; a new line feature is built from every stored point.
            	Geometry measureLine = new LineString(new ArrayList<Geometry>(pointList));
            	measureLine.setDrawSegments(true);

            	this.feature = new Feature(measureLine);
            	if (this.drawStyle == null) {
                	this.drawStyle = new Paint(this.feature.getSelectedStyle());
            	}
            	this.feature.addStyle(this.drawStyle);
                if (this.drawBorderStyle != null) {
                	this.feature.addBorderStyle(this.drawBorderStyle);
                	this.feature.setDrawBorder(true);
                }
                if (this.labelStyle != null) {
                	this.feature.setLabelStyle(this.labelStyle);
                }
                this.feature.setLabelSafeMargin(this.mLabelSafeMargin);
                this.feature.setLabelOffsetY(this.mLabelOffsetY);
                vLayer.addFeature(this.feature);
            }
        }

        // Called last so both coordinate lists already hold the new point when the latest segment
        // is measured.
        updateDistance();
    }
}
