/*
 * Stand-in for AChartEngine (org.achartengine), which no registry serves: only the members that
 * the app's chart code calls, written from those callers. See README, "Stand-ins".
 */
package org.achartengine.chart;

/** The mark drawn at each point of a series: a plain dot, or a circle of the renderer's point size. */
public enum PointStyle {
	/**
	 * AChartEngine also has X, TRIANGLE, SQUARE and DIAMOND.
	 */
	POINT, CIRCLE
}
