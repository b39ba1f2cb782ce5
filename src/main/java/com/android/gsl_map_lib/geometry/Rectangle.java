package com.android.gsl_map_lib.geometry;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Geometry;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.graphicobject.Marker;

import java.util.ArrayList;

/** Class for Rectangle geometry
 *
 * Implements a Rectangle geometry shape. It is a subclass of Point, which
 * this uses to locate the lower-left (x,y) corner of the Rectangle.
 * The rectangle is aligned with the coordinate axes.
 */
public class Rectangle extends Point
{
	/** 
	 * Rectangle dimensions.
	 */
	public Double _width = null;
	public Double _height = null;
	
	/**
	 * Set only by initRectangle, and only when projection, x, y, width and height are all
	 * non-null; otherwise it keeps its previous value.
	 */
	public Coordinates _coordsTopRight = null;
	
	public Integer _pixelTopRightX = null;
	public Integer _pixelTopRightY = null;	
	
	/**
	 * The computed top-right pixel is reused by getPixelArrayTopRight until it is cleared, so it
	 * must be cleared whenever the map view changes.
	 */
	public Integer _computedPixelTopRightX = null;
	public Integer _computedPixelTopRightY = null;
	
	public Extent _extentTopRight = null;
	
	/** Creates a Rectangle with given dimensions located by the lower-left corner.
	 *
	 * @param x x-coordinate of the lower-left corner.
	 * @param y y-coordinate of the lower-left corner.
	 * @param width of the Rectangle.
	 * @param height of the Rectangle.
	 */
	public Rectangle (double x, double y, double width, double height)
	{
		super (x, y);
		
		_width = width;
		_height = height;
		
		initRectangle();
	}
	
	/** Creates a Rectangle with given dimensions located by the lower-left corner, in the indicated projection
	 *
	 * @param x x-coordinate of the lower-left corner (easting or longitude, depending on projection).
	 * @param y y-coordinate of the lower-left corner (northing or latitude, depending on projection).
	 * @param width of the Rectangle.
	 * @param height of the Rectangle.
	 * @param projection EPSG string of this geometry.
	 */
	public Rectangle (double x, double y, double width, double height, String projection)
	{
		super (x, y, projection);
		_width = width;
		_height = height;
		
		
		initRectangle();
	}
	
	/**
	 * Needs _projection, _x and _y to be non-null; if any is null, neither _coords nor
	 * _coordsTopRight is rebuilt. The top-right corner is lower-left plus size, e.g. (2, 3) with
	 * width 4 and height 5 gives (6, 8).
	 */
	public void initRectangle() {
		if (_projection != null && _x != null && _y != null) {
			_coords = new Coordinates (_x, _y, _projection);
		
			if (_width != null && _height != null) {
				_coordsTopRight = new Coordinates(_x + _width, _y + _height, _projection);
			}
			
		}
	}
	
	/** Creates a clone of this Rectangle.
	 *
	 * @return a clone of this Rectangle.
	 */
	public Rectangle clone ()
	{	
		// A null projection is replaced by "EPSG:4326" in the copy, so the clone's projection can
		// differ from this one's.
		Rectangle newObj =  new Rectangle (_x != null ? new Double(_x) : null,
								  	   	_y != null ? new Double(_y) : null,
								  	   	_width != null ? new Double(_width) : null,
								  	   	_height != null ? new Double(_height) : null,
								  	   	_projection != null ? new String(_projection) : "EPSG:4326");
		return newObj;
	}
	
	public void calculateBounds ()
	{
		// Bounds run from the lower-left corner to lower-left plus size, e.g. x=2, y=3, width 4,
		// height 5 gives (2, 3, 6, 8).
		_bounds = new Extent (_x, _y, _x + _width, _y + _height, _projection);
	}
	
	
	/** Tells whether this Rectangle contains a point.
	 *
	 * Determines whether the given coordinates
	 * lie within the bounds of this Rectangle.
	 *
	 * @param x of the query point.
	 * @param y of the query point.
	 * @param projection of the query point.
	 * @return true, if the query point is contained within the bounds of this Rectangle, or false otherwise. 
	 */
	public boolean contains (double x, double y, String projection) {
		double rightX = _x + _width;
		double topY = _y + _height;	
		
		// The query point is reprojected into this Rectangle's projection only when both
		// projections are known and differ; if either is null, the raw values are compared.
		if (projection != null && getProjection() != null &&
				!projection.equals(getProjection())) {
			
			double[] coords = Coordinates.changeProjection(x, y, projection, getProjection());
			x = coords[0];
			y = coords[1];
		}
		
		boolean contained = true;
		// Edges are inclusive, so a point lying exactly on a side counts as contained.
		if (_x <= x && x <= rightX) {
			if (_y <= y && y <= topY) {
				contained = true;
			} else {
				contained = false;
			}
		} else {
			contained = false;
		}
		return contained;
	}
	
	/** Tells whether this Rectangle contains a Geometry.
	 *
	 * Determines whether all vertices of the given geometry
	 * lie within the bounds of this Rectangle.
	 *
	 * @param shape the query geometry.
	 * @return true, if all vertices of the geometry are contained within the bounds of this Rectangle, or false otherwise. 
	 */
	public boolean contains (Geometry shape) {
		
		double rightX = _x + _width;
		double topY = _y + _height;	
		
		boolean contained = true;
		
		// Vertices are compared as given, with no reprojection, so the shape must already share
		// this Rectangle's projection. A shape with no vertices is reported as contained.
		ArrayList<Point> vertices = shape.getVertices(false);
		int ncoords = vertices.size(); 
		// The loop stops at the first vertex outside the bounds.
		for (int i = 0; contained && i < ncoords; i++) {
			Point pt = vertices.get(i);
			if (_x <= pt.getX() && pt.getX() <= rightX) {
				if (_y <= pt.getY() && pt.getY() <= topY) {
					contained = true;
				} else {
					contained = false;
				}
			} else {
				contained = false;
			}
		}
		return contained;
	}
	
	public boolean intersects (double x, double y, String projection, double tolerance) {
		// Unlike contains, this reprojects even when getProjection() is null, as long as the query
		// projection is non-null and differs.
		if (projection != null && !projection.equals( getProjection())) {
			double[] coords = Coordinates.changeProjection(x, y, projection, getProjection());
			x = coords[0];
			y = coords[1];
		}
		
		double minx = x - tolerance;
		double maxx = x + tolerance;
		double miny = y - tolerance;
		double maxy = y + tolerance;	    
	
		boolean intersects = (((getMinX() <= maxx && minx <= getMaxX()) &&
				((maxy >= getMinY() && miny <= getMinY()) ||
				 (maxy >= getMaxY() && miny <= getMaxY())
				)) ||
			((getMinY() <= maxy && miny <= getMaxY()) &&
				((maxx >= getMinX() && minx <= getMinX()) ||
				 (maxx >= getMaxX() && minx <= getMaxX()))
			  ));
		return intersects;
	}
	
	public boolean intersects (Geometry shape, double tolerance) {
		boolean intersects = false;
		
		if (shape instanceof Point) {
			Point pt = (Point)shape;
			double minx = pt.getX() - tolerance;
			double maxx = pt.getX() + tolerance;
			double miny = pt.getY() - tolerance;
			double maxy = pt.getY() + tolerance;	    
		
			intersects = (((getMinX() <= maxx && minx <= getMaxX()) &&
					((maxy >= getMinY() && miny <= getMinY()) ||
					 (maxy >= getMaxY() && miny <= getMaxY())
					)) ||
				((getMinY() <= maxy && miny <= getMaxY()) &&
					((maxx >= getMinX() && minx <= getMinX()) ||
					 (maxx >= getMaxX() && minx <= getMaxX()))
				  ));
		} else if (shape instanceof LineString ||
				shape instanceof LinearRing) {
			// Lines and rings are tested against a closed ring built from the four corners in
			// counter-clockwise order, starting at the lower-left corner.
			ArrayList<Geometry> comps = new ArrayList<Geometry>();
			comps.add(new Point(_x, _y, _projection));
			comps.add(new Point(getMaxX(), _y, _projection));
			comps.add(new Point(getMaxX(), getMaxY(), _projection));
			comps.add(new Point(_x, getMaxY(), _projection));
			LinearRing ring = new LinearRing(comps);
			intersects = shape.intersects(ring, tolerance);
		} else {
			// Any other shape is cast to Collection, so passing a non-collection type here throws
			// ClassCastException. The loop stops at the first component that intersects.
			Collection collection = (Collection)shape;
			int ncomps = collection._components.size();
			for (int i = 0; !intersects && i < ncomps; i++) {
				intersects = collection._components.get(i).intersects(this);
			}	
		}
		return intersects;
	}
	
	/** Returns the minimum x coordinate of the Rectangle.
	 * 
	 */
	public double getMinX () {
		return _x;
	}
	
	/** Returns the maximum x coordinate of the Rectangle.
	 * 
	 */
	public double getMaxX () {
		return _x + _width;
	}
	
	/** Returns the minimum y coordinate of the Rectangle.
	 * 
	 */
	public double getMinY () {
		return _y;
	}
	
	/** Returns the maximum y coordinate of the Rectangle.
	 * 
	 */
	public double getMaxY () {
		return _y + _height;
	}
	
    /** Implements the Geometry#toString() method. */  
    public String toString () {
		return super.toString() + " ["+ getX() + ", " +getY() +", " + (getX() + _width) + ", " + (getY() + _height) + "]" + getProjection();
    }
    
    /** Draws the Rectangle geometry on the canvas (and hence the map display).
     *
     * If the pixel coordinates are not cached (or no canvas is given), they are
     * computed and cached instead of drawing.
     *
     * @param canvas A Canvas object for this aspect of the map.
     * @param map A link to the map object that controls the information and acts as UI.
     * @param extent The Extent object that represents the current map view.
     * @param paint The Paint object that contains stylistic data.
     */
    public void draw(Canvas canvas, Map map, Extent extent, Paint paint){
    	
	      // Pixel caches are read first. If either corner is missing or no canvas is given, both
	      // corners are projected and cached.
	      int[] bottomLeft = getPixelBottomLeft();
	      int[] topRight = getPixelTopRight();
	      
	      // With a null canvas this call only fills the caches and draws nothing.
	      if (bottomLeft == null || topRight == null || canvas == null) {
	    	  _computing = true;
	    	  bottomLeft = getPixelArrayBottomLeft(map, extent);
	    	  setPixelBottomLeft (bottomLeft[0], bottomLeft[1]);
	    	  topRight = getPixelArrayTopRight(map, extent);
	    	  setPixelTopRight (topRight[0], topRight[1]);
	    	  _computing = false;
	      }
	      
	      // The four lines are the bottom, top, left and right edges, in that order.
	      if (canvas != null && !_computing) {
    		canvas.drawLine(bottomLeft[0], 
    				        bottomLeft[1], 
    				        topRight[0], 
    				        bottomLeft[1], 
    				        paint);
            
    		  canvas.drawLine(bottomLeft[0], 
				        topRight[1], 
				        topRight[0], 
				        topRight[1], 
				        paint);
            
			  canvas.drawLine(bottomLeft[0], 
				        bottomLeft[1], 
				        bottomLeft[0], 
				        topRight[1], 
				        paint);
			  canvas.drawLine(topRight[0], 
					    bottomLeft[1], 
					    topRight[0], 
					    topRight[1], 
					    paint);
			  
			  // The pixel caches are cleared after drawing, so the next draw projects the corners
			  // again.
			  clearPixelBottomLeft();
		      clearPixelTopRight();
		  }
	      // The computed caches are always cleared, even when nothing was drawn, so a later
	      // projection reflects the current extent.
	      clearComputedPixelBottomLeft();
	      clearComputedPixelTopRight();
      }
   
    
    /** Draws the Rectangle on the canvas (and hence the map display),
     * shifted by the given pixel translation.
     *
     * @param canvas A Canvas object for this aspect of the map.
     * @param map A link to the map object that controls the information and acts as UI.
     * @param extent The Extent object that represents the current map view.
     * @param paint The Paint object that contains stylistic data.
     * @param translateX in pixels, the amount of translation along the x axis.
     * @param translateY the amount of translation along the y axis
     * @param clearOLD Whether to clear off any pre-stored pixel coordinates of the drawn object
     */
	public void draw (Canvas canvas, Map map, Extent extent, Paint paint, int translateX, int translateY, boolean clearOLD) {
		  // The caches are read before clearOLD clears them, so this call still uses the old
		  // values to decide whether to recompute.
		  int[] newBottomLeft = getPixelBottomLeft();
		  int[] newTopRight = getPixelTopRight();
		  
		    if (clearOLD) {
		    	clearComputedPixelBottomLeft();
		    	clearComputedPixelTopRight();
		    	clearPixelBottomLeft();
		    	clearPixelTopRight();
		    }
	
	      if (newBottomLeft == null || newTopRight == null || canvas == null) {
	    	  _computing = true;
	    	  newBottomLeft = getPixelArrayBottomLeft(map, extent);
	    	  // The translation is added after projection, and the shifted pixels are what get
	    	  // cached. For example, a corner at (100, 200) with a translation of (5, -3) is
	    	  // stored as (105, 197).
	    	  newBottomLeft[0] += translateX;
	    	  newBottomLeft[1] += translateY;
	    	  setPixelBottomLeft (newBottomLeft[0], newBottomLeft[1]);
	    	  newTopRight = getPixelArrayTopRight(map, extent);
	    	  newTopRight[0] += translateX;
	    	  newTopRight[1] += translateY;
	    	  setPixelTopRight(newTopRight[0], newTopRight[1]);
	    	  _computing = false;
	      }
	      
	      
	      
	      if (canvas != null && !_computing) {
	    	  
	    	  canvas.drawLine(
	    			  newBottomLeft[0], 
	    			  newBottomLeft[1], 
	    			  newTopRight[0], 
	    			  newBottomLeft[1], 
	    			  paint);
	    	    canvas.drawLine(
	    			  newBottomLeft[0], 
	    			  newTopRight[1], 
	    			  newTopRight[0], 
	    			  newTopRight[1], 
	    			  paint);
	    	  
	    	  canvas.drawLine(
	    			  newBottomLeft[0], 
	    			  newBottomLeft[1], 
	    			  newBottomLeft[0], 
	    			  newTopRight[1], 
	    			  paint);
	    	  
	    	  canvas.drawLine(
	    			  newTopRight[0], 
	    			  newBottomLeft[1], 
	    			  newTopRight[0], 
	    			  newTopRight[1], 
	    			  paint);
	    	  
	    	// Unlike the plain draw, the computed caches are kept here, so the next call reuses
	    	// the unshifted projections unless clearOLD is true.
	    	clearPixelBottomLeft();
	  	    clearPixelTopRight();

	      }
      }


    /** Draws the Rectangle on the canvas (and hence the map display),
     * with its corners mapped through the given matrix.
     *
     * @param canvas A Canvas object for this aspect of the map.
     * @param map A link to the map object that controls the information and acts as UI.
     * @param extent The Extent object that represents the current map view.
     * @param paint The Paint object that contains stylistic data.
     * @param matrix Matrix applied to the corner pixel coordinates
     * @param clearOLD Whether to clear off any pre-stored pixel coordinates of the drawn object
     */
	public void draw(Canvas canvas, Map map, Extent extent, Paint paint, Matrix matrix, boolean clearOLD){
		  int[] newBottomLeft = getPixelBottomLeft();
		  int[] newTopRight = getPixelTopRight();
		  
		    if (clearOLD) {
		    	clearComputedPixelBottomLeft();
		    	clearComputedPixelTopRight();
		    	clearPixelBottomLeft();
		    	clearPixelTopRight();
		    }
	      
	      if (newBottomLeft == null || newTopRight == null || canvas == null) {
	    	  _computing = true;
	    	  newBottomLeft = getPixelArrayBottomLeft(map, extent);
	    	  newTopRight = getPixelArrayTopRight(map, extent);
	    	  
	    	  // Both corners are mapped in one mapPoints call, and each result is rounded to the
	    	  // nearest pixel. The matrix must be non-null whenever a recompute happens.
	    	  float[] ptsIN = new float[]{newBottomLeft[0], newBottomLeft[1],
	    			  						newTopRight[0], newTopRight[1]};
	    	  float[] ptsOUT = new float[4];
	    	  matrix.mapPoints(ptsOUT, ptsIN);
	    	  
	    	  newBottomLeft[0] = Math.round(ptsOUT[0]);
	    	  newBottomLeft[1] = Math.round(ptsOUT[1]);
	    	  setPixelBottomLeft(newBottomLeft[0], newBottomLeft[1]);
	    	  
	    	  newTopRight[0] = Math.round(ptsOUT[2]);
	    	  newTopRight[1] = Math.round(ptsOUT[3]);
	    	  setPixelTopRight(newTopRight[0], newTopRight[1]);
	    	  _computing = false;
	      }


	      if (canvas != null && !_computing) {
	    	  canvas.drawLine(
	    			  newBottomLeft[0], 
	    			  newBottomLeft[1], 
	    			  newTopRight[0], 
	    			  newBottomLeft[1], 
	    			  paint);
	    	    canvas.drawLine(
	    			  newBottomLeft[0], 
	    			  newTopRight[1], 
	    			  newTopRight[0], 
	    			  newTopRight[1], 
	    			  paint);
	    	  
	    	  canvas.drawLine(
	    			  newBottomLeft[0], 
	    			  newBottomLeft[1], 
	    			  newBottomLeft[0], 
	    			  newTopRight[1], 
	    			  paint);
	    	  
	    	  canvas.drawLine(
	    			  newTopRight[0], 
	    			  newBottomLeft[1], 
	    			  newTopRight[0], 
	    			  newTopRight[1], 
	    			  paint);
	    	// As with the translated draw, only the pixel caches are cleared; the computed ones
	    	// stay until clearOLD is given.
	    	clearPixelBottomLeft();
	  	    clearPixelTopRight();

	      }
	}
	
	/**
	 * markerStyle is ignored; a Rectangle always draws as its outline.
	 */
	public void draw(Canvas canvas, Map map, Extent extent, Paint paint, Marker markerStyle, 
			int translateX, int translateY, boolean clearOLD) {
		draw(canvas, map, extent, paint, translateX, translateY, clearOLD);
	}
	public void draw(Canvas canvas, Map map, Extent extent, Paint paint, Marker markerStyle, 
			Matrix matrix, boolean clearOLD) {
		draw(canvas, map, extent, paint, matrix, clearOLD);
	}
	public void draw(Canvas canvas, Map map, Extent extent, Paint paint, Marker markerStyle) {
		draw(canvas, map, extent, paint);
	}
	
	/**@return The pixel column of the top right point of the rectangle.
	 * 
	 */
	public Integer getTopRightPixelX () {
		return _pixelTopRightX;
	}

	/**@return The pixel row of the top right point of the rectangle.
	 * 
	 */
	public Integer getTopRightPixelY () {
		return _pixelTopRightY;
	}
	
	/**@return The pixel column of the bottom left point of the rectangle.
	 * 
	 */
	public Integer getBottomLeftPixelX () {
		return getPixelX ();
	}

	/**@return The pixel row of the bottom left point of the rectangle.
	 * 
	 */
	public Integer getBottomLeftPixelY () {
		return getPixelY ();
	}
	
	/** Convenience method to get pixel array for the bottom left corner of this Rectangle
	 * 
	 * @param map Reference to Map, which handles user and event-based feedback
	 * @param extent Current view of the map
	 * @return a two-element array of rounded integer coordinates of the bottom left corner of this Rectangle
	 */
	public int[] getPixelArrayBottomLeft (Map map, Extent extent) {
		return getPixelArray (map, extent);
	}
	
	/** Convenience method to get pixel array for the top right corner of this Rectangle
	 * 
	 * @param map Reference to Map, which handles user and event-based feedback
	 * @param extent Current view of the map
	 * @return a two-element array of rounded integer coordinates of the topright corner of this Rectangle
	 */
	public int[] getPixelArrayTopRight (Map map, Extent extent) {
		
		// Requires _coordsTopRight to be set, which initRectangle does only when the projection is
		// known.
		if (!hasComputedPixelTopRight()) {
			int[] pixels = map.getPixelFromCoordArray(_coordsTopRight.getX(), _coordsTopRight.getY(), _coordsTopRight.getProjection(), extent);
			setComputedPixelTopRight(pixels[0], pixels[1]);
		}
		return new int[] {_computedPixelTopRightX, _computedPixelTopRightY};
	}

	
	public void setComputedPixelTopRight (int computedPixelX, int computedPixelY) {
		_computedPixelTopRightX = computedPixelX;
		_computedPixelTopRightY = computedPixelY;
	}
	
	public void setPixelBottomLeft (int pixelX, int pixelY) {
		setPixel(pixelX, pixelY);
	}

	/** @return The pixel cache array for the bottom left corner of this Rectangle.
	 * 
	 */
	public int[] getPixelBottomLeft () {
		// A new array is returned on each call, so changing it does not change the cache.
		if (hasPixel())
			return new int[] {_pixelX, _pixelY};
		return null;
	}

	/** @return The pixel cache array for the top right corner of this Rectangle.
	 * 
	 */
	public int[] getPixelTopRight () {
		// Returns null unless both top-right pixel values are set.
		if (hasPixelTopRight())
			return new int[] {_pixelTopRightX, _pixelTopRightY};
		return null;
	}

	public void clearComputedPixelBottomLeft () {
		clearComputedPixel ();
	}
	
	public void clearComputedPixelTopRight() {
		_computedPixelTopRightX = null;
		_computedPixelTopRightY = null;
	}

	public void clearPixelBottomLeft () {
		clearPixel();
	}

	/** Clear the pixel cache of the top right bound of this Rectangle.
	 * 
	 */
	public void clearPixelTopRight () {
		_pixelTopRightX = null;
		_pixelTopRightY = null;
	}
	
	public void setPixelTopRight (int pixelTopRightX, int pixelTopRightY) {
		_pixelTopRightX = pixelTopRightX;
		_pixelTopRightY = pixelTopRightY;
	}

	public boolean hasPixelTopRight () {
		return (_pixelTopRightX != null && _pixelTopRightY != null);
	}
	
	public boolean hasComputedPixelTopRight () {
		return (_computedPixelTopRightX != null && _computedPixelTopRightY != null);
	}
	
	/**@return The area of the Rectangle.
	 * 
	 */
	public double getArea () {
		// For width 4 and height 5, the area is 20 and the perimeter from getLength is 18.
		return _width * _height;
	}
	
	/**@return The length of the Rectangle perimeter.
	 * 
	 */
	public double getLength () {
		return 2*_width + 2*_height;
	}
	
	/** Marks this Rectangle as resizable.
	 * 
	 */
	public void init () {
		resizable = true;
	}
}
