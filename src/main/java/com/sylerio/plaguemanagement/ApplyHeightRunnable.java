/*
 * Sets the map view's height and then fits the map to its bounding box. For the NORMAL base layer
 * the fit is deferred to a global layout listener; for any other layer it happens at once.
 */
package com.sylerio.plaguemanagement;

import android.view.ViewTreeObserver;

import app.location2.RouteMapController;

/**
 * Asigna la altura al mapa.
 */
public class ApplyHeightRunnable implements Runnable {
 public final int height;
 public final int offset;
 public final RouteMapBase routeMap;

 public ApplyHeightRunnable(RouteMapBase routeMap, int height, int offset) {
  this.routeMap = routeMap;
  this.height = height;
  this.offset = offset;
 }

 @Override
 public void run() {
  if (RouteMapBase.getMap(routeMap) != null) {
   routeMap.mapView.getLayoutParams().height = height;
   routeMap.mapView.requestLayout();
   if (routeMap.baseLayerType == RouteMapController.BaseLayerType.NORMAL) {
    ViewTreeObserver vto = routeMap.mapView.getViewTreeObserver();
    // The fit has to wait until the requested layout has run. The listener then fits using the new
    // height and removes itself.
    vto.addOnGlobalLayoutListener(new LayoutListener(this, vto));
   } else {
    routeMap.zoomToBoundingBox(offset, height);
   }
  }
 }
}
