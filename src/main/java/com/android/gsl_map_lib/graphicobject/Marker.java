/*
 * Draws a bitmap so that a chosen point of the image, the gravity point, lands on the marker's
 * position, and reports touches that fall inside the drawn image. The image's top-left corner is
 * drawn at position minus gravity point, and onTouch builds its hit box from the same offset, so
 * the two stay in step whenever a setter moves the gravity point. Each named setter records a
 * MarkerPositioning value with the matching pixel inside the bitmap, while setGravityPoint accepts
 * any pixel as CUSTOM. Hits reach listeners as an "ontouch" Event through the marker's own
 * EventsManager.
 */
package com.android.gsl_map_lib.graphicobject;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.EventsManager;
import com.android.gsl_map_lib.GraphicObject;
import com.android.gsl_map_lib.Pixel;

public class Marker extends GraphicObject implements View.OnTouchListener {

	/**
	 * Constructs a marker.
	 * @param x Horizontal position.
	 * @param y Vertical position.
	 * @param bitmap bitmap to display on the marker
	 */
	public Marker(int x, int y, Bitmap bitmap) {
		super(bitmap, x, y);
		_position = MarkerPositioning.CENTER;
		_position = MarkerPositioning.CUSTOM;
		// The position arguments also become the gravity offset, so the image's top-left corner is
		// drawn x pixels left of and y pixels above the position that getPixel returns.
		_gravityPoint = new Pixel(x, y);
	}
	
	/**
	 * Constructs a marker.<br>
	 * Sets the center of the image as gravity point.
	 */
	public Marker(Bitmap bitmap){
		super(bitmap);
		_position = MarkerPositioning.CENTER;
		// Integer division truncates before Math.round sees the value, so a 33 × 49 bitmap gets a
		// gravity point of (16, 24).
		int x = Math.round(_bitmap.getWidth()/2);
		int y = Math.round(_bitmap.getHeight()/2);
		_gravityPoint = new Pixel(x,y);
	}
	
	/**
	 * Constructs a marker.<br>
	 * Sets the center of the image as gravity point.
	 * @param bitmap
	 * @param x Horizontal position
	 * @param y vertical position
	 */
	public Marker(Bitmap bitmap, int x, int y){
		super(bitmap, x, y);
		_position = MarkerPositioning.CENTER;
		int xPoint = Math.round(_bitmap.getWidth()/2);
		int yPoint = Math.round(_bitmap.getHeight()/2);
		_gravityPoint = new Pixel(xPoint,yPoint);
	}
	
	/**
	 * Offset in image pixels from the bitmap's top-left corner; draw, onTouch and the setters all
	 * read it.
	 */
	public Pixel _gravityPoint = null;
	public EventsManager _events = new EventsManager();
	public MarkerPositioning _position;
	public enum MarkerPositioning { CUSTOM, CENTER, TOP, BOTTOM, LEFT, RIGHT, TOPLEFT, TOPRIGHT, BOTTOMLEFT, BOTTOMRIGHT};
	
    /**
     * Destroys this marker.
     */
    public void destroy()
    {
    	// After this _gravityPoint and _events are null, so the marker must not be drawn or
    	// touched again.
    	super.destroy();
    	if(_events != null)
        {
    		_events.destroy();
        }
        _events = null;
        _gravityPoint = null;
        _position = null;
    }
    
	/**
	 * Draws the marker on a Canvas.<br>
	 * Uses image gravity to set absolute point.<br>
	 * @param canvas 
	 */
	@Override
	public void draw(Canvas canvas) {
		_drawing = true;
		if(_visibility && !_clearing)
		{
			Bitmap img = this.getGraphic();
			Pixel pixel = this.getPixel();
			if(img != null && !img.isRecycled())
			{
				// Both draw methods lock the canvas before the bitmap, so two draws of this marker
				// never take the two locks in opposite orders.
				synchronized(canvas)
				{
					synchronized(img)
					{
						 // Position (100, 200) with a 32 × 48 bitmap and centered gravity (16, 24)
						 // puts the top-left corner at (84, 176), so the image center sits on the
						 // position.
						 canvas.drawBitmap(img, 
								 			pixel.getX()-_gravityPoint.getX(),
								 			pixel.getY() - _gravityPoint.getY(),
								 			null);
					}
				}	
			}
		}
		_drawing = false;
	}
	
	/**
	 * Draws an object on a Canvas with an offset.
	 * @param canvas
	 * @param dx Horizontal offset
	 * @param dy Vertical offset
	 */
	public void draw(Canvas canvas, int dx, int dy)
	{
		_drawing = true;
		if(_visibility && !_clearing)
		{
			Bitmap img = this.getGraphic();
			Pixel pixel = this.getPixel();
			if(img != null && !img.isRecycled())
			{
				synchronized(canvas)
				{
					synchronized(img)
					{
						 // The offset is added after the gravity shift, so it moves the whole
						 // image without changing which image pixel marks the position.
						 canvas.drawBitmap(img, 
								 			pixel.getX() - _gravityPoint.getX() + dx,
								 			pixel.getY() - _gravityPoint.getY() + dy,
								 			null);
					}
				}	
			}
		}
		_drawing = false;
	}

	/**
	 * Retrieves this marker events manager.
	 * @return EventsManager
	 */
	public EventsManager getEvents() {
		return _events;
	}

	/**
	 * Returns this marker gravity point.
	 * @return Pixel
	 */
	public Pixel getGravityPoint() {
		return _gravityPoint;
	}

	 public MarkerPositioning getMarkerPosition(){
	    	return _position;
	    }
	    
	/*
	 * (non-Javadoc)
	 * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
	 */
	@Override
	public boolean onTouch(View v, MotionEvent e) {
		
		int x = (int)e.getX();
		int y = (int)e.getY();
		int xLimit1 = this.getPixel().getX() - _gravityPoint.getX();
		int yLimit1 = this.getPixel().getY() - _gravityPoint.getY();
		int xLimit2 = xLimit1 + _bitmap.getWidth();
		int yLimit2 = yLimit1 + _bitmap.getHeight();
		// Bounds are inclusive, so with a box from (84, 176) to (116, 224) a touch at (116, 224)
		// still counts. Returning true consumes the touch; a miss returns false and lets it pass
		// on.
		if(xLimit1 <= x && xLimit2 >= x && yLimit1 <= y && yLimit2 >= y)
		{
			_events.trigger(new Event("ontouch", new Pixel(x, y)));
			return true;
		}
		
		return false;
	}

	/**
	 * Moves this marker gravity point
	 * to the top side of its image.
	 */
	public void setBottomGravityPoint() {
		_position = MarkerPositioning.BOTTOM;
		int x = Math.round( _bitmap.getWidth() / 2 );
		// A gravity y of 0 is the image's top edge, so the image is drawn starting at the position
		// and extends downward.
		_gravityPoint = new Pixel(x, 0);
	}

	public void setBottomLeftCornerGravityPoint(){
		_position = MarkerPositioning.BOTTOMLEFT;
		_gravityPoint = new Pixel(0,0);
	}
	
	public void setBottomRightCornerGravityPoint(){
		_position = MarkerPositioning.BOTTOMRIGHT;
		int x = _bitmap.getWidth();
		_gravityPoint = new Pixel(x,0);
	}
	
	/**
	 * Moves this marker gravity point the center of it's image.
	 */
	public void setCenterGravityPoint() {
		_position = MarkerPositioning.CENTER;
		int x = Math.round(_bitmap.getWidth()/2);
		int y = Math.round(_bitmap.getHeight()/2);
		_gravityPoint = new Pixel(x, y);
	}

	/**
	 * Moves marker gravity point to a given position.
	 * @param pixel Pixel to move the gravity to.
	 */
	public void setGravityPoint(Pixel pixel) {
		_position = MarkerPositioning.CUSTOM;
		_gravityPoint = pixel;   
	}

	/**
	 * Places gravity point to the left side of the image.
	 */
	public void setLeftGravityPoint() {
		_position = MarkerPositioning.LEFT;
		int y = Math.round( _bitmap.getHeight() / 2 );
		_gravityPoint = new Pixel(0, y);
	}
	
	public void setMarkerPosition(String pos){
    	// Matching ignores case through toUpperCase. Any other string, including a corner name
    	// such as "TOPLEFT", falls back to the center.
    	if(pos.toUpperCase().compareTo("RIGHT") == 0)
    		this.setRightGravityPoint();
    	else if(pos.toUpperCase().compareTo("LEFT") == 0)
    		this.setLeftGravityPoint();
    	else if(pos.toUpperCase().compareTo("TOP") == 0)
    		this.setTopGravityPoint();
    	else if(pos.toUpperCase().compareTo("BOTTOM") == 0)
    		this.setBottomGravityPoint();
        else
          this.setCenterGravityPoint();
    }
    
	/**
	 * Moves gravity point to the right side of its image.
	 */
	public void setRightGravityPoint() {
		_position = MarkerPositioning.RIGHT;
		int x = _bitmap.getWidth();
		int y = Math.round(_bitmap.getHeight()/2);
		_gravityPoint = new Pixel(x,y);
	}
	
	/**
	 * Places gravity point to the top side of it's image.
	 */
	public void setTopGravityPoint()
	{
		_position = MarkerPositioning.TOP;
		int x = Math.round(_bitmap.getWidth() / 2);
		int y = _bitmap.getHeight();
		// A gravity y of the full height puts the image's bottom edge on the position, so the
		// image sits above it.
		_gravityPoint = new Pixel(x, y);
	}
	
	public void setTopLeftCornerGravityPoint(){
		_position = MarkerPositioning.TOPLEFT;
		int y = _bitmap.getHeight();
		_gravityPoint = new Pixel(0,y);
	}
	
	public void setTopRightCornerGravityPoint(){
		_position = MarkerPositioning.TOPRIGHT;
		int x = _bitmap.getWidth();
		int y = _bitmap.getHeight();
		_gravityPoint = new Pixel(x,y);
	}
}
