/*
 * On click, opens the activity's value list of entity names with the current entity preselected.
 * The third argument is 1 here; the sibling listeners pass 0, 3 and 5.
 */
package app.ui.selector;

import android.view.View;

import com.sylerio.plaguemanagement.activity.FilterSelectorBaseActivity;

public class FilterKindClickListener implements View.OnClickListener {
	public final FilterSelectorBaseActivity activity;

	public FilterKindClickListener(FilterSelectorBaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		final FilterSelectorBaseActivity context = activity;

		context.launchValueList(context.entityNames, context.selectedEntityId, 1);
	}
}
