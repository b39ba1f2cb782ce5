package g.b.a.b.l;

import java.io.InputStream;

/**
 * Stand-in for mapsforge 0.3's render theme (mapsforge is a map renderer that no registry serves
 * at 0.3), under the shortened name its callers use.
 */
public interface g_2 {

    InputStream getRenderThemeAsStream();
}
