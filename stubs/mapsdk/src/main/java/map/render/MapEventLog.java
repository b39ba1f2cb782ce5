package map.render;

import android.util.Log;

/**
 * Stand-in for the map SDK's event log (the SDK is a renderer that no registry serves):
 * writes the event number to the debug log.
 */
public final class MapEventLog {

    public static void log(int event) {
        Log.d("MapEventLog", "event " + event);
    }
}
