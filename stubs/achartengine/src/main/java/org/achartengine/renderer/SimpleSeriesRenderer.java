/*
 * Stand-in for AChartEngine (org.achartengine), which no registry serves: only the members that
 * the app's chart code calls, written from those callers. See README, "Stand-ins".
 */
package org.achartengine.renderer;

/** How one series is drawn. */
public class SimpleSeriesRenderer {

	private float chartValuesSpacing = 5f;

	public float getChartValuesSpacing() {
		return chartValuesSpacing;
	}

	public void setChartValuesSpacing(float spacing) {
		chartValuesSpacing = spacing;
	}
}
