/*
 * Click listener that opens the species value list of a filter selector activity.
 */
package app.ui.selector;

import android.view.View;

import com.sylerio.plaguemanagement.activity.FilterSelectorBaseActivity;

/**
 * Opens the species list with the current species preselected, request code 4.
 */
public class FilterSpeciesClickListener implements View.OnClickListener{
	public final FilterSelectorBaseActivity activity;

	public FilterSpeciesClickListener(FilterSelectorBaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		final FilterSelectorBaseActivity context = activity;

		// Names and the selected id are read at click time, so the list always shows the current
		// selection.
		context.launchValueList(context.speciesNames, context.selectedSpeciesId, 4);
	}
}
