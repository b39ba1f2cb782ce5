/*
 * Stand-in for AChartEngine (org.achartengine), which no registry serves: only the members that
 * the app's chart code calls, written from those callers. See README, "Stand-ins".
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Arrays;
import java.util.List;

import org.achartengine.renderer.SimpleSeriesRenderer;

/** Marks the points of a series, unjoined. */
public class ScatterChart extends XYChart {

	public static final String TYPE = "Scatter";

	private static final int SHAPE_WIDTH = 10;

	@Override
	public String getChartType() {
		return TYPE;
	}

	@Override
	public void drawSeries(Canvas canvas, Paint paint, List<Float> points, SimpleSeriesRenderer seriesRenderer,
			float yAxisValue, int seriesIndex, int startIndex) {
		drawPoints(canvas, paint, points, seriesRenderer);
	}

	@Override
	public void drawLegendShape(Canvas canvas, SimpleSeriesRenderer renderer, float x, float y, int seriesIndex,
			Paint paint) {
		drawSeries(canvas, paint, Arrays.asList(x + SHAPE_WIDTH / 2f, y), renderer, y, seriesIndex, 0);
	}

	@Override
	public int getLegendShapeWidth(int seriesIndex) {
		return SHAPE_WIDTH;
	}
}
