/*
 * Forwards ZoomButtonsController callbacks to the map view: zoom-in calls mapView.c_4.a(),
 * zoom-out calls mapView.c_4.b(), and visibility changes are ignored.
 */
package map.render;

import android.widget.ZoomButtonsController;

import com.solviren.android.maps.MapView;

public class ZoomControllerListener implements ZoomButtonsController.OnZoomListener {
	@Override
	public void onVisibilityChanged(boolean visible) {
		return;
	}

	public final MapView mapView;

	public ZoomControllerListener(MapView mapView) {
		this.mapView = mapView;
	}

	@Override
	public void onZoom(boolean zoomIn) {
		if (zoomIn) {
			mapView.c_4.a();
		} else {
			mapView.c_4.b();
		}
	}

}
