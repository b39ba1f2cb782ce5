package com.android.gsl_map_lib.geometry;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Geometry;
import com.android.gsl_map_lib.Map;

import java.util.ArrayList;

/**
 * Polygon drawn as a closed path, optionally onto a shared bitmap canvas.
 */
public class CustomPolygon extends Polygon {
    /**
     * Canvas the path is drawn on instead of the given one, when set.
     */
    public Canvas bitmapCanvasReference = null;

    /**
     * Constructor with only a projection parameter.
     * @param projection
     */
    public CustomPolygon(String projection) {
        super(projection);
    }

    /**
     * Constructor with only a components parameter.
     * @param components
     */
    public CustomPolygon(ArrayList<Geometry> components) {
        super(components);
    }

    /**
     * Constructor with a components and a projection parameters.
     * @param components
     * @param projection
     */
    public CustomPolygon(ArrayList<Geometry> components, String projection) {
        super(components, projection);
    }

    /**
     * Default constructor
     */
    public CustomPolygon(){
    }

    /**
     * Constructor with components and componentTypes parameters.
     * @param components a List with Geometry objects
     * @param componentTypes a List with String type objects
     */
    public CustomPolygon(ArrayList<Geometry> components, ArrayList<String> componentTypes) {
        super(components, componentTypes);
    }

    /**
     * Constructor with components and componentTypes parameters.
     * @param components a List with Geometry objects
     * @param componentTypes a List with String type objects
     */
    public CustomPolygon(ArrayList<Geometry> components, ArrayList<String> componentTypes, String projection) {
        super(components, componentTypes, projection);
    }

    /**
     * Construct a path based on rings that compose this polygon and draw it
     * @param canvas a graphic Canvas
     * @param map Map instance
     * @param extent Extent instance
     * @param paint Paint instance
     * @param offsetX horizontal offset added to each pixel
     * @param offsetY vertical offset added to each pixel
     * @param createNew whether cached pixels are cleared and recomputed
     */
    public void _drawPath(Canvas canvas, Map map, Extent extent, Paint paint, int offsetX, int offsetY, boolean createNew) {
        // The path exists only when a canvas is given; without one, the loops below still run for
        // their effect on the point pixel caches.
        Path path = null;
        if (canvas != null)
            path = new Path();
        LinearRing linearRing;

        _computing = true;
        int componentsNum = _components.size();
        for (int i = 0; i < componentsNum; i++) {
            // Every component must be a LinearRing and every ring component a Point, or the casts
            // throw ClassCastException.
            linearRing = (LinearRing) _components.get(i);
            int componentsNum2 = linearRing._components.size();
            Point point;

            for (int j = 0; j < componentsNum2; j++) {
                point = (Point) linearRing._components.get(j);

                // createNew drops both cached values so the point is reprojected against the
                // current map and extent.
                if (createNew) {
                    point.clearComputedPixel();
                    point.clearPixel();
                }

                int[] pixels = point.getPixel();
                if (pixels == null || canvas == null) {
                    // With no canvas this always reprojects and stores the pixel, so a call with a
                    // null canvas only refreshes each point's pixel cache and draws nothing.
                    pixels = point.getPixelArray(map, extent);
                    point.setPixel(pixels[0], pixels[1]);
                }

                if (path != null) {
                    // The first point of each ring starts a new subpath, so rings stay separate
                    // and are not joined by a connecting line.
                    if (j == 0)
                        path.moveTo(pixels[0] + offsetX, pixels[1] + offsetY);
                    else
                        path.lineTo(pixels[0] + offsetX, pixels[1] + offsetY);
                }

                // A cached pixel is used by at most one drawing call: it is cleared right after
                // being added to the path, so the next call with a canvas reprojects unless
                // something sets the pixel again in between.
                if (canvas != null)
                    point.clearPixel();
            }

            if (path != null) {
                path.close();
            }
        }
        if (path != null) {
            // Even-odd filling makes inner rings appear as holes whatever their point order, e.g.
            // a square inside a larger square leaves the inner square unfilled.
            path.setFillType(Path.FillType.EVEN_ODD);
        }
        _computing = false;
        if (canvas != null && !_computing) {
            if (this.bitmapCanvasReference != null) {
                // Locking on the shared bitmap canvas keeps this draw from overlapping other code
                // that locks the same canvas object.
                synchronized (this.bitmapCanvasReference) {
                    this.bitmapCanvasReference.drawPath(path, paint);
                }
            } else {
                canvas.drawPath(path, paint);
            }
        }
    }

    /**
     * Construct a path based on rings that compose this polygon and draw it
     * @param canvas a graphic Canvas
     * @param map Map instance
     * @param extent Extent instance
     * @param paint Paint instance
     * @param matrix Transformation matrix instance
     * @param createNew whether cached pixels are cleared and recomputed
     */
    public void _drawPath(Canvas canvas, Map map, Extent extent, Paint paint, Matrix matrix, boolean createNew) {
        Path path = null;
        if (canvas != null)
            path = new Path();

        LinearRing linearRing;

        _computing = true;
        int componentsNum = _components.size();
        for (int i = 0; i < componentsNum; i++) {
            linearRing = (LinearRing) _components.get(i);
            int componentsNum2 = linearRing._components.size();
            Point point;

            for (int j = 0; j < componentsNum2; j++) {
                point = (Point) linearRing._components.get(j);
                if (createNew) {
                    point.clearComputedPixel();
                    point.clearPixel();
                }
                int[] pixels = point.getPixel();
                if (pixels == null || canvas == null) {
                    pixels = point.getPixelArray(map, extent);
                    point.setPixel(pixels[0], pixels[1]);
                }

                if (path != null) {
                    if (j == 0)
                        path.moveTo(pixels[0], pixels[1]);
                    else
                        path.lineTo(pixels[0], pixels[1]);
                }

                if (canvas != null)
                    point.clearPixel();
            }
        }
        // Here only the last ring's subpath is closed explicitly; earlier rings end where the next
        // moveTo begins.
        if (path != null) {
            path.close();
        }
        _computing = false;
        if (path != null) {
            // Points are laid out in plain pixel coordinates and the matrix is applied to the
            // finished path in one step, so cached pixels never hold transformed values.
            path.transform(matrix);
            path.setFillType(Path.FillType.EVEN_ODD);
        }
        if (canvas != null && !_computing) {
            if (this.bitmapCanvasReference != null) {
                synchronized (this.bitmapCanvasReference) {
                    this.bitmapCanvasReference.drawPath(path, paint);
                }
            } else {
                canvas.drawPath(path, paint);
            }
        }
    }

    /**
     * Return a cloned CustomPolygon instance
     * @return CustomPolygon cloned instance
     */
    public CustomPolygon clone() {
        // The copy gets its components and types through cloneComponents and cloneComponentTypes,
        // and the bitmap canvas reference is not carried over.
        ArrayList<Geometry> cloneComponents = cloneComponents(_components);
        ArrayList<String> cloneComponentTypes = cloneComponentTypes(_componentTypes);
        // create a new polygon
        CustomPolygon newPolygon = new CustomPolygon(cloneComponents, cloneComponentTypes, _projection != null ? new String(_projection) : "EPSG:4326");
        return newPolygon;
    }

    /**
     * Destroy the instance.
     */
    public void destroy() {
        // The canvas reference is dropped before the parent cleanup, so a later draw on this
        // instance falls back to the canvas passed in.
        this.bitmapCanvasReference = null;
        super.destroy();
    }

    /**
     * @param bitmapCanvasReference Canvas instance
     */
    public void setBitmapCanvas(Canvas bitmapCanvasReference) {
        // Once set, every _drawPath call draws onto this canvas instead of the one passed in;
        // passing null restores drawing to the passed canvas.
        this.bitmapCanvasReference = bitmapCanvasReference;
    }

    /**
     * Constructs a path based on rings that compose this polygon
     * @param canvas Canvas instance
     * @param map Map instance
     * @param extent Extent instance
     * @param paint Paint instance
     * @param transformationX translate X
     * @param transformationY translate Y
     * @param createNew whether cached pixels are cleared and recomputed
     */
    public Path getPath(Canvas canvas, Map map, Extent extent, Paint paint, int transformationX, int transformationY, boolean createNew) {
        // Returns null when canvas is null; in that case only the point pixel caches are updated.
        Path path = null;
        if (canvas != null)
            path = new Path();
        LinearRing linearRing;

        _computing = true;
        int componentsNum = _components.size();
        for (int i = 0; i < componentsNum; i++) {
            linearRing = (LinearRing) _components.get(i);
            int componentsNum2 = linearRing._components.size();
            Point point;

            for (int j = 0; j < componentsNum2; j++) {
                point = (Point) linearRing._components.get(j);

                if (createNew) {
                    point.clearComputedPixel();
                    point.clearPixel();
                }
                int[] pixels = point.getPixel();
                if (pixels == null || canvas == null) {
                    pixels = point.getPixelArray(map, extent);
                    point.setPixel(pixels[0], pixels[1]);
                }

                // The translation is added to each path point and never stored back into the
                // point.
                if (path != null) {
                    if (j == 0)
                        path.moveTo(pixels[0] + transformationX, pixels[1] + transformationY);
                    else
                        path.lineTo(pixels[0] + transformationX, pixels[1] + transformationY);
                }

                if (canvas != null)
                    point.clearPixel();
            }

            if (path != null) {
                path.close();
            }
        }
        if (path != null) {
            path.setFillType(Path.FillType.EVEN_ODD);
        }
        return path;
    }

    /**
     * Construct a path based on rings that compose this polygon for a transform
     * @param canvas Canvas instance
     * @param map Map instance
     * @param extent Extent instance
     * @param paint Paint instance
     * @param matrix Transformation matrix instance
     * @param createNew whether cached pixels are cleared and recomputed
     */
    public Path getPath(Canvas canvas, Map map, Extent extent, Paint paint, Matrix matrix, boolean createNew) {
        // Returns null when canvas is null; otherwise the closed path already transformed by the
        // matrix.
        Path path = null;
        if (canvas != null)
            path = new Path();

        LinearRing linearRing;

        _computing = true;
        int componentsNum = _components.size();
        for (int i = 0; i < componentsNum; i++) {
            linearRing = (LinearRing) _components.get(i);
            int componentsNum2 = linearRing._components.size();
            Point point;

            for (int j = 0; j < componentsNum2; j++) {
                point = (Point) linearRing._components.get(j);
                if (createNew) {
                    point.clearComputedPixel();
                    point.clearPixel();
                }
                int[] pixels = point.getPixel();
                if (pixels == null || canvas == null) {
                    pixels = point.getPixelArray(map, extent);
                    point.setPixel(pixels[0], pixels[1]);
                }

                if (path != null) {
                    if (j == 0)
                        path.moveTo(pixels[0], pixels[1]);
                    else
                        path.lineTo(pixels[0], pixels[1]);
                }

                if (canvas != null)
                    point.clearPixel();
            }
        }
        if (path != null) {
            path.close();
        }
        _computing = false;
        if (path != null) {
            // The transform is applied after all rings are added, so it acts on the whole polygon
            // at once.
            path.transform(matrix);
            path.setFillType(Path.FillType.EVEN_ODD);
        }
        return path;
    }
}
