package com.android.gsl_map_lib.layer;

import com.android.gsl_map_lib.Feature;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class SortableVector extends Vector {
	public boolean mAlwaysSortOnAdd = false;

	/**
	 * Añade las features especificadas a la capa.
	 * @param featureList Lista de features a incluir en la capa.
	 */
	@Override
	public void addFeatures(List<Feature> featureList) {
		// A plain add sorts only when mAlwaysSortOnAdd is set.
		addFeatures(featureList, false);
	}
	
	/**
	 * Añade las features especificadas a la capa.
	 * @param featureList Lista de features a incluir en la capa.
	 * @param sortOnce Indica si la lista debe ordenarse tras añadir las features.
	 * Si la variable mAlwaysSortOnAdd está en true, la lista siempre se ordenará.
	 */
	public void addFeatures(List<Feature> featureList, boolean sortOnce) {
		super.addFeatures(featureList);
		// Sorting runs once after the whole list has been added, not per feature.
		if(sortOnce || mAlwaysSortOnAdd)
			sortFeatures();
	}

	public boolean getAlwaysSortOnAdd() {
		return mAlwaysSortOnAdd;
	}

	abstract public Comparator<Feature> getComparator();
	
	/**
	 * Especifica si se quiere ordenar la capa vectorial automáticamente cada vez que se añaden features
	 * @param sortOnAdd Indica si la lista debe ordenarse tras añadir las features
	 */
	public void setAlwaysSortOnAdd(boolean sortOnAdd) {
		this.mAlwaysSortOnAdd = sortOnAdd;
	}
	
	/**
	 * Ordena las features según el criterio de la subclase. 
	 * El criterio debe definirse en la subclase implementando el método getComparator.
	 */
	public void sortFeatures(){
		// Collections.sort is stable, so features the comparator treats as equal keep their
		// insertion order; getComparator must not return null for a defined ordering.
		Collections.sort(this._featureList, getComparator());
	}

}
