/*
 * Robolectric test that builds a WMS layer from the app's asset properties and sets the max and
 * initial extents from a second properties file. It checks that every tile of the view is
 * requested from the localhost server with its own box and gets a 256-pixel image. It then taps
 * the zoom-in button once and the zoom-out button twice and repeats the check, comparing view and
 * tile widths with those before zooming.
 */
package com.android.gsl_map_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.android.gsl_map_lib.control.ZoomIn;
import com.android.gsl_map_lib.control.ZoomOut;
import com.android.gsl_map_lib.layer.WMS;
import com.android.gsl_map_lib.tile.WMSTile;
import com.android.gsl_map_lib.tool.Button;
import com.sylerio.plaguemanagement.testing.StubServerRule;
import com.sylerio.plaguemanagement.xarxaficat.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;

/**
 * The map layers of the assets, built as GenericMapViewer.loadMap builds them, request their tiles
 * for the visible extent from the stand-in server's WMS, and again after each tap on the zoom
 * buttons.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MapLayersTest {

	/**
	 * As a ClassRule, one server serves every test of the class, and the tile requests below are
	 * expected at the localhost address asserted in the helper.
	 */
	@ClassRule
	public static StubServerRule server = new StubServerRule();

	@Test
	public void theAssetLayersLoadTheTilesOfTheViewFromTheStandIn() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Map map = new Map(activity, 512, 512, activity.getResources().getInteger(R.integer.config_numZoomLevels));

		// Property keys are a resource string plus a suffix: "_0", or "_0_0" for the layer name
		// and style.
		Properties wms = load(activity, R.string.constant_wmsclient_wmsPropertiesPath);
		WMS layer = new WMS(wms.getProperty(key(activity, R.string.constant_wmsclient_propertyName_mapServerTitle, "_0")),
				wms.getProperty(key(activity, R.string.constant_wmsclient_propertyName_mapServerName, "_0")));
		layer.setVersion(wms.getProperty(key(activity, R.string.constant_wmsclient_propertyName_mapServerVersion, "_0")));
		layer.setBuffer(0);
		layer.setLayers(wms.getProperty(key(activity, R.string.constant_wmsclient_propertyName_layerName, "_0_0")),
				wms.getProperty(key(activity, R.string.constant_wmsclient_propertyName_layerStyleName, "_0_0")));
		ArrayList<Layer> layers = new ArrayList<Layer>();
		layers.add(layer);
		map.addLayers(layers);

		Properties extents = load(activity, R.string.constant_wmsclient_mapPropertiesPath);
		String srs = extents.getProperty(activity.getString(R.string.constant_wmsclient_propertyName_initSRS));
		map.setMaxExtent(extent(activity, extents, "max", srs));
		Extent initial = extent(activity, extents, "init", srs);
		map.setExtent(initial);

		// The check uses contains rather than equals, so the view may be larger than the initial
		// box.
		assertTrue("the initial extent is in view", map.getExtent().contains(initial));
		assertTilesCoverTheViewWithImages(map, layer);

		// The zoom buttons, as GenericMapViewer.addZoomButtons puts them on the map
		ZoomIn zoomIn = new ZoomIn();
		map.addControl(zoomIn);
		ZoomOut zoomOut = new ZoomOut();
		map.addControl(zoomOut);
		Button buttonZoomIn = new Button(R.drawable.btn_zoom_up_normal, R.drawable.btn_zoom_up_pressed, zoomIn, new RelativeLayout.LayoutParams(40, 40));
		map.addTool(buttonZoomIn);
		Button buttonZoomOut = new Button(R.drawable.btn_zoom_down_normal, R.drawable.btn_zoom_down_pressed, zoomOut, new RelativeLayout.LayoutParams(40, 40));
		map.addTool(buttonZoomOut);

		// The width of tile 0,0 before zooming is the base for the halving check.
		double span = layer.getTile(0, 0).getExtent().getWidth();
		double width = map.getExtent().getWidth();
		buttonZoomIn.getImageView().performClick();
		assertEquals("zoom in halves the view", width / 2, map.getExtent().getWidth(), width * 1e-9);
		assertEquals("and the tiles", span / 2, layer.getTile(0, 0).getExtent().getWidth(), span * 1e-9);
		assertTilesCoverTheViewWithImages(map, layer);

		buttonZoomOut.getImageView().performClick();
		buttonZoomOut.getImageView().performClick();
		// From the halved view, two zoom-outs double twice: width / 2 * 4 = width * 2.
		assertEquals("zoom out doubles the view", width * 2, map.getExtent().getWidth(), width * 1e-9);
		assertTilesCoverTheViewWithImages(map, layer);
	}

	// Every tile is 256 pixels at the map resolution, was requested for its own box and got its
	// image; together they cover the view
	private static void assertTilesCoverTheViewWithImages(Map map, WMS layer) throws InterruptedException {
		// Polls isLoaded every 50 ms for at most 20 s, then asserts the result.
		long deadline = System.currentTimeMillis() + 20000;
		while (!layer.isLoaded() && System.currentTimeMillis() < deadline)
			Thread.sleep(50);
		assertTrue("all the tiles loaded", layer.isLoaded());
		Extent view = map.getExtent();
		Extent covered = null;
		// Each tile must span 256 pixels at the current map resolution, in map units.
		double tileSpan = 256 * map.getResolution();
		for (int col = 0; col < layer.getNumTileMatrixColumns(); col++) {
			for (int row = 0; row < layer.getNumTileMatrixRows(); row++) {
				WMSTile tile = (WMSTile) layer.getTile(col, row);
				Extent box = tile.getExtent();
				assertEquals(tileSpan, box.getWidth(), tileSpan * 1e-9);
				assertTrue(tile._lastRequest, tile._lastRequest.startsWith("http://localhost:18080/wms?"));
				// The box is matched as Java's double-to-text of each edge, so 600000 appears as
				// 600000.0.
				assertTrue(tile._lastRequest, tile._lastRequest.contains("BBOX=" + box.getMinX() + "," + box.getMinY() + "," + box.getMaxX() + "," + box.getMaxY() + "&"));
				assertTrue(tile._lastRequest, tile._lastRequest.endsWith("WIDTH=256&HEIGHT=256"));
				assertNotNull("tile " + col + "," + row + " has its image", tile.getGraphicObject().getGraphic());
				assertEquals(256, tile.getGraphicObject().getGraphic().getWidth());
				// the tile is drawn where its box falls in the view
				assertEquals((box.getMinX() - view.getMinX()) / map.getResolution(), tile.getPixel().getX(), 1.0);
				assertEquals((view.getMaxY() - box.getMaxY()) / map.getResolution(), tile.getPixel().getY(), 1.0);
				// covered starts as a copy of the first box and grows into the union of all tile
				// boxes.
				covered = covered == null ? box.clone() : covered;
				covered.setValues(Math.min(covered.getMinX(), box.getMinX()), Math.min(covered.getMinY(), box.getMinY()),
						Math.max(covered.getMaxX(), box.getMaxX()), Math.max(covered.getMaxY(), box.getMaxY()), box.getProjection());
			}
		}
		assertTrue(covered + " covers " + view, covered.contains(view));
	}

	private static Properties load(Activity activity, int pathId) throws Exception {
		Properties properties = new Properties();
		// try-with-resources closes the asset stream even when load throws.
		try (InputStream in = activity.getAssets().open(activity.getString(pathId))) {
			properties.load(in);
		}
		return properties;
	}

	private static String key(Activity activity, int nameId, String suffix) {
		return activity.getString(nameId) + suffix;
	}

	private static Extent extent(Activity activity, Properties p, String prefix, String srs) {
		// Any prefix other than "init" selects the max extent keys.
		int[] ids = prefix.equals("init")
				? new int[] {R.string.constant_wmsclient_propertyName_initMinX, R.string.constant_wmsclient_propertyName_initMinY,
						R.string.constant_wmsclient_propertyName_initMaxX, R.string.constant_wmsclient_propertyName_initMaxY}
				: new int[] {R.string.constant_wmsclient_propertyName_maxMinX, R.string.constant_wmsclient_propertyName_maxMinY,
						R.string.constant_wmsclient_propertyName_maxMaxX, R.string.constant_wmsclient_propertyName_maxMaxY};
		double[] v = new double[4];
		for (int i = 0; i < 4; i++)
			v[i] = Float.parseFloat(p.getProperty(activity.getString(ids[i])));
		return new Extent(v[0], v[1], v[2], v[3], srs);
	}
}
