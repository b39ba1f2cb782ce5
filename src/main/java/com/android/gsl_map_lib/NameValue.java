/*
 * Holds a name fixed at construction and a value that setValue can replace; either may be null.
 */
package com.android.gsl_map_lib;

/**
 * One name/value pair of a {@link NameValueList}.
 */
public class NameValue {

	public String _name = null;

	public Object _value = null;

	// Constructor
	public NameValue(String name, Object value) {
		_name = name;
		_value = value;
	}

	// Get the name
	public String getName() {
		return _name;
	}

	// Get the value
	public Object getValue() {
		return _value;
	}

	// Set the value
	public void setValue(Object value) {
		_value = value;
	}
}
