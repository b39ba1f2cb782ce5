/*
 * Opens the measurement screen for the plague and plot stored in the clicked view's tags. The
 * result comes back to the selector under the MEASURE request code.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import com.sylerio.plaguemanagement.MeasureSelectorBase;
import com.sylerio.plaguemanagement.PlagueMeasure;
import com.sylerio.plaguemanagement.xarxaficat.R;

public class MeasureLaunchClickListener implements View.OnClickListener {

    public final MeasureSelectorBase selector;

    public MeasureLaunchClickListener(final MeasureSelectorBase selector) {
        this.selector = selector;
    }

    @Override
    public void onClick(View v) {
        // getTag returns null when a tag is missing, so either id may be null here.
        Long plagueId = (Long) v.getTag(R.id.plague_id);
        Long plotId = (Long) v.getTag(R.id.plot_id);

        Intent i = new Intent();
        i.setClass(selector, PlagueMeasure.class);
        i.putExtra("plotID", plotId);
        i.putExtra("plagueID", plagueId);
        selector.cancelToast();

        // Pass the plot comments while this plague has not been measured yet.
        if (!selector.measuredPlagueIds.contains(plagueId)) {
            i.putExtra("elementComments", selector.plot.elementComments);
        }

        // The phenologic flag is added only when both ids are non-null and equal; otherwise the
        // extra is absent.
        if (plagueId != null && selector.phenologicStateId != null
                && plagueId.equals(selector.phenologicStateId)) {
            i.putExtra("isPhenologicState", true);
        }
        selector.startActivityForResult(i, MeasureSelectorBase.RequestCode.MEASURE.ordinal());
    }
}
