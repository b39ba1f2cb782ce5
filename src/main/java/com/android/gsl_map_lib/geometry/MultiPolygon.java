package com.android.gsl_map_lib.geometry;

import com.android.gsl_map_lib.Geometry;

import java.util.ArrayList;

/**
 * Creates a MultiPolygon object.
 */
public class MultiPolygon extends Collection {
	
	/**
	 * Creates a MultiPolygon.
	 * <p>No Geometry is associated to the MultiPolygon.
	 */
	public MultiPolygon(){
		// Every constructor calls init after the superclass constructor, so resizable is set once
		// the components are in place.
		init();
	}
	
	/**
	 * Creates a MultiPolygon in a defined projection.
	 * <p>No Geometry is associated to the MultiPolygon.
	 * @param _srsName The MultiPolygon projection.
	 */
	public MultiPolygon(String _srsName){
		super(_srsName);
		init();
	}
	
	/**
	 * Creates a MultiPolygon from an array of Geometry.
	 * @param _new_components The array of Geometry associated to the MultiPolygon.
	 */
	public MultiPolygon(ArrayList<Geometry> _new_components){
		super(_new_components);
		init();
	}
	
	/**
	 * Creates a MultiPolygon from an array of Geometry in a defined projection.
	 * @param _new_components The array of Geometry associated to the MultiPolygon.
	 * @param _srsName The MultiPolygon projection.
	 */
	public MultiPolygon(ArrayList<Geometry> _new_components, String _srsName){
		super(_new_components, _srsName);
		init();
	}
	
	/**
	 * Creates a MultiPolygon from arrays associated to the MultiPolygon.
	 * @param _new_components The array of Geometry associated to the MultiPolygon.
	 * @param _new_componentTypes The array of Geometry fully qualified type name (class' canonical name) associated to the MultiPolygon.
	 */
	public MultiPolygon(ArrayList<Geometry> _new_components, ArrayList<String> _new_componentTypes){
		super(_new_components, _new_componentTypes);
		init();
	}
	
	/**
	 * Creates a MultiPolygon from arrays associated to the MultiPolygon in a defined projection.
	 * @param _new_components The array of Geometry associated to the MultiPolygon.
	 * @param _new_componentTypes The array of Geometry fully qualified type name (class' canonical name) associated to the MultiPolygon.
	 * @param _srsName The MultiPolygon projection.
	 */
	public MultiPolygon(ArrayList<Geometry> _new_components, ArrayList<String> _new_componentTypes, String _srsName){
		super(_new_components, _new_componentTypes, _srsName);
		init();
	}
	
	/**
	 * Creates a copy of this MultiPolygon.
	 * 
	 * <p>All Geometry in the array {@link #_components} are also cloned.
	 * @return A MultiPolygon clone.
	 */
	@Override
	public MultiPolygon clone(){
		// A null projection is cloned as null, so a clone of a projection-less MultiPolygon
		// keeps having no projection.
		return new MultiPolygon(cloneComponents(_components), cloneComponentTypes(_componentTypes), _projection != null ? new String(_projection) : null);
	}
	
	/**
	 * Initializes the MultiPolygon as resizable.
	 */
	@Override
	public void init(){
		// MultiPolygon stays resizable, unlike Point, whose init always sets resizable to false.
		resizable = true;
	}
}
