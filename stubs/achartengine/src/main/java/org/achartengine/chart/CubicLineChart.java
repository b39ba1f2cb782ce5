/*
 * Stand-in for AChartEngine (org.achartengine), which no registry serves: only the members that
 * the app's chart code calls, written from those callers. See README, "Stand-ins".
 */
package org.achartengine.chart;

import android.graphics.Path;

/** A line chart whose points are joined by smooth curves, level at each point. */
public class CubicLineChart extends LineChart {

	public static final String TYPE = "Cubic";

	@Override
	public String getChartType() {
		return TYPE;
	}

	@Override
	protected void lineTo(Path path, float x0, float y0, float x1, float y1) {
		float third = (x1 - x0) / 3;
		// This stub has no smoothness setting, unlike AChartEngine's CubicLineChart, whose
		// constructor takes one.
		path.cubicTo(x0 + third, y0, x1 - third, y1, x1, y1);
	}
}
