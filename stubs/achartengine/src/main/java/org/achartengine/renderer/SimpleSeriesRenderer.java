/*
 * Stand-in for AChartEngine (org.achartengine), which no registry serves: only the members that
 * the app's chart code calls, written from those callers. See README, "Stand-ins".
 */
package org.achartengine.renderer;

import android.graphics.Color;

import java.text.NumberFormat;

/** How one series is drawn. */
public class SimpleSeriesRenderer {

	private int color = Color.BLUE;

	private boolean displayChartValues;

	private float chartValuesSpacing = 5f;

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	/** Whether each point's value is written beside it. */
	public boolean isDisplayChartValues() {
		return displayChartValues;
	}

	public void setDisplayChartValues(boolean display) {
		displayChartValues = display;
	}

	/** The least distance, in pixels, between two points whose values are both written. */
	public float getDisplayChartValuesDistance() {
		return 100f;
	}

	/** The format of the written values; none is set, so XYChart.getLabel's default applies. */
	public NumberFormat getChartValuesFormat() {
		return null;
	}

	public float getChartValuesSpacing() {
		return chartValuesSpacing;
	}

	public void setChartValuesSpacing(float spacing) {
		chartValuesSpacing = spacing;
	}

	/** Whether the series has an entry in the legend; the app hides none. */
	public boolean isShowLegendItem() {
		return true;
	}
}
