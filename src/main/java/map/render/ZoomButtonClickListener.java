/*
 * Click listener that calls mapView.c_4.b() on every click, whichever view was clicked.
 */
package map.render;

import android.view.View;

import com.solviren.android.maps.MapView;

public class ZoomButtonClickListener implements View.OnClickListener {
	public final MapView mapView;

	public ZoomButtonClickListener(MapView mapView) {
		this.mapView = mapView;
	}

	@Override
	public void onClick(View v) {
		mapView.c_4.b();
	}

}
