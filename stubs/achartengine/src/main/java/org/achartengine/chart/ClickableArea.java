/*
 * Stand-in for AChartEngine (org.achartengine), which no registry serves: only the members that
 * the app's chart code calls, written from those callers. See README, "Stand-ins".
 */
package org.achartengine.chart;

import android.graphics.RectF;

/** The screen rectangle around a drawn point, with the point's values. */
public class ClickableArea {

	private final RectF mRect;

	private final double mX;

	private final double mY;

	public ClickableArea(RectF rect, double x, double y) {
		mRect = rect;
		mX = x;
		mY = y;
	}

	public RectF getRect() {
		return mRect;
	}

	public double getX() {
		return mX;
	}

	public double getY() {
		return mY;
	}
}
