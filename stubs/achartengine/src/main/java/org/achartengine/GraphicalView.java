/*
 * Stand-in for AChartEngine (org.achartengine), which no registry serves: only the members that
 * the app's chart code calls, written from those callers. See README, "Stand-ins".
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import org.achartengine.chart.XYChart;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * A view that draws an XY chart over its whole area. It zooms by narrowing or widening the visible
 * range of scale 0 (in the renderer's axis limits) about its centre, pans it as a finger drags, and
 * keeps it inside the renderer's zoom and pan limits.
 */
public class GraphicalView extends View {

	/**
	 * This stub always zooms by a fixed 1.5, whereas AChartEngine's GraphicalView zooms by the
	 * renderer's zoom rate (setZoomRate, 1.5 unless changed).
	 */
	private static final double ZOOM_RATE = 1.5;

	private final XYChart mChart;

	private final XYMultipleSeriesRenderer mRenderer;

	private final Paint mPaint = new Paint();

	/** The axis limits the chart was built with, restored by zoomReset. */
	private final double[] mInitialRange;

	private float mTouchX;

	private float mTouchY;

	public GraphicalView(Context context, XYChart chart) {
		super(context);
		mChart = chart;
		mRenderer = chart.getRenderer();
		mInitialRange = new double[] { mRenderer.getXAxisMin(0), mRenderer.getXAxisMax(0), mRenderer.getYAxisMin(0),
				mRenderer.getYAxisMax(0) };
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mChart.draw(canvas, 0, 0, getWidth(), getHeight(), mPaint);
	}

	public void zoomIn() {
		zoom(1 / ZOOM_RATE);
	}

	public void zoomOut() {
		zoom(ZOOM_RATE);
	}

	/** Shows the range the chart was built with again (the data's, where no limit was set). */
	public void zoomReset() {
		setRange(mInitialRange.clone());
	}

	private void zoom(double factor) {
		double[] range = mChart.getCalcRange(0);
		if (range == null) {
			return;
		}
		double[] zoomed = new double[4];
		for (int k = 0; k < 4; k += 2) {
			double centre = (range[k] + range[k + 1]) / 2;
			double half = (range[k + 1] - range[k]) / 2 * factor;
			zoomed[k] = centre - half;
			zoomed[k + 1] = centre + half;
		}
		setRange(limit(zoomed, mRenderer.getZoomLimits()));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		double[] range = mChart.getCalcRange(0);
		Rect screen = mChart.getScreenR();
		if (range == null || screen == null) {
			return super.onTouchEvent(event);
		}
		// This stub pans on every drag, whatever the renderer allows, and has no pinch zoom;
		// AChartEngine's GraphicalView pans only where the renderer enables panning, and zooms on
		// a two-finger pinch.
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			double dx = (mTouchX - event.getX()) * (range[1] - range[0]) / screen.width();
			double dy = (event.getY() - mTouchY) * (range[3] - range[2]) / screen.height();
			setRange(limit(new double[] { range[0] + dx, range[1] + dx, range[2] + dy, range[3] + dy },
					mRenderer.getPanLimits()));
		}
		mTouchX = event.getX();
		mTouchY = event.getY();
		return true;
	}

	/** Moves each axis' range into the limits (min x, max x, min y, max y), shrinking it to them if wider. */
	private static double[] limit(double[] range, double[] limits) {
		if (limits != null) {
			for (int k = 0; k < 4; k += 2) {
				double span = Math.min(range[k + 1] - range[k], limits[k + 1] - limits[k]);
				range[k] = Math.max(limits[k], Math.min(range[k], limits[k + 1] - span));
				range[k + 1] = range[k] + span;
			}
		}
		return range;
	}

	private void setRange(double[] range) {
		mRenderer.setXAxisMin(range[0]);
		mRenderer.setXAxisMax(range[1]);
		mRenderer.setYAxisMin(range[2]);
		mRenderer.setYAxisMax(range[3]);
		invalidate();
	}
}
