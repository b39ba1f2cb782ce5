/*
 * Picks the drawable for a map marker by matching the feature type against the route map's
 * measured and half-measured types and type strings read from its resources, checking them in
 * order so the first match wins. Most types have a separate selected icon. Newly created generic
 * features also reflect the map's active tool. Every marker is anchored at the top.
 */
package app.ui;

import com.sylerio.plaguemanagement.RouteMapBase;
import com.sylerio.plaguemanagement.xarxaficat.R;

import app.location2.RouteMapController;

public class FeatureStyleProvider implements RouteMapController.MarkerIconFactory {

	public final RouteMapBase routeMap;

	public FeatureStyleProvider(RouteMapBase routeMap){
		this.routeMap = routeMap;
	}

	@Override
	public String getMarkerPosition(String type, boolean selected) {
		return "TOP";
	}

	@Override
	public int getMarkerIconResId(String type, boolean selected) {
		int drawableResId;
		// The map's own type is the receiver of equals, so a null type argument just fails to
		// match and falls through.
		if (routeMap.measuredFeatureType.equals(type)) {
			drawableResId = ( (selected) ? R.drawable.ic_map_feature_measured_sel : R.drawable.ic_map_feature_measured );
		} else if ( routeMap.halfMeasuredFeatureType.equals(type)) {
			drawableResId = ( (selected) ? R.drawable.ic_map_feature_half_measured_sel : R.drawable.ic_map_feature_half_measured );
		} else if (routeMap.getString(R.string.constant_wmsclient_geoJSONStringTypeSecondary).equals(type)) {
			drawableResId = ( (selected) ? R.drawable.ic_map_feature_secondary_selected : R.drawable.ic_map_feature_secondary );
		} else if (routeMap.getString(R.string.constant_wmsclient_geoJSONStringTypePoiNew).equals(type)) {
			// New POI markers ignore the selected flag and use one icon.
			drawableResId = R.drawable.ic_map_feature_new;
		} else if (routeMap.getString(R.string.constant_wmsclient_geoJSONStringTypeGenericNew).equals(type)) {
			// The tool is read on each call, so the icon follows the tool active at the moment of
			// the lookup; move and erase tools get their own icons, both selected and unselected.
			RouteMapController.ToolType currentTool = routeMap.getFacade().getToolActive();
			if (selected) {
				if (currentTool == RouteMapController.ToolType.MOVEPOINT) {
					drawableResId = R.drawable.ic_map_feature_generic_sel_move;
				} else if (currentTool == RouteMapController.ToolType.ERASEPOINT) {
					drawableResId = R.drawable.ic_map_feature_generic_sel_erase;
				} else {
					drawableResId = R.drawable.ic_map_feature_generic_sel;
				}
			} else {
				if (currentTool == RouteMapController.ToolType.MOVEPOINT) {
					drawableResId = R.drawable.ic_map_feature_generic_move;
				} else if (currentTool == RouteMapController.ToolType.ERASEPOINT) {
					drawableResId = R.drawable.ic_map_feature_generic_erase;
				} else {
					drawableResId = R.drawable.ic_map_feature_generic;
				}
			}

		} else {
			// Unknown types fall back to the plain generic pair, the same icons a generic new
			// feature gets when neither move nor erase is active.
			drawableResId = ( (selected) ? R.drawable.ic_map_feature_generic_sel : R.drawable.ic_map_feature_generic );
		}
		return drawableResId;
	}

}
