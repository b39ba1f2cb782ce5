/*
 * On click, opens the variety value list for the selected species, possibly null, with the current
 * variety preselected and 3 as the third argument. It does this only when species selection is
 * disabled or a species is already chosen; otherwise the click does nothing.
 */
package app.ui.selector;

import android.view.View;

import com.sylerio.plaguemanagement.activity.FilterSelectorBaseActivity;

public class ApplyFilterClickListener implements View.OnClickListener {
	public final FilterSelectorBaseActivity activity;

	public ApplyFilterClickListener(FilterSelectorBaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		final FilterSelectorBaseActivity context = activity;

		if (!context.isSpeciesEnabled() || context.selectedSpeciesId != null) context.launchValueList(context.getVarietyValues(context.selectedSpeciesId), context.selectedVarietyId, 3);
	}
}
