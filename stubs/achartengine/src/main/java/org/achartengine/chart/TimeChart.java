/*
 * Stand-in for AChartEngine (org.achartengine), which no registry serves: only the members that
 * the app's chart code calls, written from those callers. See README, "Stand-ins".
 */
package org.achartengine.chart;

/** A line chart whose x values are dates in epoch milliseconds. */
public class TimeChart extends LineChart {

	public static final String TYPE = "Time";

	/**
	 * X labels stay plain numbers here; AChartEngine's TimeChart writes them as dates.
	 */
	@Override
	public String getChartType() {
		return TYPE;
	}
}
