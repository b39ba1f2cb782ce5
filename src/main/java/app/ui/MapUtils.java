/*
 * Static helpers: one unions two map extents, one interleaves a string resource array with the
 * characters of a value, and one converts density-independent sizes to pixels.
 */
package app.ui;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.android.gsl_map_lib.Extent;
import com.sylerio.plaguemanagement.xarxaficat.R;
import app.util.StringUtils;

/**
 * Utility functions for merging map extents, interleaving RAH values,
 * and converting dp to px.
 */
public class MapUtils {

    /**
     * Returns the bounding box covering both extents, in e1's projection, reprojecting a clone of
     * e2 when the projections differ; for example e1 (0,0)-(10,10) and e2 (5,-2)-(12,8) give
     * (0,-2)-(12,10).
     */
    public static Extent mergeExtents(Extent e1, Extent e2) {
        Extent newExtent = e1.clone();
        if (!e2.getProjection().equals(newExtent.getProjection())) {
            e2 = e2.clone();
            e2.changeProjection(newExtent.getProjection());
        }

        if (e1.getMinX() > e2.getMinX())
            newExtent.setMinX(e2.getMinX());
        if (e1.getMinY() > e2.getMinY())
            newExtent.setMinY(e2.getMinY());
        if (e1.getMaxX() < e2.getMaxX())
            newExtent.setMaxX(e2.getMaxX());
        if (e1.getMaxY() < e2.getMaxY())
            newExtent.setMaxY(e2.getMaxY());

        return newExtent;
    }

    /**
     * Puts the character of rahValue at index i after array entry i, so entries A, B, C with "12"
     * give "A1B2C"; characters past the array's length are dropped.
     */
    public static String interleaveRahValues(Context context, String rahValue) {
        String[] rahValues = context.getResources().getStringArray(R.array.rah_values);
        String rahValueText = "";
        int i=0;
        for (String rv : rahValues) {
            rahValueText = StringUtils.concat(rahValueText, rv);
            if (i<rahValue.length()) {
                rahValueText = StringUtils.newBuilder(rahValueText)
                        .append(rahValue.charAt(i))
                        .toString();
            }
            i++;
        }
        return rahValueText;
    }

    public static int[] dpToPx(int[] dps, Context context) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int[] pixels = new int[dps.length];
        for (int i=0, len=dps.length; i<len; i++) {
            // applyDimension multiplies by the display density and the cast truncates, so 3 dp at
            // density 1.75 gives 5 px.
            pixels[i] = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps[i], metrics);
        }
        return pixels;
    }
}
