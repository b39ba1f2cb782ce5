/*
 * Selection listener for a crop spinner that refills a second spinner with the sorted varieties of
 * the chosen crop. A crop with no varieties, or a failed lookup, leaves a single "-" entry and the
 * variety spinner disabled. Nothing happens until the route map holds a non-empty variety table.
 * When the crop selection is cleared, the variety spinner found in the dialog view is disabled and
 * reset to its first entry.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.sylerio.plaguemanagement.RouteMap;
import com.sylerio.plaguemanagement.RouteMapBase;
import com.sylerio.plaguemanagement.xarxaficat.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VarietySpinnerListener implements AdapterView.OnItemSelectedListener {

	public final RouteMap routeMap;
	public final Spinner spinner;
	public final View parentView;

	public VarietySpinnerListener(final RouteMap routeMap, final Spinner spinner, final View parentView) {
		this.routeMap = routeMap;
		this.spinner = spinner;
		this.parentView = parentView;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view,
			int position, long id) {
		/** Update the spinner list with the known varieties belonging to the selected crop. */
		final boolean isDataReady = (routeMap.varietiesByCrop != null && routeMap.varietiesByCrop.size() > 0 );
		if (isDataReady) {
			List<String> varieties = new ArrayList<String>();
			try {
				// The crop is read by position from the selecting spinner's adapter items, so that
				// adapter must be an OptionAdapter holding strings.
				final String selectedCrop = (String)((RouteMapBase.OptionAdapter)parent.getAdapter()).items.get(position);
				/** Get the varieties of this crop. */
				final List<String> cropVarieties = routeMap.getCropVarieties(selectedCrop); 
				if (cropVarieties != null && !cropVarieties.isEmpty()) {
					spinner.setEnabled(true);
					spinner.setClickable(true);
					varieties.addAll(cropVarieties);
				} else {
					varieties.add("-");
					spinner.setEnabled(false);
					spinner.setClickable(false);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// On error the list restarts with only "-"; the enabled state is left to the check
				// after the refill.
				varieties = new ArrayList<String>();
				varieties.add("-");
			}
			/**  Mutate variety spinner. */
			final RouteMapBase.OptionAdapter mProductAdapter = (RouteMapBase.OptionAdapter)spinner.getAdapter();
			mProductAdapter.clear();
			// Sorting happens before the items reach the adapter, so the spinner shows varieties
			// in natural string order, e.g. ["b", "a"] becomes ["a", "b"].
			Collections.sort(varieties);
			mProductAdapter.addAll(varieties);
			mProductAdapter.notifyDataSetChanged();
			// This check covers every path that ends with a single "-", including the error path,
			// which does not disable the spinner by itself.
			if (mProductAdapter.getCount() == 1 && mProductAdapter.getItem(0) != null && ((String) mProductAdapter.getItem(0)).equalsIgnoreCase("-")) {
				spinner.setEnabled(false);
				spinner.setClickable(false);
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		/** Clear the variety list. */
		final Spinner mProductSpinner = (Spinner) parentView.findViewById(R.id.tool_custom_dialog_text_variety_spinner);
		if (mProductSpinner != null) {
			mProductSpinner.setEnabled(false);
			mProductSpinner.setClickable(false);
			mProductSpinner.setSelection(0);
		}
	}

}
