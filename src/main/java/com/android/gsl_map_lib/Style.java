package com.android.gsl_map_lib;

/**
 * Instances of this class are used to store style's configurations to layers. An
 * object Style has two parameters: name and title.
 * 
 * Default values are "default" for _name and "Default" for _title.
 */
public class Style {
	/**
	 * The name of the style.
	 */
	public String _name;
	/**
	 * The title of the style.
	 */
	public String _title;

	/**
	 * Constructor 1
	 * 
	 * This constructor sets default values for _name and _title
	 * 
	 * "default" is set for _name "Default" is set for _title
	 */
	public Style() {
		this._name = "default";
		this._title = "Default";
	}

	/**
	 * Constructor 2
	 * 
	 * This constructor sets value for _name and _title with given parameter
	 * 
	 * @param name
	 *            Value used for the style's name
	 */
	public Style(String name) {
		// The name is used as the title too.
		this._name = name;
		this._title = name;
	}

	/**
	 * Constructor 3
	 * 
	 * This constructor sets values for _name and _title with given parameters
	 * 
	 * @param name
	 *            Value used for the style's name
	 * @param title
	 *            Value used for the style's title
	 */
	public Style(String name, String title) {
		this._name = name;
		this._title = title;
	}

	/**
	 * Name's getter.
	 * 
	 * @return String Value of _name
	 */
	public String getName() {
		return _name;
	}

	/**
	 * Sets style's name.
	 * 
	 * @param name
	 *            Value used for the style's name
	 */
	public void setName(String name) {
		this._name = name;
	}

	/**
	 * Title's getter.
	 * 
	 * @return String Value of _title
	 */
	public String getTitle() {
		return _title;
	}

	/**
	 * Sets style's title.
	 * 
	 * @param title
	 *            Value used for the style's title
	 */
	public void setTitle(String title) {
		this._title = title;
	}
}
