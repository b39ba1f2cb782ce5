package com.sylerio.plaguemanagement;

import com.sylerio.plaguemanagement.model.entities.Field;
import com.sylerio.plaguemanagement.xarxaficat.R;

public class PlagueMeasureHistory extends PlagueMeasureHistoryBase {

	/**
	 * Comprova si el camp és el camp que rep les observacions
	 */
	@Override
    public boolean isObservationsField ( Field f ) {
		String fname = f.getName();
        return ( fname != null && fname.toLowerCase().trim().matches( getString ( R.string.observations_parameter_value_pattern ) ) );
	}
	
	/**
	 * Comprova si el camp és el camp observacions al punt
	 */
	@Override
    public boolean isPlotCommentsField ( Field f )  {
		String fname = f.getName();
        return ( fname != null && fname.toLowerCase().trim().matches( getString ( R.string.point_observations_parameter_value_pattern ) ) );
	}
	
}
