package map.render;

/**
 * Stand-in for the map SDK's bounding box (the SDK is a renderer that no registry serves).
 */
public class BoundingBox {

    public GeoPoint topLeft;
    public GeoPoint bottomRight;

    public BoundingBox(GeoPoint topLeft, GeoPoint bottomRight) {
        this.topLeft = topLeft;
        this.bottomRight = bottomRight;
    }
}
