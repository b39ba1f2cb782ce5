/*
 * Holds a collection of line geometries that shares all collection behavior and differs only in
 * the flags init sets. Every constructor passes its arguments to the parent first and then runs
 * init.
 */
package com.android.gsl_map_lib.geometry;

import com.android.gsl_map_lib.Geometry;

import java.util.ArrayList;

public class MultiLineString extends Collection {

	public MultiLineString() {
		super();
		init();
	}

	public MultiLineString(String projection) {
		super(projection);
		init();
	}

	public MultiLineString(ArrayList<Geometry> components) {
		super(components);
		init();
	}

	public MultiLineString(ArrayList<Geometry> components, String projection) {
		super(components, projection);
		init();
	}

	public MultiLineString(ArrayList<Geometry> components, ArrayList<String> componentTypes) {
		super(components, componentTypes);
		init();
	}

	public MultiLineString(ArrayList<Geometry> components, ArrayList<String> componentTypes, String projection) {
		super(components, componentTypes, projection);
		init();
	}

	/**
	 * Copies components and their type names, giving the copy EPSG:4326 when no projection is set.
	 */
	@Override
	public MultiLineString clone() {
		return new MultiLineString(cloneComponents(_components), cloneComponentTypes(_componentTypes), _projection != null ? new String(_projection) : "EPSG:4326");
	}

	@Override
	public void init() {
		resizable = true;
		_lineType = true;
	}
}
