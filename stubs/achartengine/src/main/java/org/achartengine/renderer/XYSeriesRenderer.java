/*
 * Stand-in for AChartEngine (org.achartengine), which no registry serves: only the members that
 * the app's chart code calls, written from those callers. See README, "Stand-ins".
 */
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

/** How one series of an XY chart is drawn: its joining line and its point marks. */
public class XYSeriesRenderer extends SimpleSeriesRenderer {

	private PointStyle pointStyle = PointStyle.POINT;

	private float lineWidth = 1f;

	private boolean fillPoints;

	private float pointStrokeWidth = 1f;

	public PointStyle getPointStyle() {
		return pointStyle;
	}

	public void setPointStyle(PointStyle style) {
		pointStyle = style;
	}

	/** The width of the line joining the points; 0 draws no line. */
	public float getLineWidth() {
		return lineWidth;
	}

	public void setLineWidth(float width) {
		lineWidth = width;
	}

	public boolean isFillPoints() {
		return fillPoints;
	}

	public void setFillPoints(boolean fill) {
		fillPoints = fill;
	}

	/** The width of the outline of unfilled point marks. */
	public float getPointStrokeWidth() {
		return pointStrokeWidth;
	}

	public void setPointStrokeWidth(float width) {
		pointStrokeWidth = width;
	}
}
