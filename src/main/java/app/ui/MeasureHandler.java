/*
 * Dialog callback that marks the selector's plot as unable to be measured, using the cause string
 * it receives. On success it saves that state, counts every plague as measured and refreshes the
 * view. Otherwise the plot's previous flags are restored and an error toast is shown. The menu
 * title is updated in both cases.
 */
package app.ui;

import android.widget.Toast;

import com.sylerio.plaguemanagement.MeasureSelectorBase;
import com.sylerio.plaguemanagement.model.entities.Plague;
import com.sylerio.plaguemanagement.model.entities.Plot;
import com.sylerio.plaguemanagement.xarxaficat.R;

public class MeasureHandler implements DialogUtils.Callback {

	public final MeasureSelectorBase selector ;

	public MeasureHandler(MeasureSelectorBase selector){
		this.selector = selector;
	}

	@Override
	public void onHandle(Object task) {
		boolean taskEnded = false;
		boolean ableToMeasure = false;
		// A non-String, null or empty argument leaves ableToMeasure false, so it goes straight to
		// the error toast.
		String cause = (task instanceof String) ? (String) task : null;
		if (cause != null && cause.length() > 0) {
			Plot plot = selector.plot;
			if (plot != null) {
				// Se guarda el estado previo para restaurarlo si no se puede establecer
				String previousCause = plot.unableToMeasureCause;
				boolean previousUnableToMeasure = plot.unableToMeasure;
				ableToMeasure = selector.setUnableToMeasure(true, cause);
				if (!ableToMeasure) {
					// Both saved fields are written back so a refused change leaves the plot as it
					// was.
					selector.plot.unableToMeasureCause = previousCause;
					selector.plot.unableToMeasure = previousUnableToMeasure;
				} else {
					selector.plot.setNotProspectedPlagueList(null);
				}
			}
		}
		if (!ableToMeasure) {
			// Any earlier toast is cancelled before the field is replaced by the new one.
			selector.cancelToast();
			selector.toast = Toast.makeText(selector, R.string.error_setting_plot_unable_to_measure, Toast.LENGTH_SHORT);
			selector.toast.show();
		} else {

			selector.plot.setMeasured(-1);

			taskEnded = selector.saveUnableToMeasure(ableToMeasure, cause);

			// Each plague id is added once; ids already in the list are skipped.
			for (Plague plague: selector.plagues) {
				if (!selector.measuredPlagueIds.contains(plague.getId())) {
					selector.measuredPlagueIds.add(plague.getId());
				}
			}

			selector.refreshView();
		}

		// taskEnded is false on the failure path and holds the save result on the success path.
		selector.updateUnableMenuTitle(taskEnded);
	}
}
