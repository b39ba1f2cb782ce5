/*
 * Stand-in for AChartEngine (org.achartengine), which no registry serves: only the members that
 * the app's chart code calls, written from those callers. See README, "Stand-ins".
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.List;

import org.achartengine.renderer.SimpleSeriesRenderer;

/** Reads the points of a series in pairs at one x, low then high, and draws a bar between them. */
public class RangeBarChart extends BarChart {

	public static final String TYPE = "RangeBar";

	@Override
	public String getChartType() {
		return TYPE;
	}

	@Override
	public void drawSeries(Canvas canvas, Paint paint, List<Float> points, SimpleSeriesRenderer seriesRenderer,
			float yAxisValue, int seriesIndex, int startIndex) {
		paint.setColor(seriesRenderer.getColor());
		paint.setStyle(Paint.Style.FILL);
		float halfWidth = getHalfBarWidth(points, 4);
		// the pairs start at even item indexes
		for (int i = startIndex % 2 * 2; i + 3 < points.size(); i += 4) {
			drawBar(canvas, points.get(i), points.get(i + 1), points.get(i + 3), halfWidth, paint);
		}
	}
}
