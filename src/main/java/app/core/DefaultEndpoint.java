/*
 * Endpoint subclass that always passes the key "m" to its parent.
 */
package app.core;

public class DefaultEndpoint extends Endpoint {
    public DefaultEndpoint() {
        super("m");
    }
}
