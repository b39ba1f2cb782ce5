/*
 * Dispatches events to listeners registered by event type name. Each registration appends to two
 * parallel lists, listener and type, at the same index. Every method that edits the lists locks on
 * the listener list so the two stay aligned. trigger calls matching listeners in registration
 * order until one reports the event handled. An exception from a listener is logged and counts as
 * not handled.
 */
package com.android.gsl_map_lib;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class EventsManager {
	
	/**
	 * Entry i here and entry i of _eventTypeList form one registration. The same listener can
	 * appear several times, for different types or even twice for one type.
	 */
	public ArrayList<ActionListener> _listeners = null;
	public ArrayList<String> _eventTypeList = null;
	
	public EventsManager(){
		_listeners = new ArrayList<ActionListener>();
		_eventTypeList = new ArrayList<String>();
	}
	
	public void destroy() {

		unregisterAll();
		_listeners = null;
		_eventTypeList = null;
	}
	
	public void register(ActionListener iListener, final String iEventName) {
		
		synchronized (_listeners) {
			
			_listeners.add(iListener);
			_eventTypeList.add(iEventName);
		}
	}
	
	/**
	 * Example with types [A, B, A] where the first A listener returns false: idx is 0, base
	 * becomes 1, the sublist [B, A] finds A at 1, base becomes 2 and listener 2 is called. If
	 * listener 2 returns true, the loop stops.
	 */
	public boolean trigger(Event iEvent) {
		
		boolean handled = false;
		
		synchronized (_listeners) {
			
			try{
				final String evType = iEvent.getType();
				int idx = _eventTypeList.indexOf(evType);
				
				if( idx > -1 && idx < _listeners.size() )
				{
					if( _listeners.get(idx) != null )
					{
						try{
							//-- Test if event has been handled
							handled = _listeners.get(idx).actionPerformed( iEvent );
						}
						catch(Exception e)
						{
							e.printStackTrace();
							if (e.getMessage() != null) Log.e("[EventsManager]", evType + ": " + e.getMessage());
							else Log.e("[EventsManager]", evType + ": " + "Unspecified error.");
							handled = false;
						}
						
						//-- It is not handled, but there are other listeners for the same event
						if(handled == false  &&  idx < _listeners.size() - 1 )
						{
							//-- Absolute index where the searched sublist starts
							int base = idx + 1;
							List<String> l = _eventTypeList.subList(base, _eventTypeList.size());
							while( (idx = l.indexOf(evType)) > - 1)
							{
								// idx is relative to the sublist that starts at base, so adding it
								// gives the absolute index into both lists.
								base += idx;

								try{
									if( base < _listeners.size() ) {
										if( _listeners.get(base).actionPerformed( iEvent ) == true )
										{
											handled = true;
											break;
										}
									}
								}
								catch(Exception e)
								{
                                    e.printStackTrace();
                                    if (e.getMessage() != null) Log.e("[EventsManager]", evType + ": " + e.getMessage());
                                    else Log.e("[EventsManager]", evType + ": " + "Unspecified error.");
								}

								// Stepping past the listener just called keeps the next search
								// from finding the same entry again.
								base++;
								if( base < _listeners.size() ) l = _eventTypeList.subList(base, _eventTypeList.size());
								else break;
							}
						}
					}
				}
			}
			catch (Exception e)
			{
                e.printStackTrace();
                if (e.getMessage() != null) Log.e("[EventsManager]", e.getMessage());
                else Log.e("[EventsManager]", iEvent.getType() + ": " + "Unspecified error.");
                // Any failure outside a listener call, such as a null event, makes trigger report
                // the event as not handled.
                return false;
			}
		}
		return handled;
	}
	
	/**
	 * Removes every registration of the listener, whatever event type it was registered for.
	 */
	public void unregister(ActionListener iListener) {
		
		synchronized (_listeners) {
			
			int idx = -1;
			while((idx = _listeners.indexOf(iListener)) >= 0) {
				
				_listeners.remove(idx);
				_eventTypeList.remove(idx);
			}
		}
	}
	
	public void unregister(ActionListener iListener, final String iEventName) {
		
		synchronized (_listeners) {
			if(_listeners.indexOf(iListener) >= 0)
			{
				ArrayList<Integer> idxList = new ArrayList<Integer>();
				
				// Indexes are collected from the end backwards, so removing them in that order
				// never shifts a position still waiting to be removed. The loop variable is an
				// int, so the removals go by index, not by value.
				for(int i = _listeners.size()-1; i >= 0; i--)
					if(_listeners.get(i).equals(iListener) && _eventTypeList.get(i).equals(iEventName)) 
						idxList.add(i);
				
				for(int idx : idxList)
				{
					_listeners.remove(idx);
					_eventTypeList.remove(idx);
				}
				
				idxList.clear();
			}
		}
	}
	
	public void unregisterAll() {
		
		synchronized (_listeners) {
			
			if(_listeners != null) {
				
				_listeners.clear();
				_eventTypeList.clear();
			}
		}
	}
}
