/*
 * Builds a 512 by 512 map over a fixed WGS84 extent around the seeded plot, then checks drawing,
 * tap measurement and resizing on it. plotMap gives each test its own map, hosted by a Robolectric
 * activity. tap sends "mapclicked" events through the map's event bus, where the active measuring
 * control picks them up. Drawing is checked by reading pixels back from a bitmap the panel draws
 * into; native graphics mode makes those pixels hold real colours.
 */
package com.android.gsl_map_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.RelativeLayout;

import com.android.gsl_map_lib.control.MeasureArea;
import com.android.gsl_map_lib.control.MeasureDistance;
import com.android.gsl_map_lib.format.CustomGeoJSON;
import com.android.gsl_map_lib.layer.Vector;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;

/**
 * Features on the map: a plot's geometry drawn by the map panel, and the distance and area
 * measured by tapping the map.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapDrawingTest {

	/**
	 * The extent spans -0.8840 to -0.8660 and 41.6450 to 41.6570, so the whole plot (-0.8810 to
	 * -0.8790, 41.6494 to 41.6506) lies well inside the view.
	 */
	private static Map plotMap() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Map map = new Map(activity, 512, 512, 20);
		map.setExtent(new Extent(-0.8840, 41.6450, -0.8660, 41.6570, "EPSG:4326"));
		return map;
	}

	@Test
	public void aPlotGeometryIsDrawnAsAFilledPolygon() throws Exception {
		Map map = plotMap();
		Vector plots = new Vector("plots");
		map.addLayer(plots);
		ArrayList<Feature> features = new ArrayList<Feature>();
		features.add(new Feature("1000", new CustomGeoJSON().parseGeometry(new JSONObject(GeoRulesTest.PLOT), "EPSG:4326")));
		new Facade(map).addFeatureList(features, "plots", true);

		Bitmap bitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
		map.getPanel().draw(new Canvas(bitmap));
		// -0.8800, 41.6500 is the plot's centre; -0.8770 is east of its -0.8790 edge but still
		// inside the extent.
		Pixel inside = map.getPixelFromCoord(new Coordinates(-0.8800, 41.6500, "EPSG:4326"));
		Pixel outside = map.getPixelFromCoord(new Coordinates(-0.8770, 41.6500, "EPSG:4326"));
		// A new ARGB_8888 bitmap starts with every pixel 0, so any non-zero value here came from
		// the plot's fill.
		assertNotEquals("the plot is filled", 0, bitmap.getPixel(inside.getX(), inside.getY()));
		assertEquals("nothing is drawn beside it", 0, bitmap.getPixel(outside.getX(), outside.getY()));
	}

	@Test
	public void tapsOnTheMapMeasureDistanceAndArea() {
		Map map = plotMap();
		MeasureDistance distance = new MeasureDistance(false, new Paint(), new Paint());
		map.addControl(distance);
		distance.activate();
		tap(map, 100, 300);
		tap(map, 400, 300);
		// The taps are turned back into coordinates, so the expected values follow the map's own
		// pixel-to-coordinate mapping. Both taps share y 300 and so the same latitude.
		Coordinates a = map.getCoordFromPixel(new Pixel(100, 300), false);
		Coordinates b = map.getCoordFromPixel(new Pixel(400, 300), false);
		// Along the parallel of the WGS84 ellipsoid
		double latitude = Math.toRadians(a.getY());
		double e2 = 0.00669437999014;
		double parallelRadius = 6378137 * Math.cos(latitude) / Math.sqrt(1 - e2 * Math.sin(latitude) * Math.sin(latitude));
		// The expected length is the longitude difference in radians times the parallel's radius,
		// a cos φ / sqrt(1 - e² sin² φ).
		assertEquals(Math.toRadians(b.getX() - a.getX()) * parallelRadius, distance.distance, 0.5);
		distance.deactivate();

		MeasureArea area = new MeasureArea(false, new Paint(), new Paint());
		map.addControl(area);
		area.activate();
		tap(map, 100, 100);
		tap(map, 400, 100);
		tap(map, 400, 400);
		tap(map, 100, 400);
		Coordinates topLeft = map.getCoordFromPixel(new Pixel(100, 100), false);
		Coordinates bottomRight = map.getCoordFromPixel(new Pixel(400, 400), false);
		// A longitude/latitude rectangle on the sphere of the WGS84 semi-major axis
		double expected = 6378137d * 6378137d * Math.toRadians(bottomRight.getX() - topLeft.getX())
				* (Math.sin(Math.toRadians(topLeft.getY())) - Math.sin(Math.toRadians(bottomRight.getY())));
		// R² Δλ (sin φ1 - sin φ2) is positive because the top-left tap has the higher latitude;
		// the tolerance is one millionth of the expected area.
		assertEquals(expected, area.distance, expected * 1e-6);
	}

	@Test
	public void aLaidOutMapTakesTheHeightItIsResizedTo() {
		Map map = plotMap();
		// Layout params are set and the panel laid out first, so resize works on a laid-out view.
		map.getMainView().setLayoutParams(new RelativeLayout.LayoutParams(512, 512));
		map.getPanel().layout(0, 0, 512, 512);
		map.resize(512, 300);
		assertEquals(300, map.getMainView().getLayoutParams().height);
	}

	private static void tap(Map map, float x, float y) {
		map.getEvents().trigger(new Event("mapclicked", false, x, y));
	}
}
