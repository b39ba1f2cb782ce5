/*
 * Cycles a GraphicObject through a list of bitmaps on a background thread. Each constructor copies
 * the frames into its own list, then builds and starts a daemon thread. That thread sleeps _delay
 * milliseconds and calls selectNextFrame until _stop becomes true. With three frames the ticks
 * select indices 1, 2, 0, 1 and so on.
 */
package com.android.gsl_map_lib.graphicobject;

import android.graphics.Bitmap;

import com.android.gsl_map_lib.GraphicObject;

import java.util.ArrayList;

public class AnimatedGraphicObject extends GraphicObject {

	public Thread _animThread;
	public ArrayList<Bitmap> _bitmapList;
	public int _delay;
	public boolean _stop;
	public int _selectedBitmap;
	
	/**
	 * Constructs an AnimatedGraphicObject 
	 * @param bitmaps Collection of Bitmap.
	 */
	public AnimatedGraphicObject(ArrayList<Bitmap> bitmaps)
	{
		super(null);
		_bitmapList = new ArrayList<Bitmap>();
		// -1 means no frame; addAnimationFrame moves it to 0 when the first frame arrives.
		_selectedBitmap = -1;
		_delay = 100;
		_stop = false;
		int numBitmap = bitmaps.size();
		for(int i=0; i<numBitmap; i++)
			addAnimationFrame(bitmaps.get(i));
		createThread();
		start();
	}
	
	/**
	 * Constructs an AnimatedGraphicObject
	 * @param bitmaps Collection of Bitmap.
	 * @param x Horizontal position of the object.
	 * @param y Vertical position of the object.
	 */
	public AnimatedGraphicObject(ArrayList<Bitmap> bitmaps, int x, int y)
	{
		super(null, x, y);
		_bitmapList = new ArrayList<Bitmap>();
		_selectedBitmap = -1;
		_delay = 100;
		_stop = false;
		int numBitmap = bitmaps.size();
		for(int i=0; i<numBitmap; i++)
			addAnimationFrame(bitmaps.get(i));
		createThread();
		start();
	}
	
	/**
	 * Adds a new frame to the animation list.
	 * @param bitmap Bitmap to add.
	 */
	public void addAnimationFrame(Bitmap bitmap)
	{
		_bitmapList.add(bitmap);	
		if(_bitmapList.size() == 1)
			_selectedBitmap = 0;
	}
	
	/**
	 * Internal thread method. Goes through the frames of this Object.
	 */
	public void createThread()
	{
		_animThread = new Thread()
		{
			public void run()
		    {
				_stop = false;
		        while (!_stop)
		        {
		            try {
		                // An interrupt only cuts the current sleep short; the exception is
		                // swallowed and the loop goes on, so _stop is the only way out.
		                Thread.sleep(_delay);
		                selectNextFrame();
		            } catch (InterruptedException e) {}
		        }
		    }
		};
	}
	
	/**
	 * Returns the number of milliseconds that Thread sleeps between frames.
	 * @return int
	 */
	public int getDelay(){
		return _delay;
	}
	
	/**
	 * Selects the next frame to draw.
	 */
	public void selectNextFrame()
	{
		// With no frames the index and _bitmap are left untouched.
		if(_bitmapList.isEmpty())
			return;
		_selectedBitmap = (_selectedBitmap + 1) % _bitmapList.size();
		_bitmap = _bitmapList.get(_selectedBitmap);
	}

	/**
	 * Sets a new animation speed(delay)
	 * @param milliseconds Milliseconds to delay between Frames.
	 */
	public void setdelay(int milliseconds)
	{
		// The thread reads _delay on every pass, so a new value applies from the next sleep.
		_delay = milliseconds;
	}
	
	/**
	 * Starts the animation Thread.
	 */
	public void start()
	{
		// As a daemon the thread does not keep the process alive. A Thread can start only once, so
		// calling start() again without a new createThread() throws IllegalThreadStateException.
		_animThread.setDaemon(true);
		_animThread.start();
	}

	/**
	 * Stops animation Thread.
	 */
	public void stop()
	{
		_stop = true;
	}
}
