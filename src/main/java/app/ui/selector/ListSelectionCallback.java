/*
 * When the result is an ArrayList, replaces the contents of the activity adapter's items with its
 * elements, creating the list only if an element arrives while items is null. Other results,
 * including null, leave items untouched. The activity view is refreshed in every case.
 */
package app.ui.selector;

import app.ui.DialogUtils;

import com.sylerio.plaguemanagement.activity.ListSelectionActivity;

import java.util.ArrayList;

public class ListSelectionCallback implements DialogUtils.Callback {
	public final ListSelectionActivity activity;

	public ListSelectionCallback(ListSelectionActivity activity) {
		this.activity = activity;
	}
	
	@Override public void onHandle(Object result) {
		if (result instanceof ArrayList) {
			ArrayList<?> list = (ArrayList<?>) result;
			if (activity.adapter != null) {
				if (activity.adapter.items != null) activity.adapter.items.clear();
				for (Object item : list) {
					if (activity.adapter.items == null) activity.adapter.items = new ArrayList<>();
					activity.adapter.items.add(item);
				}
			}
		}
		activity.refreshView();
	}
}
