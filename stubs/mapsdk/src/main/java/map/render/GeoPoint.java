package map.render;

/**
 * Stand-in for the map SDK's geographic point (the SDK is a renderer that no registry serves):
 * a latitude and longitude in millionths of a degree.
 */
public class GeoPoint {

    public final int latitudeE6;
    public final int longitudeE6;

    public GeoPoint(int latitudeE6, int longitudeE6) {
        this.latitudeE6 = latitudeE6;
        this.longitudeE6 = longitudeE6;
    }

    public int getLatitudeE6() {
        return latitudeE6;
    }

    public int getLongitudeE6() {
        return longitudeE6;
    }
}
