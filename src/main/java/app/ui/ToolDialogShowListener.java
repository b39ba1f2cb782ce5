/*
 * When a tool dialog is shown for the create-point tool, replaces the positive button's click
 * handling with a call to the map's point creation. That call receives the stored context and
 * dialog view. Dialogs for other tools keep their buttons as configured.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;

import app.location2.RouteMapController;
import com.sylerio.plaguemanagement.RouteMap;
import com.sylerio.plaguemanagement.xarxaficat.R;

public class ToolDialogShowListener implements DialogInterface.OnShowListener {
	
	public final Context context;
	public final View view;
	public final RouteMap map;
	public final RouteMapController.ToolType type;

	public ToolDialogShowListener(RouteMap map, RouteMapController.ToolType type, View view,
			Context context) {
		this.map = map;
		this.type = type;
		this.view = view;
		this.context = context;
	}

	@Override
	public void onShow(DialogInterface dialog) {
		// Other tool types leave the dialog untouched.
		if (type == RouteMapController.ToolType.CREATEPOINT) {
			// Sobreescribir el comportamiento del boton positivo
			LinearLayout positiveButton = (LinearLayout) view.findViewById(R.id.custom_dialog_positive_button);
			// A view holds a single click listener, so this replaces any earlier one; the new
			// listener does not dismiss the dialog itself.
			positiveButton.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
			    	map.createPoint(context, view);
			    }
			});
		}
	}

}
