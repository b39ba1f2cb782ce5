/*
 * Overrides the base form's two field tests so that both use regular expressions over the
 * lowercased, trimmed field name instead of exact names. A field that matches either one is left
 * off the form.
 */
package com.sylerio.plaguemanagement;

import com.sylerio.plaguemanagement.model.entities.Field;
import com.sylerio.plaguemanagement.xarxaficat.R;

/**
 * Measurement form that recognises the observations and point observations fields by the same
 * patterns as MeasureSelector, so the form leaves out the fields the selector leaves out.
 */
public class PlagueMeasure extends PlagueMeasureBase {

	@Override
	public boolean isObservationsField(Field f) {
		String fname = f.getName();
		// The name is lowercased before matching, so the resource pattern needs lowercase letters,
		// and matches requires the whole name to fit the pattern.
		return (fname != null && fname.toLowerCase().trim().matches(getString(R.string.observations_parameter_value_pattern)));
	}

	@Override
	public boolean isPlotCommentsField(Field f) {
		String fname = f.getName();
		return (fname != null && fname.toLowerCase().trim().matches(getString(R.string.point_observations_parameter_value_pattern)));
	}
}
