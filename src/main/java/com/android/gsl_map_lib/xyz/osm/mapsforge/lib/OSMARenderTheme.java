/*
 * Supplies the render theme XML as a stream, loaded from the classpath through the thread's
 * context class loader. getResourceAsStream returns null when the resource is absent.
 */
package com.android.gsl_map_lib.xyz.osm.mapsforge.lib;

import g.b.a.b.l.g_2;

import java.io.InputStream;

/**
 * OSMARenderTheme
 * 
 * Simple mapsforge default OSMA render theme implementation.
 * 
 * */

public enum OSMARenderTheme implements g_2 {

    
    OSMARENDER("org/mapsforge/android/maps/rendertheme/osmarender/osmarender.xml");
    

    public final String path;

    
    OSMARenderTheme(String path) {
        this.path = path;
    }

    
    @Override
    public InputStream getRenderThemeAsStream() {
        return Thread.currentThread().getContextClassLoader().getResourceAsStream(this.path);
    }
    
    
    

}
