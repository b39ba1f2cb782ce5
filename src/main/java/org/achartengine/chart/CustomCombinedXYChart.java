/*
 * Combines several XY chart kinds into one chart. The constructor builds one sub-chart per type
 * name and gives it a one-series dataset and renderer for the series at the same index. Drawing,
 * legend and click calls for a series go to the sub-chart at that index with series index 0. Each
 * sub-chart overrides value-label drawing to skip labels that sit too close to the last one drawn,
 * and draws multi-line text. When a date format pattern is set, x labels are millisecond
 * timestamps shown as dates. Their positions come either from the first series' x values or from a
 * grid of day-based steps. The legend wraps items into rows and ends text that still does not fit
 * with "...".
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import app.util.StringUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class CustomCombinedXYChart extends XYChart {

	/**
	 * Milliseconds in one day (24 * 60 * 60 * 1000). It is the base step and the boundary unit for
	 * date labels.
	 */
	public static final long DAY = 86400000L;

	public static final int DEFAULT_LEGEND_OFFSET_LINE = 10;

	public static final int DEFAULT_LEGEND_OFFSET_TOP = 20;

	/**
	 * Anchor of the rounded date-label grid. It stays null until getXLabels first runs with
	 * rounded labels, then is computed once and reused on every later call.
	 */
	public Double mStartPoint;

	/**
	 * Candidates tried in this order by getXYChart; the first whose getChartType equals the
	 * requested name is used. Every class listed here has a matching branch in instanceChart.
	 */
	public Class<?>[] xyChartTypes = new Class[] { TimeChart.class, LineChart.class,
			CubicLineChart.class, BarChart.class, BubbleChart.class, ScatterChart.class,
			RangeBarChart.class, RangeStackedBarChart.class };

	/**
	 * One sub-chart per entry of the constructor's types array, index-aligned with the dataset's
	 * series and the renderer's series renderers.
	 */
	public XYChart[] mCharts;

	/**
	 * Date pattern for x labels. When null, drawXLabels and getXLabels fall back to the parent's
	 * numeric behaviour.
	 */
	public String mDateFormat;

	/**
	 * Builds a new combined XY chart instance.
	 *
	 * @param dataset  the multiple series dataset
	 * @param renderer the multiple series renderer
	 * @param types    the series types
	 */
	public CustomCombinedXYChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer,
								 String[] types) {
		// Passes a null date pattern, so x labels keep the parent's numeric form.
		this(dataset, renderer, types, null);
	}

	/**
	 * Builds a new combined XY chart instance.
	 *
	 * @param dataset    the multiple series dataset
	 * @param renderer   the multiple series renderer
	 * @param types      the series types
	 * @param dateFormat date format to use
	 */
	public CustomCombinedXYChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer,
								 String[] types, String dateFormat) {
		super(dataset, renderer);
		// Each types[i] is paired with dataset series i and series renderer i, so types must not
		// outnumber the dataset's series.
		int length = types.length;
		mCharts = new XYChart[length];
		mDateFormat = dateFormat;
		for (int i = 0; i < length; i++) {
			// Any exception thrown during lookup is swallowed, so a failing lookup ends in the
			// same IllegalArgumentException as an unknown name.
			try {
				mCharts[i] = getXYChart(types[i]);
			} catch (Exception e) {
			}
			if (mCharts[i] == null) {
				throw new IllegalArgumentException(StringUtils.builder("Unknown chart type ").append(types[i]).toString());
			}
			// The sub-chart gets a dataset holding only this series, so inside it the series sits
			// at index 0. This is why every delegating method below passes 0 as the series index.
			XYMultipleSeriesDataset newDataset = new XYMultipleSeriesDataset();
			newDataset.addSeries(dataset.getSeriesAt(i));
			XYMultipleSeriesRenderer newRenderer = new XYMultipleSeriesRenderer();
			newRenderer.setBarSpacing(renderer.getBarSpacing());
			newRenderer.setPointSize(renderer.getPointSize());
			// Axis limits are looked up by the series' scale number and copied only when set on
			// the combined renderer. Unset limits keep the new renderer's defaults, so the
			// sub-chart works out those bounds itself.
			int scale = dataset.getSeriesAt(i).getScaleNumber();
			if (renderer.isMinXSet(scale)) {
				newRenderer.setXAxisMin(renderer.getXAxisMin(scale));
			}
			if (renderer.isMaxXSet(scale)) {
				newRenderer.setXAxisMax(renderer.getXAxisMax(scale));
			}
			if (renderer.isMinYSet(scale)) {
				newRenderer.setYAxisMin(renderer.getYAxisMin(scale));
			}
			if (renderer.isMaxYSet(scale)) {
				newRenderer.setYAxisMax(renderer.getYAxisMax(scale));
			}
			// The combined renderer's series renderer i becomes the sub-renderer's only series
			// renderer, matching the one-series dataset.
			newRenderer.addSeriesRenderer(renderer.getSeriesRendererAt(i));
			mCharts[i].setDatasetRenderer(newDataset, newRenderer);
		}
	}

	/**
	 * Creates a fresh instance of each candidate class, in xyChartTypes order, until one reports a
	 * chart type equal to the given name. Non-matching instances are discarded. Returns null when
	 * nothing matches.
	 */
	private XYChart getXYChart(String type) {
		XYChart chart = null;
		int length = xyChartTypes.length;
		// The chart == null test stops the scan at the first match, so a later class with the same
		// type name is never chosen.
		for (int i = 0; i < length && chart == null; i++) {
			XYChart tempChart = instanceChart(xyChartTypes[i]);
			if (type.equals(tempChart.getChartType())) {
				chart = tempChart;
			}
		}
		return chart;
	}

	/**
	 * Builds an anonymous subclass of the given chart class. Every branch overrides
	 * drawChartValuesText and drawString with the same bodies. Returns null for a class with no
	 * branch.
	 */
	private XYChart instanceChart(Class<?> xyChartClass) {
		if (xyChartClass == TimeChart.class) {
			// The time chart variant; its two overrides set the pattern repeated by every branch
			// below.
			return new TimeChart() {
				@Override
				public void drawChartValuesText(Canvas canvas,
												XYSeries series,
												SimpleSeriesRenderer renderer,
												Paint paint,
												List<Float> points, int seriesIndex, int startIndex) {
					// point size used to offset the value labels
					float pointSize = 0.0f;
					// Reads the point size from this sub-chart's own renderer, which the
					// constructor filled from the combined renderer. It stays 0 before
					// setDatasetRenderer has run.
					if (mRenderer != null) {
						pointSize = mRenderer.getPointSize();
					}
					// points is flat: x0, y0, x1, y1 and so on. With two or more points, a label
					// is drawn only when its x or y differs from the last drawn label's position
					// by more than the display distance. Example with distance 30 and x values 0,
					// 10, 50, 60 at equal y: the second point is too close, so neither the first
					// nor the second label is drawn. The third, at x 50, is drawn and becomes the
					// reference; the fourth, at x 60, is skipped.
					if (points.size() > 2) {
						float previousPointX = points.get(0);
						float previousPointY = points.get(1);
						for (int i = 0; i < points.size(); i += 2) {
							// The pair at i == 0 is never drawn on its own. The first label
							// appears only together with the second, when the second is far enough
							// from the first.
							if (i == 2) {
								if (Math.abs(points.get(2) - points.get(0)) > renderer
										.getDisplayChartValuesDistance()
										|| Math.abs(points.get(3) - points.get(1)) > renderer
										.getDisplayChartValuesDistance()) {
									drawText(canvas, getLabel(renderer.getChartValuesFormat(), series.getY(
											startIndex)), points.get(0), StringUtils.adjustY(renderer,
											points.get(1), pointSize), paint, 0);
									drawText(canvas, getLabel(renderer.getChartValuesFormat(), series.getY(
											startIndex + 1)), points.get(2), StringUtils.adjustY(renderer,
											points.get(3), pointSize), paint, 0);
									previousPointX = points.get(2);
									previousPointY = points.get(3);
								}
							} else if (i > 2) {
								// The comparison is against the last drawn label, not the previous
								// point, so a run of small steps stays hidden until it adds up to
								// more than the distance. i / 2 turns the flat offset into a point
								// index, which is added to startIndex to read the series value.
								if (StringUtils.absDiff(points.get(i), previousPointX) > renderer
										.getDisplayChartValuesDistance()
										|| StringUtils.absDiff(points.get(i + 1), previousPointY) > renderer
										.getDisplayChartValuesDistance()) {
									drawText(canvas, getLabel(renderer.getChartValuesFormat(), series.getY(
											startIndex + i / 2)), points.get(i), StringUtils.adjustY(
											renderer, points.get(i + 1), pointSize), paint, 0);
									previousPointX = points.get(i);
									previousPointY = points.get(i + 1);
								}
							}
						}
					} else {
						// A single point (two floats) or an empty list skips the filter, and each
						// label present is drawn.
						for (int i = 0; i < points.size(); i += 2) {
							drawText(canvas, getLabel(renderer.getChartValuesFormat(), series.getY(
									startIndex + i / 2)), points.get(i), StringUtils.adjustY(renderer,
									points.get(i + 1), pointSize), paint, 0);
						}
					}
				}

				@Override
				public void drawString(Canvas canvas, String value,
									   float x, float y, Paint paint) {
					// A null value draws nothing.
					if (value != null) {
						String[] lines = value.split("\n");
						Rect rect = new Rect();
						float yOffset = 0;
						// Works on a FILL copy of the paint, so the caller's paint style is left
						// as it was.
						Paint textPaint = new Paint(paint);
						textPaint.setStyle(Paint.Style.FILL);
						for (int i = 0; i < lines.length; i++) {
							canvas.drawText(lines[i], x, y + (yOffset), textPaint);
							textPaint.getTextBounds(lines[i], 0, lines[i].length(), rect);
							yOffset = yOffset + rect.height() + 5;
						}
					}
				}
			};
		} else if (xyChartClass == LineChart.class) {
			// Line chart with the same label-thinning and multi-line string overrides as the time
			// chart branch.
			return new LineChart() {
				@Override
				public void drawChartValuesText(Canvas canvas,
												XYSeries series,
												SimpleSeriesRenderer renderer,
												Paint paint,
												List<Float> points, int seriesIndex, int startIndex) {
					// point size used to offset the value labels
					float pointSize = 0.0f;
					if (mRenderer != null) {
						pointSize = mRenderer.getPointSize();
					}
					// Same rule as before: after the first pair, a label is drawn only when it is
					// farther than the display distance from the last drawn label.
					if (points.size() > 2) {
						float previousPointX = points.get(0);
						float previousPointY = points.get(1);
						for (int i = 0; i < points.size(); i += 2) {
							if (i == 2) {
								if (Math.abs(points.get(2) - points.get(0)) > renderer
										.getDisplayChartValuesDistance()
										|| Math.abs(points.get(3) - points.get(1)) > renderer
										.getDisplayChartValuesDistance()) {
									drawText(canvas, getLabel(renderer.getChartValuesFormat(), series.getY(
											startIndex)), points.get(0), StringUtils.adjustY(renderer,
											points.get(1), pointSize), paint, 0);
									drawText(canvas, getLabel(renderer.getChartValuesFormat(), series.getY(
											startIndex + 1)), points.get(2), StringUtils.adjustY(renderer,
											points.get(3), pointSize), paint, 0);
									previousPointX = points.get(2);
									previousPointY = points.get(3);
								}
							} else if (i > 2) {
								if (StringUtils.absDiff(points.get(i), previousPointX) > renderer
										.getDisplayChartValuesDistance()
										|| StringUtils.absDiff(points.get(i + 1), previousPointY) > renderer
										.getDisplayChartValuesDistance()) {
									drawText(canvas, getLabel(renderer.getChartValuesFormat(), series.getY(
											startIndex + i / 2)), points.get(i), StringUtils.adjustY(
											renderer, points.get(i + 1), pointSize), paint, 0);
									previousPointX = points.get(i);
									previousPointY = points.get(i + 1);
								}
							}
						}
					} else {
						for (int i = 0; i < points.size(); i += 2) {
							drawText(canvas, getLabel(renderer.getChartValuesFormat(), series.getY(
									startIndex + i / 2)), points.get(i), StringUtils.adjustY(renderer,
									points.get(i + 1), pointSize), paint, 0);
						}
					}
				}

				@Override
				public void drawString(Canvas canvas, String value,
									   float x, float y, Paint paint) {
					if (value != null) {
						String[] lines = value.split("\n");
						Rect rect = new Rect();
						float yOffset = 0;
						Paint textPaint = new Paint(paint);
						textPaint.setStyle(Paint.Style.FILL);
						for (int i = 0; i < lines.length; i++) {
							canvas.drawText(lines[i], x, y + (yOffset), textPaint);
							textPaint.getTextBounds(lines[i], 0, lines[i].length(), rect);
							yOffset = yOffset + rect.height() + 5;
						}
					}
				}
			};
		} else if (xyChartClass == CubicLineChart.class) {
			// Cubic line chart with the same two overrides.
			return new CubicLineChart() {
				@Override
				public void drawChartValuesText(Canvas canvas,
												XYSeries series,
												SimpleSeriesRenderer renderer,
												Paint paint,
												List<Float> points, int seriesIndex, int startIndex) {
					// point size used to offset the value labels
					float pointSize = 0.0f;
					if (mRenderer != null) {
						pointSize = mRenderer.getPointSize();
					}
					if (points.size() > 2) {
						float previousPointX = points.get(0);
						float previousPointY = points.get(1);
						for (int i = 0; i < points.size(); i += 2) {
							if (i == 2) {
								if (Math.abs(points.get(2) - points.get(0)) > renderer
										.getDisplayChartValuesDistance()
										|| Math.abs(points.get(3) - points.get(1)) > renderer
										.getDisplayChartValuesDistance()) {
									drawText(canvas, getLabel(renderer.getChartValuesFormat(), series.getY(
											startIndex)), points.get(0), StringUtils.adjustY(renderer,
											points.get(1), pointSize), paint, 0);
									drawText(canvas, getLabel(renderer.getChartValuesFormat(), series.getY(
											startIndex + 1)), points.get(2), StringUtils.adjustY(renderer,
											points.get(3), pointSize), paint, 0);
									previousPointX = points.get(2);
									previousPointY = points.get(3);
								}
							} else if (i > 2) {
								if (StringUtils.absDiff(points.get(i), previousPointX) > renderer
										.getDisplayChartValuesDistance()
										|| StringUtils.absDiff(points.get(i + 1), previousPointY) > renderer
										.getDisplayChartValuesDistance()) {
									drawText(canvas, getLabel(renderer.getChartValuesFormat(), series.getY(
											startIndex + i / 2)), points.get(i), StringUtils.adjustY(
											renderer, points.get(i + 1), pointSize), paint, 0);
									previousPointX = points.get(i);
									previousPointY = points.get(i + 1);
								}
							}
						}
					} else {
						for (int i = 0; i < points.size(); i += 2) {
							drawText(canvas, getLabel(renderer.getChartValuesFormat(), series.getY(
									startIndex + i / 2)), points.get(i), StringUtils.adjustY(renderer,
									points.get(i + 1), pointSize), paint, 0);
						}
					}
				}

				@Override
				public void drawString(Canvas canvas, String value,
									   float x, float y, Paint paint) {
					if (value != null) {
						String[] lines = value.split("\n");
						Rect rect = new Rect();
						float yOffset = 0;
						Paint textPaint = new Paint(paint);
						textPaint.setStyle(Paint.Style.FILL);
						for (int i = 0; i < lines.length; i++) {
							canvas.drawText(lines[i], x, y + (yOffset), textPaint);
							textPaint.getTextBounds(lines[i], 0, lines[i].length(), rect);
							yOffset = yOffset + rect.height() + 5;
						}
					}
				}
			};
		} else if (xyChartClass == BarChart.class) {
			// Bar chart with the same two overrides; value labels sit at the point coordinates the
			// bar chart supplies.
			return new BarChart() {
				@Override
				public void drawChartValuesText(Canvas canvas,
												XYSeries series,
												SimpleSeriesRenderer renderer,
												Paint paint,
												List<Float> points, int seriesIndex, int startIndex) {
					// point size used to offset the value labels
					float pointSize = 0.0f;
					if (mRenderer != null) {
						pointSize = mRenderer.getPointSize();
					}
					if (points.size() > 2) {
						float previousPointX = points.get(0);
						float previousPointY = points.get(1);
						for (int i = 0; i < points.size(); i += 2) {
							if (i == 2) {
								if (Math.abs(points.get(2) - points.get(0)) > renderer
										.getDisplayChartValuesDistance()
										|| Math.abs(points.get(3) - points.get(1)) > renderer
										.getDisplayChartValuesDistance()) {
									drawText(canvas, getLabel(renderer.getChartValuesFormat(), series.getY(
											startIndex)), points.get(0), StringUtils.adjustY(renderer,
											points.get(1), pointSize), paint, 0);
									drawText(canvas, getLabel(renderer.getChartValuesFormat(), series.getY(
											startIndex + 1)), points.get(2), StringUtils.adjustY(renderer,
											points.get(3), pointSize), paint, 0);
									previousPointX = points.get(2);
									previousPointY = points.get(3);
								}
							} else if (i > 2) {
								if (StringUtils.absDiff(points.get(i), previousPointX) > renderer
										.getDisplayChartValuesDistance()
										|| StringUtils.absDiff(points.get(i + 1), previousPointY) > renderer
										.getDisplayChartValuesDistance()) {
									drawText(canvas, getLabel(renderer.getChartValuesFormat(), series.getY(
											startIndex + i / 2)), points.get(i), StringUtils.adjustY(
											renderer, points.get(i + 1), pointSize), paint, 0);
									previousPointX = points.get(i);
									previousPointY = points.get(i + 1);
								}
							}
						}
					} else {
						for (int i = 0; i < points.size(); i += 2) {
							drawText(canvas, getLabel(renderer.getChartValuesFormat(), series.getY(
									startIndex + i / 2)), points.get(i), StringUtils.adjustY(renderer,
									points.get(i + 1), pointSize), paint, 0);
						}
					}
				}

				@Override
				public void drawString(Canvas canvas, String value,
									   float x, float y, Paint paint) {
					if (value != null) {
						String[] lines = value.split("\n");
						Rect rect = new Rect();
						float yOffset = 0;
						Paint textPaint = new Paint(paint);
						textPaint.setStyle(Paint.Style.FILL);
						for (int i = 0; i < lines.length; i++) {
							canvas.drawText(lines[i], x, y + (yOffset), textPaint);
							textPaint.getTextBounds(lines[i], 0, lines[i].length(), rect);
							yOffset = yOffset + rect.height() + 5;
						}
					}
				}
			};
		} else if (xyChartClass == BubbleChart.class) {
			// Bubble chart with the same two overrides.
			return new BubbleChart() {
				@Override
				public void drawChartValuesText(Canvas canvas,
												XYSeries series,
												SimpleSeriesRenderer renderer,
												Paint paint,
												List<Float> points, int seriesIndex, int startIndex) {
					// point size used to offset the value labels
					float pointSize = 0.0f;
					if (mRenderer != null) {
						pointSize = mRenderer.getPointSize();
					}
					if (points.size() > 2) {
						float previousPointX = points.get(0);
						float previousPointY = points.get(1);
						for (int i = 0; i < points.size(); i += 2) {
							if (i == 2) {
								if (Math.abs(points.get(2) - points.get(0)) > renderer
										.getDisplayChartValuesDistance()
										|| Math.abs(points.get(3) - points.get(1)) > renderer
										.getDisplayChartValuesDistance()) {
									drawText(canvas, getLabel(renderer.getChartValuesFormat(), series.getY(
											startIndex)), points.get(0), StringUtils.adjustY(renderer,
											points.get(1), pointSize), paint, 0);
									drawText(canvas, getLabel(renderer.getChartValuesFormat(), series.getY(
											startIndex + 1)), points.get(2), StringUtils.adjustY(renderer,
											points.get(3), pointSize), paint, 0);
									previousPointX = points.get(2);
									previousPointY = points.get(3);
								}
							} else if (i > 2) {
								if (StringUtils.absDiff(points.get(i), previousPointX) > renderer
										.getDisplayChartValuesDistance()
										|| StringUtils.absDiff(points.get(i + 1), previousPointY) > renderer
										.getDisplayChartValuesDistance()) {
									drawText(canvas, getLabel(renderer.getChartValuesFormat(), series.getY(
											startIndex + i / 2)), points.get(i), StringUtils.adjustY(
											renderer, points.get(i + 1), pointSize), paint, 0);
									previousPointX = points.get(i);
									previousPointY = points.get(i + 1);
								}
							}
						}
					} else {
						for (int i = 0; i < points.size(); i += 2) {
							drawText(canvas, getLabel(renderer.getChartValuesFormat(), series.getY(
									startIndex + i / 2)), points.get(i), StringUtils.adjustY(renderer,
									points.get(i + 1), pointSize), paint, 0);
						}
					}
				}

				@Override
				public void drawString(Canvas canvas, String value,
									   float x, float y, Paint paint) {
					if (value != null) {
						String[] lines = value.split("\n");
						Rect rect = new Rect();
						float yOffset = 0;
						Paint textPaint = new Paint(paint);
						textPaint.setStyle(Paint.Style.FILL);
						for (int i = 0; i < lines.length; i++) {
							canvas.drawText(lines[i], x, y + (yOffset), textPaint);
							textPaint.getTextBounds(lines[i], 0, lines[i].length(), rect);
							yOffset = yOffset + rect.height() + 5;
						}
					}
				}
			};
		} else if (xyChartClass == ScatterChart.class) {
			// Scatter chart with the same two overrides.
			return new ScatterChart() {

				@Override
				public void drawChartValuesText(Canvas canvas,
												XYSeries series,
												SimpleSeriesRenderer renderer,
												Paint paint,
												List<Float> points, int seriesIndex, int startIndex) {
					// point size used to offset the value labels
					float pointSize = 0.0f;
					if (mRenderer != null) {
						pointSize = mRenderer.getPointSize();
					}
					if (points.size() > 2) {
						float previousPointX = points.get(0);
						float previousPointY = points.get(1);
						for (int i = 0; i < points.size(); i += 2) {
							if (i == 2) {
								if (Math.abs(points.get(2) - points.get(0)) > renderer
										.getDisplayChartValuesDistance()
										|| Math.abs(points.get(3) - points.get(1)) > renderer
										.getDisplayChartValuesDistance()) {
									drawText(canvas, getLabel(renderer.getChartValuesFormat(), series.getY(
											startIndex)), points.get(0), StringUtils.adjustY(renderer,
											points.get(1), pointSize), paint, 0);
									drawText(canvas, getLabel(renderer.getChartValuesFormat(), series.getY(
											startIndex + 1)), points.get(2), StringUtils.adjustY(renderer,
											points.get(3), pointSize), paint, 0);
									previousPointX = points.get(2);
									previousPointY = points.get(3);
								}
							} else if (i > 2) {
								if (StringUtils.absDiff(points.get(i), previousPointX) > renderer
										.getDisplayChartValuesDistance()
										|| StringUtils.absDiff(points.get(i + 1), previousPointY) > renderer
										.getDisplayChartValuesDistance()) {
									drawText(canvas, getLabel(renderer.getChartValuesFormat(), series.getY(
											startIndex + i / 2)), points.get(i), StringUtils.adjustY(
											renderer, points.get(i + 1), pointSize), paint, 0);
									previousPointX = points.get(i);
									previousPointY = points.get(i + 1);
								}
							}
						}
					} else {
						for (int i = 0; i < points.size(); i += 2) {
							drawText(canvas, getLabel(renderer.getChartValuesFormat(), series.getY(
									startIndex + i / 2)), points.get(i), StringUtils.adjustY(renderer,
									points.get(i + 1), pointSize), paint, 0);
						}
					}
				}

				@Override
				public void drawString(Canvas canvas, String value,
									   float x, float y, Paint paint) {
					if (value != null) {
						String[] lines = value.split("\n");
						Rect rect = new Rect();
						float yOffset = 0;
						Paint textPaint = new Paint(paint);
						textPaint.setStyle(Paint.Style.FILL);
						for (int i = 0; i < lines.length; i++) {
							canvas.drawText(lines[i], x, y + (yOffset), textPaint);
							textPaint.getTextBounds(lines[i], 0, lines[i].length(), rect);
							yOffset = yOffset + rect.height() + 5;
						}
					}
				}
			};
		} else if (xyChartClass == RangeBarChart.class) {
			// Range bar chart with the same two overrides.
			return new RangeBarChart() {
				@Override
				public void drawChartValuesText(Canvas canvas,
												XYSeries series,
												SimpleSeriesRenderer renderer,
												Paint paint,
												List<Float> points, int seriesIndex, int startIndex) {
					// point size used to offset the value labels
					float pointSize = 0.0f;
					if (mRenderer != null) {
						pointSize = mRenderer.getPointSize();
					}
					if (points.size() > 2) {
						float previousPointX = points.get(0);
						float previousPointY = points.get(1);
						for (int i = 0; i < points.size(); i += 2) {
							if (i == 2) {
								if (Math.abs(points.get(2) - points.get(0)) > renderer
										.getDisplayChartValuesDistance()
										|| Math.abs(points.get(3) - points.get(1)) > renderer
										.getDisplayChartValuesDistance()) {
									drawText(canvas, getLabel(renderer.getChartValuesFormat(), series.getY(
											startIndex)), points.get(0), StringUtils.adjustY(renderer,
											points.get(1), pointSize), paint, 0);
									drawText(canvas, getLabel(renderer.getChartValuesFormat(), series.getY(
											startIndex + 1)), points.get(2), StringUtils.adjustY(renderer,
											points.get(3), pointSize), paint, 0);
									previousPointX = points.get(2);
									previousPointY = points.get(3);
								}
							} else if (i > 2) {
								if (StringUtils.absDiff(points.get(i), previousPointX) > renderer
										.getDisplayChartValuesDistance()
										|| StringUtils.absDiff(points.get(i + 1), previousPointY) > renderer
										.getDisplayChartValuesDistance()) {
									drawText(canvas, getLabel(renderer.getChartValuesFormat(), series.getY(
											startIndex + i / 2)), points.get(i), StringUtils.adjustY(
											renderer, points.get(i + 1), pointSize), paint, 0);
									previousPointX = points.get(i);
									previousPointY = points.get(i + 1);
								}
							}
						}
					} else {
						for (int i = 0; i < points.size(); i += 2) {
							drawText(canvas, getLabel(renderer.getChartValuesFormat(), series.getY(
									startIndex + i / 2)), points.get(i), StringUtils.adjustY(renderer,
									points.get(i + 1), pointSize), paint, 0);
						}
					}
				}

				@Override
				public void drawString(Canvas canvas, String value,
									   float x, float y, Paint paint) {
					if (value != null) {
						String[] lines = value.split("\n");
						Rect rect = new Rect();
						float yOffset = 0;
						Paint textPaint = new Paint(paint);
						textPaint.setStyle(Paint.Style.FILL);
						for (int i = 0; i < lines.length; i++) {
							canvas.drawText(lines[i], x, y + (yOffset), textPaint);
							textPaint.getTextBounds(lines[i], 0, lines[i].length(), rect);
							yOffset = yOffset + rect.height() + 5;
						}
					}
				}
			};
		} else if (xyChartClass == RangeStackedBarChart.class) {
			// Range stacked bar chart with the same two overrides.
			return new RangeStackedBarChart() {
				@Override
				public void drawChartValuesText(Canvas canvas,
												XYSeries series,
												SimpleSeriesRenderer renderer,
												Paint paint,
												List<Float> points, int seriesIndex, int startIndex) {
					// point size used to offset the value labels
					float pointSize = 0.0f;
					if (mRenderer != null) {
						pointSize = mRenderer.getPointSize();
					}
					if (points.size() > 2) {
						float previousPointX = points.get(0);
						float previousPointY = points.get(1);
						for (int i = 0; i < points.size(); i += 2) {
							if (i == 2) {
								if (Math.abs(points.get(2) - points.get(0)) > renderer
										.getDisplayChartValuesDistance()
										|| Math.abs(points.get(3) - points.get(1)) > renderer
										.getDisplayChartValuesDistance()) {
									drawText(canvas, getLabel(renderer.getChartValuesFormat(), series.getY(
											startIndex)), points.get(0), StringUtils.adjustY(renderer,
											points.get(1), pointSize), paint, 0);
									drawText(canvas, getLabel(renderer.getChartValuesFormat(), series.getY(
											startIndex + 1)), points.get(2), StringUtils.adjustY(renderer,
											points.get(3), pointSize), paint, 0);
									previousPointX = points.get(2);
									previousPointY = points.get(3);
								}
							} else if (i > 2) {
								if (StringUtils.absDiff(points.get(i), previousPointX) > renderer
										.getDisplayChartValuesDistance()
										|| StringUtils.absDiff(points.get(i + 1), previousPointY) > renderer
										.getDisplayChartValuesDistance()) {
									drawText(canvas, getLabel(renderer.getChartValuesFormat(), series.getY(
											startIndex + i / 2)), points.get(i), StringUtils.adjustY(
											renderer, points.get(i + 1), pointSize), paint, 0);
									previousPointX = points.get(i);
									previousPointY = points.get(i + 1);
								}
							}
						}
					} else {
						for (int i = 0; i < points.size(); i += 2) {
							drawText(canvas, getLabel(renderer.getChartValuesFormat(), series.getY(
									startIndex + i / 2)), points.get(i), StringUtils.adjustY(renderer,
									points.get(i + 1), pointSize), paint, 0);
						}
					}
				}

				@Override
				public void drawString(Canvas canvas, String value,
									   float x, float y, Paint paint) {
					if (value != null) {
						String[] lines = value.split("\n");
						Rect rect = new Rect();
						float yOffset = 0;
						Paint textPaint = new Paint(paint);
						textPaint.setStyle(Paint.Style.FILL);
						for (int i = 0; i < lines.length; i++) {
							canvas.drawText(lines[i], x, y + (yOffset), textPaint);
							textPaint.getTextBounds(lines[i], 0, lines[i].length(), rect);
							yOffset = yOffset + rect.height() + 5;
						}
					}
				}
			};
		}
		// Reached only for a class that has no branch above.
		return null;
	}

	@Override
	public ClickableArea[] clickableAreasForPoints(List<Float> points, List<Double> values, float yAxisValue,
												   int seriesIndex, int startIndex) {
		// The sub-chart holds its series at index 0, so the combined series index is used only to
		// pick the sub-chart.
		int chartIndex = 0;
		return mCharts[seriesIndex].clickableAreasForPoints(points, values, yAxisValue, chartIndex,
				startIndex);
	}

	/**
	 * Draws a text label to the specified location, one line per text line.
	 *
	 * @param canvas the canvas to paint to
	 * @param text   the text to be painted
	 * @param x      the x coordinate to be used to draw the text
	 * @param y      the y coordinate to be used to draw the text
	 * @param paint  the paint for the text
	 */
	@Override
	public void drawString(Canvas canvas, String text, float x, float y, Paint paint) {
		if (text != null) {
			// Each newline-separated part is drawn as its own line, and the line under it begins
			// below that part's measured height.
			String[] lines = text.split("\n");
			Rect rect = new Rect();
			float yOffset = 0;
			// A FILL copy keeps stroke-style paints from drawing outlined text and leaves the
			// caller's paint untouched.
			Paint textPaint = new Paint(paint);
			textPaint.setStyle(Paint.Style.FILL);
			for (int i = 0; i < lines.length; i++) {
				canvas.drawText(lines[i], x, y + (yOffset), textPaint);
				textPaint.getTextBounds(lines[i], 0, lines[i].length(), rect);
				// The 5-pixel gap is added after every line, including the last, but only the
				// offset before each draw affects placement.
				yOffset = yOffset + rect.height() + 5;
			}

		}
	}

	/**
	 * The graphical representation of the legend shape.
	 *
	 * @param canvas      the canvas to paint to
	 * @param renderer    the series renderer
	 * @param x           the x value of the point the shape should be drawn at
	 * @param y           the y value of the point the shape should be drawn at
	 * @param seriesIndex and the series index of the series currently being drawn
	 * @param paint       the paint to be used for drawing
	 */
	@Override
	public void drawLegendShape(Canvas canvas, SimpleSeriesRenderer renderer, float x, float y,
								int seriesIndex, Paint paint) {
		// Index 0 again, because each sub-chart's renderer holds only this series' renderer.
		int chartIndex = 0;
		mCharts[seriesIndex].drawLegendShape(canvas, renderer, x, y, chartIndex, paint);
	}

	/**
	 * Builds a formatter for x labels spanning start to end milliseconds. drawXLabels calls this
	 * only when a pattern is set, so the span-based fallback matters only when that pattern is
	 * rejected.
	 */
	private DateFormat getDateFormat(double start, double end) {
		DateFormat format = null;
		if (mDateFormat != null) {
			try {
				// SimpleDateFormat throws on an invalid pattern. The exception is swallowed,
				// format stays null, and the fallback below is used.
				format = new SimpleDateFormat(mDateFormat);
			} catch (Exception e) {

			}
		}
		if (format == null) {
			// Medium date is the default. It covers spans of exactly one day and of five days or
			// more.
			format = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM);
			// Spans strictly between one and five days get short date and time. Spans under one
			// day get medium time only. Example: start 0 and end 2 * DAY give the date-time form.
			if (end - start > DAY && end - start < 5 * DAY) {
				format = SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
			} else if (end - start < DAY) {
				format = SimpleDateFormat.getTimeInstance(DateFormat.MEDIUM);
			}
		}
		return format;
	}

	/**
	 * The chart type as string representation.
	 * 
	 * @return the chart type
	 */
	@Override
	public String getChartType() {
		// The name this combined chart reports as its own chart type.
		return "Combined";
	}

	/**
	 * Returns the legend shape width.
	 * 
	 * @param seriesIndex the series index
	 * @return the legend shape width
	 */
	@Override
	public int getLegendShapeWidth(int seriesIndex) {
		int chartIndex = 0;
		// Width comes from the sub-chart for this series, asked with its local index 0. drawLegend
		// uses it to space each legend item.
		return mCharts[seriesIndex].getLegendShapeWidth(chartIndex);
	}

	/**
	 * Returns the date format pattern to be used, for the case of a time chart.
	 * 
	 * @return the date format pattern
	 */
	public String getDateFormat() {
		return mDateFormat;
	}

	/**
	 * Sets the date format pattern to be used, for the case of a time chart.
	 * 
	 * @param format the date format pattern
	 */
	public void setDateFormat(String format) {
		// The new pattern affects only later label calls. mStartPoint is not recomputed here.
		mDateFormat = format;
	}

	/**
	 * The graphical representation of the series.
	 *
	 * @param canvas the canvas to paint to
	 * @param paint  the paint to be used for drawing
	 * @param points the array of points to be used for drawing the series
	 * @param seriesRenderer  the series renderer
	 * @param yAxisValue the minimum value of the y axis
	 * @param seriesIndex   the index of the series currently being drawn
	 * @param startIndex the start index of the rendering points
	 */
	@Override
	public void drawSeries(Canvas canvas, Paint paint, List<Float> points,
			SimpleSeriesRenderer seriesRenderer, float yAxisValue, int seriesIndex, int startIndex) {
		int chartIndex = 0;
		// The screen rectangle and the combined chart's range for the series' scale are pushed
		// before drawing, so the sub-chart maps points with the same axes as the combined chart.
		mCharts[seriesIndex].setScreenR(getScreenR());
		mCharts[seriesIndex].setCalcRange(getCalcRange(mDataset.getSeriesAt(seriesIndex).getScaleNumber()),
				chartIndex);
		// Points were already converted to screen coordinates by the caller; the sub-chart only
		// renders them as series 0.
		mCharts[seriesIndex].drawSeries(canvas, paint, points, seriesRenderer, yAxisValue, chartIndex,
				startIndex);
	}

	/**
	 * The graphical representation of the series.
	 * 
	 * @param series
	 *            the series
	 * @param canvas
	 *            the canvas to paint to
	 * @param paint
	 *            the paint to be used for drawing
	 * @param pointsR
	 *            the array of points to be used for drawing the series
	 * @param seriesRenderer
	 *            the series renderer
	 * @param yAxisValue
	 *            the minimum value of the y axis
	 * @param seriesIndex
	 *            the index of the series currently being drawn
	 * @param or
	 *            the chart orientation
	 * @param startIndex
	 *            the start index of the rendering points
	 */
	@Override
	public void drawSeries(XYSeries series, Canvas canvas, Paint paint,
			List<Float> pointsR, SimpleSeriesRenderer seriesRenderer, float yAxisValue,
			int seriesIndex, XYMultipleSeriesRenderer.Orientation or, int startIndex) {
		int chartIndex = 0;
		// Same steps as the other drawSeries overload. Range and screen rectangle must be set
		// before the sub-chart draws.
		mCharts[seriesIndex].setScreenR(getScreenR());
		mCharts[seriesIndex].setCalcRange(getCalcRange(mDataset.getSeriesAt(seriesIndex).getScaleNumber()),
				chartIndex);
		mCharts[seriesIndex].drawSeries(series, canvas, paint, pointsR,
				seriesRenderer, yAxisValue, chartIndex, or, startIndex);
	}

	@Override
	public void drawXLabels(List<Double> xLabels, Double[] xTextLabelLocations, Canvas canvas,
							Paint paint, int left, int top, int bottom, double xPixelsPerUnit, double minX, double maxX) {
		// Without a date pattern, the parent draws numeric labels.
		if (getDateFormat() == null) {
			super.drawXLabels(xLabels, xTextLabelLocations, canvas, paint, left, top, bottom,
					xPixelsPerUnit, minX, maxX);
		} else {
			int length = xLabels.size();
			// An empty label list draws no ticks or grid lines, but text labels are still drawn
			// below.
			if (length > 0) {
				boolean showLabels = mRenderer.isShowLabels();
				boolean showGridY = mRenderer.isShowGridY();
				// The formatter is chosen once from the first and last label values and used for
				// every label.
				DateFormat format = getDateFormat(xLabels.get(0), xLabels.get(length - 1));
				for (int i = 0; i < length; i++) {
					// Labels are rounded to whole milliseconds. The rounded value both positions
					// the tick and is formatted.
					long label = Math.round(xLabels.get(i));
					// Linear mapping from value to pixel. Example: left 40, 0.001 pixels per unit,
					// minX 1000 and label 5000 give x 44.
					float xLabel = (float) (left + xPixelsPerUnit * (label - minX));
					if (showLabels) {
						paint.setColor(mRenderer.getXLabelsColor());
						// The tick runs down from the plot bottom by a third of the label text
						// size.
						canvas.drawLine(xLabel, bottom, xLabel, bottom + mRenderer.getLabelsTextSize()
								/ 3, paint);
						// The text baseline sits 4/3 of the text size below the bottom, plus the
						// configured padding, rotated by the x label angle.
						drawText(canvas, format.format(new Date(label)), xLabel, bottom
								+ mRenderer.getLabelsTextSize() * 4 / 3 + mRenderer.getXLabelsPadding(),
								paint, mRenderer.getXLabelsAngle());
					}
					// Vertical grid lines are drawn from bottom to top at each label position,
					// whether or not labels are shown.
					if (showGridY) {
						paint.setColor(mRenderer.getGridColor());
						canvas.drawLine(xLabel, bottom, xLabel, top, paint);
					}
				}
			}
			// Custom text labels are drawn after the date labels, over the same axis.
			drawXTextLabels(xTextLabelLocations, canvas, paint, true, left, top, bottom, xPixelsPerUnit,
					minX, maxX);
		}
	}

	@Override
	public List<Double> getXLabels(double start, double end, int count) {
		// Without a date pattern, the parent computes label positions.
		if (getDateFormat() == null) {
			return super.getXLabels(start, end, count);
		}
		List<Double> result = new ArrayList<>();
		// Without rounded labels, positions are taken from real x values of series 0, falling back
		// to the parent when there is no series.
		if (!mRenderer.isXRoundedLabels()) {
			if (mDataset.getSeriesCount() <= 0) {
				return super.getXLabels(start, end, count);
			}
			// take the labels from the x values of the first series
			XYSeries series = mDataset.getSeriesAt(0);
			int length = series.getItemCount();
			int intervalLength = 0;
			int startIndex = -1;
			// Counts the x values within [start, end] and records the index of the first one.
			for (int i = 0; i < length; i++) {
				double value = series.getX(i);
				if (start <= value && value <= end) {
					intervalLength++;
					if (startIndex < 0) {
						startIndex = i;
					}
				}
			}
			// With fewer values in range than requested, the values are taken as a contiguous run
			// from the first in-range index. With none in range, startIndex stays -1, the loop
			// does not run, and the list is empty.
			if (intervalLength < count) {
				for (int i = startIndex; i < startIndex + intervalLength; i++) {
					result.add(series.getX(i));
				}
			} else {
				// Otherwise count indices are sampled at even float steps from index 0, and only
				// values inside the range are kept. Example: 10 in range and count 4 give step
				// 2.5, so indices 0, 3, 5 and 8 come from rounding 0, 2.5, 5 and 7.5.
				float step = (float) intervalLength / count;
				int intervalCount = 0;
				for (int i = 0; i < length && intervalCount < count; i++) {
					double value = series.getX(Math.round(i * step));
					if (start <= value && value <= end) {
						result.add(value);
						intervalCount++;
					}
				}
			}
			return result;
		}
		// The anchor is start rounded down to a whole UTC day, plus one day, plus the Date
		// timezone offset in minutes converted to milliseconds. It is computed only on the first
		// call.
		if (mStartPoint == null) {
			mStartPoint = start - (start % DAY) + DAY
					+ (double) (new Date(Math.round(start)).getTimezoneOffset() * 60 * 1000);
		}
		// At most 25 grid labels are produced, whatever count is asked.
		if (count > 25) {
			count = 25;
		}
		double spacing = (end - start) / count;
		// A zero or reversed range, or a count of 0 that makes the division infinite or NaN,
		// returns no labels.
		if (spacing <= 0) {
			return result;
		}
		// halve or double a day until the step fits the spacing
		double step = DAY;
		// The step starts at one day. It is halved while the spacing is under half the step, or
		// doubled while the spacing exceeds it, so it ends between the spacing and twice the
		// spacing. Example: a 6-hour span with count 4 gives 1.5-hour spacing, and the step halves
		// to 3 hours. A 3-day spacing doubles the step to 4 days.
		if (spacing <= DAY) {
			while (spacing < step / 2) {
				step = step / 2;
			}
		} else {
			while (spacing > step) {
				step = step * 2;
			}
		}
		// Moves the anchor by whole steps to the first grid value at or after start. This works
		// whether start is before or after the anchor, because the floor leaves a remainder
		// between 0 and one step.
		double value = mStartPoint - Math.floor((mStartPoint - start) / step) * step;
		int i = 0;
		// Adds values below end. The post-increment check allows at most count + 1 labels.
		while (value < end && i++ <= count) {
			result.add(value);
			value += step;
		}
		return result;
	}

	/**
	 * Draws the legend, or only measures it when calculate is set.
	 *
	 * @param canvas        the canvas to paint to
	 * @param renderer      the renderer
	 * @param titles        the titles
	 * @param left          the left value of the legend
	 * @param right         the right value of the legend
	 * @param y             the y value of the legend
	 * @param width         the total width of the legend area
	 * @param height        the total height of the legend area
	 * @param labelsHeight  the size subtracted from the height when placing the legend
	 * @param paint         the paint to be used for drawing
	 * @param calculate     the flag indicating if the height should be calculated or drawn
	 * @return the legend height
	 */
	@Override
	public int drawLegend(Canvas canvas, DefaultRenderer renderer, String[] titles, int left,
							 int right, int y, int width, int height, int labelsHeight, Paint paint, boolean calculate) {
		// base legend height, grows with each wrapped line
		float legendItemHeight = 32.0F;
		if (renderer.isShowLegend()) {
			float currentX = left;
			// The first row's baseline sits below the plot: rounded label text size, top offset
			// 20, the height minus labelsHeight, and 32 more.
			float currentY = (float) (Math.round(renderer.getLabelsTextSize()) + DEFAULT_LEGEND_OFFSET_TOP)
					+ height - labelsHeight + 32.0F;
			Paint colorPaint = new Paint(paint);
			colorPaint.setStyle(Paint.Style.FILL);
			colorPaint.setTextAlign(Paint.Align.LEFT);
			colorPaint.setTextSize(renderer.getLegendTextSize());
			// Only as many items as both titles and series renderers can supply. Each index also
			// selects a sub-chart through getLegendShapeWidth and drawLegendShape.
			int count = Math.min(titles.length, renderer.getSeriesRendererCount());
			for (int i = 0; i < count; i++) {
				SimpleSeriesRenderer seriesRenderer = renderer.getSeriesRendererAt(i);
				float shapeWidth = getLegendShapeWidth(i);
				if (seriesRenderer.isShowLegendItem()) {
					String text = titles[i];
					if (text != null && !text.isEmpty()) {
						// Series colors are used only when titles and renderers match in number;
						// otherwise every item is light gray.
						colorPaint.setColor(titles.length == renderer.getSeriesRendererCount() ? seriesRenderer
								.getColor() : Color.LTGRAY);

						float[] widths = new float[text.length()];
						colorPaint.getTextWidths(text, widths);
						float sum = 0f;
						for (float value : widths) {
							sum += value;
						}
						// An item's width is the shape, a 10-pixel gap, and the summed glyph
						// widths of its title.
						float extraSize = shapeWidth + 10.0F + sum;
						float nextCurrentX = currentX + extraSize;
						// Items after the first move to a new row when getExceed reports they pass
						// the edge. The row moves down by the legend text size plus 10, and the
						// returned height grows by the text size.
						if (i > 0 && getExceed(nextCurrentX, renderer, right, width)) {
							currentX = left;
							currentY += renderer.getLegendTextSize() + DEFAULT_LEGEND_OFFSET_LINE;
							nextCurrentX = currentX + extraSize;
							legendItemHeight += renderer.getLegendTextSize();
						}
						// An item that still exceeds, on its own row or as the first item, is cut
						// with breakText to the width left after the shape and gap, and "..." is
						// added. When isVertical holds, the width limit replaces the right edge.
						if (getExceed(nextCurrentX, renderer, right, width)) {
							float remainingWidth = right - currentX - shapeWidth
									- 10.0F;
							if (isVertical(renderer)) {
								remainingWidth = width - currentX - shapeWidth
										- 10.0F;
							}
							int nr = colorPaint.breakText(text, true, remainingWidth, widths);
							text = text.substring(0, nr) + "...";
						}
						// With calculate set, nothing is drawn, but wrapping and height are worked
						// out the same way, so both modes return the same height.
						if (!calculate) {
							drawLegendShape(canvas, seriesRenderer, currentX, currentY, i, colorPaint);
							// The title starts 5 pixels after the shape, 5 pixels below the row's
							// y.
							drawString(canvas, text, currentX + shapeWidth + 5.0F, currentY + 5, colorPaint);
						}
						// The x position advances by the width measured before any truncation.
						currentX += extraSize;
					}
				}
			}
		}
		// Example: legend text size 14 and one wrapped row give 14 + 32 + 14 = 60. The result does
		// not depend on whether the legend is shown.
		return Math.round(renderer.getLegendTextSize() + legendItemHeight);
	}

}
