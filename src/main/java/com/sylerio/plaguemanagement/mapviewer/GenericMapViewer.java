/*
 * Builds and hosts a tiled map inside an activity. Once the container view has been laid out,
 * onContentChanged triggers startMapLoad, which runs loadMap on a MapLoaderTask worker so the wms
 * and map properties assets are read off the UI thread. loadMap turns each numbered server entry
 * into a WMS, tile-cached WMSC or static Image layer, applies the maximum and initial extents,
 * picks gesture or drag panning, optionally adds zoom buttons and a loading control, calls the
 * onMapReady hook and attaches the map view via runOnUiThread. onPostExecute then resizes the map
 * and clears its loading flag. loadLock and mapLoading stop a second load from starting while one
 * is pending, and lifecycle calls are forwarded to the Google layer's map object until destroyMap
 * releases everything.
 */
package com.sylerio.plaguemanagement.mapviewer;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.location2.RouteMapController;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.TileSet;
import com.android.gsl_map_lib.control.DragPan;
import com.android.gsl_map_lib.control.GestureControl;
import com.android.gsl_map_lib.control.LoadingMap;
import com.android.gsl_map_lib.control.ZoomIn;
import com.android.gsl_map_lib.control.ZoomOut;
import com.android.gsl_map_lib.layer.Google;
import com.android.gsl_map_lib.layer.Image;
import com.android.gsl_map_lib.layer.WMS;
import com.android.gsl_map_lib.layer.WMSC;
import com.android.gsl_map_lib.tool.Button;
import com.sylerio.android.location.LocatorMapActivity;
import com.sylerio.plaguemanagement.RouteMapBase;
import com.sylerio.plaguemanagement.xarxaficat.R;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public abstract class GenericMapViewer extends LocatorMapActivity {

	/**
	 * Size last requested through startMapLoad; destroyMap resets both fields to null.
	 */
	public Integer pendingWidth;
	public Integer pendingHeight;
	/**
	 * Set by destroyMap so that a later onContentChanged does not register a new layout listener
	 * and restart loading.
	 */
	public boolean destroyed = false;

	public ViewGroup mapContainer;
	public Map map = null;
	/**
	 * Boxed flag set to true by startMapLoad and loadMap; onContentChanged only looks up the
	 * container again while it is false or the map is null.
	 */
	public Boolean mapLoading = false;
	/**
	 * Views that addZoomButtons registers to be raised above map content whenever an overlay is
	 * added or the view changes.
	 */
	public ArrayList<View> overlayViews = new ArrayList<View>();
    /**
     * True only when loadMap installed a GestureControl; when false, addZoomButtons is called so
     * the user still has a way to zoom.
     */
    public boolean usingGestures = false;
	/**
	 * Lets startMapLoad start a new load even when a Google layer already exists.
	 */
	public boolean forceReload = false;

    /**
     * Its monitor serialises startMapLoad, and its loading flag stops a second MapLoaderTask from
     * being started.
     */
    public final LoadState loadLock = new LoadState();
	public static class LoadState {
		public boolean loading = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The zoom level count comes from a resource, and the map starts at size 0x0 until loadMap
		// passes the real container size.
		int numZoomLevels = getResources().getInteger(R.integer.config_numZoomLevels);
		this.map = new Map(this, 0, 0, numZoomLevels) {

			/**
			 * Obtiene el zoom mas cercano a la resolucion especificada
			 * 
			 * @param resolution
			 * @return zoom
			 */
			@Override
			public int getNearestZoomForResolution(Double resolution) {
				// Assumes resolutions are ordered from coarsest (largest) to finest. Any value not
				// greater than the first is bracketed between neighbours i-1 and i, and the
				// definition type decides the pick. Example with [100, 50, 25] and 40: 40 lies in
				// [25, 50], neither bound matches exactly, and the nearest rule compares 50-40=10
				// with 40-25=15, so it returns index 1. A value above 100 keeps index 0.
				List<Double> resolutions = getResolutions();
				int res = 0;
				if (!(resolution > resolutions.get(0))) {
					// -1 marks "no bracket found". This happens when the value is finer than the
					// last resolution (for example 10 with the list above), and the code then
					// clamps to the last index.
					res = -1;
					int numResolutions = resolutions.size();
					for (int i = 1; i < numResolutions; i++) {
						if (resolution >= resolutions.get(i) && resolution <= resolutions.get(i - 1)) {
							// An exact match on either bound returns that index directly, whatever
							// the definition type.
							if (resolution.equals(resolutions.get(i))) {
								res = i;
								break;
							} else if (resolution.equals(resolutions.get(i - 1))) {
								res = i - 1;
								break;
							}

							if (getNearestZoomDefinition().equals(NearestZoomDefinitionType.ALWAYS_POSTERIOR)) {
								res = i;
							} else if (getNearestZoomDefinition().equals(NearestZoomDefinitionType.ALWAYS_PRIOR)) {
								res = i - 1;
							} else {
								// Default rule: the nearer neighbour wins, and a tie (equal
								// distances) picks the finer index i.
								Double res1 = resolutions.get(i - 1) - resolution;
								Double res2 = resolution - resolutions.get(i);
								if (res1 < res2) {
									res = i - 1;
								} else {
									res = i;
								}
							}
							break;
						}
					}

					if (res == -1) {
						res = resolutions.size() - 1;
					}
				}
				// Ajuste del zoom segun el tipo de capa base
				RouteMapBase routeMap = (RouteMapBase) GenericMapViewer.this;
				List<Double> baseResolutions = routeMap.getMap().getResolutions();
				// For values finer than the first resolution of getMap's list, the index moves one
				// step, clamped at both ends. It moves coarser when the base layer type is not
				// NORMAL and finer when it is NORMAL. Continuing the example, index 1 becomes 0
				// for a non-NORMAL base and 2 for NORMAL.
				if (resolution < baseResolutions.get(0)) {
					if (routeMap.baseLayerType != RouteMapController.BaseLayerType.NORMAL) {
						if (res - 1 >= 0) {
							res = res - 1;
						}
					} else {
						if (res + 1 < baseResolutions.size()) {
							res = res + 1;
						}
					}
				}
				return res;
			}
		};
		// The Google view is created up front but kept invisible, so it takes no visible space
		// until something shows it.
		this.map.addGoogleView();
		this.map.getGoogleView().setVisibility(View.INVISIBLE);
	}

    public void restoreBaseState() {
        if (locator != null) {
            // Points the locator's filter back to its own listener, then calls locate(false). It
            // runs after each background load finishes (see onPostExecute).
            locator.locationFilter = locator.locationListener;
            locator.locate(false);
        }
    }
	
	/**
	 * Entry point for MapLoaderTask.doInBackground, so loadMap runs on the worker thread when
	 * reached this way.
	 */
	static public void initMap(final GenericMapViewer activityMain, int width, int height) {
		activityMain.loadMap(width, height);
	}
	
    /**
     * Resolves the key from a string resource and parses it as a float from the map properties; it
     * returns null when the value is missing or malformed.
     */
    public final Float getFloatProperty(Properties properties, int propertyNameNumber) {
    	String key = getString(propertyNameNumber);
		return parseFloatProperty(properties, key, "map");
    }

	/**
	 * A missing key makes value null, so trim() throws. That exception, like a
	 * NumberFormatException, is caught, logged with the file name and key, and turned into a null
	 * result, so callers must check for null instead of catching.
	 */
	public final Float parseFloatProperty(Properties properties, String key, String fname) {
		String value = "";
		try {
			value = properties.getProperty(key);
			return Float.parseFloat(value.trim());
		} catch (Exception e) {
			Log.e(getClass().getName(), fname + ".properties - Error parsing " + key + ": " + value, e);
		}
		return null;
	}
	/**
	 * Builds a key from the resource name plus optional indexes: server 0 and tileset 1 give
	 * name_0_1, and a null index leaves out its suffix. The value is parsed as a float and
	 * truncated, so "256.7" yields 256. A missing or bad value gives null.
	 */
	public final Integer getIndexedIntProperty (Properties properties, int propertyNameNumber, Integer indexMapServer, Integer indexResolution) {
        Float f = parseFloatProperty(properties, 
        		getString(propertyNameNumber) + (indexMapServer != null ? "_" + indexMapServer : "") + (indexResolution != null ? "_" + indexResolution : ""),
        		"wms");
        if (f != null)
        	return f.intValue();
        return null;
	}

	public final void loadMap(int width, int height) {
		// Marks the load as in progress before any work, so onContentChanged and startMapLoad see
		// it even if this method was called directly.
		this.mapLoading = true;
		// The library call takes height first and width second.
		map.setCandidateSize(height, width);
		// loadMap normally runs on the loader worker thread, so changes to the view tree are
		// posted to the UI thread. The height is therefore applied later, not synchronously.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mapContainer.getLayoutParams().height = height;
			}
		});
		AssetManager assetManager = getAssets();
		Properties wmsProperties = new Properties();
		String inputType = null;
		try {
			wmsProperties.load(assetManager.open(getString(R.string.constant_wmsclient_wmsPropertiesPath)));
			// An empty file skips layer creation entirely, and the map is built without layers.
			if (wmsProperties.keySet().size() > 0) {
				String propName;
				ArrayList<Layer> layers = new ArrayList<Layer>();
				int i = 0;
				// Servers are numbered from 0 with a _i suffix. The loop stops at the first index
				// that has no name and is not an image service, so a gap in the numbering hides
				// every later server.
				while (true) {// Servidores
					// Parametros de Servidor
					propName = getString(R.string.constant_wmsclient_propertyName_mapServerServiceType) + "_" + i;
					inputType = wmsProperties.getProperty(propName);
					// Image services need no server name, so a null name only ends the loop for
					// the other service types.
					boolean imageService = getString(R.string.constant_wmsclient_serviceType_Image).equals(inputType);
					String name = wmsProperties.getProperty(getString(R.string.constant_wmsclient_propertyName_mapServerName) + "_" + i);
					if (name == null && !imageService) {
						if (i == 0)
							Log.e(getClass().getName(), "wms.properties - No map servers found");
						break;
					}
					String title = wmsProperties.getProperty(getString(R.string.constant_wmsclient_propertyName_mapServerTitle) + "_" + i);
					String version = wmsProperties.getProperty(getString(R.string.constant_wmsclient_propertyName_mapServerVersion) + "_" + i);

					String layerStyles = "";
					String layerNames = "";
					if (!imageService) {
						int j = 0;
						// Layers of server i use keys with an _i_j suffix, read until the first
						// missing layer name. A pair is kept only when both name and style are
						// non-empty. Example: ("a","s1"), ("b",""), ("c","s3") give names "a,c"
						// and styles "s1,s3", which keeps the two lists aligned.
						while (true) {// Capas del servidor
							propName = getString(R.string.constant_wmsclient_propertyName_layerName) + "_" + i + "_" + j;
							String layerNamePath = wmsProperties.getProperty(propName);
							String layerStylePath = wmsProperties
									.getProperty(getString(R.string.constant_wmsclient_propertyName_layerStyleName) + "_" + i + "_" + j);
							if (layerNamePath == null) {
								if (j == 0)
									Log.e(getClass().getName(), "wms.properties - Map Server " + i + " - No layers found");
								break;
							}
							if (layerNamePath.length() > 0 && layerStylePath != null && layerStylePath.length() > 0) {
								layerNames += ((layerNames.length() > 0) ? "," : "") + layerNamePath;
								layerStyles += ((layerStyles.length() > 0) ? "," : "") + layerStylePath;
							}
							j++;
						}
					}

					// Creación del servidor de mapas
					WMS wms;
                    Layer layer;
					if (getString(R.string.constant_wmsclient_serviceType_WMSC).equals(inputType)) {

						// Integer.valueOf throws NumberFormatException when the tile access type
						// is missing or not numeric. Only IOException is caught in this method, so
						// that exception leaves loadMap.
						int tileAccessType = Integer.valueOf(wmsProperties.getProperty(getString(R.string.constant_wmsclient_tileAccessType) + "_" + i)).intValue();
						WMSC wmsc = new WMSC(title, name, false, tileAccessType);
                        wms = wmsc;
						wmsc.setPath(wmsProperties.getProperty(getString(R.string.constant_wmsclient_tileLocalCachePath) + "_" + i));
						// The default tile bitmap is decoded once per WMSC server.
						wmsc.setDefaultTileImage(BitmapFactory.decodeResource(getResources(), R.drawable.default_tile));

						// Recogida de parametros de MapServer (lista de
						// TileSets)
						int k = 0;
						// Tilesets of server i are read as _i_k until the first missing minX. Any
						// later missing or invalid field also ends the loop, keeping the tilesets
						// added before it.
						while (true) {// Tilesets
                            String propMinX = getString(R.string.constant_wmsclient_propertyName_tileSetMinX) + "_" + i + "_" + k;
                            if (wmsProperties.getProperty(propMinX) == null) {
                                if (k == 0)
                                    Log.e(getClass().getName(), "wms.properties - No tiles found");
                                break;
                            }

							Float minX = getIndexedFloatProperty(wmsProperties, R.string.constant_wmsclient_propertyName_tileSetMinX, i, k);
							Float minY = getIndexedFloatProperty(wmsProperties, R.string.constant_wmsclient_propertyName_tileSetMinY, i, k);
							Float maxX = getIndexedFloatProperty(wmsProperties, R.string.constant_wmsclient_propertyName_tileSetMaxX, i, k);
							Float maxY = getIndexedFloatProperty(wmsProperties, R.string.constant_wmsclient_propertyName_tileSetMaxY, i, k);
							String srs = wmsProperties.getProperty(getString(R.string.constant_wmsclient_propertyName_tileSetSRS) + "_" + i + "_" + k);
							if (srs == null || minX == null || minY == null || maxX == null || maxY == null) {
								break;
							}
							String resolutionsStr = wmsProperties.getProperty(getString(R.string.constant_wmsclient_propertyName_tileSetResolutions) + "_" + i + "_" + k);
							if (resolutionsStr == null || resolutionsStr.trim().length() <= 0) {
								Log.e(getClass().getName(), "wms.properties - Map Server " + i + " - TileSet " + k + " - No resolutions found");
								break;
							}
							// The value is split on single spaces, so "100 50 25" gives [100.0,
							// 50.0, 25.0]. A doubled space produces an empty token that fails to
							// parse; the failure is logged with index j and ends the tileset loop.
							String[] resolutionsIn = resolutionsStr.split(" ");
							ArrayList<Double> resolutions = new ArrayList<Double>();
                            int j = 0;
							try {
								for (; j < resolutionsIn.length; j++)
									resolutions.add(Double.valueOf(resolutionsIn[j]));
							} catch (NumberFormatException e) {
								Log.e(getClass().getName(), "wms.properties - Map Server " + i + " - Tileset " + k + " - Error parsing resolution " + j + ": " + resolutionsIn[j], e);
								break;
							}

							Integer tileWidth = getIndexedIntProperty(wmsProperties, R.string.constant_wmsclient_propertyName_tileSetTileWidth, i, k);
							Integer tileHeight = getIndexedIntProperty(wmsProperties, R.string.constant_wmsclient_propertyName_tileSetTileHeight, i, k);
							if (tileWidth == null || tileHeight == null) {
								break;
							}
							String format = wmsProperties.getProperty(getString(R.string.constant_wmsclient_propertyName_tileSetFormat) + "_" + i + "_" + k);
							if (format == null || format.trim().length() == 0) {
								Log.e(getClass().getName(), "wms.properties - Map Server " + i + " - TileSet " + k + " - No tileSet format found");
								break;
							}

							Extent tileSetExtent = new Extent(minX, minY, maxX, maxY, srs);
							wmsc.addTileSet(new TileSet(srs, tileSetExtent, resolutions, format, tileWidth, tileHeight));
							// The projection is registered and selected once for each accepted
							// tileset, so the SRS of the last accepted tileset is the one passed
							// last.
							map.addProjection(srs);
							map.setProjectionFromList(srs);
							k++;
						} // Fin bucle TileSets (WMSC)
                        // A WMSC continues through the wms branch below (wms was assigned the WMSC
                        // instance), so no separate layer is set.
                        layer = null;
                    } else if (imageService) {
                        Integer imageResource = null;
                        Float extentMinX = null;
                        Float extentMinY = null;
                        Float extentMaxX = null;
                        Float extentMaxY = null;
                        String projection = null;

                        Integer imageWidth = null;
                        Integer imageHeight = null;
                        // An image service needs a title. Without one, the error is logged and the
                        // break ends the whole server loop, not just this entry.
                        if (title != null) {
                            // Obtención del servicio de imagen
                            // Id del recurso
                            if (getString(R.string.constant_wmsclient_propertyName_imageResource) != null &&
                            		wmsProperties.getProperty(getString(R.string.constant_wmsclient_propertyName_imageResource) + "_" + i) != null) {
                                // getIdentifier looks the value up as a drawable name in this
                                // package and returns 0 when no such drawable exists.
                                imageResource = Integer.valueOf(getResources().getIdentifier(
                                        wmsProperties.getProperty(getString(R.string.constant_wmsclient_propertyName_imageResource) + "_" + i),
                                        "drawable", getPackageName()));
                            }
                            // Extent
                            if (getString(R.string.constant_wmsclient_propertyName_imageExtentMinX) != null && hasProperty(wmsProperties, getString(R.string.constant_wmsclient_propertyName_imageExtentMinX) + "_" + i) &&
                                getString(R.string.constant_wmsclient_propertyName_imageExtentMinY) != null && hasProperty(wmsProperties, getString(R.string.constant_wmsclient_propertyName_imageExtentMinY) + "_" + i) &&
                                getString(R.string.constant_wmsclient_propertyName_imageExtentMaxX) != null && hasProperty(wmsProperties, getString(R.string.constant_wmsclient_propertyName_imageExtentMaxX) + "_" + i) &&
                                getString(R.string.constant_wmsclient_propertyName_imageExtentMaxY) != null && hasProperty(wmsProperties, getString(R.string.constant_wmsclient_propertyName_imageExtentMaxY) + "_" + i)) {
                                try {
                                    extentMinX = getIndexedFloatProperty(wmsProperties, R.string.constant_wmsclient_propertyName_imageExtentMinX, i, null);
                                    extentMinY = getIndexedFloatProperty(wmsProperties, R.string.constant_wmsclient_propertyName_imageExtentMinY, i, null);
                                    extentMaxX = getIndexedFloatProperty(wmsProperties, R.string.constant_wmsclient_propertyName_imageExtentMaxX, i, null);
                                    extentMaxY = getIndexedFloatProperty(wmsProperties, R.string.constant_wmsclient_propertyName_imageExtentMaxY, i, null);
                                } catch (Exception e) {
                                }
                            }
                            // Projection
                            if (getString(R.string.constant_wmsclient_propertyName_imageExtentSRS) != null) {
                                projection = wmsProperties.getProperty(getString(R.string.constant_wmsclient_propertyName_imageExtentSRS) + "_" + i);
                            }
                            // Ancho y Alto
                            if (getString(R.string.constant_wmsclient_propertyName_imageWidth) != null && hasProperty(wmsProperties, getString(R.string.constant_wmsclient_propertyName_imageWidth) + "_" + i) &&
                                getString(R.string.constant_wmsclient_propertyName_imageHeight) != null && hasProperty(wmsProperties, getString(R.string.constant_wmsclient_propertyName_imageHeight) + "_" + i)) {
                                try {
                                    imageWidth = getIndexedIntProperty(wmsProperties, R.string.constant_wmsclient_propertyName_imageWidth, i, null);
                                    imageHeight = getIndexedIntProperty(wmsProperties, R.string.constant_wmsclient_propertyName_imageHeight, i, null);
                                } catch (Exception e) {
                                }
                            }

                            // Creacion del servicio de imagen
                            Extent extent = null;
                            // A partial extent, meaning any of the four coordinates is null,
                            // leaves extent null. The SRS is attached only when one is configured.
                            if (extentMinX != null && extentMinY != null && extentMaxX != null && extentMaxY != null) {
                                if (projection != null) {
                                    extent = new Extent(extentMinX.floatValue(), extentMinY.floatValue(), extentMaxX.floatValue(),
                                            extentMaxY.floatValue(), projection);
                                } else {
                                    extent = new Extent(extentMinX.floatValue(), extentMinY.floatValue(), extentMaxX.floatValue(),
                                            extentMaxY.floatValue());
                                }
                            }

                            Image image = null;
                            // The full constructor is used only when resource, extent, width and
                            // height are all known; otherwise only the title is passed to Image.
                            if (imageResource != null && extent != null && imageWidth != null && imageHeight != null) {
                                image = new Image(title, imageResource.intValue(), extent, imageWidth.intValue(), imageHeight.intValue());
                            } else {
                                image = new Image(title);
                            }

                            // Zoom levels
                            Integer zoomLevels = null;
                            if (getString(R.string.constant_wmsclient_propertyName_imageZoomLevels) != null &&
                            		hasProperty(wmsProperties, getString(R.string.constant_wmsclient_propertyName_imageZoomLevels) + "_" + i)) {
                                try {
                                    zoomLevels = getIndexedIntProperty(wmsProperties, R.string.constant_wmsclient_propertyName_imageZoomLevels, i, null);
                                } catch (Exception e) {
                                }
                            }
                            if (zoomLevels != null) {
                                image.setZoomLevels(zoomLevels.intValue());
                            }

                            // Zoom level de referencia
                            Integer relativeZoomLevelForMaxResolution = null;
                            if (getString(R.string.constant_wmsclient_propertyName_referenceZoomLevel) != null &&
                            		hasProperty(wmsProperties, getString(R.string.constant_wmsclient_propertyName_referenceZoomLevel) + "_" + i)) {
                                try {
                                    relativeZoomLevelForMaxResolution = getIndexedIntProperty(wmsProperties, R.string.constant_wmsclient_propertyName_referenceZoomLevel, i, null);
                                } catch (Exception e) {
                                }
                            }
                            if (relativeZoomLevelForMaxResolution != null) {
                                image.setRelativeZoomLevelForMaxResolution(relativeZoomLevelForMaxResolution.intValue());
                            }

                            // Same projection handling as for tilesets: the image's SRS is
                            // registered and then selected.
                            if (projection != null) {
                                map.addProjection(projection);
                                map.setProjectionFromList(projection);
                            }

                            layer = image;
                            wms = null;
                        } else {
                            Log.e(getClass().getName(), "wms.properties - Map Server " + i + " - No name found for image layer");
                            break;
                        }
					} else {
						wms = new WMS(title, name);
                        layer = null;
					}

					// WMS and WMSC servers get the joined layer lists and a zero buffer. Image
					// layers are instead marked as base layers. Both kinds are collected and added
					// together after the loop.
					if (wms != null) {
						wms.setVersion(version);
						wms.setBuffer(0);
						wms.setLayers(layerNames, layerStyles);

						// Escribir el MapServer en el control de Layers
						layers.add(wms);
					} else if (layer != null) {
                        layer.setIsBaseLayer(true);
                        layers.add(layer);
                    }
					i++;
				}// Fin bucles de Servers y de Layers

				// Añadir las Layers al mapa (solo si hay alguna)
				if (!layers.isEmpty()) {
					map.addLayers(layers);
				}
			}

		} catch (IOException e) {
			Log.e(getClass().getName(), "Error loading wms.properties", e);
		}

		// Cargar extensiones globales desde el fichero Properties
		Properties mapProperties = new Properties();
		Float maxMinX = null;
		Float maxMinY = null;
		Float maxMaxX = null;
		Float maxMaxY = null;
		String initSRS = null;
		Float initMinX = null;
		Float initMinY = null;
		Float initMaxX = null;
		Float initMaxY = null;
		Float initZoom = null;
		try {
			mapProperties.load(assetManager.open(getString(R.string.constant_wmsclient_mapPropertiesPath)));
			if (mapProperties.keySet().size() > 0) {
				// Parametros globales del mapa
				maxMinX = getFloatProperty(mapProperties, R.string.constant_wmsclient_propertyName_maxMinX);
				maxMinY = getFloatProperty(mapProperties, R.string.constant_wmsclient_propertyName_maxMinY);
				maxMaxX = getFloatProperty(mapProperties, R.string.constant_wmsclient_propertyName_maxMaxX);
				maxMaxY = getFloatProperty(mapProperties, R.string.constant_wmsclient_propertyName_maxMaxY);
				initMinX = getFloatProperty(mapProperties, R.string.constant_wmsclient_propertyName_initMinX);
				initMinY = getFloatProperty(mapProperties, R.string.constant_wmsclient_propertyName_initMinY);
				initMaxX = getFloatProperty(mapProperties, R.string.constant_wmsclient_propertyName_initMaxX);
				initMaxY = getFloatProperty(mapProperties, R.string.constant_wmsclient_propertyName_initMaxY);
				initSRS = mapProperties.getProperty(getString(R.string.constant_wmsclient_propertyName_initSRS));
				initZoom = getFloatProperty(mapProperties, R.string.constant_wmsclient_propertyName_initZoom);
			}
		} catch (IOException e) {
			Log.e(getClass().getName(), "Error loading map.properties", e);
		}

		// Rellenar extensiones maxima e inicial, o la inicial con valores por defecto
		if (initSRS != null && maxMinX != null && maxMinY != null && maxMaxX != null && maxMaxY != null) {
			map.setMaxExtent(new Extent(maxMinX.floatValue(), maxMinY.floatValue(), maxMaxX.floatValue(), maxMaxY.floatValue(), initSRS));
		}
		if (initSRS != null && initMinX != null && initMinY != null && initMaxX != null && initMaxY != null) {
			map.setExtent(new Extent(initMinX.floatValue(), initMinY.floatValue(), initMaxX.floatValue(), initMaxY.floatValue(), initSRS));
			// The zoom is applied only together with a configured initial extent, and its float
			// value is truncated, so 12.9 becomes level 12.
			if (initZoom != null) {
				map.zoomTo(initZoom.intValue());
			}
		} else {
			// Fallback when the initial extent is incomplete or map.properties failed to load: a
			// whole-world extent in EPSG:4326.
			Extent extentDefault = new Extent(-90.0, -180.0, 90.0, 180.0, "EPSG:4326");
			map.setExtent(extentDefault);
		}

		// Control gestual (solo si es multitoca)
		usingGestures = false;
		// The catch handles Error, not Exception. If building or registering GestureControl throws
		// an Error, drag panning is installed instead and usingGestures is set back to false.
		try {
			if (map.getContext().getPackageManager().hasSystemFeature("android.hardware.touchscreen.multitouch")) {
				GestureControl gctrl = new GestureControl(true, mapContainer);
				gctrl.setMinDisplacement(10.0);
				gctrl.setDisplacementPrecision(5.0);
				gctrl.setMinDiferenceBetweenPinchMoves(20.0f);
				map.addControl(gctrl);
                usingGestures = true;
			} else {
				DragPan dragCtrl = new DragPan(true, mapContainer);
				dragCtrl.setMinDisplacement(10.0);
				map.addControl(dragCtrl);
			}
		} catch (Error e) {
			DragPan dragCtrl = new DragPan(true, mapContainer);
			dragCtrl.setMinDisplacement(10.0);
			map.addControl(dragCtrl);
			usingGestures = false;
		}

		// Botones de zoom
		if (!usingGestures || getString(R.string.config_wmsclient_addzoombuttons).compareTo("1") == 0) {
			addZoomButtons();
		}

		// Añadir control de carga
		if (getString(R.string.config_wmsclient_addloadingcontrol).compareTo("1") == 0) {
			map.addControl(new LoadingMap(getResources().getString(R.string.map_loading_layers)));
			map.setErrorLoadingLayersMsg(getResources().getString(R.string.map_error_loading_layers));
		}

		// Notificar al Activity
		onMapReady(map);

		// Añadir el mapa a la vista
		if (mapContainer.findViewById(R.id.map_main_view) == null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mapContainer.addView(map.getMainView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				}
			});
		}
	}

	/**
	 * Hook for subclasses, empty by default. It can run off the UI thread, so view work in an
	 * override must be posted.
	 */
	public void onMapReady(Map map) {
	}

    /**
     * Present means non-null and not empty. Whitespace-only values count as present, and the parse
     * step then logs them and returns null.
     */
    public final boolean hasProperty(Properties properties, String propertyName) {
        String propertyValue = properties.getProperty(propertyName);
        return propertyValue != null && propertyValue.compareTo("") != 0;
    }

    /**
     * Float version of getIndexedIntProperty, using the same name_server_index key building and
     * the same null result on a missing or bad value.
     */
    public final Float getIndexedFloatProperty(Properties properties, int propertyNameNumber, Integer indexMapServer, Integer indexResolution) {
        return parseFloatProperty(properties,
                getString(propertyNameNumber) + (indexMapServer != null ? "_" + indexMapServer : "") + (indexResolution != null ? "_" + indexResolution : ""),
                "wms");
    }

	/**
	 * Runs loadMap on the thread pool and finishes on the UI thread. It holds the activity through
	 * a WeakReference so a pending task does not keep the activity reachable.
	 */
	public static class MapLoaderTask extends AsyncTask<Void, Void, Void> {

		public WeakReference<GenericMapViewer> viewerRef;
		public int width;
		public int height;

		public MapLoaderTask(GenericMapViewer mapViewer, int width, int height) {
			this.viewerRef = new WeakReference<GenericMapViewer>(mapViewer);
			this.width = width;
			this.height = height;
		}

		@Override
        // can use UI thread here
		public void onPostExecute(final Void unused) {
			super.onPostExecute(unused);
			// A cancelled task skips the final resize and flag reset. If the activity has been
			// collected, get() returns null, and the exception is caught and printed.
			if (!isCancelled()) {
				try {
					viewerRef.get().restoreBaseState();
					Map map = viewerRef.get().getMap();
					if (map != null) {
						// Resizes only when the library map's size differs from the size requested
						// when the task was created.
						if (map.getWidth() != width || map.getHeight() != height) {
							map.resize(width, height);
						}
						map.setMapLoading(false);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		// automatically done on worker thread (separate from UI thread)
		public Void doInBackground(final Void... args) {
			try {
				// If the activity was already collected, a null is passed on and loadMap's first
				// field access throws, which is caught and printed here.
				GenericMapViewer activityMain = viewerRef.get();
				initMap(activityMain, width, height);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	public void startMapLoad(int width, int height) {
		// Locking on loadLock makes the check and the set of loading atomic across layout
		// callbacks.
		synchronized (loadLock) {
            if (loadLock.loading) {
                return;
            }
			this.pendingWidth = width;
			this.pendingHeight = height;
            // An existing Google layer counts as already loaded unless forceReload is set; in that
            // case only the pending size is recorded.
            if (googleLayer != null && !forceReload) {
                //Google map has been already loaded
            } else {
                // mapLoading is checked as well, because loadMap may have set it through a direct
                // call that did not go through this lock.
                if (!mapLoading) {
                    loadLock.loading = true;
                    this.mapLoading = true;
                    // Runs on the shared thread pool so this load does not queue behind other
                    // AsyncTasks on the serial executor.
                    new MapLoaderTask(this, width, height).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
		}
	}
	
	public void destroyMap() {
		//Google - Libera memoria
		if (googleLayer != null && googleLayer.getGoogleMapObject() != null) {
			googleLayer.getGoogleMapObject().onDestroy();
		}
		googleLayer = null;
		
		//Map - Libera memoria
		destroyed = true;
        if (map != null) {
            // Tears down the library map; the garbage collection request that follows is only a
            // hint to the runtime.
            map.destroy(false);
            Runtime.getRuntime().gc();
        }
		map = null;
		mapLoading = null;
		mapContainer = null;
		if (overlayViews != null)
			overlayViews.clear();
		overlayViews = null;
		pendingHeight = null;
		pendingWidth = null;
	}

	public Map getMap() {
		return map;
	}
	
	public Google googleLayer;
	
	@Override
	public void onContentChanged() {		super.onContentChanged();
		// Nothing is reattached after destroyMap has run.
		if (destroyed){
			return;
		}
		// Looks the container up again only when no map exists or no load is in progress, so a
		// running load keeps the container it started with.
		if (map == null || !mapLoading) {
			this.mapContainer = (ViewGroup) findViewById(R.id.mapviewer_container_layout);
			if (mapContainer != null) {
				// The container reports width and height 0 until it is laid out, so loading waits
				// for the first global layout pass and then starts with the real size.
				mapContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@SuppressWarnings("deprecation")
					@Override
					public void onGlobalLayout() {
						GenericMapViewer.this.startMapLoad(GenericMapViewer.this.mapContainer.getWidth(), GenericMapViewer.this.mapContainer.getHeight());
						// The listener removes itself after one call, so later layouts do not
						// trigger new loads. The removal method was renamed in API 16, hence the
						// version check.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							GenericMapViewer.this.mapContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						} else {
							GenericMapViewer.this.mapContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						}
					}
				});
			}
		}
	}

	@Override
	public void onDestroy() {
		// Subclasses can set clearOnDestroy to false to keep the map alive past this activity's
		// onDestroy.
		if (clearOnDestroy) {
			destroyMap();
		}
		super.onDestroy();
	}

    public boolean clearOnDestroy = true;

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Each of the following lifecycle callbacks is forwarded to the Google layer's map object
		// whenever the layer and its object exist.
		if (googleLayer != null && googleLayer.getGoogleMapObject() != null) {
			googleLayer.getGoogleMapObject().onLowMemory();
		}
	}

	@Override
	public void onPause() {
		// The map object is paused before the activity's own onPause runs.
		if (googleLayer != null && googleLayer.getGoogleMapObject() != null) {
			googleLayer.getGoogleMapObject().onPause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		// The map object is resumed before the activity's own onResume runs.
		if (googleLayer != null && googleLayer.getGoogleMapObject() != null) {
			googleLayer.getGoogleMapObject().onResume();
		}
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The map object writes its state into the same bundle before the activity saves its own.
		if (googleLayer != null && googleLayer.getGoogleMapObject() != null) {
			googleLayer.getGoogleMapObject().onSaveInstanceState(outState);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		if (googleLayer != null && googleLayer.getGoogleMapObject() != null) {
			googleLayer.getGoogleMapObject().onStart();
		}
		super.onStart();
	}

	@Override
	public void onStop() {
		if (googleLayer != null && googleLayer.getGoogleMapObject() != null) {
			googleLayer.getGoogleMapObject().onStop();
		}
		super.onStop();
	}
	
	/**
	 * Zoom button layout parameters, kept in fields after addZoomButtons has run.
	 */
	public RelativeLayout.LayoutParams zoomInParams;
	public RelativeLayout.LayoutParams zoomOutParams;
	/**
	 * Does nothing until the map exists. It adds the zoom controls, places the two buttons at the
	 * bottom right above the info button and scale tool, and keeps them on top of overlays.
	 */
	public final void addZoomButtons() {

		if (map != null) {
			//Zoom +
        	ZoomIn zoomIn = new ZoomIn();
        	map.addControl(zoomIn);
			ZoomOut zoomOut = new ZoomOut();        	
        	map.addControl(zoomOut);
			
			////// Botones de zoom + y zoom - //////
			Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.btn_zoom_down_normal);
			int spaceBetween = (int) getResources().getDimension(R.dimen.zoomButtonsGapMargin);
			// Requires a RouteMapBase subclass, because the layout depends on its info button and
			// scale tool.
			RouteMapBase routeMap = (RouteMapBase) this;
			// The cast binds before the multiplication, so the dimension is truncated first and
			// then doubled: 12.5 px gives 24.
			int bottomMargin = (int) getResources().getDimension(R.dimen.mapInfoBottomMargin) * 2;
        	if (routeMap.hasMapInfoButton()) {
				ImageView btnMapInfo = (ImageView) routeMap.findViewById(R.id.btn_map_info);
        		// Uses the laid-out height, falls back to the measured height, and otherwise adds
        		// 0 when the view has not been measured yet.
        		bottomMargin += (btnMapInfo.getHeight() > 0 ? btnMapInfo.getHeight() :
        							(btnMapInfo.getMeasuredHeight() > 0 ? btnMapInfo.getMeasuredHeight() : 0));
        	}
			if (routeMap.showScaleTool && routeMap.scaleToolView != null) {
				bottomMargin += (routeMap.scaleToolView.getHeight() > 0 ? routeMap.scaleToolView.getHeight() :
					(routeMap.scaleToolView.getMeasuredHeight() > 0 ? routeMap.scaleToolView.getMeasuredHeight() : 0));
				// When the scale tool is shown, its height plus a margin chosen by base layer type
				// (Google or normal) is added to the margin.
				bottomMargin += (int) getResources().getDimension((routeMap.baseLayerType == RouteMapController.BaseLayerType.GOOGLE ? R.dimen.scale_tool_google_margin_bottom :
																						   R.dimen.scale_tool_normal_margin_bottom));
			}
			int rightMargin = (int) getResources().getDimension(R.dimen.zoomButtonsRightMargin);
			
			// + zoom
			zoomInParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			zoomInParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			zoomInParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			zoomInParams.rightMargin = rightMargin;
			// Zoom-in stacks above zoom-out. Example: a base margin of 24, a bitmap 48 high and a
			// gap of 8 put zoom-in at 80 and zoom-out at 24.
			zoomInParams.bottomMargin = bottomMargin + b.getHeight() + spaceBetween;
			Button buttonZoomIn = new Button(R.drawable.btn_zoom_up_normal, R.drawable.btn_zoom_up_pressed, zoomIn, zoomInParams);
			map.addTool(buttonZoomIn);
			
			// - zoom
			zoomOutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			zoomOutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			zoomOutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			zoomOutParams.rightMargin = rightMargin;   
			zoomOutParams.bottomMargin = bottomMargin;
			Button buttonZoomOut = new Button(R.drawable.btn_zoom_down_normal, R.drawable.btn_zoom_down_pressed, zoomOut, zoomOutParams);
			map.addTool(buttonZoomOut);
			
			//Ver buttons
			overlayViews.add(buttonZoomOut.getImageView());
			overlayViews.add(buttonZoomIn.getImageView());
			
			final String eventAddOverlay = getString(R.string.constant_wmsclient_eventAddOverlayedElement);
			final String eventChangeView = getString(R.string.constant_wmsclient_eventChangeView);
			ActionListener addOverlayListener = new ActionListener() {
				@Override
				public boolean actionPerformed(final Event event) {
					// On add-overlay and change-view events every registered view is brought to
					// front, so new overlays never cover the buttons. Returning false does not
					// mark the event as handled.
					if (event.getType().equals(eventAddOverlay) || event.getType().equals(eventChangeView)) {
						Iterator<View> it = overlayViews.iterator();
						while (it.hasNext()) {
							View view = it.next();
							view.bringToFront();
						}
					}
					return false;
				}
			};
			// The same listener is registered under both event types.
			map.getEvents().register(addOverlayListener, eventAddOverlay);
			map.getEvents().register(addOverlayListener, eventChangeView);
		}
	}

}
