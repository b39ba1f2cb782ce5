package com.android.gsl_map_lib;

/**
 * Listener of the events triggered through an {@link EventsManager}.
 */
public interface ActionListener {

	/**
	 * Handles an event.
	 * @param event The triggered event
	 * @return true if the event has been handled, so no further listener is called
	 */
	public boolean actionPerformed(Event event);
}
