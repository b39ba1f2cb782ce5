package com.android.gsl_map_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.android.gsl_map_lib.format.CustomGeoJSON;
import com.android.gsl_map_lib.format.GeoJSON;
import com.android.gsl_map_lib.geometry.Collection;
import com.android.gsl_map_lib.geometry.LineString;
import com.android.gsl_map_lib.geometry.LinearRing;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.geometry.Polygon;
import com.android.gsl_map_lib.layer.WMS;

import geo.projection.ProjectionParameters;
import geo.projection.TransverseMercatorProjection;
import geo.srs.Point2D;
import geo.srs.SrsConverter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.tiles.TileCoordinate;
import app.tiles.TileException;
import app.tiles.TileMatrixInfo;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The rules the map rests on: reprojection between the configured systems, the tile matrix
 * arithmetic, GeoJSON geometries as the app reads its plots, and the lengths and areas measured on
 * them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GeoRulesTest {

	// A seeded plot, in the form its geometry string has
	static final String PLOT = "{\"type\":\"Polygon\",\"coordinates\":[[[-0.8810,41.6494],[-0.8790,41.6494],"
			+ "[-0.8790,41.6506],[-0.8810,41.6506],[-0.8810,41.6494]]]}";

	@Test
	public void pointsAreReprojectedBetweenWgs84AndUtmOfBothDatums() {
		// ETRS89 / UTM 30N of (-0.88, 41.65), from the transverse Mercator series
		Point point = new Point(-0.88, 41.65, "EPSG:4326");
		point.changeProjection("EPSG:25830");
		assertEquals(676536.95, point.getX(), 1.0);
		assertEquals(4613088.37, point.getY(), 1.0);

		Point back = new Point(676536.95, 4613088.37, "EPSG:25830");
		back.changeProjection("EPSG:4326");
		assertEquals(-0.88, back.getX(), 1e-7);
		assertEquals(41.65, back.getY(), 1e-7);

		// ED50 coordinates of the same place lie about 110 m east and 210 m north in Spain
		Point ed50 = new Point(-0.88, 41.65, "EPSG:4326");
		ed50.changeProjection("EPSG:23030");
		assertEquals(110, ed50.getX() - point.getX(), 40);
		assertEquals(210, ed50.getY() - point.getY(), 40);
		Point ed50Back = new Point(ed50.getX(), ed50.getY(), "EPSG:23030");
		ed50Back.changeProjection("EPSG:4326");
		assertEquals(-0.88, ed50Back.getX(), 1e-6);
		assertEquals(41.65, ed50Back.getY(), 1e-6);

		// A pair the converter does not handle leaves the point where and as it was
		Point unhandled = new Point(-0.88, 41.65, "EPSG:4326");
		unhandled.changeProjection("EPSG:3857");
		assertEquals("EPSG:4326", unhandled.getProjection());
		unhandled.changeProjection("EPSG:25830");
		assertEquals(point.getX(), unhandled.getX(), 1e-6);
	}

	@Test
	public void transverseMercatorNorthingsCountFromTheCentralLatitudeAndHeightsReachGeocentricCoordinates() {
		// The same transverse Mercator with its origin at 40 N keeps the eastings, and its
		// northings lack the arc up to 40 N
		TransverseMercatorProjection equator = new TransverseMercatorProjection(new ProjectionParameters("TM", "Transverse_Mercator", 6356752.314, 6378137, 0, 500000, -3, 0, 0.9996));
		TransverseMercatorProjection at40 = new TransverseMercatorProjection(new ProjectionParameters("TM", "Transverse_Mercator", 6356752.314, 6378137, 0, 500000, -3, 40, 0.9996));
		double lon = Math.toRadians(-0.88), lat = Math.toRadians(41.65);
		Point2D p = equator.forwardUtm(lon, lat), q = at40.forwardUtm(lon, lat);
		assertEquals(p.getX(), q.getX(), 1e-6);
		assertEquals(p.getY() - equator.forwardUtm(Math.toRadians(-3), Math.toRadians(40)).getY(), q.getY(), 1e-6);
		Point2D back = at40.inverseUtm(q.getX(), q.getY());
		assertEquals(lon, back.getX(), 1e-9);
		assertEquals(lat, back.getY(), 1e-9);

		// Longitude, latitude and height of each point, on the equator
		ArrayList<Double> geodetic = new ArrayList<Double>(Arrays.asList(0d, 0d, 100d, 90d, 0d, 50d));
		ArrayList<Double> cartesian = new ArrayList<Double>();
		SrsConverter.wgs84Geodetic.geodeticToCartesian(geodetic, 0, cartesian, 0, 2, true);
		assertEquals(6378137 + 100, cartesian.get(0), 1e-6);
		assertEquals(6378137 + 50, cartesian.get(4), 1e-6);
		assertEquals(0, cartesian.get(5), 1e-6);
	}

	@Test
	public void getMapRequestsGiveTheBoxInTheAxisOrderOfTheirVersion() {
		WMS wms = new WMS("Base", "http://localhost:18080/wms");
		wms.setLayers("base", "default");
		assertEquals("http://localhost:18080/wms?TRANSPARENT=true&VERSION=1.1.0&BGCOLOR=0xFFFFFF&SERVICE=WMS&REQUEST=GetMap"
				+ "&EXCEPTIONS=application%2Fvnd.ogc.se_inimage&FORMAT=image%2Fpng&LAYERS=base&STYLES=default"
				+ "&BBOX=-0.9,41.6,-0.8,41.7&SRS=EPSG:4326&WIDTH=256&HEIGHT=128",
				wms.getRequest(256, 128, new Extent(-0.9, 41.6, -0.8, 41.7, "EPSG:4326")));
		// WMS 1.3.0 names the system CRS and puts latitude first for geographic systems
		wms.setVersion("1.3.0");
		assertTrue(wms.getRequest(256, 256, new Extent(-0.9, 41.6, -0.8, 41.7, "EPSG:4326")).contains("&BBOX=41.6,-0.9,41.7,-0.8&CRS=EPSG:4326&"));
		wms.changeProjection("EPSG:25830");
		assertTrue(wms.getRequest(256, 256, new Extent(600000, 4600000, 700000, 4700000, "EPSG:25830"))
				.contains("&BBOX=600000.0,4600000.0,700000.0,4700000.0&CRS=EPSG:25830&"));
	}

	@Test
	public void tilesAreLocatedFromTheirBoxesAndBack() throws TileException {
		double resolution = 1.40625 / 1024;
		TileMatrixInfo matrix = new TileMatrixInfo("10", 10, 0, resolution, new double[] {-180, 90}, 256, 256, 1024, 512, null);
		assertEquals(-90, matrix.getBoundingBox()[1], 1e-9);

		double[] box = matrix.getTileBounds(new TileCoordinate("TOP_LEFT_CORNER", 5, 3, 10));
		assertEquals(-180 + 5 * 256 * resolution, box[0], 1e-9);
		assertEquals(90 - 3 * 256 * resolution, box[3], 1e-9);
		assertEquals(256 * resolution, box[2] - box[0], 1e-9);

		TileCoordinate topLeft = matrix.locateTile(box, "TOP_LEFT_CORNER");
		assertEquals(5, topLeft.getX());
		assertEquals(3, topLeft.getY());
		// Counted from the bottom row
		assertEquals(508, matrix.locateTile(box, "BOTTOM_LEFT_CORNER").getY());
		assertEquals(3, matrix.convertOrigin(matrix.locateTile(box, "BOTTOM_LEFT_CORNER"), "TOP_LEFT_CORNER").getY());

		// A box off the tile grid matches no tile
		assertNull(matrix.locateTile(new double[] {box[0] + resolution * 10, box[1], box[2] + resolution * 10, box[3]}, "TOP_LEFT_CORNER"));
		try {
			matrix.locateTile(new double[] {-190, box[1], -190 + box[2] - box[0], box[3]}, "TOP_LEFT_CORNER");
			fail("a box out of the matrix");
		} catch (TileException e) {
			// TileMapper tells this case by the message
			assertEquals("Tile fuera de los l\ufffdmites del mapa", e.getMessage());
		}
	}

	@Test
	public void aPlotGeometryBecomesAPolygonWithItsAreaInMetres() throws Exception {
		Geometry plot = new CustomGeoJSON().parseGeometry(new JSONObject(PLOT), "EPSG:4326");
		assertEquals("Polygon", plot.getType());
		Collection polygon = (Collection) plot;
		assertEquals(1, polygon.getNumComponents());
		LinearRing ring = (LinearRing) polygon.getComponent(0);
		assertEquals(-0.8810, ((Point) ring.getComponent(0)).getX(), 1e-12);
		assertTrue(plot.contains(-0.8800, 41.6500, "EPSG:4326", 0));
		assertFalse(plot.contains(-0.8780, 41.6500, "EPSG:4326", 0));
		assertEquals(-0.8810, plot.getBounds().getMinX(), 1e-12);
		assertEquals(41.6506, plot.getBounds().getMaxY(), 1e-12);

		// In ETRS89 / UTM 30N the plot measures about 166 m by 133 m
		plot.changeProjection("EPSG:25830");
		assertEquals(22204.5, plot.getArea(), 25);
	}

	@Test
	public void holesAreLeftOutOfPolygons() throws Exception {
		String withHole = "{\"type\":\"Polygon\",\"coordinates\":[[[0,0],[10,0],[10,10],[0,10],[0,0]],"
				+ "[[2,2],[2,4],[4,4],[4,2],[2,2]]]}";
		Polygon polygon = (Polygon) new GeoJSON().parseGeometry(new JSONObject(withHole), "EPSG:23030");
		assertEquals(2, polygon.getNumComponents());
		assertEquals(96, polygon.getArea(), 1e-9);
		assertFalse("inside the hole", polygon.contains(3, 3, "EPSG:23030", 0));
		assertTrue("on the hole's border", polygon.contains(2, 3, "EPSG:23030", 0));
		assertTrue(polygon.contains(6, 6, "EPSG:23030", 0));
	}

	@Test
	public void routesMeasureTheirLengthInMetres() throws Exception {
		String route = "{\"type\":\"MultiLineString\",\"coordinates\":[[[-0.8800,41.6500],[-0.8770,41.6520],[-0.8740,41.6540]]]}";
		Geometry geometry = new GeoJSON().parseGeometry(new JSONObject(route), "EPSG:4326");
		geometry.changeProjection("EPSG:25830");
		assertEquals(668.7, geometry.getLength(), 1.0);

		LineString line = (LineString) ((Collection) geometry).getComponent(0);
		Point middle = (Point) line.getComponent(1);
		// A point 3 m off the line is within 5 m of it, not within 2 m
		assertTrue(line.contains(middle.getX() + 3, middle.getY(), "EPSG:25830", 5));
		assertFalse(line.contains(middle.getX() + 3, middle.getY(), "EPSG:25830", 2));
	}
}
