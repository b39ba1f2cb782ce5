/*
 * Callback that ignores its argument and only refreshes the selector's unable-to-measure menu
 * title, passing false.
 */
package app.ui;

import com.sylerio.plaguemanagement.MeasureSelectorBase;

public class MeasureRetryHandler implements DialogUtils.Callback {

	public final MeasureSelectorBase selector ;

	public MeasureRetryHandler(MeasureSelectorBase selector){
		this.selector = selector;
	}

	@Override
	public void onHandle(Object unusedTask) {
		selector.updateUnableMenuTitle(false);
	}
}
