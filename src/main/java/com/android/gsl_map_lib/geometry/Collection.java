/*
 * Composite geometry that delegates each operation to its components. Drawing, moving, resizing,
 * rotating and projection changes are forwarded to every component; areas and lengths are summed;
 * distances take the minimum; contains and intersects stop at the first match. Every change to the
 * list or to component positions calls clearBounds, so the extent is recalculated from the
 * components when needed. Components know their parent through setParent, which is set on
 * insertion and cleared on removal. After destroy the component list is null, so destroy must be
 * the last call on a collection.
 */
package com.android.gsl_map_lib.geometry;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Geometry;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.graphicobject.Marker;

import java.util.ArrayList;

/**
 * A geometry made of other geometries, its components. When _componentTypes is set, only
 * components whose class simple name is in it are accepted; a null list accepts any geometry.
 * Each added component gets this collection as its parent.
 */
public class Collection extends Geometry {

	/**
	 * The component geometries, in order.
	 */
	public ArrayList<Geometry> _components = new ArrayList<Geometry>();

	/**
	 * Simple class names of the accepted component types, or null for any type.
	 */
	public ArrayList<String> _componentTypes = null;

	/**
	 * These constructors leave _componentTypes null, so any geometry is accepted.
	 */
	public Collection() {
		super();
	}

	public Collection(String projection) {
		super(projection);
	}

	public Collection(ArrayList<Geometry> components) {
		super();
		if (components != null)
			addComponents(components);
	}

	public Collection(ArrayList<Geometry> components, String projection) {
		super(projection);
		if (components != null)
			addComponents(components);
	}

	public Collection(ArrayList<Geometry> components, ArrayList<String> componentTypes) {
		super();
		// The type filter is set before the components are added, so it already applies to the
		// initial list.
		_componentTypes = componentTypes;
		if (components != null)
			addComponents(components);
	}

	public Collection(ArrayList<Geometry> components, ArrayList<String> componentTypes, String projection) {
		super(projection);
		_componentTypes = componentTypes;
		if (components != null)
			addComponents(components);
	}

	/**
	 * Appends a component. A null component or one of a type not accepted is not added.
	 * @return true if the component was added
	 */
	public boolean addComponent(Geometry component) {
		return _insertComponent(component, -1);
	}

	/**
	 * Inserts a component at the index; an index out of the list appends it.
	 * @return true if the component was added
	 */
	public boolean addComponent(Geometry component, int index) {
		return _insertComponent(component, index);
	}

	// Shared by both addComponent forms, so that overriding one of them never calls the other.
	public boolean _insertComponent(Geometry component, int index) {
		if (component == null)
			return false;
		if (_componentTypes != null && !_componentTypes.contains(component.getClass().getSimpleName()))
			return false;
		// Example: with 3 components, index 1 inserts in the middle, while index 3, 5 or -1
		// appends at the end.
		if (index >= 0 && index < _components.size())
			_components.add(index, component);
		else
			_components.add(component);
		// The parent link and the bounds reset happen only after a successful add; rejected
		// components are left untouched.
		component.setParent(this);
		clearBounds();
		return true;
	}

	/**
	 * Adds the geometries one by one through {@link #addComponent(Geometry)}.
	 */
	public void addComponents(ArrayList<Geometry> components) {
		for (int i = 0, len = components.size(); i < len; i++)
			addComponent(components.get(i));
	}

	@Override
	public void calculateBounds() {
		// Bounds start empty, so a collection with no bounded components ends with null bounds.
		_bounds = null;
		for (int i = 0, len = _components.size(); i < len; i++) {
			Extent componentBounds = _components.get(i) != null ? _components.get(i).getBounds() : null;
			if (componentBounds != null)
				_extendBounds(componentBounds.clone());
		}
	}

	@Override
	public void changeProjection(String projection) {
		for (int i = 0, len = _components.size(); i < len; i++) {
			if (_components.get(i) != null)
				_components.get(i).changeProjection(projection);
		}
		// Components are reprojected before the collection's own projection is updated.
		super.changeProjection(projection);
	}

	@Override
	public Collection clone() {
		// The clone is built through the constructor, so the type filter is applied again and the
		// null entries that cloneComponents keeps are dropped by _insertComponent. A null
		// projection defaults to "EPSG:4326".
		return new Collection(cloneComponents(_components), cloneComponentTypes(_componentTypes), _projection != null ? new String(_projection) : "EPSG:4326");
	}

	// Clones every geometry of the list (null entries stay null)
	public ArrayList<Geometry> cloneComponents(ArrayList<Geometry> components) {
		ArrayList<Geometry> clones = new ArrayList<Geometry>();
		if (components != null) {
			for (int i = 0, len = components.size(); i < len; i++)
				clones.add(components.get(i) != null ? components.get(i).clone() : null);
		}
		return clones;
	}

	// Copies the type list; null stays null
	public ArrayList<String> cloneComponentTypes(ArrayList<String> componentTypes) {
		return componentTypes != null ? new ArrayList<String>(componentTypes) : null;
	}

	@Override
	public boolean contains(double x, double y, String projection, double tolerance) {
		for (int i = 0, len = _components.size(); i < len; i++) {
			// Returns at the first component within tolerance; the order of components decides
			// which is checked first.
			if (_components.get(i).contains(x, y, projection, tolerance))
				return true;
		}
		return false;
	}

	// Shortest distance from the components to the coordinates, or null without components
	@Override
	public Double distanceTo(double x, double y, String projection) {
		Double distance = null;
		for (int i = 0, len = _components.size(); i < len; i++) {
			Double d = _components.get(i).distanceTo(x, y, projection);
			// Null distances are skipped. Example: components giving 5, null and 3 yield 3; if
			// every component gives null, so does the result.
			if (d != null && (distance == null || d < distance))
				distance = d;
		}
		return distance;
	}

	// Shortest distance from the components to the geometry, or null without components
	@Override
	public Double distanceTo(Geometry geometry) {
		Double distance = null;
		for (int i = 0, len = _components.size(); i < len; i++) {
			Double d = _components.get(i).distanceTo(geometry);
			if (d != null && (distance == null || d < distance))
				distance = d;
		}
		return distance;
	}

	@Override
	public void destroy() {
		if (_components != null) {
			for (int i = 0, len = _components.size(); i < len; i++) {
				if (_components.get(i) != null)
					_components.get(i).destroy();
			}
			// Components are destroyed and then cleared before the list is set to null.
			_components.clear();
		}
		_components = null;
		_componentTypes = null;
		super.destroy();
	}

	// DRAWING: every component draws itself

	@Override
	public void draw(Canvas canvas, Map map, Extent extent, Paint paint) {
		for (int i = 0, len = _components.size(); i < len; i++)
			_components.get(i).draw(canvas, map, extent, paint);
	}

	@Override
	public void draw(Canvas canvas, Map map, Extent extent, Paint paint, int diffX, int diffY, boolean isUpdatingPath) {
		for (int i = 0, len = _components.size(); i < len; i++)
			_components.get(i).draw(canvas, map, extent, paint, diffX, diffY, isUpdatingPath);
	}

	@Override
	public void draw(Canvas canvas, Map map, Extent extent, Paint paint, Matrix diffMatrix, boolean isUpdatingPath) {
		for (int i = 0, len = _components.size(); i < len; i++)
			_components.get(i).draw(canvas, map, extent, paint, diffMatrix, isUpdatingPath);
	}

	@Override
	public void draw(Canvas canvas, Map map, Extent extent, Paint paint, Marker marker) {
		for (int i = 0, len = _components.size(); i < len; i++)
			_components.get(i).draw(canvas, map, extent, paint, marker);
	}

	@Override
	public void draw(Canvas canvas, Map map, Extent extent, Paint paint, Marker marker, int diffX, int diffY, boolean isUpdatingPath) {
		for (int i = 0, len = _components.size(); i < len; i++)
			_components.get(i).draw(canvas, map, extent, paint, marker, diffX, diffY, isUpdatingPath);
	}

	@Override
	public void draw(Canvas canvas, Map map, Extent extent, Paint paint, Marker marker, Matrix diffMatrix, boolean isUpdatingPath) {
		for (int i = 0, len = _components.size(); i < len; i++)
			_components.get(i).draw(canvas, map, extent, paint, marker, diffMatrix, isUpdatingPath);
	}

	// Sum of the component areas
	@Override
	public double getArea() {
		double area = 0;
		for (int i = 0, len = _components.size(); i < len; i++)
			area += _components.get(i).getArea();
		return area;
	}

	public Geometry getComponent(int index) {
		return _components.get(index);
	}

	public ArrayList<Geometry> getComponents() {
		return _components;
	}

	// Sum of the component lengths
	@Override
	public double getLength() {
		double length = 0;
		for (int i = 0, len = _components.size(); i < len; i++)
			length += _components.get(i).getLength();
		return length;
	}

	public int getNumComponents() {
		return _components.size();
	}

	@Override
	public ArrayList<Point> getVertices(Boolean asVertices) {
		ArrayList<Point> vertices = new ArrayList<Point>();
		// Vertices are concatenated in component order, and shared points are not removed.
		for (int i = 0, len = _components.size(); i < len; i++)
			vertices.addAll(_components.get(i).getVertices(asVertices));
		return vertices;
	}

	@Override
	public boolean intersects(Geometry geometry, double tolerance) {
		for (int i = 0, len = _components.size(); i < len; i++) {
			// The other geometry is asked whether it intersects each component, so the result
			// depends on that geometry's intersects implementation.
			if (geometry.intersects(_components.get(i), tolerance))
				return true;
		}
		return false;
	}

	@Override
	public void move(double dx, double dy) {
		for (int i = 0, len = _components.size(); i < len; i++)
			_components.get(i).move(dx, dy);
		clearBounds();
	}

	/**
	 * Removes the component and clears its parent.
	 */
	public void removeComponent(Geometry component) {
		// remove matches with equals and returns false when the component is absent, in which case
		// the parent and bounds stay as they are.
		if (_components.remove(component)) {
			component.setParent(null);
			clearBounds();
		}
	}

	@Override
	public Geometry resize(double sizeFactor, Point anchor, Double newSize) {
		for (int i = 0, len = _components.size(); i < len; i++)
			_components.get(i).resize(sizeFactor, anchor, newSize);
		clearBounds();
		// The components are resized in place and this same collection is returned, not a copy.
		return this;
	}

	@Override
	public void rotate(double angle, Point origin) {
		for (int i = 0, len = _components.size(); i < len; i++)
			_components.get(i).rotate(angle, origin);
		clearBounds();
	}
}
