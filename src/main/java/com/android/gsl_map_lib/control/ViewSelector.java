/*
 * Switches the map between its normal view and its Google view, and keeps this control's tools
 * active only while the map shows this control's view type ("GOOGLE" or "NORMAL"). Activation
 * calls _changeView. If no overlayed elements exist, _changeView swaps panel visibility at once
 * and fires "viewchanged". Otherwise it fires "delayedchangeview" and waits for a
 * "continueviewchange" event that carries the same view type, then finishes the swap in
 * _delayedViewChange. setMap sets the tools' initial state from the visible view and registers one
 * listener that deactivates the tools when "viewchanged" leaves a different view showing.
 */
package com.android.gsl_map_lib.control;

import android.view.View;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Control;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.Tool;

public class ViewSelector extends Control {

	public String _viewType;
	public boolean _isToggle = true;
	public boolean _isExcluder = false;
	
	public ViewSelector (String viewType) {
		
		// The view type is stored as a new String object. A null argument throws here.
		_viewType = new String(viewType.toString());
	}
	
	// Delayed change of map view. This method is called by a handler when
	// the event 'continueviewchange' is triggered.
	private void _delayedViewChange() {
		// Repeats the immediate swap in _changeView, without the "changingview" event and without
		// clearing the capture view. Nothing happens if the map already shows the requested view.
		if (_map != null) {
			if ( _viewType.compareTo("GOOGLE") == 0 && ! _map.googleMapsViewVisible()) {
				
				// Change views and trigger viewchanged event
				if ( _map.getMainPanel() != null )
					_map.getMainPanel().setVisibility(View.INVISIBLE);
				
				if ( _map.getMainScreenCaptureView() != null ) {
					_map.getMainScreenCaptureView().setVisibility(View.INVISIBLE);
				}
				
				_map.getGoogleView().setVisibility(View.VISIBLE);
				getMap().getEvents().trigger(new Event("viewchanged", _viewType));
				getMap().checkScaleConstraints();
				
			} else if ( _viewType.compareTo("NORMAL") == 0 && _map.googleMapsViewVisible() ) {
				if ( _map.getMainPanel() != null )
					_map.getMainPanel().setVisibility(View.VISIBLE);
				
				if ( _map.getMainScreenCaptureView() != null ) {
					_map.getMainScreenCaptureView().setVisibility(View.VISIBLE);
				}
				
				_map.getGoogleView().setVisibility(View.INVISIBLE);
				getMap().getEvents().trigger(new Event("viewchanged", _viewType));
				getMap().checkScaleConstraints();
				
			}
		}
	}
	
	public String getViewType() {
		
		return _viewType;
	}
	
	public void addTool(Tool newTool) {
		
		super.addTool(newTool);
		
		// Activate the new tool only when the map shows this control's view
		if (	( _viewType.compareTo("GOOGLE") == 0 && _map != null ) &&
				_map.googleMapsViewVisible() ) {
		
			newTool.onControlActivate();
		
		} else if (	(_viewType.compareTo("NORMAL") == 0) && _map != null &&
				! _map.googleMapsViewVisible() )  {
		
			newTool.onControlActivate();
		
		} else {
			
			newTool.onControlDeactivate();
			
		}		
	}
	
	@Override
	public void activate() {
		
		// Repeated activation is ignored, so the view change and the tool activation happen only
		// once per activation.
		if(!isActivated()){
	
			super.activate();
			
			_changeView();
			
			// All tools are activated here. This is the only place that turns tools back on after
			// a "viewchanged" event has turned them off.
			int numTools = _tools.size();
			
			for (int i = 0; i < numTools; i++){
				
				Tool tool = _tools.get(i);
				tool.onControlActivate();
				
			}
		}
		
	}	
	
	public void _changeView() {
		
		if (_map != null) {
			
			if ( _viewType.compareTo("GOOGLE") == 0 && ! _map.googleMapsViewVisible()) {
				
				// A swap is done only while no overlayed elements exist. Otherwise the request is
				// passed on as "delayedchangeview" with this view type, and the swap resumes on a
				// matching "continueviewchange" event.
				if (_map.getOverlayedElements() == 0) {
					getMap().getEvents().trigger(new Event("changingview"));
					// Change views and trigger viewchanged event
					if ( _map.getMainPanel() != null )
						_map.getMainPanel().setVisibility(View.INVISIBLE);
					
					
					if ( _map.getMainScreenCaptureView() != null ) {
						_map.getMainScreenCaptureView().setVisibility(View.INVISIBLE);
					}
					
					_map.getGoogleView().setVisibility(View.VISIBLE);
					getMap().getEvents().trigger(new Event("viewchanged", _viewType));
					getMap().checkScaleConstraints();
				} else {
					
					getMap().getEvents().trigger(new Event("delayedchangeview", _viewType));
					
				}
				
			} else if ( _viewType.compareTo("NORMAL") == 0 && _map.googleMapsViewVisible() ) {
				
				if (_map.getOverlayedElements() == 0) {
					getMap().getEvents().trigger(new Event("changingview"));
					// Change views and trigger viewchanged event
					if ( _map.getMainPanel() != null )
						_map.getMainPanel().setVisibility(View.VISIBLE);
					
					
					if ( _map.getMainScreenCaptureView() != null ) {
						// The capture view is cleared before it is shown again, so its earlier
						// contents do not appear over the normal view.
						_map.getMainScreenCaptureView().clearPanel();
						_map.getMainScreenCaptureView().setVisibility(View.VISIBLE);
					}
						
					_map.getGoogleView().setVisibility(View.INVISIBLE);
					getMap().getEvents().trigger(new Event("viewchanged", _viewType));
					getMap().checkScaleConstraints();
				} else {
					
					getMap().getEvents().trigger(new Event("delayedchangeview", _viewType));
					
				}
				
			}		
			
		}
		
	}

	public void setMap(final Map m){
		super.setMap(m);
		
		// The tools are activated if the visible view matches this selector's type, and
		// deactivated otherwise, including when there is no map.
		if ( ( _viewType.compareTo("GOOGLE") == 0 ) && _map != null && _map.googleMapsViewVisible() ) {
			// Activate all tools
			int numTools = _tools.size();
			
			for (int i = 0; i < numTools; i++){			
				_tools.get(i) .onControlActivate();				
			}
			
		} else if ( _viewType.compareTo("NORMAL") == 0 && _map != null && ! _map.googleMapsViewVisible() ) {
			
			// Activate all tools
			int numTools = _tools.size();
			
			for (int i = 0; i < numTools; i++){			
				_tools.get(i) .onControlActivate();				
			}
			
		} else {
			
			// Deactivate all tools
			int numTools = _tools.size();
			
			for (int i = 0; i < numTools; i++){			
				_tools.get(i) .onControlDeactivate();				
			}
		}
		
		// Add action listener to deactivate the tools according to the actual
		// view visible on the map instance and to continue delayed view changes.
		ActionListener viewChangeHandler = new ActionListener() {
			
			public boolean actionPerformed(Event e) {
				
				// On "viewchanged", this selector's tools are only deactivated when the new view
				// is not theirs. They are never activated here.
				if( e.getType().compareTo("viewchanged") == 0) {
					
					if ( _viewType.compareTo("GOOGLE") == 0 && _map != null && ! _map.googleMapsViewVisible() ) {
						// Deactivate all tools
						int numTools = _tools.size();
						
						for (int i = 0; i < numTools; i++){			
							_tools.get(i) .onControlDeactivate();				
						}
						
					} else if ( _viewType.compareTo("NORMAL") == 0 && _map != null && _map.googleMapsViewVisible() ) {
						
						// Deactivate all tools
						int numTools = _tools.size();
						
						for (int i = 0; i < numTools; i++){			
							_tools.get(i) .onControlDeactivate();				
						}
					}
					
				} else if ( e.getType().compareTo("continueviewchange") == 0 && 
						_viewType.compareTo((String)e.getObject()) == 0 ) {
					
					_delayedViewChange();
				}
				
				return false;
			}
		};
		
		// The same handler is registered for both events, and each call to setMap registers it
		// again.
		getMap().getEvents().register(viewChangeHandler, "viewchanged");
		getMap().getEvents().register(viewChangeHandler, "continueviewchange");
	}

	public void setViewType(String viewType) {
		_viewType = viewType;
	}

}
