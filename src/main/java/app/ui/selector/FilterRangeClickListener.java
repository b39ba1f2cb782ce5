/*
 * On click, opens the activity's value list of status names with the current status preselected.
 * The third argument is 5 here, unlike the 0, 1 and 3 of the sibling listeners.
 */
package app.ui.selector;

import android.view.View;

import com.sylerio.plaguemanagement.activity.FilterSelectorBaseActivity;

public class FilterRangeClickListener implements View.OnClickListener {
	public final FilterSelectorBaseActivity activity;

	public FilterRangeClickListener(FilterSelectorBaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		final FilterSelectorBaseActivity context = activity;
		
		context.launchValueList(context.statusNames, context.selectedStatusId, 5);
	}
}
