package map.render;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the map SDK's MapView registry (the SDK is a renderer that no registry serves),
 * under the shortened name MapActivity calls: the list of its entries.
 */
public class c0 {

    public List<b0> a = new ArrayList<b0>();
}
