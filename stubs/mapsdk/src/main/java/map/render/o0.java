package map.render;

import android.os.Handler;

/**
 * Stand-in for a part of the map SDK's MapView (the SDK is a renderer that no registry serves),
 * under the shortened name MapActivity calls: a handler and the object it serves.
 */
public class o0 {

    public Object a;
    public Handler k;
}
