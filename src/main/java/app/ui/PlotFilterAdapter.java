/*
 * Decides which Plot rows pass the typed query and the filter fields held on the owning
 * StartRouteBase, and builds a RadioRowView for each visible plot. The query words must all appear
 * in the lowercased plot name. The entity, municipality, variety, species and measurement filters
 * then narrow the result in turn, each only while the row still matches. Each plot's subtitle span
 * is cached in SpanCache by plot id, and a cached span is reused as is.
 */
package app.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;

import com.sylerio.plaguemanagement.StartRouteBase;
import com.sylerio.plaguemanagement.model.entities.Plot;
import com.sylerio.plaguemanagement.xarxaficat.R;

import java.util.List;

public class PlotFilterAdapter extends StartRouteBase.FilterableListAdapter {
	public final StartRouteBase owner;

	public PlotFilterAdapter(StartRouteBase activity, Context context, List<Plot> items) {
		super(context, items);

		this.owner = activity;
	}

	@Override
	public boolean matches(Object object, CharSequence constraint) {
		Plot row = (Plot) object;
		
		boolean matches;
		String[] matcher;

		// A query wrapped in double quotes becomes one phrase with every quote removed, so "\"old
		// vine\"" gives ["old vine"] and "old vine" gives ["old", "vine"]. An empty query splits
		// to [""], and since every name contains "", it matches all rows.
		if (constraint.length() > 0 && constraint.charAt(0) == '\"' && constraint.charAt(constraint.length() - 1) == '\"') matcher = new String[] { constraint.toString().replace("\"", "") };
		else matcher = constraint.toString().split(" ");

		String name = row.getName().toLowerCase();

		matches = true;
		if (matcher != null && matcher.length > 0) {
			// Every word must be a substring of the name, and the loop stops at the first word
			// that is missing.
			for (String aMatcher : matcher) {
				if (matches && name.contains(aMatcher)) matches = true;
				else matches = false;

				if (!matches) break;
			}
		}

		// Entity ids are compared by long value, and rows with no entity id are excluded.
		if (matches && owner.filterEntityId != null) // Filter by entity
			matches = row.entityFilterId != null && row.entityFilterId.longValue() == owner.filterEntityId.longValue();

		if (matches && owner.filterMunicipality != null) // Filter by municipality
			matches = row.municipalityFilterName != null && row.municipalityFilterName.compareToIgnoreCase(owner.filterMunicipality) == 0;

		if (matches && (owner.filterCollaboratorName != null || owner.filterCollaboratorNif != null)) // Collaborator filter does not restrict the list
			matches = true;

		if (matches && owner.filterVariety != null) { // Filter by plot variety
			// Rows without a cropId, or an empty filter string, pass. Otherwise the row's name,
			// looked up by cropId, must equal the filter, ignoring case.
			if (row.cropId == null || owner.filterVariety.isEmpty()) matches = true;
			else {
				String text = owner.varietyNames.get(row.cropId);
				matches = text != null && text.compareToIgnoreCase(owner.filterVariety) == 0;
			}
		}

		if (matches && owner.filterSpecies != null) { // Filter by plot species
			if (row.cropId == null || owner.filterSpecies.isEmpty()) matches = true;
			else {
				String text = owner.speciesNames.get(row.cropId);
				matches = text != null && text.compareToIgnoreCase(owner.filterSpecies) == 0;
			}
		}

		// A non-null but empty code list excludes every row. A measured value of -1 stays -1, and
		// 0 becomes 1 or 0 depending on whether the id is in measuredPlotIds. Any other value
		// counts as 1. For example, measured 0 with id 42 listed gives 1, so the row passes when
		// the codes contain 1.
		if (matches && owner.measureFilterCodes != null) {
			List<Integer> filterCodes = owner.measureFilterCodes;
			List<Long> measuredPlotIds = owner.measuredPlotIds;

			matches = false;
			if (!filterCodes.isEmpty()) {
				int measuredByGps = 1;
				if (row.getMeasured() == -1) measuredByGps = row.getMeasured();
				else if (row.getMeasured() == 0) measuredByGps = measuredPlotIds.contains(row.getId()) ? 1 : 0;

				matches = filterCodes.contains(measuredByGps);
			}
		}

		return matches;
	}

	@Override
	public void onFilterPublished() {
		getCount();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// With nothing visible, the recycled view, possibly null, is handed back unchanged.
		if (visibleItems == null || visibleItems.isEmpty()) return convertView;
		
		final Plot plot = visibleItems.get(position);

		RadioRowView retval = (RadioRowView) convertView;
		// A recycled row is kept only when it already shows this plot; otherwise a fresh row is
		// built and filled.
		if (retval == null || retval.getItemId().longValue() != plot.getId()) {
			retval = new RadioRowView(context, null);

			retval.setName(plot.getName());
			retval.setItemId(plot.getId());

			/* Populate the subtitle. */
			Spannable subtext = null;
			if (SpanCache.get(plot.getId()) != null)
				subtext = SpanCache.get(plot.getId());
			else if ((owner.speciesNames != null && !owner.speciesNames.isEmpty()) || (owner.varietyNames != null && !owner.varietyNames.isEmpty())) { // Set subname as species - variety - measurement
				String species = owner.speciesNames != null ? owner.speciesNames.get(plot.cropId) : null;
				species = species == null ? "" : species;

				String variety = owner.varietyNames != null ? owner.varietyNames.get(plot.cropId) : null;
				variety = variety == null ? "" : variety;

				// Species "Apple" and variety "Fuji" give "Apple Fuji"; a variety alone gives "
				// Fuji".
				String subtextString = new StringBuilder().append(species.isEmpty() ? "" : species).append(variety.isEmpty() ? "" : " " + variety).toString();
				if (plot.getId() > 0) {
					subtextString = new StringBuilder(subtextString).append("\n").append(owner.getMeasurementText(plot)).toString();
					subtext = new SpannableStringBuilder(subtextString);
				}
				else {
					String fullText = new StringBuilder(subtextString).append("\n").append(owner.getString(R.string.select_newly_created_point)).toString();
					subtext = new SpannableStringBuilder(fullText);
					// The bold span starts at the end of the species/variety text, so it covers
					// the newline and the prompt.
					subtext.setSpan(new StyleSpan(Typeface.BOLD), subtextString.length(), subtext.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}

				SpanCache.put(plot.getId(), subtext);
			}

			retval.setSubname(subtext);
		}

		return retval;
	}

	@Override
	public void onItemsUpdated() { }
}
