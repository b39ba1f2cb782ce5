package g.b.a.b;

/**
 * Stand-in for mapsforge 0.3's debug settings (mapsforge is a map renderer that no registry
 * serves at 0.3), under the shortened name its callers use.
 */
public class a_2 {

    public final boolean drawTileCoordinates;
    public final boolean drawTileFrames;
    public final boolean highlightWater;

    public a_2(boolean drawTileCoordinates, boolean drawTileFrames, boolean highlightWater) {
        this.drawTileCoordinates = drawTileCoordinates;
        this.drawTileFrames = drawTileFrames;
        this.highlightWater = highlightWater;
    }
}
