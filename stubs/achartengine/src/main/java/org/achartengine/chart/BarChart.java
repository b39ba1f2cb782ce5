/*
 * Stand-in for AChartEngine (org.achartengine), which no registry serves: only the members that
 * the app's chart code calls, written from those callers. See README, "Stand-ins".
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.List;

import org.achartengine.renderer.SimpleSeriesRenderer;

/** Draws a bar from the value 0 (or the plot's edge) to each point of a series. */
public class BarChart extends XYChart {

	public static final String TYPE = "Bar";

	private static final int SHAPE_WIDTH = 10;

	@Override
	public String getChartType() {
		return TYPE;
	}

	@Override
	public void drawSeries(Canvas canvas, Paint paint, List<Float> points, SimpleSeriesRenderer seriesRenderer,
			float yAxisValue, int seriesIndex, int startIndex) {
		paint.setColor(seriesRenderer.getColor());
		paint.setStyle(Paint.Style.FILL);
		float halfWidth = getHalfBarWidth(points, 2);
		for (int i = 0; i + 1 < points.size(); i += 2) {
			// Bars of several series at one x overlap in this stub; AChartEngine's default bar
			// type sets them side by side.
			drawBar(canvas, points.get(i), yAxisValue, points.get(i + 1), halfWidth, paint);
		}
	}

	/**
	 * Half a bar's width: half the room to the next bar (step coordinates on in points, or a tenth
	 * of the plot for a single bar), less the renderer's bar spacing.
	 */
	protected float getHalfBarWidth(List<Float> points, int step) {
		float room = points.size() > step + 1 ? Math.abs(points.get(step) - points.get(0)) : getScreenR().width() / 10f;
		return Math.max(1f, room / 2 * (float) (1 - mRenderer.getBarSpacing()));
	}

	protected void drawBar(Canvas canvas, float x, float y0, float y1, float halfWidth, Paint paint) {
		canvas.drawRect(x - halfWidth, Math.min(y0, y1), x + halfWidth, Math.max(y0, y1), paint);
	}

	@Override
	public void drawLegendShape(Canvas canvas, SimpleSeriesRenderer renderer, float x, float y, int seriesIndex,
			Paint paint) {
		paint.setColor(renderer.getColor());
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(x, y - SHAPE_WIDTH / 2f, x + SHAPE_WIDTH, y + SHAPE_WIDTH / 2f, paint);
	}

	@Override
	public int getLegendShapeWidth(int seriesIndex) {
		return SHAPE_WIDTH;
	}
}
