/*
 * Holds a collection of points. Each constructor sets the component type list to the single simple
 * name of Point before any component is added and ends with init, which marks it not resizable;
 * addPoint and removePoint forward to the collection's add and remove.
 */
package com.android.gsl_map_lib.geometry;

import com.android.gsl_map_lib.Geometry;

import java.util.ArrayList;

public class MultiPoint extends Collection {
	public MultiPoint() {
		super();
		(_componentTypes = new ArrayList<String>()).add(Point.class.getSimpleName());
		init();
	}

	public MultiPoint(String projection) {
		super(projection);
		(_componentTypes = new ArrayList<String>()).add(Point.class.getSimpleName());
		init();
	}

	public MultiPoint(ArrayList<Geometry> components) {
		super();
		(_componentTypes = new ArrayList<String>()).add(Point.class.getSimpleName());
		// Components are added after the type list is in place, and a null list leaves the
		// collection empty.
		if (components != null)		addComponents(components);
		init();
	}

	public MultiPoint(ArrayList<Geometry> components, String projection) {
		super(projection);
		(_componentTypes = new ArrayList<String>()).add(Point.class.getSimpleName());
		if (components != null) 	addComponents(components);
		init();
	}

	public void addPoint(Point point, int position) {
		addComponent(point, position);
	}

	@Override
	public MultiPoint clone() {
		return new MultiPoint(cloneComponents(_components), _projection != null ? new String(_projection) : "EPSG:4326");
	}

	@Override
	public void init() {
		resizable = false;
	}

	public void removePoint(Point point) {
		removeComponent(point);
	}
}
