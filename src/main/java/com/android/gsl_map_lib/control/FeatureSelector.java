/*
 * Contract for stepping the selection forward or back through features.
 */
package com.android.gsl_map_lib.control;

/**
 * Walks through features selecting them one after another.
 */
public interface FeatureSelector {
	void selectNextFeature();
	void selectPreviousFeature();
}
