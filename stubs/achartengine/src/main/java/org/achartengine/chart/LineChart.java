/*
 * Stand-in for AChartEngine (org.achartengine), which no registry serves: only the members that
 * the app's chart code calls, written from those callers. See README, "Stand-ins".
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.Arrays;
import java.util.List;

import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/** Joins the points of a series with straight lines, and marks each point. */
public class LineChart extends XYChart {

	public static final String TYPE = "Line";

	private static final int SHAPE_WIDTH = 30;

	@Override
	public String getChartType() {
		return TYPE;
	}

	@Override
	public void drawSeries(Canvas canvas, Paint paint, List<Float> points, SimpleSeriesRenderer seriesRenderer,
			float yAxisValue, int seriesIndex, int startIndex) {
		XYSeriesRenderer renderer = (XYSeriesRenderer) seriesRenderer;
		// This stub never fills below or above the line, which AChartEngine's LineChart does where
		// the renderer asks for it.
		if (renderer.getLineWidth() > 0 && points.size() >= 4) {
			paint.setColor(renderer.getColor());
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(renderer.getLineWidth());
			Path path = new Path();
			path.moveTo(points.get(0), points.get(1));
			for (int i = 2; i + 1 < points.size(); i += 2) {
				lineTo(path, points.get(i - 2), points.get(i - 1), points.get(i), points.get(i + 1));
			}
			canvas.drawPath(path, paint);
		}
		drawPoints(canvas, paint, points, renderer);
	}

	/** Adds the segment from (x0, y0) to (x1, y1) to the path. */
	protected void lineTo(Path path, float x0, float y0, float x1, float y1) {
		path.lineTo(x1, y1);
	}

	@Override
	public void drawLegendShape(Canvas canvas, SimpleSeriesRenderer renderer, float x, float y, int seriesIndex,
			Paint paint) {
		XYSeriesRenderer seriesRenderer = (XYSeriesRenderer) renderer;
		if (seriesRenderer.getLineWidth() > 0) {
			paint.setColor(renderer.getColor());
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(seriesRenderer.getLineWidth());
			canvas.drawLine(x, y, x + SHAPE_WIDTH, y, paint);
		}
		drawPoints(canvas, paint, Arrays.asList(x + SHAPE_WIDTH / 2f, y), renderer);
	}

	@Override
	public int getLegendShapeWidth(int seriesIndex) {
		return SHAPE_WIDTH;
	}
}
