/*
 * Drives the route map as a user would, opened on route 500 of the synced data. The tests cover
 * drawing the route and its plots, centring on one plot, and filtering by crop through
 * MapFilterActivity. They also cover choosing an information layer, loading parcel descriptions,
 * and a plot's map tip with its measure and copy buttons. Activity results travel the real path:
 * the filter activity is built from the intent the map started, and its result is handed back with
 * receiveResult.
 */
package com.sylerio.plaguemanagement.routemap;

import com.sylerio.plaguemanagement.RouteMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Pixel;
import com.android.gsl_map_lib.layer.Vector;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import com.sylerio.plaguemanagement.activity.MapFilterActivity;
import com.sylerio.plaguemanagement.xarxaficat.R;

@RunWith(RobolectricTestRunner.class)
public class RouteMapTest extends RouteMapTestSupport {

    @Test
    public void openRouteDrawsItsPlotsAndLine() {
        // The route line's feature id is "route_" followed by the route id, while plot features
        // use the plot id alone.
        RouteMap map = open(new Intent().putExtra("route_id", 500L).putExtra("creation_enabled", true));
        Vector layer = (Vector) map.getMap().getLayerByName(map.getFacade().getRouteLayerName());
        assertNotNull(feature(layer, "route_500"));
        assertNotNull(feature(layer, "1000"));
        assertNotNull(feature(layer, "1001"));
        // For a whole route the title is generic; compare openPlotCentresOnIt, where plot_id gives
        // a title with the plot name.
        assertEquals("Route map", host.getTitle().toString());
    }

    @Test
    public void openPlotCentresOnIt() {
        // With plot_id given, the map centres on that plot and titles itself with its name.
        RouteMap map = open(new Intent().putExtra("route_id", 500L).putExtra("plot_id", 1001L));
        // Cloned and reprojected, so the centre compares in degrees and the map's own centre is
        // left alone.
        Coordinates center = map.getMap().getCenter().clone();
        center.changeProjection("EPSG:4326");
        // A tolerance of 1e-4 degrees is roughly ten metres.
        assertEquals(-0.874, center.getX(), 1e-4);
        assertEquals(41.654, center.getY(), 1e-4);
        assertEquals("Control point Huerta Norte", host.getTitle().toString());
    }

    @Test
    public void filterShowsTheChosenCropsUntilCleared() {
        RouteMap map = open(new Intent().putExtra("route_id", 500L));
        map.findViewById(R.id.route_map_filter).performClick();
        // The filter starts for a result, and receiveResult later routes the answer back through
        // this request's intent.
        ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(2, request.requestCode);

        // Built from the very intent the map started, so the filter sees the map's extras.
        MapFilterActivity filter = Robolectric.buildActivity(MapFilterActivity.class, request.intent).setup().get();
        ((Spinner) filter.findViewById(R.id.filter_options)).setSelection(2);
        // Option 2 of the spinner lists the crops, and its values load after the selection; the
        // wait ends once both rows exist.
        waitFor(() -> ((ListView) filter.findViewById(R.id.filter_values_list)).getChildCount() == 2);
        ((ListView) filter.findViewById(R.id.filter_values_list)).getChildAt(0).performClick();
        // Apply sets the filter's result, which receiveResult then delivers to the map.
        filter.findViewById(R.id.button_apply_filter).performClick();
        shadowOf(host).receiveResult(request.intent, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        // Idles once so the map redraws with the chosen filter.
        waitFor(() -> true);

        Vector layer = (Vector) map.getMap().getLayerByName(map.getFacade().getRouteLayerName());
        // Plot 1000 has the ticked crop, so it stays with its parcel feature "1000_plot_0", while
        // plot 1001 is hidden.
        assertNotNull(feature(layer, "1000"));
        assertNotNull(feature(layer, "1000_plot_0"));
        assertNull(feature(layer, "1001"));
        // The clear button shows only while a filter is in force.
        assertEquals(View.VISIBLE, map.clearButton.getVisibility());

        map.clearButton.performClick();
        waitFor(() -> true);
        // Clearing brings back plot 1001 and both parcel features.
        assertNotNull(feature(layer, "1001"));
        assertNotNull(feature(layer, "1000_plot_0"));
        assertNotNull(feature(layer, "1001_plot_0"));
        assertEquals(View.GONE, map.clearButton.getVisibility());
    }

    @Test
    public void reopenedFilterKeepsApplyWhileOneStoredCropStaysChecked() {
        // Both crops are ticked first, so the stored filter holds two; after reopening, unticking
        // one leaves a single stored crop checked.
        RouteMap map = open(new Intent().putExtra("route_id", 500L));
        map.findViewById(R.id.route_map_filter).performClick();
        ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        MapFilterActivity filter = Robolectric.buildActivity(MapFilterActivity.class, request.intent).setup().get();
        ((Spinner) filter.findViewById(R.id.filter_options)).setSelection(2);
        waitFor(() -> ((ListView) filter.findViewById(R.id.filter_values_list)).getChildCount() == 2);
        ((ListView) filter.findViewById(R.id.filter_values_list)).getChildAt(0).performClick();
        ((ListView) filter.findViewById(R.id.filter_values_list)).getChildAt(1).performClick();
        filter.findViewById(R.id.button_apply_filter).performClick();
        shadowOf(host).receiveResult(request.intent, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        waitFor(() -> true);

        map.findViewById(R.id.route_map_filter).performClick();
        ShadowActivity.IntentForResult again = shadowOf(host).getNextStartedActivityForResult();
        MapFilterActivity reopened = Robolectric.buildActivity(MapFilterActivity.class, again.intent).setup().get();
        // The option is not chosen again: the reopened filter restores the stored option and its
        // values.
        waitFor(() -> ((ListView) reopened.findViewById(R.id.filter_values_list)).getChildCount() == 2);
        ((ListView) reopened.findViewById(R.id.filter_values_list)).getChildAt(0).performClick();
        // Apply stays enabled because one stored crop is still checked.
        assertTrue(reopened.findViewById(R.id.button_apply_filter).isEnabled());
        reopened.findViewById(R.id.button_apply_filter).performClick();
        shadowOf(host).receiveResult(again.intent, shadowOf(reopened).getResultCode(), shadowOf(reopened).getResultIntent());
        waitFor(() -> true);

        Vector layer = (Vector) map.getMap().getLayerByName(map.getFacade().getRouteLayerName());
        // Only the crop of plot 1001 is left ticked, so plot 1000 is filtered out.
        assertNull(feature(layer, "1000"));
        assertNotNull(feature(layer, "1001"));
    }

    @Test
    public void layerChoiceShowsOneInformationLayer() {
        // Row 1 shows the enclosures layer and row 0 the plots layer, as the asserts read them.
        RouteMap map = open(new Intent().putExtra("route_id", 500L));
        chooseLayer(map, 1);
        assertTrue(map.getFacade().enclosuresLayer.getVisibility());
        // After row 1, choosing row 0 hides the enclosures, so only one information layer is
        // visible at a time.
        chooseLayer(map, 0);
        assertTrue(map.getFacade().plotsLayer.getVisibility());
        assertFalse(map.getFacade().enclosuresLayer.getVisibility());
    }

    @Test
    public void plotInformationDrawsTheParcelsWithTheirDescriptions() {
        RouteMap map = open(new Intent().putExtra("route_id", 500L));
        chooseLayer(map, 0);
        Vector parcels = map.getFacade().plotsLayer;
        // Parcel features arrive after the layer is chosen, so the test waits for at least one.
        waitFor(() -> parcels.getNumFeatures() > 0);
        List<Object> descriptions = new ArrayList<>();
        for (int i = 0; i < parcels.getNumFeatures(); i++) {
            descriptions.add(parcels.getFeature(i).getAttributeValue("description"));
        }
        // The list's toString is the failure message, so a failure shows every description found.
        assertTrue(descriptions.toString(), descriptions.contains("50-297-0-0-12-34"));
    }

    /** Ticks the row of the layers dialog and closes it. */
    public void chooseLayer(RouteMap map, int row) {
        // The layers button opens a MaterialDialog that the map keeps in activeDialog; its custom
        // view has one child per layer row.
        map.findViewById(R.id.route_map_layers).performClick();
        MaterialDialog dialog = map.activeDialog;
        ((ViewGroup) dialog.getCustomView()).getChildAt(row).performClick();
        // The positive button applies the choice, and waitFor(() -> true) idles once so the layers
        // update.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> true);
    }

    @Test
    public void mapTipOfAPlotOpensItsMeasuresAndCopiesItsDescription() {
        RouteMap map = open(new Intent().putExtra("route_id", 500L));
        // A tap at the feature's screen pixel opens its map tip.
        Pixel px = pixelOf(map, "1001");
        touch(map.getMap(), px.getX(), px.getY());
        Vector layer = (Vector) map.getMap().getLayerByName(map.getFacade().getRouteLayerName());
        View tip = feature(layer, "1001").getMapTipContent();
        assertEquals("Huerta Norte", ((TextView) tip.findViewById(R.id.maptip_title)).getText().toString());
        // Plot tips show the measure row.
        assertEquals(View.VISIBLE, tip.findViewById(R.id.maptip_measure).getVisibility());

        tip.findViewById(R.id.maptip_button).performClick();
        // The measure button starts MeasureSelector for a result, with the plot id as a string
        // extra.
        ShadowActivity.IntentForResult measure = shadowOf(host).getNextStartedActivityForResult();
        assertEquals("com.sylerio.plaguemanagement.MeasureSelector", measure.intent.getComponent().getClassName());
        assertEquals("1001", measure.intent.getStringExtra("plotID"));

        // The copy button puts the plot's description on the system clipboard, read back below.
        tip.findViewById(R.id.copy_btn).performClick();
        ClipboardManager clipboard = (ClipboardManager) map.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Melocotonero Miraflores", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
