/*
 * Stand-in for AChartEngine (org.achartengine), which no registry serves: only the members that
 * the app's chart code calls, written from those callers. See README, "Stand-ins".
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/** A titled series of (x, y) values, kept in the order they were added (ascending x). */
public class XYSeries {

	private final String mTitle;

	private final List<Double> mX = new ArrayList<>();

	private final List<Double> mY = new ArrayList<>();

	public XYSeries(String title) {
		mTitle = title;
	}

	public synchronized void add(double x, double y) {
		mX.add(x);
		mY.add(y);
	}

	public String getTitle() {
		return mTitle;
	}

	public synchronized double getX(int index) {
		return mX.get(index);
	}

	public synchronized double getY(int index) {
		return mY.get(index);
	}

	public synchronized int getItemCount() {
		return mX.size();
	}

	/** The y scale the series is drawn against; the app uses one scale, number 0. */
	public int getScaleNumber() {
		return 0;
	}
}
