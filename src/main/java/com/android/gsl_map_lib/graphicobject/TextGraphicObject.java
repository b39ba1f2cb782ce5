/*
 * Draws multi-line text at a GraphicObject's position. The constructor splits the string once into
 * _lines on the _newLine sequence, and each draw places those lines one under another.
 * Constructors without a Paint build a default 15-pixel black paint. setNewLineSequence affects
 * only later _initLines calls, not lines already stored.
 */
package com.android.gsl_map_lib.graphicobject;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.android.gsl_map_lib.GraphicObject;

import java.util.ArrayList;

public class TextGraphicObject extends GraphicObject {

	/**
	 * Create a Text Graphic Object.
	 * @param txt Text String to display.
	 */
	public TextGraphicObject(String txt)
	{
		super(null);
		_initLines(txt);
		_initPaint();
	}
	
	/**
	 * Create a Text Graphic Object.
	 * @param txt Text String to display.
	 * @param x Horizontal position.
	 * @param y Vertical position.
	 */
	public TextGraphicObject(String txt, int x, int y)
	{
		super(null, x, y);
		_initLines(txt);
		_initPaint();
	}
	
	/**
	 * Create a Text Graphic Object.
	 * @param txt Text String to display.
	 * @param x Horizontal position.
	 * @param y Vertical position.
	 * @param paint Paint to draw the text.
	 */
	public TextGraphicObject(String txt, int x, int y, Paint paint)
	{
		super(null, x, y);
		_initLines(txt);
		_paint = paint;
	}
	
	/**
	 * Create a Text Graphic Object.
	 * @param txt Text String to display.
	 * @param paint Paint to draw the text.
	 */
	public TextGraphicObject(String txt, Paint paint)
	{
		super(null);
		_initLines(txt);
		_paint = paint;
	}
	
	/**
	 * Field initializers run right after super(), so _lines and _newLine exist before the
	 * constructor body calls _initLines, even though they are declared below.
	 */
	public ArrayList<String> _lines = new ArrayList<String>();
	public Paint _paint;
	public String _newLine = "\n";
	
	/**
	 * Draws the text.
	 * @param canvas Canvas to draw the text on.
	 * @param x Horizontal draw position.
	 * @param y Vertical draw position.
	 */
	public void _drawText(Canvas canvas, int x, int y)
	{
		int numLines = _lines.size();
		for(int i=0; i<numLines; i++)
		{
			synchronized(canvas)
			{
				String l = _lines.get(i);
				canvas.drawText(l, x, y, _paint);
			}
			// Lines are spaced by text size plus 5, so with the default size 15 the baselines are
			// 20 pixels apart.
			y += _paint.getTextSize() + 5;
		}
	}
	
	/**
	 * Initializes text Lines
	 * @param str String to break into lines.
	 */
	public void _initLines(String str)
	{
		String l1 = null;
		String l2 = null;
		// For "a\nb\nc", l1 becomes "a" and l2 the remainder "b\nc".
		if(str.indexOf(_newLine) < 0)
			l1 = str;
		else
		{
			l1 = str.substring(0, str.indexOf(_newLine));
			l2 = str.substring(str.indexOf(_newLine) + _newLine.length(), str.length());
		}
		
		while(l1 != null && l1 != "")
		{
			_lines.add(l1);
			// A remainder with no further separator becomes the last line and l2 is set to null.
			// The next pass then adds it and ends the loop, giving "a", "b", "c".
			if(l2 == null || l2 == "" || l2.indexOf(_newLine) < 0)
			{
				l1 = l2;
				l2 = null;
			}
			else
			{
				l1 = l2.substring(0, l2.indexOf(_newLine));
				l2 = l2.substring(l2.indexOf(_newLine) + _newLine.length(), l2.length());
			}
		}
	}
	
	/**
	 * Initializes text Paint.
	 */
	public void _initPaint()
	{
		_paint = new Paint();
		_paint.setColor(Color.BLACK);
		_paint.setStyle(Paint.Style.STROKE);
		_paint.setStrokeWidth(1);
		_paint.setTextSize(15);
	}
	
    /**
     * Destroy this TextGraphicObject.
     */
    public void destroy()
    {
    	// After this _lines and _paint are null, so the object must not be drawn again.
    	super.destroy();
        if(_lines != null)
        	_lines.clear();
        _lines = null;
        _newLine = null;
        _paint = null;
    }

    /**
	 * Draws the TextGraphicObject on a Canvas.
	 * @param canvas
	 */
	@Override
	public void draw(Canvas canvas)
	{
		// The text is drawn after the base object, so it appears on top of it.
		super.draw(canvas);
		_drawText(canvas, _pixel.getX(), _pixel.getY());
	}
	
	/**
	 * Draws the TextGraphicObject on a Canvas with an offset.
	 * @param canvas
	 * @param dx Horizontal offset
	 * @param dy Vertical offset
	 */
	public void draw(Canvas canvas, int dx, int dy)
	{
		super.draw(canvas, dx, dy);
		_drawText(canvas, _pixel.getX() + dx, _pixel.getY() + dy);
	}
	
	/**
	 * Sets the sequence string to identify a new line on the text.
	 * @param newLine
	 */
	public void setNewLineSequence(String newLine)
	{
		_newLine = newLine;
	}
}
