package g.b.c.a;

import java.io.File;

/**
 * Stand-in for mapsforge 0.3's map database (mapsforge is a map renderer that no registry serves
 * at 0.3), under the shortened name its callers use: a(File) opens a map file, a() closes it.
 * It reads nothing from the file.
 */
public class c_2 {

    public File mapFile;

    public void a(File file) {
        mapFile = file;
    }

    public void a() {
        mapFile = null;
    }
}
