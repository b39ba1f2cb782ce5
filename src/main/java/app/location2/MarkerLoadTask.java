/*
 * Background task that gives marker icons to every point-like feature of a marker layer and then
 * refreshes the layer. For each feature with no geometry, or one that is neither a line nor a
 * polygon, the controller picks a style type, a pixel size within the min/max range and an icon
 * resource. Each icon is decoded once per resource id, rescaled to the marker width and cached for
 * the run. Selected icons and touch tolerances are optional per feature. onPostExecute redraws the
 * layer unless the task was cancelled, and can also make it visible.
 */
package app.location2;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.ui.DialogUtils;

import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.geometry.Polygon;
import com.android.gsl_map_lib.graphicobject.Marker;
import com.android.gsl_map_lib.layer.Vector;
import com.sylerio.plaguemanagement.RouteMapBase;
import com.sylerio.plaguemanagement.xarxaficat.R;

import java.util.HashMap;

import app.util.StringUtils;
import app.location2.RouteMapController.MarkerIconFactory;

    public class MarkerLoadTask extends RouteMapBase.BackgroundTask {

        public final RouteMapController owner;
        public final Vector markerLayer;
        public final String speciesCode;
        public final int minSize;
        public final int maxSize;
        public final MarkerIconFactory styleProvider;
        public final RouteMapBase mapBase;
        /**
         * When true, each feature also gets a selected icon. That icon is decoded separately for
         * each feature and is not cached.
         */
        public final boolean showSelected;
        /**
         * Integer-array resource of touch tolerances in dp; a negative id skips tolerances.
         * tolerancePos indexes the array and is ignored when it is out of range.
         */
        public final int toleranceArrayId;
        public final int tolerancePos;
        public final boolean refreshVisibility;

        public MarkerLoadTask(RouteMapController owner, RouteMapBase parentActivity, Vector markerLayer, String speciesCode, int minSize, int maxSize, MarkerIconFactory styleProvider, RouteMapBase mapBase, boolean showSelected, int toleranceArrayId, int tolerancePos, boolean refreshVisibility) {
            super(parentActivity);
            this.owner = owner;
            this.markerLayer = markerLayer;
            this.speciesCode = speciesCode;
            this.minSize = minSize;
            this.maxSize = maxSize;
            this.styleProvider = styleProvider;
            this.mapBase = mapBase;
            this.showSelected = showSelected;
            this.toleranceArrayId = toleranceArrayId;
            this.tolerancePos = tolerancePos;
            this.refreshVisibility = refreshVisibility;
        }

        @Override
        @SuppressLint("UseSparseArrays")
        public Void doInBackground(Void... params) {
            // Both strings come from resources and are passed to the controller to work out each
            // feature's style type.
            String key = StringUtils.getString(owner.facade, R.string.constant_wmsclient_geoJSONStringSpecies);
            String typeName = StringUtils.getString(owner.facade, R.string.constant_wmsclient_geoJSONStringTypeGenericNew);

            // Iconos ya cargados, por identificador de recurso.
            HashMap<Integer, Marker> icons = new HashMap<>();
            int size = markerLayer.getNumFeatures();
            for (int i = 0; i < size; i++) {
                Feature feature = markerLayer.getFeature(i);
                // Lines and polygons get no icon, but features with a null geometry are still
                // treated as markers.
                if (feature.getGeometry() == null || (!feature.getGeometry().isLineType() && !(feature.getGeometry() instanceof Polygon))) {
                    String type = owner.getFeatureStyleType(feature, speciesCode, typeName, key);
                    try {
                        int markerSize = owner.selectSizeByType(type, minSize, maxSize);
                        int iconID = styleProvider.getMarkerIconResId(type, false);
                        Marker icon;
                        // The cache is keyed by resource id, so features of the same type share
                        // one Marker object and one bitmap decode per run.
                        if (icons.containsKey(iconID)) {
                            icon = icons.get(iconID);
                        } else {
                            icon = new Marker(BitmapFactory.decodeResource(mapBase.getResources(), iconID));
                            // The icon is rescaled only when its width is off the target by more
                            // than one pixel. For example, markerSize 48 with a 64x96 bitmap gives
                            // height (int)(48/64f*96) = 72, and a square 64x64 bitmap becomes
                            // 48x48.
                            if (Math.abs(markerSize - icon.getGraphic().getWidth()) > 1) {
                                int height;
                                if (icon.getGraphic().getHeight() == icon.getGraphic().getWidth()) {
                                    height = markerSize;
                                } else {
                                    height = (int) (markerSize / (float) icon.getGraphic().getWidth() * icon.getGraphic().getHeight());
                                }
                                icon.setBitmap(Bitmap.createScaledBitmap(icon.getGraphic(), markerSize, height, true), true);
                            }
                            icon.setMarkerPosition("TOP");
                            icons.put(iconID, icon);
                        }
                        feature.setIconImage(icon);

                        if (showSelected){
                            int iconSelectedID = styleProvider.getMarkerIconResId(type, true);
                            // The selected icon follows the same scaling rule as the normal icon.
                            Marker iconSelected = new Marker(BitmapFactory.decodeResource(mapBase.getResources(), iconSelectedID));
                            if (Math.abs(markerSize - iconSelected.getGraphic().getWidth()) > 1) {
                                int height;
                                if (iconSelected.getGraphic().getHeight() == iconSelected.getGraphic().getWidth()) {
                                    height = markerSize;
                                } else {
                                    height = (int) (markerSize / (float) iconSelected.getGraphic().getWidth() * iconSelected.getGraphic().getHeight());
                                }
                                iconSelected.setBitmap(Bitmap.createScaledBitmap(iconSelected.getGraphic(), markerSize, height, true), true);
                            }
                            iconSelected.setMarkerPosition("TOP");
                            feature.setSelectedIconImage(iconSelected);
                        }
                        if (toleranceArrayId > -1) {
                            // The dp values are read and converted to pixels with the activity's
                            // resources again for each feature.
                            int[] tolerances = DialogUtils.dpToPxInts(mapBase.getResources().getIntArray(toleranceArrayId), mapBase);
                            if (tolerancePos < tolerances.length) {
                                feature.setTouchingTolerance(tolerances[tolerancePos]);
                            }
                        }

                        // Only a feature that is already selected and has a maptip gets that
                        // maptip updated after its icons change.
                        if (feature.isSelected() && feature.getMapTip() != null) {
                            feature.updateMaptip();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                        System.gc();
                    }
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Void v) {
            super.onPostExecute(v);
            // A cancelled task leaves the layer untouched. Otherwise the layer is redrawn and,
            // with refreshVisibility, made visible.
            if (!isCancelled()) {
                markerLayer.refresh();
                if (refreshVisibility) {
                    markerLayer.setVisibility(true);
                }
            }
        }

    }
