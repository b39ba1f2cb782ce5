package g.b.a.b.l.m;

import android.graphics.Bitmap;
import android.graphics.Color;

import g.b.a.b.l.j;

/**
 * Stand-in for mapsforge 0.3's database renderer (mapsforge is a map renderer that no registry
 * serves at 0.3), under the shortened name its callers use. It draws no map: a() fills the tile
 * with one plain colour.
 */
public class c_2 {

    public g.b.c.a.c_2 g_4;

    public boolean a(j job, Bitmap bitmap) {
        bitmap.eraseColor(Color.LTGRAY);
        return true;
    }
}
