/*
 * Looks up a string or integer resource by its name at runtime, returning null when the app's own
 * package has no resource of that name and type.
 */
package app.config;

import android.content.Context;

public class ConfigResources {

	public static String getConfigString(final Context context, final String resourceString) {
        String ret = null;

        int id = context.getResources()
        		.getIdentifier(resourceString, "string", context.getPackageName());
        
        // getIdentifier returns 0 for an unknown name, so a missing entry leaves ret null instead
        // of throwing.
        if (id > 0) {
        	ret = context.getResources().getString(id);
        }
        
        return ret;
    }
	
	public static Integer getConfigInteger(final Context context, final String resourceString) {
        Integer ret = null;

        int id = context.getResources()
        		.getIdentifier(resourceString, "integer", context.getPackageName());
        
        if (id > 0) {
        	ret = context.getResources().getInteger(id);
        }
        
        return ret;
    }
}
