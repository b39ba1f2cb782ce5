/*
 * Click handler that confirms a selection. It collects the names of checked items and closes the
 * owner's selection dialog if it is showing. It then stores the names as either the selected
 * entities or the selected municipalities, depending on the mode, and finally runs the optional
 * callback with null.
 */
package app.ui;

import android.app.Dialog;
import android.view.View;

import com.sylerio.plaguemanagement.SynchronizeBase;

import java.util.ArrayList;
import java.util.List;

public class SynchronizeClickListener implements View.OnClickListener {

	public final List<SynchronizeBase.SelectableElement> items;
	public final SynchronizeBase owner;
	public final SynchronizeBase.SelectionType mode;
	public final DialogUtils.Callback callback;

	public SynchronizeClickListener(SynchronizeBase owner, List<SynchronizeBase.SelectableElement> items,
			SynchronizeBase.SelectionType mode, DialogUtils.Callback callback){
		this.owner = owner;
		this.items = items;
		this.mode = mode;
		this.callback = callback;
	}

	@Override
	public void onClick(View arg0) {

		// Names keep the order of items; when nothing is checked the stored list is empty.
		ArrayList<String> selectedCollection = new ArrayList<String>();

		for (SynchronizeBase.SelectableElement currentObj : items) {
			if (currentObj.checked) {
				selectedCollection.add(currentObj.name);
			}
		}

		//Obtenemos el cuadro de diálogo
		Dialog dialog = owner.selectionDialog;
		// The field is cleared only when the dialog was showing; a hidden dialog stays referenced.
		if (dialog != null && dialog.isShowing()) {
			owner.selectionDialog.dismiss();
			owner.selectionDialog = null;
		}

		//Según la selección que haya sido realizada actualizamos
		//la variable que corresponda
		if (mode == SynchronizeBase.SelectionType.ENTITY) {
			owner.selectedEntities = new ArrayList<String>(selectedCollection);
		} else {
			// Any mode other than ENTITY, null included, replaces the municipality list.
			owner.selectedMunicipalities = new ArrayList<String>(selectedCollection);
		}

		// The callback runs last, so it already sees the owner's updated selection.
		if(callback != null){
			callback.onHandle(null);
		}
	}

}
