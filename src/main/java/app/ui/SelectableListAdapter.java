/*
 * Adapter for a list of selectable elements that toggles a row's checked flag on click. It enables
 * the given view only while at least one row is checked.
 */
package app.ui;

import android.content.Context;
import android.view.View;

import com.sylerio.plaguemanagement.SynchronizeBase;

import java.util.List;

public class SelectableListAdapter extends SynchronizeBase.CheckElementAdapter<SynchronizeBase.SelectableElement>{

	
	
	public final List<?> selectedItems;
	public final View view;
	public final SynchronizeBase.SelectionType mode;
	public final SynchronizeBase owner;
	
	public SelectableListAdapter(SynchronizeBase context, 
			Context context2,
			List<SynchronizeBase.SelectableElement> values,
			boolean allSelected,
			SynchronizeBase.SelectionType mode,
			View dialogView,
			List<?> selectedItems) {
		
		super(context2, values, allSelected);
		this.owner = context;
		this.mode = mode;
		this.view = dialogView;
		this.selectedItems =  selectedItems;
	}
	@Override
	public void onRowClicked(Integer position) {
		boolean enable = true;
		// A null position skips the toggle but still re-evaluates the view's enabled state.
		if (position != null) {
			getItem(position).checked = !getItem(position).checked;
		}
		// checkedCount comes from the base adapter; zero or fewer checked rows disables the view.
		if (checkedCount <= 0){
			enable = false;
		}
		view.setEnabled(enable);
	}

	
    

}
