package com.sylerio.plaguemanagement.routemap;

import com.sylerio.plaguemanagement.ApplicationBase;
import com.sylerio.plaguemanagement.RouteMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.android.gsl_map_lib.layer.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RouteMapTest extends RouteMapTestSupport {

    @Test
    public void openRouteDrawsItsPlotsAndLine() {
        RouteMap map = open(new Intent().putExtra("route_id", 500L).putExtra("creation_enabled", true));
        Vector layer = (Vector) map.getMap().getLayerByName(map.getFacade().getRouteLayerName());
        assertNotNull(feature(layer, "route_500"));
        assertNotNull(feature(layer, "1000"));
        assertNotNull(feature(layer, "1001"));
        assertEquals("Route map", host.getTitle().toString());
    }
}
