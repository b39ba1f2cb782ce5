/*
 * On construction, registers a listener for the map's "preloadtiles" event that works out a target
 * extent and asks each visible WMS or WMSC layer to set up its preload tile matrix for that
 * extent. run is empty, so the work happens inside the listener, on whatever thread triggers the
 * event.
 */
package com.android.gsl_map_lib;

import app.util.StringUtils;

import com.android.gsl_map_lib.layer.WMS;
import com.android.gsl_map_lib.layer.WMSC;

import java.util.ArrayList;

public class PreloadRequestThread extends Thread {
	public Map _map;
	public ActionListener listener;

	public PreloadRequestThread(Map map) {
		this._map = null;
		this.listener = null;
		this._map = map;

		this.listener = new ActionListener() {

			@Override
			public boolean actionPerformed(final Event evt) {
				if (evt.getType().compareTo("preloadtiles") == 0) {
					// The payload must be a list holding x, y and zoom as Integers, in that order;
					// other types fail the casts.
					ArrayList params = (ArrayList) evt.getObject();
					int x = (Integer) params.get(0);
					int y = (Integer) params.get(1);
					Integer zoom = (Integer) params.get(2);
					Coordinates topLeft = _map.getCoordFromPixel(
							new Pixel(x, y), false);
					Coordinates bottomRight = _map.getCoordFromPixel(
							new Pixel(x, y), _map.calculateBounds(_map
									.getResolutions().get(zoom.intValue()).doubleValue()));
					Coordinates center = _map.getCenter();
					// The map centre is shifted back by the difference between the two coordinates
					// computed for the same pixel, and the extent around the new centre at the
					// given zoom is preloaded.
					center.setX(center.getX()
							- (bottomRight.getX() - topLeft.getX()));
					center.setY(center.getY()
							- (bottomRight.getY() - topLeft.getY()));
					Extent ext = _map.calculateExtent(center, zoom.intValue());

					preloadMapLayers(ext, zoom);
				}
				return false;
			}
		};

		_map.getEvents().register(listener, "preloadtiles");
	}

	private void preloadMapLayers(Extent ext, Integer zoom) {
		int i, numLayers;
		if (_map != null && ext != null && zoom != null) {
			numLayers = _map.getNumLayers();
			for (i = 0; i < numLayers; ++i) {
				// Each layer is tried on its own, so one failing layer is logged and the rest are
				// still preloaded.
				try {
					if (_map.getLayers().get(i).getVisibility()) {
						if (_map.getLayers().get(i).getType().compareTo("WMS") == 0) {
							((WMS) _map.getLayers().get(i)).initPreloadTileMatrix(
									ext, zoom);
						} else if (_map.getLayers().get(i).getType().compareTo("WMSC") == 0) {
							((WMSC) _map.getLayers().get(i)).initPreloadTileMatrix(
									ext, zoom);
						}
					}
				} catch (Exception e) {
					StringUtils
							.logException(e,
									StringUtils.newBuilder("Exception (preloadMapLayers): "),
									"[PreloadRequestThread]");
				}
			}
		}
	}

	@Override
	public void run() {
	}

}
