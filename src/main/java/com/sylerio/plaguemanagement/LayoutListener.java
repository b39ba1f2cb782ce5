/*
 * Runs after the map view's next layout pass and fits the map to its bounding box, using the
 * offset and height stored in the runnable. It then unregisters itself, so later layouts do not
 * refit the map.
 */
package com.sylerio.plaguemanagement;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.ViewTreeObserver;

/**
 * Ajusta la vista del mapa cuando se ha aplicado el layout y elimina el listener.
 */
public class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
 public final ViewTreeObserver observer;
 public final ApplyHeightRunnable runnable;

 public LayoutListener(ApplyHeightRunnable runnable, ViewTreeObserver observer) {
  this.runnable = runnable;
  this.observer = observer;
 }

 @SuppressLint("NewApi")
 @Override
 public void onGlobalLayout() {
  runnable.routeMap.zoomToBoundingBox(runnable.offset, runnable.height);

  // The removal method got its current name at API level 16, so older devices need the deprecated
  // name.
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
   observer.removeOnGlobalLayoutListener(this);
  else
   observer.removeGlobalOnLayoutListener(this);
 }
}
