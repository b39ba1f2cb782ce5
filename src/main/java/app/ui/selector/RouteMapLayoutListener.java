/*
 * Once a layout pass finds both the route map fragment and the map container, this passes the
 * container's width and height to the RouteMap activity hosted in the fragment's
 * LocalActivityManager. It then unregisters itself from targetView's tree observer so it runs
 * once. If either the fragment or the container is missing, it stays registered and tries again on
 * the next layout pass.
 */
package app.ui.selector;

import android.annotation.SuppressLint;
import android.app.LocalActivityManager;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

import app.activitytab.RouteMapFragment;

import com.sylerio.plaguemanagement.RouteMap;
import com.sylerio.plaguemanagement.activity.RouteMapActivity;

public class RouteMapLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
	public final RouteMapActivity activity;
	public final View targetView;

	public RouteMapLayoutListener(RouteMapActivity activity, View targetView) {
		this.activity = activity;
		this.targetView = targetView;
	}

	@SuppressLint("NewApi")
	@Override
	public void onGlobalLayout() {
		RouteMapFragment fragment = (RouteMapFragment) activity.componentRegistry.findFragment(RouteMapFragment.class);
		if (fragment != null && activity.mapContainer != null) {
			int width = activity.mapContainer.getWidth();
			int height = activity.mapContainer.getHeight();
			
			LocalActivityManager localActivityManager = fragment.localActivityManager;
			if (localActivityManager != null) {
				// This local shadows the activity field. When no current activity exists, the
				// resize is skipped but the listener is still removed below.
				RouteMap activity = (RouteMap) localActivityManager.getCurrentActivity();
				if (activity != null) activity.resizeMap(width, height);
			}

			// removeOnGlobalLayoutListener is only available from API 16
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
	        	// targetView must be the view whose observer this listener was added to, or the
	        	// removal has no effect and the listener keeps firing.
	        	targetView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
	        }
	        else {
	        	targetView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
	        }
		}
	}
}
