package com.android.gsl_map_lib;

import java.util.ArrayList;

/**
 * Class to handle controls associated with the map view and the user interaction. This
 * is the base class and provide the main functionality for all kind of controls. Whether
 * the control locks the map drawing on action is handled by the _lockDrawOnAction attribute.
 */
public class Control {
	
	/** Indicates if this control has been activated */
	public boolean _active = false;
	/** Indicates if the control is toggling or push button. Push button is default*/
	public boolean _isToggle = false;
	/** Indicates if the control deactivate other active toggle controls when is activated*/
	public boolean _isExcluder = false;
	/** Reference to the map view associated with this control */
	public Map _map = null;
	/** Array of tools bundled with the control*/
	public ArrayList<Tool> _tools = new ArrayList<Tool>();
	/** Object to manage internal events */
	public EventsManager _events = new EventsManager();
	/** Indicates if the control should lock the draw on action*/
	public boolean _lockDrawOnAction = false;
	
	// events
	public boolean _consumeEvent = false;

	/**
	 * Constructs a new <code>Control</code> object.
	 */
	public Control() {
	}

	public Control(boolean active) {
		super();
		_active = active;
	}
	
	public Control(boolean active, boolean lockDrawOnAction) {
		super();
		_active = active;
		_lockDrawOnAction = lockDrawOnAction;
	}

	/**
	 * Activates the control
	 */
	public void activate() {
		if(_isToggle) {
			// Only toggle controls exclude others and stay active.
			exclude();
			_active = true;
		}
		
		for(int i=0; i<_tools.size(); i++) {
			_tools.get(i).onControlActivate();
		}
		
		// push button controls are released right after activation
		if(_isToggle==false) {
			deactivate();
		}
	}

	/**
	 * Activates all tools bundled with the control
	 */
	public void activateTools() {
		for(int i=0; i<_tools.size(); i++) {
			_tools.get(i).activate();
		}
	}
	
	/**
	 * Add the passed tool reference to the array of tools bundled with the control
	 * 
	 * @param tool
	 *            Tool object to add
	 */
	public void addTool(Tool tool) {
		_tools.add(tool);
	}

	/**
	 * Deactivates the control
	 */
	public void deactivate() {
		_active = false;
		
		if(_tools!=null) {
			for(int i=0; i<_tools.size(); i++) {
				_tools.get(i).onControlDeactivate();
			}
		}
	}
	
	/**
	 * Deactivates all tools bundled with the control
	 */
	public void deactivateTools() {
		for(int i=0; i<_tools.size(); i++) {
			_tools.get(i).deactivate();
		}
	}

	/**
	 * Disposes of the internal objects
	 */
	public void destroy() {
		// There is no increment because remove(0) shifts the list; the loop ends when it is empty.
		for (int i = 0; i < _tools.size();) {
			_tools.get(i).destroy();
			_tools.remove(i);
		}
		// After destroy, the methods that use _tools throw NullPointerException, except
		// deactivate(), which checks for null.
		_tools = null;
		_map = null;
		if(_events!=null)
			_events.destroy();
		_events = null;
	}
	
	/**
	 * The control exclude execution of active toggle controls. doing this we avoid errors related to 
	 * interceptions of events for different purposes.
	 */
	public void exclude() {
		if(_isToggle==true && _isExcluder==true && _map!=null) {
			// This control's own index is skipped by position; if it is not registered, the index
			// may match no entry.
			int controlIndex = _map.getControlIndex(this);
			for(int i=0; i<_map.getNumControls(); i++) {
				Control control = _map.getControl(i);
				if(controlIndex!=i) { // Control should not deactivate Itself
					if(control._isToggle==true && control._isExcluder==true
						&& control.isActivated() == true) {
						control.deactivate();
					}
				}
			}
		}
	}

	/**
	 * Returns the object that manages the internal events of the control
	 * 
	 * @return <code>events</code> manager
	 */
	public EventsManager getEvents() {
		return _events;
	}

	/**
	 * Indicates the value of the lockDrawOnAction variable.
	 * 
	 * @return <code>lockDrawOnAction</code> flag
	 */
	public boolean getLockDrawOnAction() {
		return _lockDrawOnAction;
	}

	/**
	 * Returns the Map object associated with this control
	 * 
	 * @return the map view related to the control
	 */
	public Map getMap() {
		return _map;
	}

	/**
	 * Returns the number of tools bundled with the control
	 * 
	 * @return Number of tools bundled
	 */
	public int getNumTools() {
		return _tools.size();
	}

	/**
	 * Returns the Tool object identified by the passed position
	 * @param index Position in the toolset retrieved
	 * @return Tool requested, otherwise a null object
	 */
	public Tool getTool(int index) {
		if (index >= 0 && index < _tools.size()) {
			return _tools.get(index);
		} else {
			return null;
		}
	}

	/**
	 * Indicates if the control is activated or not
	 * @return Object status
	 */
	public boolean isActivated() {
		return _active;
	}
	
	/**
	 * Indicates if the control is an Excluder (deactivate all other active toggle controls) or not
	 * @return <code>isExcluder</code> flag
	 */
	public boolean isExcluder() {
		return _isExcluder;
	}
	
	/**
	 * Indicates if the control is a toggle or a simple button
	 * @return Object status
	 */
	public boolean isToggle() {
		return _isToggle;
	}
	
	/**
	 * Hook for sub classes; does nothing by default
	 */
	public void onBeforeActivate() {
		
	}
	

	/**
	 * Indicates if the control logic should consume the event and let the map object
	 * handle or omit it.
	 * 
	 * @param consumeEvent
	 *            Flag used to consume the event or not
	 */
	public void setConsumeEvent(boolean consumeEvent) {
		_consumeEvent = consumeEvent;
	}

	/**
	 * Sets the <code>lockDrawOnAction</code> for the control.
	 * 
	 * @Example
	 *          <pre>
	 * myLock = false;
	 * control.setLockDrawOnAction(myLock);
	 * </pre>
	 * 
	 * @param lockDrawOnAction
	 * 
	 */
	public void setLockDrawOnAction(boolean lockDrawOnAction) {
		_lockDrawOnAction = lockDrawOnAction;
	}
	
	/**
	 * Set the associated map
	 * @param map Map reference
	 */
	public void setMap(Map map) {
		_map = map;
		// An active control is activated again once it has its map, so exclusion can find the
		// other controls.
		if (_active) {
			activate();
		}
	}

}
