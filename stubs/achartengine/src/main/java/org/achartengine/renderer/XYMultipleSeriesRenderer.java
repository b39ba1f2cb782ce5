/*
 * Stand-in for AChartEngine (org.achartengine), which no registry serves: only the members that
 * the app's chart code calls, written from those callers. See README, "Stand-ins".
 */
package org.achartengine.renderer;

import android.graphics.Paint;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/** Settings of an XY chart: axis ranges per scale, titles, labels, pan and zoom limits. */
public class XYMultipleSeriesRenderer extends DefaultRenderer {

	/** The direction of the chart's x axis; the app draws it horizontal. */
	public enum Orientation {
		HORIZONTAL, VERTICAL
	}

	/** The axis range of each scale: min x, max x, min y, max y; NaN where unset. */
	private final Map<Integer, double[]> ranges = new HashMap<>();

	private final Map<Integer, Integer> yLabelsColors = new HashMap<>();

	private final Map<Double, String> xTextLabels = new TreeMap<>();

	private final Map<Double, String> yTextLabels = new TreeMap<>();

	private String xTitle = "";

	private String yTitle = "";

	private float axisTitleTextSize = 12f;

	private float pointSize = 3f;

	private float xLabelsPadding;

	private double barSpacing;

	private int yLabels = 5;

	private int xLabelsColor = getLabelsColor();

	private int marginsColor = getBackgroundColor();

	private Paint.Align xLabelsAlign = Paint.Align.CENTER;

	private Paint.Align yLabelsAlign = Paint.Align.RIGHT;

	private double[] panLimits;

	private double[] zoomLimits;

	private double[] range(int scale) {
		// Unset bounds are NaN here, and a scale gets its range the first time it is asked for. In
		// AChartEngine an unset bound holds MathHelper.NULL_VALUE (Double.MAX_VALUE), so a NaN set
		// there counts as set, and only the scales counted at construction have a range.
		return ranges.computeIfAbsent(scale, s -> new double[] { Double.NaN, Double.NaN, Double.NaN, Double.NaN });
	}

	public double getXAxisMin(int scale) {
		return range(scale)[0];
	}

	public double getXAxisMax(int scale) {
		return range(scale)[1];
	}

	public double getYAxisMin(int scale) {
		return range(scale)[2];
	}

	public double getYAxisMax(int scale) {
		return range(scale)[3];
	}

	/** Sets the visible x minimum of scale 0; NaN unsets it, so that the data's minimum applies. */
	public void setXAxisMin(double min) {
		range(0)[0] = min;
	}

	public void setXAxisMax(double max) {
		range(0)[1] = max;
	}

	public void setYAxisMin(double min) {
		range(0)[2] = min;
	}

	public void setYAxisMax(double max) {
		range(0)[3] = max;
	}

	public boolean isMinXSet(int scale) {
		return !Double.isNaN(getXAxisMin(scale));
	}

	public boolean isMaxXSet(int scale) {
		return !Double.isNaN(getXAxisMax(scale));
	}

	public boolean isMinYSet(int scale) {
		return !Double.isNaN(getYAxisMin(scale));
	}

	public boolean isMaxYSet(int scale) {
		return !Double.isNaN(getYAxisMax(scale));
	}

	/** The range that panning keeps the view in: min x, max x, min y, max y; null for none. */
	public double[] getPanLimits() {
		return panLimits;
	}

	public void setPanLimits(double[] limits) {
		panLimits = limits;
	}

	/** The range that zooming keeps the view in, as the pan limits; null for none. */
	public double[] getZoomLimits() {
		return zoomLimits;
	}

	public void setZoomLimits(double[] limits) {
		zoomLimits = limits;
	}

	public Orientation getOrientation() {
		return Orientation.HORIZONTAL;
	}

	public String getXTitle() {
		return xTitle;
	}

	public void setXTitle(String title) {
		xTitle = title;
	}

	public String getYTitle() {
		return yTitle;
	}

	public void setYTitle(String title) {
		yTitle = title;
	}

	public float getAxisTitleTextSize() {
		return axisTitleTextSize;
	}

	public void setAxisTitleTextSize(float size) {
		axisTitleTextSize = size;
	}

	/** The radius of circle point marks. */
	public float getPointSize() {
		return pointSize;
	}

	public void setPointSize(float size) {
		pointSize = size;
	}

	/** The part of the room between neighbouring bars left empty, from 0 to 1. */
	public double getBarSpacing() {
		return barSpacing;
	}

	public void setBarSpacing(double spacing) {
		barSpacing = spacing;
	}

	/** The number of x labels asked for. */
	public int getXLabels() {
		return 5;
	}

	/** The number of numeric y labels asked for; 0 leaves only the y text labels. */
	public int getYLabels() {
		return yLabels;
	}

	public void setYLabels(int count) {
		yLabels = count;
	}

	/** Whether x labels fall on round values rather than on the data's x values; the app keeps them round. */
	public boolean isXRoundedLabels() {
		return true;
	}

	public float getXLabelsAngle() {
		return 0f;
	}

	public float getXLabelsPadding() {
		return xLabelsPadding;
	}

	public void setXLabelsPadding(float padding) {
		xLabelsPadding = padding;
	}

	public int getXLabelsColor() {
		return xLabelsColor;
	}

	public void setXLabelsColor(int color) {
		xLabelsColor = color;
	}

	public int getYLabelsColor(int scale) {
		// A scale with no colour of its own follows the shared labels colour, so setLabelsColor
		// also recolours its y labels. In AChartEngine each scale's y label colour starts light
		// grey, and setLabelsColor leaves it unchanged.
		Integer color = yLabelsColors.get(scale);
		return color != null ? color : getLabelsColor();
	}

	public void setYLabelsColor(int scale, int color) {
		yLabelsColors.put(scale, color);
	}

	public Paint.Align getXLabelsAlign() {
		return xLabelsAlign;
	}

	public void setXLabelsAlign(Paint.Align align) {
		xLabelsAlign = align;
	}

	public Paint.Align getYLabelsAlign() {
		return yLabelsAlign;
	}

	public void setYLabelsAlign(Paint.Align align) {
		yLabelsAlign = align;
	}

	/** The colour around the plot area, drawn when applyBackgroundColor is set. */
	public int getMarginsColor() {
		return marginsColor;
	}

	public void setMarginsColor(int color) {
		marginsColor = color;
	}

	/** The x values that carry a text label instead of a number (the app adds none). */
	public Double[] getXTextLabelLocations() {
		return xTextLabels.keySet().toArray(new Double[0]);
	}

	public String getXTextLabel(Double x) {
		return xTextLabels.get(x);
	}

	/** Writes text at the y value, beside the numeric labels. */
	public void addYTextLabel(double y, String text) {
		yTextLabels.put(y, text);
	}

	public Double[] getYTextLabelLocations() {
		return yTextLabels.keySet().toArray(new Double[0]);
	}

	public String getYTextLabel(Double y) {
		return yTextLabels.get(y);
	}
}
