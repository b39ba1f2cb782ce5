/*
 * Makes layer checkboxes behave as a single-choice group and records each layer's chosen
 * visibility in the route map's layerVisibility map, keyed by layer name. The changed checkbox
 * carries its Layer as its plain tag, and each child of layerContainer may carry its checkbox
 * under R.id.item_cb.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.android.gsl_map_lib.Layer;
import com.sylerio.plaguemanagement.RouteMapBase;
import com.sylerio.plaguemanagement.xarxaficat.R;

/**
 * Manages layer checkbox state changes in RouteMapBase.
 */
public class LayerCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final RouteMapBase routeMap;
    public final ViewGroup layerContainer;

    public LayerCheckedChangeListener(RouteMapBase routeMap, ViewGroup layerContainer) {
        this.routeMap = routeMap;
        this.layerContainer = layerContainer;
    }

    @Override
    public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
        final Layer l = (Layer) cb.getTag();
        // Only a check clears the other boxes, not an uncheck, so every box can end up unchecked.
        if (isChecked) {
            for (int i = 0, len = layerContainer.getChildCount(); i < len; i++) {
                View v = layerContainer.getChildAt(i);
                CheckBox theCheckBox = (CheckBox) v.getTag(R.id.item_cb);
                // Children without a tagged checkbox are skipped, as is the box that fired.
                if ((theCheckBox != null) && (theCheckBox != cb))
                    theCheckBox.setChecked(false);
            }
        }
        routeMap.layerVisibility.put(l.getName(), isChecked);
    }
}
