package map.render;

/**
 * Stand-in for the map SDK's coordinate helper (the SDK is a renderer that no registry serves):
 * degrees to and from millionths of a degree.
 */
public final class MercatorMath {

    public static int toE6(double degrees) {
        return (int) Math.round(degrees * 1E6);
    }

    public static double fromE6(int degreesE6) {
        return degreesE6 / 1E6;
    }
}
