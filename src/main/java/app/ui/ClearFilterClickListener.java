package app.ui;

import android.view.View;

import com.sylerio.plaguemanagement.RouteMapBase;

public class ClearFilterClickListener implements View.OnClickListener {

	public final RouteMapBase routeMap;

	public ClearFilterClickListener(final RouteMapBase routeMap) {
		this.routeMap = routeMap;
	}

	@Override
	public void onClick(View arg0) {
		if (routeMap.clearButton != null) {
			routeMap.clearButton.setVisibility(View.GONE);
		}
		/** Remove selected filter */
		routeMap.selectedFilter = null;
		if (routeMap.selectedValues != null) {
			routeMap.selectedValues.clear();
		}
		// The rebuild runs only after the selection state is reset, so it sees no filter.
		routeMap.refreshFilters();
		/** Refresh map drawing */
		routeMap.getFacade().refreshMap(routeMap.plotId, true);
	}

}
