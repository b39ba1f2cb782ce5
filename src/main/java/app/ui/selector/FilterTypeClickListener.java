/*
 * On click, opens the activity's value list of municipality names with the current municipality
 * preselected. The third argument is 0 here, unlike the 1, 3 and 5 of the sibling listeners.
 */
package app.ui.selector;

import android.view.View;

import com.sylerio.plaguemanagement.activity.FilterSelectorBaseActivity;

public class FilterTypeClickListener implements View.OnClickListener {
	public final FilterSelectorBaseActivity activity;

	public FilterTypeClickListener(FilterSelectorBaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		final FilterSelectorBaseActivity context = activity;
		
		context.launchValueList(context.municipalityNames, context.selectedMunicipalityId, 0);
	}
}
