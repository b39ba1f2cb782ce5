/*
 * Holds a mutable integer x/y screen position; clone returns a new, independent Pixel with the
 * same coordinates, so callers can change a copy without touching the original.
 */
package com.android.gsl_map_lib;

import app.util.StringUtils;

/**
 * A point object, with x and y coordinates in pixels.
 */
public class Pixel {
	public int _x;
	public int _y;

	public Pixel() {
		_x = 0;
		_y = 0;
	}

	public Pixel(int x, int y) {
		this._x = x;
		this._y = y;
	}

	@Override
	public Pixel clone() {
		return new Pixel(this.getX(), this.getY());
	}

	public int getX() {
		return _x;
	}

	public int getY() {
		return _y;
	}

	public void setValues(int x, int y) {
		_x = x;
		_y = y;
	}

	public void setX(int x) {
		_x = x;
	}

	public void setY(int y) {
		_y = y;
	}

	@Override
	public String toString() {
		return StringUtils.appendAndBuild(StringUtils.newBuilder("Pixel: (").append(_x).append("/"), _y, ")");
	}
}
