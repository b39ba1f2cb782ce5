/*
 * Base endpoint type whose constructor takes a key string and keeps nothing.
 */
package app.core;

public class Endpoint {
    public Endpoint(String key) {
    	//NOP
    }
}
