/*
 * Stand-in for AChartEngine (org.achartengine), which no registry serves: only the members that
 * the app's chart code calls, written from those callers. See README, "Stand-ins".
 */
package org.achartengine.chart;

/** A range bar chart for series drawn over one another at the same x values. */
public class RangeStackedBarChart extends RangeBarChart {

	public static final String TYPE = "RangeStackedBar";

	@Override
	public String getChartType() {
		return TYPE;
	}
}
