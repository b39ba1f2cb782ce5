package map.render;

import android.os.Handler;

/**
 * Stand-in for the map SDK's handler helper (the SDK is a renderer that no registry serves),
 * under the shortened name MapActivity calls: b() drops what a handler still has queued.
 */
public final class f_2 {

    public static void b(Handler handler) {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }
}
