/*
 * Stand-in for AChartEngine (org.achartengine), which no registry serves: only the members that
 * the app's chart code calls, written from those callers. See README, "Stand-ins".
 */
package org.achartengine.renderer;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/** Chart-wide drawing settings, and the series renderers in series order. */
public class DefaultRenderer {

	private final List<SimpleSeriesRenderer> renderers = new ArrayList<>();

	private String chartTitle = "";

	private float chartTitleTextSize = 15f;

	private float labelsTextSize = 10f;

	private float legendTextSize = 12f;

	private float chartValuesTextSize = 10f;

	private int axesColor = Color.LTGRAY;

	private int labelsColor = Color.LTGRAY;

	private int backgroundColor = Color.BLACK;

	private int gridColor = Color.argb(75, 200, 200, 200);

	private boolean applyBackgroundColor;

	private boolean showLegend = true;

	private boolean showGrid;

	private boolean zoomButtonsVisible;

	private boolean externalZoomEnabled;

	/** Margins around the plot area in pixels: top, left, bottom, right. */
	private int[] margins = { 20, 30, 10, 20 };

	public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
		renderers.add(renderer);
	}

	public SimpleSeriesRenderer getSeriesRendererAt(int index) {
		return renderers.get(index);
	}

	public int getSeriesRendererCount() {
		return renderers.size();
	}

	public String getChartTitle() {
		return chartTitle;
	}

	public void setChartTitle(String title) {
		chartTitle = title;
	}

	public float getChartTitleTextSize() {
		return chartTitleTextSize;
	}

	public void setChartTitleTextSize(float size) {
		chartTitleTextSize = size;
	}

	public float getLabelsTextSize() {
		return labelsTextSize;
	}

	public void setLabelsTextSize(float size) {
		labelsTextSize = size;
	}

	public float getLegendTextSize() {
		return legendTextSize;
	}

	public void setLegendTextSize(float size) {
		legendTextSize = size;
	}

	public float getChartValuesTextSize() {
		return chartValuesTextSize;
	}

	public void setChartValuesTextSize(float size) {
		chartValuesTextSize = size;
	}

	public int getAxesColor() {
		return axesColor;
	}

	public void setAxesColor(int color) {
		axesColor = color;
	}

	/** The colour of the titles, and of the labels without a colour of their own. */
	public int getLabelsColor() {
		return labelsColor;
	}

	public void setLabelsColor(int color) {
		labelsColor = color;
	}

	/** The colour of the plot area, drawn when applyBackgroundColor is set. */
	public int getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(int color) {
		backgroundColor = color;
	}

	public boolean isApplyBackgroundColor() {
		return applyBackgroundColor;
	}

	public void setApplyBackgroundColor(boolean apply) {
		applyBackgroundColor = apply;
	}

	public int getGridColor() {
		return gridColor;
	}

	public void setGridColor(int color) {
		gridColor = color;
	}

	/** Grid lines across the plot at the y labels. */
	public boolean isShowGridX() {
		return showGrid;
	}

	/** Grid lines up the plot at the x labels. */
	public boolean isShowGridY() {
		return showGrid;
	}

	public void setShowGrid(boolean show) {
		showGrid = show;
	}

	public boolean isShowLegend() {
		return showLegend;
	}

	public void setShowLegend(boolean show) {
		showLegend = show;
	}

	/** Whether axis labels are drawn; the app always shows them. */
	public boolean isShowLabels() {
		return true;
	}

	public int[] getMargins() {
		return margins;
	}

	public void setMargins(int[] margins) {
		this.margins = margins;
	}

	/**
	 * The stand-in draws no zoom buttons of its own (the app hides them and zooms through
	 * GraphicalView's zoom calls), so this setting and the next are only kept.
	 */
	public void setZoomButtonsVisible(boolean visible) {
		zoomButtonsVisible = visible;
	}

	public void setExternalZoomEnabled(boolean enabled) {
		externalZoomEnabled = enabled;
	}
}
