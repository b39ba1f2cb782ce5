/*
 * Stand-in for AChartEngine (org.achartengine), which no registry serves: only the members that
 * the app's chart code calls, written from those callers. See README, "Stand-ins".
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/** The series of one chart, in drawing order. */
public class XYMultipleSeriesDataset {

	private final List<XYSeries> mSeries = new ArrayList<>();

	public synchronized void addSeries(XYSeries series) {
		mSeries.add(series);
	}

	public synchronized XYSeries getSeriesAt(int index) {
		return mSeries.get(index);
	}

	public synchronized int getSeriesCount() {
		return mSeries.size();
	}
}
