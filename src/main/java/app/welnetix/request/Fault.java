/*
 * Carries nothing: its constructor accepts a message string and discards it.
 */
package app.welnetix.request;

public class Fault {

	public Fault(String message) {
		//NOP
	}
}
