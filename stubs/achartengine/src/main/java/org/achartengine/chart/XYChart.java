/*
 * Stand-in for AChartEngine (org.achartengine), which no registry serves: only the members that
 * the app's chart code calls, written from those callers. See README, "Stand-ins".
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * A chart on x and y axes. draw maps each scale's value range (the renderer's axis limits, else
 * the data's) to the plot rectangle, then draws the background, grid and labels, each series with
 * its values, the axes, the titles and the legend.
 */
public abstract class XYChart {

	protected XYMultipleSeriesDataset mDataset;

	protected XYMultipleSeriesRenderer mRenderer;

	private Rect mScreenR;

	/** The drawn range of each scale: min x, max x, min y, max y. */
	private final Map<Integer, double[]> mCalcRange = new HashMap<>();

	protected XYChart() {
	}

	public XYChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		setDatasetRenderer(dataset, renderer);
	}

	protected void setDatasetRenderer(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		mDataset = dataset;
		mRenderer = renderer;
	}

	public XYMultipleSeriesRenderer getRenderer() {
		return mRenderer;
	}

	public abstract String getChartType();

	/** The plot rectangle of the last draw. */
	public Rect getScreenR() {
		return mScreenR;
	}

	public void setScreenR(Rect screenR) {
		mScreenR = screenR;
	}

	/** The range of the scale at the last draw, or null before the first. */
	public double[] getCalcRange(int scale) {
		return mCalcRange.get(scale);
	}

	public void setCalcRange(double[] range, int scale) {
		mCalcRange.put(scale, range);
	}

	/** Draws the chart in the rectangle of the canvas at (x, y) of the given size. */
	public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
		paint.setAntiAlias(true);
		int count = mDataset.getSeriesCount();
		String[] titles = new String[count];
		for (int i = 0; i < count; i++) {
			titles[i] = mDataset.getSeriesAt(i).getTitle();
		}
		int[] margins = mRenderer.getMargins();
		int left = x + margins[1];
		int right = x + width - margins[3];
		int legendSize = mRenderer.isShowLegend() ? drawLegend(canvas, mRenderer, titles, left, right, y + height,
				width, height, 0, paint, true) : 0;
		int top = y + margins[0];
		int bottom = y + height - margins[2] - legendSize;
		if (right <= left || bottom <= top) {
			return;
		}
		setScreenR(new Rect(left, top, right, bottom));
		paint.setStyle(Paint.Style.FILL);
		if (mRenderer.isApplyBackgroundColor()) {
			paint.setColor(mRenderer.getMarginsColor());
			canvas.drawRect(x, y, x + width, y + height, paint);
			paint.setColor(mRenderer.getBackgroundColor());
			canvas.drawRect(getScreenR(), paint);
		}
		setCalcRange(calcRange(0), 0);
		for (int i = 0; i < count; i++) {
			int scale = mDataset.getSeriesAt(i).getScaleNumber();
			setCalcRange(calcRange(scale), scale);
		}
		double[] range = getCalcRange(0);
		float labelsSize = mRenderer.getLabelsTextSize();
		paint.setStrokeWidth(0);
		paint.setTextSize(labelsSize);
		paint.setTextAlign(mRenderer.getXLabelsAlign());
		drawXLabels(getXLabels(range[0], range[1], mRenderer.getXLabels()), mRenderer.getXTextLabelLocations(), canvas,
				paint, left, top, bottom, (right - left) / (range[1] - range[0]), range[0], range[1]);
		// Only scale 0 gets y labels in this stub; AChartEngine's XYChart draws a labelled y axis
		// for each scale, placed by the renderer's y axis alignment for that scale.
		drawYLabels(canvas, paint, left, top, right, bottom, range);

		paint.setTextSize(mRenderer.getChartValuesTextSize());
		for (int i = 0; i < count; i++) {
			XYSeries series = mDataset.getSeriesAt(i);
			if (series.getItemCount() == 0) {
				continue;
			}
			double[] r = getCalcRange(series.getScaleNumber());
			double xPixelsPerUnit = (right - left) / (r[1] - r[0]);
			double yPixelsPerUnit = (bottom - top) / (r[3] - r[2]);
			// The points in view, with one neighbour on each side so that lines reach the edges.
			int start = 0;
			int end = series.getItemCount() - 1;
			while (start < end && series.getX(start + 1) < r[0]) {
				start++;
			}
			while (end > start && series.getX(end - 1) > r[1]) {
				end--;
			}
			List<Float> points = new ArrayList<>();
			for (int k = start; k <= end; k++) {
				points.add((float) (left + xPixelsPerUnit * (series.getX(k) - r[0])));
				points.add((float) (bottom - yPixelsPerUnit * (series.getY(k) - r[2])));
			}
			float yAxisValue = (float) Math.min(bottom, Math.max(top, bottom + yPixelsPerUnit * r[2]));
			// The orientation is passed on but never turns the chart in this stub, whereas
			// AChartEngine's XYChart draws a VERTICAL chart rotated by 90 degrees.
			drawSeries(series, canvas, paint, points, mRenderer.getSeriesRendererAt(i), yAxisValue, i,
					mRenderer.getOrientation(), start);
		}

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(0);
		paint.setColor(mRenderer.getAxesColor());
		canvas.drawLine(left, top, left, bottom, paint);
		canvas.drawLine(left, bottom, right, bottom, paint);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(mRenderer.getLabelsColor());
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(mRenderer.getChartTitleTextSize());
		drawText(canvas, mRenderer.getChartTitle(), x + width / 2f, y + mRenderer.getChartTitleTextSize(), paint, 0);
		float titleSize = mRenderer.getAxisTitleTextSize();
		paint.setTextSize(titleSize);
		drawText(canvas, mRenderer.getXTitle(), (left + right) / 2f, bottom + labelsSize * 4 / 3
				+ mRenderer.getXLabelsPadding() + titleSize + 4, paint, 0);
		drawText(canvas, mRenderer.getYTitle(), x + titleSize, (top + bottom) / 2f, paint, -90);
		if (mRenderer.isShowLegend()) {
			drawLegend(canvas, mRenderer, titles, left, right, y + height - legendSize, width, height,
					legendSize + margins[2], paint, false);
		}
	}

	/** The renderer's limits of the scale, with the data's extremes where a limit is unset. */
	private double[] calcRange(int scale) {
		double[] range = { mRenderer.getXAxisMin(scale), mRenderer.getXAxisMax(scale), mRenderer.getYAxisMin(scale),
				mRenderer.getYAxisMax(scale) };
		boolean[] set = { mRenderer.isMinXSet(scale), mRenderer.isMaxXSet(scale), mRenderer.isMinYSet(scale),
				mRenderer.isMaxYSet(scale) };
		for (int i = 0; i < mDataset.getSeriesCount(); i++) {
			XYSeries series = mDataset.getSeriesAt(i);
			for (int k = 0; series.getScaleNumber() == scale && k < series.getItemCount(); k++) {
				double[] values = { series.getX(k), series.getX(k), series.getY(k), series.getY(k) };
				for (int j = 0; j < 4; j++) {
					if (!set[j] && (Double.isNaN(range[j]) || (j % 2 == 0) == values[j] < range[j])) {
						range[j] = values[j];
					}
				}
			}
		}
		for (int j = 0; j < 4; j += 2) {
			if (Double.isNaN(range[j])) {
				range[j] = Double.isNaN(range[j + 1]) ? 0 : range[j + 1] - 1;
			}
			if (!(range[j + 1] > range[j])) {
				range[j + 1] = range[j] + 1;
			}
		}
		return range;
	}

	/** Round values from start to end, about count of them, a step of 1, 2 or 5 times a power of ten apart. */
	private static List<Double> roundLabels(double start, double end, int count) {
		List<Double> labels = new ArrayList<>();
		if (count <= 0 || !(end > start)) {
			return labels;
		}
		double raw = (end - start) / count;
		double power = Math.pow(10, Math.floor(Math.log10(raw)));
		double ratio = raw / power;
		double step = power * (ratio < 1.5 ? 1 : ratio < 3 ? 2 : ratio < 7 ? 5 : 10);
		for (long k = (long) Math.ceil(start / step); k * step <= end; k++) {
			labels.add(k * step);
		}
		return labels;
	}

	public List<Double> getXLabels(double start, double end, int count) {
		return roundLabels(start, end, count);
	}

	public void drawXLabels(List<Double> xLabels, Double[] xTextLabelLocations, Canvas canvas, Paint paint, int left,
			int top, int bottom, double xPixelsPerUnit, double minX, double maxX) {
		for (double label : xLabels) {
			float xLabel = (float) (left + xPixelsPerUnit * (label - minX));
			if (mRenderer.isShowLabels()) {
				paint.setColor(mRenderer.getXLabelsColor());
				canvas.drawLine(xLabel, bottom, xLabel, bottom + mRenderer.getLabelsTextSize() / 3, paint);
				drawText(canvas, getLabel(null, label), xLabel, bottom + mRenderer.getLabelsTextSize() * 4 / 3
						+ mRenderer.getXLabelsPadding(), paint, mRenderer.getXLabelsAngle());
			}
			if (mRenderer.isShowGridY()) {
				paint.setColor(mRenderer.getGridColor());
				canvas.drawLine(xLabel, bottom, xLabel, top, paint);
			}
		}
		drawXTextLabels(xTextLabelLocations, canvas, paint, mRenderer.isShowLabels(), left, top, bottom,
				xPixelsPerUnit, minX, maxX);
	}

	/** Draws the renderer's x text labels that fall between minX and maxX. */
	public void drawXTextLabels(Double[] xTextLabelLocations, Canvas canvas, Paint paint, boolean showLabels,
			int left, int top, int bottom, double xPixelsPerUnit, double minX, double maxX) {
		for (Double location : xTextLabelLocations) {
			if (minX <= location && location <= maxX) {
				float xLabel = (float) (left + xPixelsPerUnit * (location - minX));
				if (showLabels) {
					paint.setColor(mRenderer.getXLabelsColor());
					drawText(canvas, mRenderer.getXTextLabel(location), xLabel, bottom
							+ mRenderer.getLabelsTextSize() * 4 / 3 + mRenderer.getXLabelsPadding(), paint,
							mRenderer.getXLabelsAngle());
				}
				if (mRenderer.isShowGridY()) {
					paint.setColor(mRenderer.getGridColor());
					canvas.drawLine(xLabel, bottom, xLabel, top, paint);
				}
			}
		}
	}

	/** Draws the numeric y labels of scale 0 and the renderer's y text labels, with their grid lines. */
	private void drawYLabels(Canvas canvas, Paint paint, int left, int top, int right, int bottom, double[] range) {
		Map<Double, String> labels = new HashMap<>();
		for (double label : roundLabels(range[2], range[3], mRenderer.getYLabels())) {
			labels.put(label, getLabel(null, label));
		}
		for (Double location : mRenderer.getYTextLabelLocations()) {
			if (range[2] <= location && location <= range[3]) {
				labels.put(location, mRenderer.getYTextLabel(location));
			}
		}
		float size = mRenderer.getLabelsTextSize();
		Paint.Align align = mRenderer.getYLabelsAlign();
		int margin = mRenderer.getMargins()[1];
		float textX = align == Paint.Align.RIGHT ? left - size / 3 - 2
				: align == Paint.Align.CENTER ? left - margin / 2f : left - margin + 2;
		paint.setTextAlign(align);
		for (Map.Entry<Double, String> label : labels.entrySet()) {
			float yLabel = (float) (bottom - (bottom - top) / (range[3] - range[2]) * (label.getKey() - range[2]));
			if (mRenderer.isShowLabels()) {
				paint.setColor(mRenderer.getYLabelsColor(0));
				canvas.drawLine(left - size / 3, yLabel, left, yLabel, paint);
				drawText(canvas, label.getValue(), textX, yLabel + size / 3, paint, 0);
			}
			if (mRenderer.isShowGridX()) {
				paint.setColor(mRenderer.getGridColor());
				canvas.drawLine(left, yLabel, right, yLabel, paint);
			}
		}
	}

	/** The value as text, in the format given, else with at most two decimals. */
	protected String getLabel(NumberFormat format, double label) {
		// With no format, this stub rounds to at most two decimals in the default locale;
		// AChartEngine writes a whole value without decimals and any other value as Double's own
		// text.
		if (format == null) {
			format = NumberFormat.getNumberInstance();
			format.setMaximumFractionDigits(2);
			format.setGroupingUsed(false);
		}
		return format.format(label);
	}

	/** Draws text at (x, y), turned by angle degrees about that point. */
	protected void drawText(Canvas canvas, String text, float x, float y, Paint paint, float angle) {
		if (angle != 0) {
			canvas.save();
			canvas.rotate(angle, x, y);
		}
		drawString(canvas, text, x, y, paint);
		if (angle != 0) {
			canvas.restore();
		}
	}

	protected void drawString(Canvas canvas, String text, float x, float y, Paint paint) {
		// This stub draws the text as one line; AChartEngine's drawString splits it at each line
		// break and draws the lines one below another.
		if (text != null) {
			canvas.drawText(text, x, y, paint);
		}
	}

	/**
	 * Draws one series inside the plot rectangle, then, where its renderer asks for them, its
	 * values above the points.
	 *
	 * @param points the points' screen coordinates, x0, y0, x1, y1, ..., of the items from startIndex on
	 * @param yAxisValue the screen y of the value 0, kept inside the plot rectangle
	 */
	public void drawSeries(XYSeries series, Canvas canvas, Paint paint, List<Float> points,
			SimpleSeriesRenderer seriesRenderer, float yAxisValue, int seriesIndex,
			XYMultipleSeriesRenderer.Orientation or, int startIndex) {
		Rect screen = getScreenR();
		canvas.save();
		canvas.clipRect(screen);
		drawSeries(canvas, paint, points, seriesRenderer, yAxisValue, seriesIndex, startIndex);
		canvas.restore();
		if (seriesRenderer.isDisplayChartValues()) {
			// values may rise into the top margin
			canvas.save();
			canvas.clipRect(screen.left, 0, screen.right, screen.bottom);
			paint.setColor(seriesRenderer.getColor());
			paint.setStyle(Paint.Style.FILL);
			paint.setTextAlign(Paint.Align.CENTER);
			drawChartValuesText(canvas, series, seriesRenderer, paint, points, seriesIndex, startIndex);
			canvas.restore();
		}
	}

	public abstract void drawSeries(Canvas canvas, Paint paint, List<Float> points,
			SimpleSeriesRenderer seriesRenderer, float yAxisValue, int seriesIndex, int startIndex);

	/** Writes each point's y value above it. */
	protected void drawChartValuesText(Canvas canvas, XYSeries series, SimpleSeriesRenderer renderer, Paint paint,
			List<Float> points, int seriesIndex, int startIndex) {
		for (int i = 0; i + 1 < points.size(); i += 2) {
			drawText(canvas, getLabel(renderer.getChartValuesFormat(), series.getY(startIndex + i / 2)), points.get(i),
					points.get(i + 1) - renderer.getChartValuesSpacing() - mRenderer.getPointSize(), paint, 0);
		}
	}

	/** Draws the series' point marks in its colour. */
	protected void drawPoints(Canvas canvas, Paint paint, List<Float> points, SimpleSeriesRenderer renderer) {
		XYSeriesRenderer seriesRenderer = (XYSeriesRenderer) renderer;
		paint.setColor(seriesRenderer.getColor());
		paint.setStyle(seriesRenderer.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
		paint.setStrokeWidth(seriesRenderer.getPointStrokeWidth());
		for (int i = 0; i + 1 < points.size(); i += 2) {
			if (seriesRenderer.getPointStyle() == PointStyle.CIRCLE) {
				canvas.drawCircle(points.get(i), points.get(i + 1), mRenderer.getPointSize(), paint);
			} else {
				canvas.drawPoint(points.get(i), points.get(i + 1), paint);
			}
		}
	}

	/**
	 * The screen areas of the points, a point size (at least 10 px) around each.
	 *
	 * @param values the points' values, x0, y0, x1, y1, ...
	 */
	protected ClickableArea[] clickableAreasForPoints(List<Float> points, List<Double> values, float yAxisValue,
			int seriesIndex, int startIndex) {
		float size = Math.max(10, mRenderer.getPointSize());
		ClickableArea[] areas = new ClickableArea[points.size() / 2];
		for (int i = 0; i + 1 < points.size(); i += 2) {
			areas[i / 2] = new ClickableArea(new RectF(points.get(i) - size, points.get(i + 1) - size, points.get(i)
					+ size, points.get(i + 1) + size), values.get(i), values.get(i + 1));
		}
		return areas;
	}

	/** Draws the series' mark in the legend, starting at x, centred on y. */
	public abstract void drawLegendShape(Canvas canvas, SimpleSeriesRenderer renderer, float x, float y,
			int seriesIndex, Paint paint);

	public abstract int getLegendShapeWidth(int seriesIndex);

	/**
	 * Draws the legend, one row of mark and title per series that fits, from y down; with
	 * calculate, only measures it.
	 *
	 * @return the legend height
	 */
	public int drawLegend(Canvas canvas, DefaultRenderer renderer, String[] titles, int left, int right, int y,
			int width, int height, int labelsHeight, Paint paint, boolean calculate) {
		float size = renderer.getLegendTextSize();
		Paint textPaint = new Paint(paint);
		textPaint.setTextSize(size);
		textPaint.setTextAlign(Paint.Align.LEFT);
		textPaint.setStyle(Paint.Style.FILL);
		float currentX = left;
		int rows = 1;
		for (int i = 0; i < Math.min(titles.length, renderer.getSeriesRendererCount()); i++) {
			String text = titles[i] == null ? "" : titles[i];
			float itemWidth = getLegendShapeWidth(i) + 5 + textPaint.measureText(text) + 10;
			if (i > 0 && getExceed(currentX + itemWidth, renderer, right, width)) {
				currentX = left;
				rows++;
			}
			if (!calculate) {
				float rowY = y + rows * (size + 5);
				textPaint.setColor(renderer.getSeriesRendererAt(i).getColor());
				drawLegendShape(canvas, renderer.getSeriesRendererAt(i), currentX, rowY - size / 3, i, textPaint);
				drawString(canvas, text, currentX + getLegendShapeWidth(i) + 5, rowY, textPaint);
			}
			currentX += itemWidth;
		}
		return Math.round(rows * (size + 5) + 5);
	}

	/** Whether a legend item ending at currentX passes the right edge. */
	protected boolean getExceed(float currentX, DefaultRenderer renderer, int right, int width) {
		return currentX > (isVertical(renderer) ? width : right);
	}

	protected boolean isVertical(DefaultRenderer renderer) {
		return renderer instanceof XYMultipleSeriesRenderer
				&& ((XYMultipleSeriesRenderer) renderer).getOrientation() == XYMultipleSeriesRenderer.Orientation.VERTICAL;
	}
}
