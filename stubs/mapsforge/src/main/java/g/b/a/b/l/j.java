package g.b.a.b.l;

import g.b.a.b.a_2;
import g.b.b.h;

import java.io.File;

/**
 * Stand-in for mapsforge 0.3's render job (mapsforge is a map renderer that no registry serves
 * at 0.3), under the shortened name its callers use: which tile to draw from which map file.
 */
public class j {

    public final h tile;
    public final File mapFile;
    public final e_2 jobParameters;
    public final a_2 debugSettings;

    public j(h tile, File mapFile, e_2 jobParameters, a_2 debugSettings) {
        this.tile = tile;
        this.mapFile = mapFile;
        this.jobParameters = jobParameters;
        this.debugSettings = debugSettings;
    }
}
