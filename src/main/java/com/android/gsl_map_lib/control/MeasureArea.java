package com.android.gsl_map_lib.control;

import android.graphics.Paint;
import android.graphics.Typeface;

import app.util.StringUtils;

import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.Geometry;
import com.android.gsl_map_lib.Pixel;
import com.android.gsl_map_lib.geometry.LineString;
import com.android.gsl_map_lib.geometry.LinearRing;
import com.android.gsl_map_lib.geometry.Point;

import java.util.ArrayList;

/**
 * Measures the area of a polygon drawn on the map.
 */
public class MeasureArea extends MeasureDistance {	
	
	/************************************************************************
	 * -------------------------- CONSTRUCTOR
	 ************************************************************************/
	/**
	 * Constructor
	 */
	public MeasureArea() {
		
	}
	
	/**
	 * Constructor
	 * 
	 * @param isToggle The control is reusable
	 */
	public MeasureArea(boolean isToggle) {
		super(isToggle);
	}
	
	/**
	 * Constructor
	 * 
	 * @param drawStyle The style used to draw the measured area
	 */
	public MeasureArea(Paint drawStyle) {
		super(drawStyle);
	}
	
	/**
	 * Constructor
	 * 
	 * @param isToggle The control is reusable
	 */
	public MeasureArea(boolean isToggle, Paint drawStyle) {
		super(isToggle, drawStyle);
	}
	
	/**
	 * Constructor
	 * 
	 * @param isToggle The control is reusable
	 */
	public MeasureArea(boolean isToggle, Paint drawStyle, Paint labelStyle) {
		super(isToggle, drawStyle, labelStyle);
	}
	
	
	/**
	 * Init the control
	 */
	@Override
	public void init() {
		// The polygon needs 3 points, and updateDistance starts computing only when the list size
		// is above this value, so 2 means from the third point on.
		mMinPointsToFinalize = 2; // Always 3 points, but this measureTool needs a complementary point to be measured
		mMeasureNameLayer = "measureAreaLayer";
		mMajorUnits = "%.3f Km²"; //Km2
		mMinorUnits = "%.3f m²"; //m2
		
		// When the area value is smaller than mMajorUnitsMagnitudeSwitch the unit will change to mMinorUnits
		mMajorUnitsMagnitudeSwitch = 1000000; 
		
		_isToggle = true;
		_isExcluder = false;
		
		coordinatesList = new ArrayList<Coordinates>();
		measureCoordinatesList = new ArrayList<Coordinates>();
		
		if (drawStyle == null) {
			drawStyle = new Paint(); 
			drawStyle.setAntiAlias(true);
			drawStyle.setStyle(Paint.Style.FILL);
			drawStyle.setColor(0xFF3366FF);
			drawStyle.setAlpha(125);
			drawStyle.setStrokeCap(Paint.Cap.ROUND);
			drawStyle.setStrokeWidth(5);
		}
		
		if (drawBorderStyle == null) {
			// The border copies the fill paint so it keeps the same colour, then becomes an opaque
			// 10 px stroke.
			drawBorderStyle = new Paint(drawStyle);
			drawBorderStyle.setStyle(Paint.Style.STROKE);
			drawBorderStyle.setAlpha(255);
			drawBorderStyle.setStrokeWidth(10);
		}
		
		if (labelStyle == null) {
			labelStyle = new Paint();
			labelStyle.setStyle(Paint.Style.FILL);
			labelStyle.setAntiAlias(true);
			labelStyle.setColor(0xFF3366FF);
			labelStyle.setTextSize(40);
			labelStyle.setTextAlign(Paint.Align.CENTER);
			labelStyle.setTypeface(Typeface.DEFAULT_BOLD);
			mLabelSafeMargin = 0;		
		}
	}
	
	/************************************************************************
	 * -------------------------- MANAGE AREA
	 ************************************************************************/
	/**
	 * If the area gets calculated in clockwise, the area is positive otherwise negative.
	 * Calculate the area with every new point that is added and have to substract the
	 * area between the previous and the actual point.
	 */
	public double signedDistance = 0.0d;

	/**
	 * This function returns the planar area of the measured polygon, in the units of its geometry
	 * @return Area of the polygon
	 */
	public double getArea() {
		double areaValue = 0;
		LinearRing areaGeometry;
		
		//if the feature is a LinearRing and it has at least three points (so it is a polygon), we calculate the area
		if (feature != null && feature.getGeometry() != null && 
							   feature.getGeometry() instanceof LinearRing &&
							   ((LinearRing)feature.getGeometry()).getNumComponents() > 2) {
			//get the feature coordinates
			areaGeometry = (LinearRing)feature.getGeometry();
			
			int i, len;
			// Shoelace sum over consecutive vertices; the ring repeats its first point at the end,
			// so the last pair closes the polygon.
			for (i=0, len=areaGeometry.getNumComponents()-1; i < len; i++) {
				areaValue += (((Point)areaGeometry.getComponent(i)).getX() + 
						      ((Point)areaGeometry.getComponent(i+1)).getX()) *
						     (((Point)areaGeometry.getComponent(i+1)).getY() - 
					          ((Point)areaGeometry.getComponent(i)).getY());
			}
			
			//complete the area value with the remaining sum and divide by 2: area = -0.5 * sum
			areaValue /= -2.0;
		}
		
		return areaValue;
	}
	
	public double getGeodesicArea() {
		double area = 0d;
		LinearRing geometry = (LinearRing)this.feature.getGeometry();
		
		// Check to work with EPSG:4326 if the geometry is in twin projection or euclidean
		if (geometry.getProjection() == null || "EPSG:4326".equals(geometry.getProjection())) {
			// Already in EPSG:4326
			
		} else {
			// Clone and change projection to 4326
			geometry = (LinearRing) this.feature.getGeometry().clone();
			// The area is worked out on a clone so that reprojecting to EPSG:4326 leaves the
			// feature's own geometry unchanged.
			geometry.changeProjection("EPSG:4326");
		}
		
		int numComponent = geometry.getNumComponents();
		if (numComponent > 2) {
			Point p1 = null;
			Point p2 = null;
			for (int i=0; i<numComponent-1; i++) {
				p1 = (Point) geometry.getComponent(i);
				p2 = (Point) geometry.getComponent(i+1);
				
				// Spherical excess term per edge: the longitude step in radians times (2 + sin
				// lat1 + sin lat2).
				area += rad(p2.getX()-p1.getX()) * 
						(2d+Math.sin(rad(p1.getY()))+Math.sin(rad(p2.getY()))); 
			}
			
			// You have to multiply that result by 6378137 squared and divide by two.
			area = (area * 6378137d * 6378137d)/2d;
		}
		// The sign depends on drawing direction, so only its size is returned.
		return Math.abs(area);
	}
	
	public double rad(double angle) {
		return (angle*Math.PI)/180d;
	}
	
	/**
	 * If the area gets calculated in clockwise, the area is positive otherwise negative.
	 * Calculate the area with every new point that is added and have to substract the
	 * area between the previous and the actual point.
	 */
	@Override
	public void updateDistance() {
		int measureCoordinatesListLength = measureCoordinatesList.size();
		
		// Counting starts at the third point; with fewer points the area stays at its last value.
		if (measureCoordinatesListLength > mMinPointsToFinalize) {
			// If no point was added since the last call, the stored area is kept and only the
			// listeners are notified again.
			if (pointListLength != measureCoordinatesListLength) {
				
				// Three points: the full closed triangle is summed, edges p1-p2, p2-p3 and p3-p1.
				if (measureCoordinatesListLength == 3) {
					// Calculation of the areas p1 --> p2
					Coordinates c1 = measureCoordinatesList.get(0);
					Coordinates c2 = measureCoordinatesList.get(1);
					double p1p2 = 	((rad(c2.getX() - c1.getX())) * 
							(2d+Math.sin(rad(c1.getY()))+Math.sin(rad(c2.getY())))); 
					
					// Calculation of the areas p2 --> p3
					c1 = measureCoordinatesList.get(1);
					c2 = measureCoordinatesList.get(2);
					double p2p3 = 	((rad(c2.getX() - c1.getX())) * 
							(2d+Math.sin(rad(c1.getY()))+Math.sin(rad(c2.getY())))); 
					
					// Calculation of the areas p3 --> p1
					c1 = measureCoordinatesList.get(2);
					c2 = measureCoordinatesList.get(0);
					double p3p1 = 	((rad(c2.getX() - c1.getX())) * 
							(2d+Math.sin(rad(c1.getY()))+Math.sin(rad(c2.getY())))); 
					
					signedDistance = ((p1p2 + p2p3 + p3p1) * 6378137d * 6378137d) / 2d; 
				} else {
					// Each further point first takes away the old closing edge p(n-1)-p1 from the
					// running total.
					Coordinates c1 = measureCoordinatesList.get(measureCoordinatesListLength-2);
					Coordinates c2 = measureCoordinatesList.get(0);
					
					// Calculation of the area p(n-1) --> p1 
					double p1 = 	((rad(c2.getX() - c1.getX())) * 
							(2d+Math.sin(rad(c1.getY()))+Math.sin(rad(c2.getY())))); 
					
					p1 = (p1 * 6378137d * 6378137d) / 2d;
					
					signedDistance = signedDistance - p1;
					
					// Calculation of the area p(n-1) --> pn
					c1 = measureCoordinatesList.get(measureCoordinatesListLength-2);
					c2 = measureCoordinatesList.get(measureCoordinatesListLength-1);
					
					double psnMinPs1 = 	((rad(c2.getX() - c1.getX())) * 
							(2d+Math.sin(rad(c1.getY()))+Math.sin(rad(c2.getY())))); 
					
					// Calculation of the area pn --> p1
					c1 = measureCoordinatesList.get(measureCoordinatesListLength-1);
					c2 = measureCoordinatesList.get(0);
					
					double psnMinP1 = 	((rad(c2.getX() - c1.getX())) * 
							(2d+Math.sin(rad(c1.getY()))+Math.sin(rad(c2.getY())))); 
					
					// It then adds the new edge p(n-1)-pn and the new closing edge pn-p1, so the
					// total stays a closed ring without resumming every edge.
					signedDistance = signedDistance + ((psnMinP1 + psnMinPs1) * 6378137d * 6378137d) / 2d;
				}
				
				// signedDistance keeps the orientation for later increments, while distance holds
				// the size that is shown.
				distance = Math.abs(signedDistance);
			}
			onDistanceUpdated();
		}
		
		// Records the size that has been handled so a repeated call can be spotted.
		pointListLength = measureCoordinatesList.size();
	}
	
	/**
	 * Update the measure point by point
	 * 
	 * @param x set X Pixel coordinate to update the measure 
	 * @param y set Y axis pixel coordinate to update the measure 
	 */
	@Override
	public void updateMeasure(float x, float y) {
		// NaN pixels are ignored so that no point is added.
		if (Float.isNaN(x) || Float.isNaN(y)) {
			return;
		}
		
		_lastPxX = x;
		_lastPxY = y;
		
		measureFinished = false;
		
		coordinatesList.add(_map.getCoordFromPixel(new Pixel((int)x, (int)y), false));
		
		Coordinates measureCoord = ((Coordinates) StringUtils.getFromEnd(coordinatesList, 1)).clone();
		// The map-projection list is used for drawing and the EPSG:4326 list for the area, and the
		// two lists grow in step.
		measureCoord.changeProjection("EPSG:4326");
		measureCoordinatesList.add(measureCoord);
		
		if (coordinatesList.size() == 1) {
			pointList.add(new Point(((Coordinates) StringUtils.getFromEnd(coordinatesList, 1)).getX(), 
									((Coordinates) StringUtils.getFromEnd(coordinatesList, 1)).getY(), 
									((Coordinates) StringUtils.getFromEnd(coordinatesList, 1)).getProjection()));
			feature = new Feature(pointList.get(pointList.size()-1).clone());
			
			if (drawStyle != null)
				feature.addStyle(drawStyle);
			if (drawBorderStyle != null) {
				feature.addBorderStyle(drawBorderStyle);
				feature.setDrawBorder(true);
			}
			if (labelStyle != null)
				feature.setLabelStyle(labelStyle);
			feature.setLabelSafeMargin(mLabelSafeMargin);
			feature.setLabelOffsetY(mLabelOffsetY);
			
			vLayer.addFeature(feature);
		//Add the new points (real points (not implicit points) avoiding the first because it is already added)
		} else {
			
			pointList.add(new Point(((Coordinates) StringUtils.getFromEnd(coordinatesList, 1)).getX(), 
									((Coordinates) StringUtils.getFromEnd(coordinatesList, 1)).getY(), 
									((Coordinates) StringUtils.getFromEnd(coordinatesList, 1)).getProjection()));
			
			// If the feature is not null we only update the geom and refresh
			if (feature != null) {
				if (pointList.size() == 2) {
		    		LineString ls = new LineString(pointList);
		    		ls.setDrawSegments(true);
		    		feature.setGeometry(ls);
		    	} else if (pointList.size() == 3) {
		    		ArrayList<Geometry> points = new ArrayList<Geometry>(pointList);
		    		// The third point turns the line into a ring closed by a copy of the first
		    		// point.
		    		points.add(pointList.get(0).clone());
		    		LinearRing lr = new LinearRing(points);
		    		feature.setGeometry(lr);
		    	} else {
		    		//insert the clicked point before the closing point of the ring
		    		LinearRing lr = (LinearRing)feature.getGeometry();
		    		// Further points go just before the closing copy so the ring stays closed.
		    		lr.addComponent(pointList.get(pointList.size()-1).clone(), lr.getNumComponents()-1);
		    		// Cached label pixels are cleared because the ring and its label position have
		    		// changed.
		    		feature.clearLabelComputedPixels(true);
		    	}

				
				feature.setDrawBorder((drawBorderStyle != null));
				
			// If the feature is null, we create the object to draw 
			} else {
				LineString geom;
				
				if (pointList.size() == 2) {
		    		geom = new LineString(pointList);
		    	} else {
		    		// Closing the ring needs a copy of the first point appended at the end.
		    		geom = new LinearRing(pointList);
		    		geom.addComponent(pointList.get(0).clone());
		    	}
				
				geom.setDrawSegments(true);
				
				feature = new Feature(geom);
				
				if (drawStyle != null) {
					feature.addStyle(drawStyle);
				} else {
					drawStyle = new Paint(feature.getSelectedStyle());
					feature.addStyle(drawStyle);
				}
			
				if (drawBorderStyle != null) {
	    			feature.addBorderStyle(drawBorderStyle);
	    			feature.setDrawBorder(true);
	    		}	    		
	    		
	    		if (labelStyle != null)
	    			feature.setLabelStyle(labelStyle);
	    		feature.setLabelSafeMargin(mLabelSafeMargin);
	    		feature.setLabelOffsetY(mLabelOffsetY);
				
				vLayer.addFeature(feature);
			}
		}
		
		updateDistance();
	}

	@Override
	public void setDrawStyles(Paint drawStyle, Paint drawBorderStyle, Paint labelStyle) {
		this.drawStyle = drawStyle;
		this.drawBorderStyle = drawBorderStyle;
		this.labelStyle = labelStyle;
		
		if (pointList.size() > 0) {
			// The feature is rebuilt so it takes the new styles, and it is removed first so the
			// layer holds no stale copy.
			vLayer.removeFeature(feature);
			
			if (pointList.size() == 1) {
				Point p = new Point(((Coordinates) StringUtils.getFromEnd(coordinatesList, 1)).getX(), 
						((Coordinates) StringUtils.getFromEnd(coordinatesList, 1)).getY(), 
						((Coordinates) StringUtils.getFromEnd(coordinatesList, 1)).getProjection());
				
				feature = new Feature(p);
			} else if (pointList.size() == 2) {
				LineString ls = new LineString(new ArrayList<Geometry>(pointList));
				ls.setDrawSegments(true);
				feature = new Feature(ls);
			} else {
				ArrayList<Geometry> points = new ArrayList<Geometry>(pointList);
				points.add(pointList.get(0).clone());
				LinearRing lr = new LinearRing(points);
				lr.setDrawSegments(true);
				feature = new Feature(lr);
			}
			
			if (this.drawStyle != null)
				feature.addStyle(this.drawStyle);
			if (this.drawBorderStyle != null) {
    			feature.addBorderStyle(this.drawBorderStyle);
    			feature.setDrawBorder(true);
    		}		
    		if (this.labelStyle == null) {
    			this.labelStyle = new Paint(feature.getLabelSelectedStyle());
    		} 
    		feature.setLabelStyle(this.labelStyle);
    		feature.setLabelSafeMargin(mLabelSafeMargin);
    		feature.setLabelOffsetY(mLabelOffsetY);
			
			vLayer.addFeature(feature);
		}
	}
	
	@Override
	public void finalizeMeasure(boolean removeFeature) {
		super.finalizeMeasure(removeFeature);
		
		// The running signed area must be reset, or the next measurement would start from the old
		// total.
		signedDistance = 0.0d;
	}
}
