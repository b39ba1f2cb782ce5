package g.b.a.b.l;

/**
 * Stand-in for mapsforge 0.3's job parameters (mapsforge is a map renderer that no registry
 * serves at 0.3), under the shortened name its callers use: a render theme and a text scale.
 */
public class e_2 {

    public final g_2 theme;
    public final float textScale;

    public e_2(g_2 theme, float textScale) {
        this.theme = theme;
        this.textScale = textScale;
    }
}
