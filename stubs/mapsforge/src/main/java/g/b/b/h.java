package g.b.b;

/**
 * Stand-in for mapsforge 0.3's tile (mapsforge is a map renderer that no registry serves at 0.3),
 * under the shortened name its callers use: x, y and zoom level.
 */
public class h {

    public final long tileX;
    public final long tileY;
    public final byte zoomLevel;

    public h(long tileX, long tileY, byte zoomLevel) {
        this.tileX = tileX;
        this.tileY = tileY;
        this.zoomLevel = zoomLevel;
    }
}
