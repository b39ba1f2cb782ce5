/*
 * Hosts the route map on one page of a tabbed pager and passes results from screens opened over it
 * back to the map. onCreate builds a RouteTabAdapter that also serves as the ComponentRegistry,
 * binds it to the pager and tab strip, and keeps the pager as the view the map is sized against.
 * The map is reached lazily: getMapFragment asks the registry for the RouteMapFragment on each
 * call, and getMapActivityReference goes on from it to the RouteMap.
 */
package com.sylerio.plaguemanagement.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import app.activitytab.RouteMapFragment;
import app.tabs.ComponentRegistry;
import app.tabs.RouteTabAdapter;
import app.ui.selector.RouteMapLayoutListener;

import com.sylerio.plaguemanagement.RouteMap;
import com.sylerio.plaguemanagement.RouteMapBase;
import com.sylerio.plaguemanagement.widget.SlidingTabLayout;
import com.sylerio.plaguemanagement.xarxaficat.R;

/**
 * Route map screen: a tab strip over a pager whose map page (RouteMapFragment) hosts RouteMap with
 * this activity's extras route_id, plot_id, plot_id_list and creation_enabled. Screens opened from
 * the map return here.
 */
public class RouteMapActivity extends BaseMapLocationActivity {

    public RouteTabAdapter tabAdapter;
    public ComponentRegistry componentRegistry;
    public RouteMapFragment mapFragment;
    public View mapContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.route_map_activity);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        tabAdapter = new RouteTabAdapter(getSupportFragmentManager(), this);
        // The adapter is also the registry that getMapFragment searches.
        componentRegistry = tabAdapter;
        ViewPager pager = (ViewPager) findViewById(R.id.route_map_pager);
        pager.setAdapter(tabAdapter);
        ((SlidingTabLayout) findViewById(R.id.route_map_tabs)).setViewPager(pager);
        mapContainer = pager;
        // Runs last because updateMapView needs mapContainer to be set already.
        updateMapView();
    }

    public RouteMapFragment getMapFragment() {
        // Looked up anew on each call, so a page the pager creates after onCreate is still found;
        // the field is overwritten with whatever the registry returns.
        mapFragment = (RouteMapFragment) componentRegistry.findFragment(RouteMapFragment.class);
        return mapFragment;
    }

    public RouteMap getMapActivityReference() {
        // getMapFragment runs first so that mapFragment is current when it is read here.
        return getMapFragment() != null ? mapFragment.getMapActivityReference() : null;
    }

    /** Sizes the hosted map to the pager at its next layout. */
    public void updateMapView() {
        mapContainer.getViewTreeObserver().addOnGlobalLayoutListener(new RouteMapLayoutListener(this, mapContainer));
    }

    public void setTitleText(String title) {
        setTitle(title);
    }

    public void onMapReady() {
        // Adds another layout listener so the now-ready map is sized to the pager.
        updateMapView();
    }

    @Override
    public Dialog onCreateDialog(int id) {
        // The same unable-to-locate alert is built whatever the dialog id.
        return new AlertDialog.Builder(this).setTitle(R.string.alert_dialog_title_unable_locate)
                .setMessage(R.string.route_map_unable_locate).setPositiveButton(android.R.string.ok, null).create();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        RouteMap map = getMapActivityReference();
        // Results are dropped while the map page or its facade is not available.
        if (map == null || map.getFacade() == null) {
            return;
        }
        // The chosen filter name and values are copied onto the map, its filters are rebuilt, and
        // the map is redrawn for its plotId without the second option.
        if (requestCode == 2 && resultCode == RESULT_OK && data != null) {
            map.selectedFilter = data.getStringExtra("filter_selected");
            map.selectedValues = data.getStringArrayListExtra("filter_selected_values");
            map.refreshFilters();
            map.getFacade().refreshMap(map.plotId, false);
        } else if (requestCode == RouteMapBase.RouteMapAction.MEASURE.ordinal()) {
            // For the MEASURE action's request code the map reloads its data whatever the result
            // code.
            new RouteMapBase.InitialLoadTask(map).execute();
        }
    }
}
