/*
 * Tests the route map's editing and measuring tools. A created point, once confirmed, is stored as
 * a new modified plot on route 500 and is uploaded by the next sync. A moved point returns to its
 * place when the changes are cancelled. An erased point leaves the layer, the database and the
 * route. The measure checks compare the tool's results with distances derived from the map extent
 * under the tapped pixels.
 */
package com.sylerio.plaguemanagement.routemap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Spinner;

import com.fasterxml.jackson.databind.JsonNode;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Pixel;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.layer.Vector;
import com.rennera.ada.Entity;
import com.rennera.ada.q.Select;
import com.sylerio.plaguemanagement.ApplicationBase;
import com.sylerio.plaguemanagement.RouteMap;
import com.sylerio.plaguemanagement.SyncRun;
import com.sylerio.plaguemanagement.model.entities.Plot;
import com.sylerio.plaguemanagement.model.entities.Route;
import com.sylerio.plaguemanagement.xarxaficat.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.location2.RouteMapController;

@RunWith(RobolectricTestRunner.class)
public class RouteMapToolsTest extends RouteMapTestSupport {

    @Test
    public void createdPointIsStoredForTheSyncWhenConfirmed() {
        RouteMap map = open(new Intent().putExtra("route_id", 500L).putExtra("creation_enabled", true));
        // The button turns on CREATEPOINT, and a tap then opens the plot dialog.
        map.findViewById(R.id.route_map_create_point).performClick();
        assertEquals(RouteMapController.ToolType.CREATEPOINT, map.getFacade().getToolActive());
        touch(map.getMap(), 100, 120);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        ((Spinner) dialog.findViewById(R.id.tool_custom_dialog_text_category_spinner)).setSelection(0);
        // Choosing category 0 loads its varieties after the selection; the wait ends once one is
        // listed.
        waitFor(() -> ((Spinner) dialog.findViewById(R.id.tool_custom_dialog_text_variety_spinner)).getCount() == 1);
        dialog.findViewById(R.id.custom_dialog_positive_button).performClick();
        // The accepted point waits in newPlots until the route is confirmed.
        assertEquals(1, map.newPlots.size());

        // Pressing the tool button again opens the route dialog; confirming saves the point and
        // turns the tool off.
        map.findViewById(R.id.route_map_create_point).performClick();
        map.routeDialog.findViewById(R.id.route_dialog_confirm).performClick();
        assertEquals(RouteMapController.ToolType.NONE, map.getFacade().getToolActive());

        // What the next sync uploads: new plots assigned to their route.
        List<Entity> created = new Select().from(Plot.class).where("modified = 1 AND swofi_id < 0")
                .execute(ApplicationBase.getDataContext().plotSet);
        assertEquals(1, created.size());
        Plot plot = (Plot) created.get(0);
        assertEquals(Long.valueOf(500L), plot.getAssignedTo());
        // Crop 100 comes from the choice made in the dialog.
        assertEquals(Long.valueOf(100L), plot.getCropId());
        Route route = (Route) new Select().from(Route.class).execute(ApplicationBase.getDataContext().routeSet).get(0);
        // Index 2 because the route already held the two synced plots.
        assertEquals(plot.getId(), route.getPlotElementList().get(2).getId());
        assertTrue(route.getPlotOrder().endsWith(" " + plot.getId()));
        // The route is marked modified too, so the sync uploads it.
        assertEquals(Integer.valueOf(1), route.getModified());

        // The next sync uploads it into the route.
        SyncRun.syncAs("ana", "ana-pass", "7001", "Cooperativa del Ebro");
        JsonNode sent = null;
        // The server's copy is matched by name, because its id differs from the local negative
        // one.
        for (JsonNode stored : stub.server.stored("plots")) {
            if (stored.path("name").asText().equals(plot.getName())) {
                sent = stored;
            }
        }
        assertNotNull(sent);
        // The route stored on the server must list the new plot's server id.
        assertTrue(stub.server.stored("routes").get(0).path("plots").toString().contains(sent.path("id").asText()));
        // The device holds the route's plots as the server sends them back, the new one by its server id.
        Map<Long, String> held = new HashMap<>();
        for (Entity stored : new Select().from(Plot.class).execute(ApplicationBase.getDataContext().plotSet)) {
            held.put(((Plot) stored).getId(), ((Plot) stored).getName());
        }
        // Three plots: the two synced ones and the new one, now held under its server id rather
        // than its negative one.
        assertEquals(3, held.size());
        assertEquals(plot.getName(), held.get(sent.path("id").asLong()));
    }

    @Test
    public void movedPointGoesBackWhenTheChangesAreDiscarded() {
        // Plot -5 is new and unsynced, the kind of point the move tool acts on here.
        seedNewPoint(-5L, -0.877, 41.652);
        RouteMap map = open(new Intent().putExtra("route_id", 500L).putExtra("creation_enabled", true));
        Vector layer = (Vector) map.getMap().getLayerByName(map.getFacade().getRouteLayerName());
        Point before = (Point) feature(layer, "-5").getGeometry();
        double x = before.getX();
        map.findViewById(R.id.route_map_move_point).performClick();
        Pixel px = pixelOf(map, "-5");
        // The first tap selects the point; the second touch drags it 40 pixels to the right.
        touch(map.getMap(), px.getX(), px.getY());
        touch(map.getMap(), px.getX(), px.getY(), px.getX() + 20, px.getY(), px.getX() + 40, px.getY());
        // Dragging right increases x, the longitude.
        assertTrue(((Point) feature(layer, "-5").getGeometry()).getX() > x);

        map.findViewById(R.id.route_map_move_point).performClick();
        // Cancelling in the route dialog puts the geometry back and turns the tool off.
        map.routeDialog.findViewById(R.id.route_dialog_cancel).performClick();
        assertEquals(x, ((Point) feature(layer, "-5").getGeometry()).getX(), 1e-9);
        assertEquals(RouteMapController.ToolType.NONE, map.getFacade().getToolActive());
    }

    @Test
    public void erasedPointLeavesTheRoute() {
        seedNewPoint(-5L, -0.877, 41.652);
        RouteMap map = open(new Intent().putExtra("route_id", 500L).putExtra("creation_enabled", true));
        map.findViewById(R.id.route_map_erase_point).performClick();
        Pixel px = pixelOf(map, "-5");
        // The tap picks the point, and confirming the route dialog erases it.
        touch(map.getMap(), px.getX(), px.getY());
        map.routeDialog.findViewById(R.id.route_dialog_confirm).performClick();

        Vector layer = (Vector) map.getMap().getLayerByName(map.getFacade().getRouteLayerName());
        assertNull(feature(layer, "-5"));
        assertTrue(new Select().from(Plot.class).where("swofi_id < 0").execute(ApplicationBase.getDataContext().plotSet).isEmpty());
        Route route = (Route) new Select().from(Route.class).execute(ApplicationBase.getDataContext().routeSet).get(0);
        // Back to the two synced plots.
        assertEquals(2, route.getPlotElementList().size());
    }

    @Test
    public void measuresDistanceAndArea() {
        RouteMap map = open(new Intent().putExtra("route_id", 500L));
        map.findViewById(R.id.route_map_measure_distance).performClick();
        assertEquals("Tap the map to measure a distance.", ShadowToast.getTextOfLatestToast());
        touch(map.getMap(), 60, 60);
        touch(map.getMap(), 160, 60);
        // Pixels converted to degrees: a to b is 100 px across, and b to c is 100 px down.
        double[] a = lonLat(map, 60, 60), b = lonLat(map, 160, 60), c = lonLat(map, 160, 160);
        // Along a parallel, the distance is R × Δlon in radians × cos(latitude); at 41.65°, cos ≈
        // 0.747, so a degree of longitude is about 83 km.
        double distance = EARTH_RADIUS * Math.toRadians(b[0] - a[0]) * Math.cos(Math.toRadians(a[1]));
        // A tolerance of 1% of the expected distance.
        assertEquals(distance, map.getFacade().measureDistanceControl.distance, distance * 0.01);

        map.findViewById(R.id.route_map_measure_area).performClick();
        assertEquals(RouteMapController.ToolType.MEASURE_AREA, map.getFacade().getToolActive());
        touch(map.getMap(), 60, 60);
        touch(map.getMap(), 160, 60);
        touch(map.getMap(), 160, 160);
        // A right triangle whose legs are the tapped distance and the drop between the last two taps.
        double area = distance * EARTH_RADIUS * Math.toRadians(b[1] - c[1]) / 2;
        assertEquals(area, map.getFacade().measureAreaControl.distance, area * 0.01);
    }

    /** Mean earth radius, in metres. */
    public static final double EARTH_RADIUS = 6371008.8;

    /** Longitude and latitude under a pixel of the map, from the extent it shows. */
    public static double[] lonLat(RouteMap map, int x, int y) {
        // Cloned so that reprojecting leaves the map's own extent alone.
        Extent extent = map.getMap().getExtent().clone();
        extent.changeProjection("EPSG:4326");
        // Linear interpolation over the extent. y counts from the top, so latitude falls from
        // maxY; for example, 0.01° over 500 px at x=100 gives minX + 0.002.
        return new double[] {extent.getMinX() + x * extent.getWidth() / map.getMap().getWidth(),
                extent.getMaxY() - y * extent.getHeight() / map.getMap().getHeight()};
    }
}
