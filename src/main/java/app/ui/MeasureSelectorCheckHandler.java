package app.ui;

import com.sylerio.plaguemanagement.MeasureSelectorBase;
import com.sylerio.plaguemanagement.model.entities.Plague;
import com.rennera.ada.exceptions.AdaFrameworkException;

/**
 * Marks every unmeasured, non-quarantined plague as not prospected, then saves the plot and
 * refreshes.
 */
public class MeasureSelectorCheckHandler implements DialogUtils.Callback {

	public final MeasureSelectorBase measureSelector;

	public MeasureSelectorCheckHandler(final MeasureSelectorBase measureSelector) {
		this.measureSelector = measureSelector;
	}

	@Override
	public void onHandle(Object nullObject) {
		/** Mark all not measured plagues as 'not prospected'. */
		boolean fields = false;
		for (final Plague plague : measureSelector.plagues) {
			boolean mark = true;
			final Long plagueId = plague.getId();
			// Without measured ids or a plague id, the plague counts as unmeasured.
			if (measureSelector.measuredPlagueIds != null && plagueId != null) {
				/** Not mark the ones that have been measured in this plot. */
				if (measureSelector.measuredPlagueIds.contains(plagueId)) {
					mark = false;
				}
			}
			/** Do not mark those which have already been marked as 'not prospected', neither those quarantined. */
			if (mark && measureSelector.isNotQuarantined(plague) && !measureSelector.isNotProspected(plagueId)) {
				final Long id = plague.getId();
				// Not added twice; skipped entirely when not-prospected marks are unsupported.
				if (measureSelector.supportsNotProspected() && !measureSelector.plot.isNotProspectedPlague(id)) {
					measureSelector.plot.addNotProspectedPlague(id);
				}
				// Set even when unsupported, but then the save and refresh below are skipped.
				fields = true;
			}
		}
		if (fields) {
			boolean refresh = false;
			if (measureSelector.supportsNotProspected()) {
				try {
					measureSelector.updatePlot();
					refresh = true;
				} catch (AdaFrameworkException e) {
					e.printStackTrace();
				}
			}
			if (refresh) {
				measureSelector.refreshView();
			}
		}
	}

}
