/*
 * Stand-in for AChartEngine (org.achartengine), which no registry serves: only the members that
 * the app's chart code calls, written from those callers. See README, "Stand-ins".
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.List;

import org.achartengine.renderer.SimpleSeriesRenderer;

/** Draws each point of a series as a filled, half-transparent circle of twice the point size. */
public class BubbleChart extends ScatterChart {

	public static final String TYPE = "Bubble";

	@Override
	public String getChartType() {
		return TYPE;
	}

	@Override
	public void drawSeries(Canvas canvas, Paint paint, List<Float> points, SimpleSeriesRenderer seriesRenderer,
			float yAxisValue, int seriesIndex, int startIndex) {
		paint.setColor(seriesRenderer.getColor());
		paint.setAlpha(128);
		paint.setStyle(Paint.Style.FILL);
		for (int i = 0; i + 1 < points.size(); i += 2) {
			// Every bubble here has the same size; AChartEngine sizes each by its XYValueSeries
			// value.
			canvas.drawCircle(points.get(i), points.get(i + 1), 2 * mRenderer.getPointSize(), paint);
		}
	}
}
