package map.render;

/**
 * Stand-in for an entry of the map SDK's MapView registry (the SDK is a renderer that no registry
 * serves), under the shortened name MapActivity calls: a() releases the entry.
 */
public interface b0 {

    void a();
}
