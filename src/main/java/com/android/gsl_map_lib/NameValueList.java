package com.android.gsl_map_lib;

import java.util.ArrayList;

/**
 * Ordered name/value pairs with unique names when filled through addValue. Names must be non-null
 * for the lookups.
 */
public class NameValueList {
	
	public ArrayList<NameValue> _list = null;
	
	// Creates the list
	public NameValueList() {
		_list = new ArrayList<NameValue>();
	}

	// Creates the list and add the first value
	public NameValueList(String name, Object value) {
		_list = new ArrayList<NameValue>();
		_list.add(new NameValue(name, value));
	}
	
	// Add or overwrite value
	public void addValue(String name, Object value) {
		boolean found = false;
		
		for (int i=0, len=_list.size(); i < len && !found; i++) {
			if (_list.get(i).getName().compareTo(name) == 0) {
				found = true;
				_list.get(i).setValue(value);
			}
		}
		
		if (!found)
			_list.add(new NameValue(name, value));
	}
	
	// Clear the list of values
	public void clear() {
		_list.clear();
	}
	
	// Get a list element
	public NameValue getElement(int position) {
		NameValue result = null;
		
		if (position >= 0 && position < _list.size())
			result = _list.get(position);
		
		return result;
	}
	
	// Get the last name holding a value
	public String getNameFromValue(Object value) {
		String result = null;
		
		for (int i=0, len=_list.size(); i<len; i++) {
			// Compares by reference, not equals. The last match wins.
			if (_list.get(i).getValue() == value)
				result = _list.get(i).getName();
		}
		
		return result;
	}

	// Return the number of elements in the list
	public int getSize() {
		return _list.size();
	}
	
	// Get a value from a name
	public Object getValue(String name) {
		Object result = null;
		
		// Scans the whole list, so if duplicates exist the last one wins. It returns null both for
		// a missing name and for a stored null.
		for (int i=0, len=_list.size(); i<len; i++) {
			if (_list.get(i).getName().compareTo(name) == 0)
				result = _list.get(i).getValue();
		}
		
		return result;
	}
	
}
