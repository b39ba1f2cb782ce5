/*
 * Converts one coordinate pair between a fixed set of EPSG-coded systems: geographic WGS84, ETRS89
 * and ED50, transverse Mercator UTM zones on ED50 and ETRS89, a Lambert conformal projection on
 * the Paris datum ellipsoid, and spherical Mercator. transformPoint picks a route from the source
 * and destination code strings. It then chains the shared static pieces: an inverse projection to
 * longitude and latitude, geographic to geocentric on one ellipsoid, a 4x4 translation matrix
 * between datums, geocentric back to geographic on another ellipsoid, and a forward projection.
 * Every ellipsoid, projection, matrix and geodetic transform is built once in the static
 * initializer, whose statement order matters, and is shared by all calls.
 */
package geo.srs;

import app.util.StringUtils;
import app.core.DefaultEndpoint;
import geo.datum.ClassicDatumType;
import geo.datum.EllipsoidalDatumInfo;
import geo.ellipsoid.Ellipsoid;
import geo.ellipsoid.EllipsoidFactory;
import geo.ellipsoid.Ellipsoids;
import geo.projection.LambertConformalProjection;
import geo.projection.Projection;
import geo.projection.ProjectionParameters;
import geo.projection.TransverseMercatorProjection;
import java.io.PrintStream;
import java.util.ArrayList;

/**
 * Has only static members and no instance state. Every conversion reads the same projection,
 * matrix and GeodeticTransform objects. Java runs the static initializer before the first static
 * call, so those objects exist by the time any method here runs.
 */
public class SrsConverter {
    /**
     * Returns the converted point as a list whose first two entries are longitude then latitude in
     * degrees for geographic targets, or easting then northing for projected ones. x and y are
     * read in the same order. Source codes are tested first, then destination codes inside each
     * source block. Geographic and Lambert codes must match exactly, while UTM codes match by the
     * prefixes EPSG:230 (ED50) and EPSG:258 (ETRS89), with the zone in the remaining digits. An
     * unhandled pair prints a message and returns null, so callers must check for null.
     */
    static public ArrayList<Double> transformPoint(String oldSrs, String newSrs,
        double x, double y){
        ArrayList<Double> list = new ArrayList<Double>();
        // Appending to a StringBuilder turns a null code into the text "null" instead of throwing.
        // A single null code therefore falls through to the unsupported-code message at the end.
        // If both codes are null, the two "null" strings match and the input is returned.
        String srcCode = new StringBuilder().append(oldSrs).toString();
        String dstCode = new StringBuilder().append(newSrs).toString();
        // Identical codes return before any support check, so even an unknown code converted to
        // itself comes back unchanged: EPSG:1234 to EPSG:1234 with (5, 7) gives [5.0, 7.0].
        if (srcCode.equals(dstCode)) {
            list.add(new Double(x));
            list.add(new Double(y));
            return list;
        }
        // WGS84 geographic source. In this class, WGS84 and ETRS89 geocentric coordinates are
        // passed between each other with no matrix, so the ETRS89-to-ED50 matrix is also applied
        // to WGS84 input.
        if (srcCode.compareTo("EPSG:4326") == 0) {
            if (dstCode.compareTo("EPSG:4230") == 0) {
                return SrsConverter.wgs84ToEd50(x, y);
            }
            if (dstCode.compareTo("EPSG:4258") == 0) {
                return SrsConverter.wgs84ToEtrs89(x, y);
            }
            // Any code starting with EPSG:230 is taken as ED50 UTM, and parseUtmZone reads the
            // digits after the prefix, so EPSG:23030 gives zone 30. The point goes from WGS84
            // geographic to geocentric, is translated by the ETRS89-to-ED50 matrix, returns to
            // geographic on the ED50 ellipsoid and is projected with that zone's ED50 transverse
            // Mercator.
            if (dstCode.startsWith("EPSG:230")) {
                int zone = SrsConverter.parseUtmZone(dstCode);
                ArrayList input = new ArrayList();
                // The geodetic step reads x then y from input at offset 0. The three zeros
                // appended next make the output list long enough for the X, Y and Z it writes at
                // offset 0.
                ArrayList geocentric = StringUtils.addPoint(new Double(x), input, new Double(y));
                geocentric.add(new Double(0.0));
                geocentric.add(new Double(0.0));
                geocentric.add(new Double(0.0));
                wgs84Geodetic.geodeticToCartesian(input, 0, geocentric, 0, 1, false);
                ArrayList shifted = StringUtils.newTriple(new Double(0.0), new Double(0.0), new Double(0.0));
                etrs89ToEd50Matrix.applyFilter(geocentric, 0, shifted, 0, 1);
                ArrayList geographic = StringUtils.newPair(new Double(0.0), new Double(0.0));
                ed50Geodetic.cartesianToGeodetic(shifted, 0, geographic, 0, 1);
                ArrayList projected = StringUtils.newPair(new Double(0.0), new Double(0.0));
                Projection projection = SrsConverter.getEd50Utm(zone);
                projection.forwardTransformPoints(geographic, 0, projected, 0, 1, "UTM");
                return projected;
            }
            // ETRS89 UTM target: wgs84ToEtrs89Utm only swaps ellipsoids, with no datum
            // translation, before projecting in the requested zone.
            if (dstCode.startsWith("EPSG:258")) {
                int zone = SrsConverter.parseUtmZone(dstCode);
                return SrsConverter.wgs84ToEtrs89Utm(x, y, zone);
            }
            // Lambert target: the WGS84 geocentric point is translated by wgs84ToParisMatrix,
            // converted to geographic on the Paris ellipsoid and projected with the single shared
            // Lambert projector.
            if (dstCode.compareTo("EPSG:27572") == 0) {
                ArrayList input = new ArrayList();
                ArrayList geocentric = StringUtils.addPoint(new Double(x), input, new Double(y));
                geocentric.add(new Double(0.0));
                geocentric.add(new Double(0.0));
                geocentric.add(new Double(0.0));
                wgs84Geodetic.geodeticToCartesian(input, 0, geocentric, 0, 1, false);
                ArrayList shifted = StringUtils.newTriple(new Double(0.0), new Double(0.0), new Double(0.0));
                wgs84ToParisMatrix.applyFilter(geocentric, 0, shifted, 0, 1);
                ArrayList geographic = StringUtils.newPair(new Double(0.0), new Double(0.0));
                lambertGeodetic.cartesianToGeodetic(shifted, 0, geographic, 0, 1);
                ArrayList projected = StringUtils.newPair(new Double(0.0), new Double(0.0));
                lambertProjector.forwardTransformPoints(geographic, 0, projected, 0, 1, "LAMBERT");
                return projected;
            }
            // Spherical Mercator needs no ellipsoid or datum step, so wgs84ToSphericalMercator
            // works straight on the degree values.
            if (dstCode.compareTo("EPSG:900913") == 0) {
                return wgs84ToSphericalMercator(x, y);
            }
            // Any destination not listed above for this source ends here: a message naming dstCode
            // goes to System.out and null is returned. The same pattern closes every source block
            // below.
            PrintStream printStream = System.out;
            StringBuilder stringBuilder = new StringBuilder().append("El srs ");
            printStream.println(stringBuilder.append(dstCode).append(" no est\ufffd disponible").toString());
            return null;
        }
        // ED50 geographic source.
        if (srcCode.compareTo("EPSG:4230") == 0) {
            if (dstCode.compareTo("EPSG:4326") == 0) {
                return SrsConverter.ed50ToWgs84(x, y);
            }
            // ED50 to ETRS89 geographic: geocentric on the ED50 ellipsoid, translated by
            // ed50ToEtrs89Matrix, then back to geographic on the ellipsoid of etrs89Datum. result
            // is pre-filled with two entries, the length of the longitude-latitude output written
            // at offset 0.
            if (dstCode.compareTo("EPSG:4258") == 0) {
                ArrayList<Double> result = new ArrayList<Double>();
                ArrayList<Double> input = new ArrayList<Double>();
                ArrayList geocentric = StringUtils.addPoint(new Double(x), input, new Double(y));
                geocentric.add(new Double(0.0));
                geocentric.add(new Double(0.0));
                geocentric.add(new Double(0.0));
                ed50Geodetic.geodeticToCartesian(input, 0, geocentric, 0, 1, false);
                ArrayList shifted = StringUtils.newTriple(new Double(0.0), new Double(0.0), new Double(0.0));
                ed50ToEtrs89Matrix.applyFilter(geocentric, 0, shifted, 0, 1);
                result.add(new Double(0.0));
                result.add(new Double(0.0));
                etrs89Geodetic.cartesianToGeodetic(shifted, 0, result, 0, 1);
                return result;
            }
            // Both sides use the same datum, so the point is projected directly with the ED50 UTM
            // zone, without a geocentric round trip. For example, EPSG:23029 selects the zone 29
            // projection.
            if (dstCode.startsWith("EPSG:230")) {
                int zone = SrsConverter.parseUtmZone(dstCode);
                ArrayList input = new ArrayList();
                ArrayList projected = StringUtils.addPoint(new Double(x), input, new Double(y));
                projected.add(new Double(0.0));
                projected.add(new Double(0.0));
                Projection projection = SrsConverter.getEd50Utm(zone);
                projection.forwardTransformPoints(input, 0, projected, 0, 1, "UTM");
                return projected;
            }
            // ED50 to ETRS89 UTM combines the ED50-to-ETRS89 geocentric shift with a forward
            // projection in the ETRS89 zone parsed from the destination.
            if (dstCode.startsWith("EPSG:258")) {
                int zone = SrsConverter.parseUtmZone(dstCode);
                ArrayList input = new ArrayList();
                ArrayList geocentric = StringUtils.addPoint(new Double(x), input, new Double(y));
                // The Double returned here fills every placeholder list below. Sharing one
                // instance is harmless because Double values are immutable.
                Double zero = StringUtils.padWith(0.0, geocentric);
                ed50Geodetic.geodeticToCartesian(input, 0, geocentric, 0, 1, false);
                ArrayList shifted = StringUtils.newPair(zero, zero);
                ed50ToEtrs89Matrix.applyFilter(geocentric, 0, shifted, 0, 1);
                ArrayList geographic = StringUtils.newPair(zero, zero);
                etrs89Geodetic.cartesianToGeodetic(shifted, 0, geographic, 0, 1);
                ArrayList projected = StringUtils.newPair(zero, zero);
                Projection projection = SrsConverter.getEtrs89Utm(zone);
                projection.forwardTransformPoints(geographic, 0, projected, 0, 1, "UTM");
                return projected;
            }
            // ED50 to Lambert applies two translations one after the other: ed50ToEtrs89Matrix,
            // then wgs84ToParisMatrix on its result. It then converts to geographic on the Paris
            // ellipsoid and projects with the Lambert projector.
            if (dstCode.compareTo("EPSG:27572") == 0) {
                ArrayList input = new ArrayList();
                ArrayList geocentric = StringUtils.addPoint(new Double(x), input, new Double(y));
                geocentric.add(new Double(0.0));
                geocentric.add(new Double(0.0));
                geocentric.add(new Double(0.0));
                ed50Geodetic.geodeticToCartesian(input, 0, geocentric, 0, 1, false);
                ArrayList shifted = StringUtils.newTriple(new Double(0.0), new Double(0.0), new Double(0.0));
                ed50ToEtrs89Matrix.applyFilter(geocentric, 0, shifted, 0, 1);
                ArrayList parisShifted = StringUtils.newTriple(new Double(0.0), new Double(0.0), new Double(0.0));
                wgs84ToParisMatrix.applyFilter(shifted, 0, parisShifted, 0, 1);
                ArrayList geographic = StringUtils.newPair(new Double(0.0), new Double(0.0));
                lambertGeodetic.cartesianToGeodetic(parisShifted, 0, geographic, 0, 1);
                ArrayList projected = StringUtils.newPair(new Double(0.0), new Double(0.0));
                lambertProjector.forwardTransformPoints(geographic, 0, projected, 0, 1, "LAMBERT");
                return projected;
            }
            // Goes through WGS84 geographic first with ed50ToWgs84, then to spherical Mercator.
            // get(0) and get(1) are longitude and latitude.
            if (dstCode.compareTo("EPSG:900913") == 0) {
                SrsConverter.parseUtmZone(dstCode);
                ArrayList<Double> wgs84 = SrsConverter.ed50ToWgs84(x, y);
                return SrsConverter.wgs84ToSphericalMercator(wgs84.get(0).doubleValue(), wgs84.get(1).doubleValue());
            }
            PrintStream printStream = System.out;
            StringBuilder stringBuilder = new StringBuilder().append("El srs ");
            printStream.println(stringBuilder.append(dstCode).append(" no est\ufffd disponible").toString());
            return null;
        }
        // ETRS89 geographic source.
        if (srcCode.compareTo("EPSG:4258") == 0) {
            // Reverse of the ED50-to-ETRS89 branch above. etrs89ToEd50Matrix holds the exact
            // negatives of the ed50ToEtrs89Matrix offsets, so the two translation steps undo each
            // other.
            if (dstCode.compareTo("EPSG:4230") == 0) {
                ArrayList<Double> result = new ArrayList<Double>();
                ArrayList<Double> input = new ArrayList<Double>();
                ArrayList geocentric = StringUtils.addPoint(new Double(x), input, new Double(y));
                geocentric.add(new Double(0.0));
                geocentric.add(new Double(0.0));
                geocentric.add(new Double(0.0));
                etrs89Geodetic.geodeticToCartesian(input, 0, geocentric, 0, 1, false);
                ArrayList shifted = StringUtils.newTriple(new Double(0.0), new Double(0.0), new Double(0.0));
                etrs89ToEd50Matrix.applyFilter(geocentric, 0, shifted, 0, 1);
                result.add(new Double(0.0));
                result.add(new Double(0.0));
                ed50Geodetic.cartesianToGeodetic(shifted, 0, result, 0, 1);
                return result;
            }
            // ETRS89 to WGS84 changes only the ellipsoid used to read the geocentric point back.
            // No matrix step is applied.
            if (dstCode.compareTo("EPSG:4326") == 0) {
                return SrsConverter.etrs89ToWgs84(x, y);
            }
            // Same steps as the WGS84-source ED50 UTM branch, except that the geocentric point is
            // built on the ETRS89 ellipsoid.
            if (dstCode.startsWith("EPSG:230")) {
                int zone = SrsConverter.parseUtmZone(dstCode);
                ArrayList input = new ArrayList();
                ArrayList geocentric = StringUtils.addPoint(new Double(x), input, new Double(y));
                geocentric.add(new Double(0.0));
                geocentric.add(new Double(0.0));
                geocentric.add(new Double(0.0));
                etrs89Geodetic.geodeticToCartesian(input, 0, geocentric, 0, 1, false);
                ArrayList shifted = StringUtils.newTriple(new Double(0.0), new Double(0.0), new Double(0.0));
                etrs89ToEd50Matrix.applyFilter(geocentric, 0, shifted, 0, 1);
                ArrayList geographic = StringUtils.newPair(new Double(0.0), new Double(0.0));
                ed50Geodetic.cartesianToGeodetic(shifted, 0, geographic, 0, 1);
                ArrayList projected = StringUtils.newPair(new Double(0.0), new Double(0.0));
                Projection projection = SrsConverter.getEd50Utm(zone);
                projection.forwardTransformPoints(geographic, 0, projected, 0, 1, "UTM");
                return projected;
            }
            // Both sides use the same datum, so the ETRS89 zone projection is applied directly to
            // the longitude and latitude.
            if (dstCode.startsWith("EPSG:258")) {
                int zone = SrsConverter.parseUtmZone(dstCode);
                ArrayList input = new ArrayList();
                ArrayList projected = StringUtils.addPoint(new Double(x), input, new Double(y));
                projected.add(new Double(0.0));
                projected.add(new Double(0.0));
                Projection projection = SrsConverter.getEtrs89Utm(zone);
                projection.forwardTransformPoints(input, 0, projected, 0, 1, "UTM");
                return projected;
            }
            // Lambert target from ETRS89: geocentric on the ETRS89 ellipsoid, then the same
            // WGS84-to-Paris translation with no ETRS89-specific matrix, then geographic on the
            // Paris ellipsoid and the Lambert projection.
            if (dstCode.compareTo("EPSG:27572") == 0) {
                ArrayList input = new ArrayList();
                ArrayList geocentric = StringUtils.addPoint(new Double(x), input, new Double(y));
                geocentric.add(new Double(0.0));
                geocentric.add(new Double(0.0));
                geocentric.add(new Double(0.0));
                // geographic to geocentric conversion on the ETRS89 ellipsoid, written out inline
                GeodeticTransform geodeticTransform = SrsConverter.etrs89Geodetic;
                // has3D is a field of the shared static etrs89Geodetic, so this assignment changes
                // it for every other user of that instance. When getDimSource reports three or
                // more dimensions, a height is read after each longitude-latitude pair. Otherwise
                // only two values per point are read and the height is 0.
                geodeticTransform.has3D = geodeticTransform.getDimSource() >= 3;
                int srcIndex = 0;
                int dstIndex = 0;
                // Exactly one point is processed: --remaining turns 1 into 0 for the single pass,
                // then into -1, which ends the loop.
                int remaining = 1;
                while (--remaining >= 0) {
                    int latIndex = srcIndex + 1;
                    // Input is longitude then latitude in degrees, both turned into radians.
                    // srcIndex moves past both values so that a height, if present, is read next.
                    double lon = SrsConverter.toRadians(((Double) input.get(srcIndex)).doubleValue());
                    srcIndex = latIndex + 1;
                    double lat = SrsConverter.toRadians(((Double) input.get(latIndex)).doubleValue());
                    double height;
                    if (geodeticTransform.has3D) {
                        height = ((Double) input.get(srcIndex)).doubleValue();
                        srcIndex++;
                    } else {
                        height = 0.0;
                    }
                    double cosLat = Math.cos(lat);
                    double sinLat = Math.sin(lat);
                    // Prime vertical radius of curvature, N = a / sqrt(1 - e2 * sin^2 lat). At the
                    // equator sin lat is 0, so N equals a. Toward the poles the divisor shrinks
                    // and N grows.
                    double radius = geodeticTransform.a / Math.sqrt(1.0 - sinLat * sinLat * geodeticTransform.e2);
                    int yIndex = dstIndex + 1;
                    int zIndex = yIndex + 1;
                    int nextIndex = zIndex + 1;
                    // Each output slot is replaced by removing and then inserting at the same
                    // index. The three zeros appended earlier keep indices dstIndex to dstIndex+2
                    // inside the list, so each remove runs and add(index) stays within bounds;
                    // otherwise ArrayList would throw IndexOutOfBoundsException.
                    if (dstIndex < geocentric.size()) {
                        geocentric.remove(dstIndex);
                    }
                    // (N + h) cos lat is the distance from the polar axis, and cos lon and sin lon
                    // split it into X and Y. Example: lat 0, lon 0 and h 0 give X = a and Y = 0.
                    double horizontal = (radius + height) * cosLat;
                    geocentric.add(dstIndex, new Double(Math.cos(lon) * horizontal));
                    if (yIndex < geocentric.size()) {
                        geocentric.remove(yIndex);
                    }
                    geocentric.add(yIndex, new Double(Math.sin(lon) * horizontal));
                    if (zIndex < geocentric.size()) {
                        geocentric.remove(zIndex);
                    }
                    // Z uses (1 - e2) N instead of N because the ellipsoid is flattened. At lat 90
                    // the cosine term is 0, so X = Y = 0 and Z = (1 - e2) N + h.
                    geocentric.add(zIndex, new Double(((1.0 - geodeticTransform.e2) * radius + height) * sinLat));
                    srcIndex += 0;
                    dstIndex = nextIndex + 0;
                }
                ArrayList shifted = StringUtils.newTriple(new Double(0.0), new Double(0.0), new Double(0.0));
                // The resulting ETRS89 geocentric point goes through the same WGS84-to-Paris
                // translation that the WGS84-source branch uses.
                wgs84ToParisMatrix.applyFilter(geocentric, 0, shifted, 0, 1);
                ArrayList geographic = StringUtils.newPair(new Double(0.0), new Double(0.0));
                lambertGeodetic.cartesianToGeodetic(shifted, 0, geographic, 0, 1);
                ArrayList projected = StringUtils.newPair(new Double(0.0), new Double(0.0));
                lambertProjector.forwardTransformPoints(geographic, 0, projected, 0, 1, "LAMBERT");
                return projected;
            }
            if (dstCode.compareTo("EPSG:900913") == 0) {
                SrsConverter.parseUtmZone(dstCode);
                ArrayList<Double> wgs84 = SrsConverter.etrs89ToWgs84(x, y);
                return SrsConverter.wgs84ToSphericalMercator(wgs84.get(0).doubleValue(), wgs84.get(1).doubleValue());
            }
            PrintStream printStream = System.out;
            StringBuilder stringBuilder = new StringBuilder().append("El srs ");
            printStream.println(stringBuilder.append(dstCode).append(" no est\ufffd disponible").toString());
            return null;
        }
        // ED50 UTM source. The zone comes from srcCode, and for UTM-to-UTM routes from both codes.
        if (srcCode.startsWith("EPSG:230")) {
            // The inverse projection alone gives ED50 longitude and latitude, since the datum does
            // not change.
            if (dstCode.compareTo("EPSG:4230") == 0) {
                int zone = SrsConverter.parseUtmZone(srcCode);
                ArrayList input = new ArrayList();
                ArrayList unprojected = StringUtils.addPoint(new Double(x), input, new Double(y));
                unprojected.add(new Double(x));
                unprojected.add(new Double(y));
                Projection projection = SrsConverter.getEd50Utm(zone);
                projection.inverseTransformPoints(input, 0, unprojected, 0, 1, "UTM");
                return unprojected;
            }
            // Unprojects in the ED50 zone, then carries the geographic point through ED50
            // geocentric, the ED50-to-ETRS89 translation and ETRS89 geographic.
            if (dstCode.compareTo("EPSG:4258") == 0) {
                int zone = SrsConverter.parseUtmZone(srcCode);
                ArrayList input = new ArrayList();
                ArrayList unprojected = StringUtils.addPoint(new Double(x), input, new Double(y));
                Double zero = StringUtils.padWith(0.0, unprojected);
                Projection projection = SrsConverter.getEd50Utm(zone);
                projection.inverseTransformPoints(input, 0, unprojected, 0, 1, "UTM");
                ArrayList geocentric = StringUtils.newTriple(zero, zero, zero);
                ed50Geodetic.geodeticToCartesian(unprojected, 0, geocentric, 0, 1, false);
                ArrayList shifted = StringUtils.newTriple(zero, zero, zero);
                ed50ToEtrs89Matrix.applyFilter(geocentric, 0, shifted, 0, 1);
                ArrayList geographic = StringUtils.newPair(zero, zero);
                etrs89Geodetic.cartesianToGeodetic(shifted, 0, geographic, 0, 1);
                return geographic;
            }
            // Delegates to ed50UtmToWgs84 with the zone parsed from the source code.
            if (dstCode.compareTo("EPSG:4326") == 0) {
                int zone = SrsConverter.parseUtmZone(srcCode);
                return SrsConverter.ed50UtmToWgs84(x, y, zone);
            }
            // Zone change within ED50: the point is unprojected in fromZone and reprojected in
            // toZone with no datum step. For EPSG:23029 to EPSG:23030, the zone meridian fields
            // used are -9 and -3.
            if (dstCode.startsWith("EPSG:230")) {
                int fromZone = SrsConverter.parseUtmZone(srcCode);
                int toZone = SrsConverter.parseUtmZone(dstCode);
                ArrayList input = new ArrayList();
                ArrayList unprojected = StringUtils.addPoint(new Double(x), input, new Double(y));
                Double zero = StringUtils.padWith(0.0, unprojected);
                Projection projection = SrsConverter.getEd50Utm(fromZone);
                projection.inverseTransformPoints(input, 0, unprojected, 0, 1, "UTM");
                ArrayList projected = StringUtils.newPair(zero, zero);
                Projection targetProjection = SrsConverter.getEd50Utm(toZone);
                targetProjection.forwardTransformPoints(unprojected, 0, projected, 0, 1, "UTM");
                return projected;
            }
            // Unprojects in ED50, shifts geocentrically to ETRS89 and reprojects in the ETRS89
            // zone. fromZone and toZone may differ.
            if (dstCode.startsWith("EPSG:258")) {
                int fromZone = SrsConverter.parseUtmZone(srcCode);
                int toZone = SrsConverter.parseUtmZone(dstCode);
                ArrayList input = new ArrayList();
                ArrayList unprojected = StringUtils.addPoint(new Double(x), input, new Double(y));
                Double zero = StringUtils.padWith(0.0, unprojected);
                Projection projection = SrsConverter.getEd50Utm(fromZone);
                projection.inverseTransformPoints(input, 0, unprojected, 0, 1, "UTM");
                ArrayList geocentric = StringUtils.newTriple(zero, zero, zero);
                ed50Geodetic.geodeticToCartesian(unprojected, 0, geocentric, 0, 1, false);
                ArrayList shifted = StringUtils.newTriple(zero, zero, zero);
                ed50ToEtrs89Matrix.applyFilter(geocentric, 0, shifted, 0, 1);
                ArrayList geographic = StringUtils.newPair(zero, zero);
                etrs89Geodetic.cartesianToGeodetic(shifted, 0, geographic, 0, 1);
                ArrayList projected = StringUtils.newPair(zero, zero);
                Projection targetProjection = SrsConverter.getEtrs89Utm(toZone);
                targetProjection.forwardTransformPoints(geographic, 0, projected, 0, 1, "UTM");
                return projected;
            }
            // Full chain to Lambert: ED50 UTM inverse, ED50 geocentric, both translations in turn,
            // Paris geographic, then Lambert forward.
            if (dstCode.compareTo("EPSG:27572") == 0) {
                int zone = SrsConverter.parseUtmZone(srcCode);
                ArrayList input = new ArrayList();
                ArrayList unprojected = StringUtils.addPoint(new Double(x), input, new Double(y));
                Double zero = StringUtils.padWith(0.0, unprojected);
                Projection projection = SrsConverter.getEd50Utm(zone);
                projection.inverseTransformPoints(input, 0, unprojected, 0, 1, "UTM");
                ArrayList geocentric = StringUtils.newTriple(zero, zero, zero);
                ed50Geodetic.geodeticToCartesian(unprojected, 0, geocentric, 0, 1, false);
                ArrayList shifted = StringUtils.newTriple(zero, zero, zero);
                ed50ToEtrs89Matrix.applyFilter(geocentric, 0, shifted, 0, 1);
                ArrayList parisShifted = StringUtils.newTriple(zero, zero, zero);
                wgs84ToParisMatrix.applyFilter(shifted, 0, parisShifted, 0, 1);
                ArrayList geographic = StringUtils.newPair(zero, zero);
                lambertGeodetic.cartesianToGeodetic(parisShifted, 0, geographic, 0, 1);
                ArrayList projected = StringUtils.newPair(zero, zero);
                lambertProjector.forwardTransformPoints(geographic, 0, projected, 0, 1, "LAMBERT");
                return projected;
            }
            // Goes through ed50UtmToWgs84, then converts to spherical Mercator.
            if (dstCode.compareTo("EPSG:900913") == 0) {
                int zone = SrsConverter.parseUtmZone(srcCode);
                ArrayList<Double> wgs84 = SrsConverter.ed50UtmToWgs84(x, y, zone);
                return SrsConverter.wgs84ToSphericalMercator(wgs84.get(0).doubleValue(), wgs84.get(1).doubleValue());
            }
            PrintStream printStream = System.out;
            StringBuilder stringBuilder = new StringBuilder().append("El srs ");
            printStream.println(stringBuilder.append(dstCode).append(" no est\ufffd disponible").toString());
            return null;
        }
        // ETRS89 UTM source.
        if (srcCode.startsWith("EPSG:258")) {
            // Reverse of the ED50-UTM-to-ETRS89 route: unproject in the ETRS89 zone, geocentric on
            // ETRS89, etrs89ToEd50Matrix, then ED50 geographic.
            if (dstCode.compareTo("EPSG:4230") == 0) {
                int zone = SrsConverter.parseUtmZone(srcCode);
                ArrayList input = new ArrayList();
                ArrayList unprojected = StringUtils.addPoint(new Double(x), input, new Double(y));
                Double zero = StringUtils.padWith(0.0, unprojected);
                Projection projection = SrsConverter.getEtrs89Utm(zone);
                projection.inverseTransformPoints(input, 0, unprojected, 0, 1, "UTM");
                ArrayList geocentric = StringUtils.newTriple(zero, zero, zero);
                etrs89Geodetic.geodeticToCartesian(unprojected, 0, geocentric, 0, 1, false);
                ArrayList shifted = StringUtils.newTriple(zero, zero, zero);
                etrs89ToEd50Matrix.applyFilter(geocentric, 0, shifted, 0, 1);
                ArrayList geographic = StringUtils.newPair(zero, zero);
                ed50Geodetic.cartesianToGeodetic(shifted, 0, geographic, 0, 1);
                return geographic;
            }
            // Both sides use the same datum, so only the inverse projection is applied.
            if (dstCode.compareTo("EPSG:4258") == 0) {
                int zone = SrsConverter.parseUtmZone(srcCode);
                ArrayList input = new ArrayList();
                ArrayList unprojected = StringUtils.addPoint(new Double(x), input, new Double(y));
                unprojected.add(new Double(0.0));
                unprojected.add(new Double(0.0));
                Projection projection = SrsConverter.getEtrs89Utm(zone);
                projection.inverseTransformPoints(input, 0, unprojected, 0, 1, "UTM");
                return unprojected;
            }
            // Delegates to etrs89UtmToWgs84, which applies no translation matrix.
            if (dstCode.compareTo("EPSG:4326") == 0) {
                int zone = SrsConverter.parseUtmZone(srcCode);
                return SrsConverter.etrs89UtmToWgs84(x, y, zone);
            }
            // Routed through ed50UtmToEtrs89Utm. Its body unprojects with the ETRS89 projection
            // for fromZone and reprojects with the ED50 projection for toZone, which is the
            // direction this branch needs.
            if (dstCode.startsWith("EPSG:230")) {
                int fromZone = SrsConverter.parseUtmZone(srcCode);
                int toZone = SrsConverter.parseUtmZone(dstCode);
                return SrsConverter.ed50UtmToEtrs89Utm(x, y, fromZone, toZone);
            }
            // Zone change within ETRS89, with no datum step.
            if (dstCode.startsWith("EPSG:258")) {
                int fromZone = SrsConverter.parseUtmZone(srcCode);
                int toZone = SrsConverter.parseUtmZone(dstCode);
                ArrayList input = new ArrayList();
                ArrayList unprojected = StringUtils.addPoint(new Double(x), input, new Double(y));
                Double zero = StringUtils.padWith(0.0, unprojected);
                Projection projection = SrsConverter.getEtrs89Utm(fromZone);
                projection.inverseTransformPoints(input, 0, unprojected, 0, 1, "UTM");
                ArrayList projected = StringUtils.newPair(zero, zero);
                Projection targetProjection = SrsConverter.getEtrs89Utm(toZone);
                targetProjection.forwardTransformPoints(unprojected, 0, projected, 0, 1, "UTM");
                return projected;
            }
            // ETRS89 geocentric goes straight into wgs84ToParisMatrix, as in the ETRS89 geographic
            // branch, before Paris geographic and the Lambert projection.
            if (dstCode.compareTo("EPSG:27572") == 0) {
                int zone = SrsConverter.parseUtmZone(srcCode);
                ArrayList input = new ArrayList();
                ArrayList unprojected = StringUtils.addPoint(new Double(x), input, new Double(y));
                Double zero = StringUtils.padWith(0.0, unprojected);
                Projection projection = SrsConverter.getEtrs89Utm(zone);
                projection.inverseTransformPoints(input, 0, unprojected, 0, 1, "UTM");
                ArrayList geocentric = StringUtils.newTriple(zero, zero, zero);
                etrs89Geodetic.geodeticToCartesian(unprojected, 0, geocentric, 0, 1, false);
                ArrayList shifted = StringUtils.newTriple(zero, zero, zero);
                wgs84ToParisMatrix.applyFilter(geocentric, 0, shifted, 0, 1);
                ArrayList geographic = StringUtils.newPair(zero, zero);
                lambertGeodetic.cartesianToGeodetic(shifted, 0, geographic, 0, 1);
                ArrayList projected = StringUtils.newPair(zero, zero);
                lambertProjector.forwardTransformPoints(geographic, 0, projected, 0, 1, "LAMBERT");
                return projected;
            }
            // Goes through etrs89UtmToWgs84, then converts to spherical Mercator.
            if (dstCode.compareTo("EPSG:900913") == 0) {
                int zone = SrsConverter.parseUtmZone(srcCode);
                ArrayList<Double> wgs84 = SrsConverter.etrs89UtmToWgs84(x, y, zone);
                return SrsConverter.wgs84ToSphericalMercator(wgs84.get(0).doubleValue(), wgs84.get(1).doubleValue());
            }
            PrintStream printStream = System.out;
            StringBuilder stringBuilder = new StringBuilder().append("El srs ");
            printStream.println(stringBuilder.append(dstCode).append(" no est\ufffd disponible").toString());
            return null;
        }
        // Lambert source. Every branch starts with the Lambert inverse to Paris geographic, then
        // geocentric on the Paris ellipsoid and the Paris-to-WGS84 translation. What follows
        // depends on the target. This block has no EPSG:900913 branch, so that target returns
        // null.
        if (srcCode.compareTo("EPSG:27572") == 0) {
            // Ends by reading the translated geocentric point back on the WGS84 ellipsoid.
            if (dstCode.compareTo("EPSG:4326") == 0) {
                ArrayList<Double> input = new ArrayList<Double>();
                ArrayList unprojected = StringUtils.addPoint(new Double(x), input, new Double(y));
                Double zero = StringUtils.padWith(0.0, unprojected);
                lambertProjector.inverseTransformPoints(input, 0, unprojected, 0, 1, "LAMBERT");
                ArrayList geocentric = StringUtils.newTriple(zero, zero, zero);
                lambertGeodetic.geodeticToCartesian(unprojected, 0, geocentric, 0, 1, false);
                ArrayList shifted = StringUtils.newTriple(zero, zero, zero);
                parisToWgs84Matrix.applyFilter(geocentric, 0, shifted, 0, 1);
                ArrayList geographic = StringUtils.newPair(zero, zero);
                wgs84Geodetic.cartesianToGeodetic(shifted, 0, geographic, 0, 1);
                return geographic;
            }
            // Same as the WGS84 target, but reads back on the ETRS89 ellipsoid, since this class
            // applies no WGS84-to-ETRS89 shift.
            if (dstCode.compareTo("EPSG:4258") == 0) {
                ArrayList<Double> input = new ArrayList<Double>();
                ArrayList unprojected = StringUtils.addPoint(new Double(x), input, new Double(y));
                Double zero = StringUtils.padWith(0.0, unprojected);
                lambertProjector.inverseTransformPoints(input, 0, unprojected, 0, 1, "LAMBERT");
                ArrayList geocentric = StringUtils.newTriple(zero, zero, zero);
                lambertGeodetic.geodeticToCartesian(unprojected, 0, geocentric, 0, 1, false);
                ArrayList shifted = StringUtils.newTriple(zero, zero, zero);
                parisToWgs84Matrix.applyFilter(geocentric, 0, shifted, 0, 1);
                ArrayList geographic = StringUtils.newPair(zero, zero);
                etrs89Geodetic.cartesianToGeodetic(shifted, 0, geographic, 0, 1);
                return geographic;
            }
            // Adds etrs89ToEd50Matrix after the Paris-to-WGS84 translation, then converts to ED50
            // geographic and applies the ED50 zone projection.
            if (dstCode.startsWith("EPSG:230")) {
                int zone = SrsConverter.parseUtmZone(dstCode);
                ArrayList<Double> input = new ArrayList<Double>();
                ArrayList unprojected = StringUtils.addPoint(new Double(x), input, new Double(y));
                Double zero = StringUtils.padWith(0.0, unprojected);
                lambertProjector.inverseTransformPoints(input, 0, unprojected, 0, 1, "LAMBERT");
                ArrayList geocentric = StringUtils.newTriple(zero, zero, zero);
                lambertGeodetic.geodeticToCartesian(unprojected, 0, geocentric, 0, 1, false);
                ArrayList shifted = StringUtils.newTriple(zero, zero, zero);
                parisToWgs84Matrix.applyFilter(geocentric, 0, shifted, 0, 1);
                ArrayList ed50Shifted = StringUtils.newTriple(zero, zero, zero);
                etrs89ToEd50Matrix.applyFilter(shifted, 0, ed50Shifted, 0, 1);
                ArrayList geographic = StringUtils.newPair(zero, zero);
                ed50Geodetic.cartesianToGeodetic(ed50Shifted, 0, geographic, 0, 1);
                ArrayList projected = StringUtils.newPair(zero, zero);
                Projection projection = SrsConverter.getEd50Utm(zone);
                projection.forwardTransformPoints(geographic, 0, projected, 0, 1, "UTM");
                return projected;
            }
            // Reads the WGS84-translated point back on the ETRS89 ellipsoid, then projects in the
            // ETRS89 zone from dstCode.
            if (dstCode.startsWith("EPSG:258")) {
                int zone = SrsConverter.parseUtmZone(dstCode);
                ArrayList<Double> input = new ArrayList<Double>();
                ArrayList unprojected = StringUtils.addPoint(new Double(x), input, new Double(y));
                Double zero = StringUtils.padWith(0.0, unprojected);
                lambertProjector.inverseTransformPoints(input, 0, unprojected, 0, 1, "LAMBERT");
                ArrayList geocentric = StringUtils.newTriple(zero, zero, zero);
                lambertGeodetic.geodeticToCartesian(unprojected, 0, geocentric, 0, 1, false);
                ArrayList shifted = StringUtils.newTriple(zero, zero, zero);
                parisToWgs84Matrix.applyFilter(geocentric, 0, shifted, 0, 1);
                ArrayList geographic = StringUtils.newPair(zero, zero);
                etrs89Geodetic.cartesianToGeodetic(shifted, 0, geographic, 0, 1);
                ArrayList projected = StringUtils.newPair(zero, zero);
                Projection projection = SrsConverter.getEtrs89Utm(zone);
                projection.forwardTransformPoints(geographic, 0, projected, 0, 1, "UTM");
                return projected;
            }
            // Same two translations as the ED50 UTM target, stopping at ED50 longitude and
            // latitude.
            if (dstCode.compareTo("EPSG:4230") == 0) {
                ArrayList<Double> input = new ArrayList<Double>();
                ArrayList unprojected = StringUtils.addPoint(new Double(x), input, new Double(y));
                Double zero = StringUtils.padWith(0.0, unprojected);
                lambertProjector.inverseTransformPoints(input, 0, unprojected, 0, 1, "LAMBERT");
                ArrayList geocentric = StringUtils.newTriple(zero, zero, zero);
                lambertGeodetic.geodeticToCartesian(unprojected, 0, geocentric, 0, 1, false);
                ArrayList shifted = StringUtils.newTriple(zero, zero, zero);
                parisToWgs84Matrix.applyFilter(geocentric, 0, shifted, 0, 1);
                ArrayList ed50Shifted = StringUtils.newTriple(zero, zero, zero);
                etrs89ToEd50Matrix.applyFilter(shifted, 0, ed50Shifted, 0, 1);
                ArrayList geographic = StringUtils.newPair(zero, zero);
                ed50Geodetic.cartesianToGeodetic(ed50Shifted, 0, geographic, 0, 1);
                return geographic;
            }
            PrintStream printStream = System.out;
            StringBuilder stringBuilder = new StringBuilder().append("El srs ");
            printStream.println(stringBuilder.append(dstCode).append(" no est\ufffd disponible").toString());
            return null;
        }
        // Spherical Mercator source. Every branch first goes through sphericalMercatorToWgs84 or a
        // helper that calls it. This block has no Lambert branch.
        if (srcCode.compareTo("EPSG:900913") == 0) {
            if (dstCode.compareTo("EPSG:4326") == 0) {
                return SrsConverter.sphericalMercatorToWgs84(x, y);
            }
            // sphericalMercatorToEd50Utm returns coordinates from the ETRS89 zone projection (see
            // its body). Passing toZone as both zones to ed50UtmToEtrs89Utm then unprojects them
            // in that ETRS89 zone and reprojects in the same-numbered ED50 zone.
            if (dstCode.startsWith("EPSG:230")) {
                int toZone = SrsConverter.parseUtmZone(dstCode);
                ArrayList<Double> etrs89Utm = SrsConverter.sphericalMercatorToEd50Utm(x, y, toZone);
                return SrsConverter.ed50UtmToEtrs89Utm(etrs89Utm.get(0).doubleValue(), etrs89Utm.get(1).doubleValue(), toZone, toZone);
            }
            // sphericalMercatorToEd50Utm ends with wgs84ToEtrs89Utm, so this result is in the
            // ETRS89 zone projection.
            if (dstCode.startsWith("EPSG:258")) {
                int zone = SrsConverter.parseUtmZone(dstCode);
                return SrsConverter.sphericalMercatorToEd50Utm(x, y, zone);
            }
            // Converts back to WGS84 geographic first, then applies the ellipsoid-only
            // WGS84-to-ETRS89 helper.
            if (dstCode.compareTo("EPSG:4258") == 0) {
                SrsConverter.parseUtmZone(dstCode);
                ArrayList<Double> wgs84 = SrsConverter.sphericalMercatorToWgs84(x, y);
                return SrsConverter.wgs84ToEtrs89(wgs84.get(0).doubleValue(), wgs84.get(1).doubleValue());
            }
            // Converts back to WGS84 geographic first, then applies wgs84ToEd50, which uses the
            // ETRS89-to-ED50 translation.
            if (dstCode.compareTo("EPSG:4230") == 0) {
                SrsConverter.parseUtmZone(dstCode);
                ArrayList<Double> wgs84 = SrsConverter.sphericalMercatorToWgs84(x, y);
                return SrsConverter.wgs84ToEd50(wgs84.get(0).doubleValue(), wgs84.get(1).doubleValue());
            }
            PrintStream printStream = System.out;
            StringBuilder stringBuilder = new StringBuilder().append("El srs ");
            printStream.println(stringBuilder.append(dstCode).append(" no est\ufffd disponible").toString());
            return null;
        }
        // Reached when srcCode matches none of the source blocks. The message still names dstCode,
        // not the unsupported source.
        PrintStream printStream = System.out;
        StringBuilder stringBuilder = new StringBuilder().append("El srs ");
        printStream.println(stringBuilder.append(dstCode).append(" no est\ufffd disponible").toString());
        return null;
    }

    /**
     * Converts degrees to radians with pi written out as the same double as Math.PI. 180 gives pi,
     * and 90 gives about 1.5708.
     */
    public static double toRadians(double d) {
        double pi = 3.141592653589793;
        return d * pi / 180.0;
    }

    /**
     * Returns the number after an EPSG:230 or EPSG:258 prefix, so EPSG:25831 gives 31, and returns
     * -1 for any other code. new Integer parses the tail with Integer.parseInt rules: a
     * non-numeric tail such as EPSG:230xx throws NumberFormatException, and EPSG:2300 yields 0.
     */
    public static int parseUtmZone(String string) {
        Integer zone;
        if (string.startsWith("EPSG:230")) {
            zone = new Integer(string.substring(new String("EPSG:230").length(), string.length()));
        } else if (string.startsWith("EPSG:258")) {
            zone = new Integer(string.substring(new String("EPSG:258").length(), string.length()));
        } else {
            return -1;
        }
        return zone;
    }

    /**
     * Maps zones 28 to 38 to their prebuilt ED50 transverse Mercator projections. The default
     * label comes first and has no return, so an unlisted zone prints a message and falls through
     * into case 30. Zone -1 from parseUtmZone, or zone 0, therefore yields the zone 30 projection
     * rather than null.
     */
    static public Projection getEd50Utm(int zone){
        switch (zone) {
                default: {
                    System.out.println(new StringBuilder().append("Zona ").append(zone).append(" no disponible en UTM con ED50").toString());
                }
                case 30: {
                    return ed50Utm30Transformer;
                }
                case 29: {
                    return ed50Utm29Transformer;
                }
                case 31: {
                    return ed50Utm31Transformer;
                }
                case 32: {
                    return ed50Utm32Transformer;
                }
                case 33: {
                    return ed50Utm33Transformer;
                }
                case 34: {
                    return ed50Utm34Transformer;
                }
                case 35: {
                    return ed50Utm35Transformer;
                }
                case 36: {
                    return ed50Utm36Transformer;
                }
                case 37: {
                    return ed50Utm37Transformer;
                }
                case 38: {
                    return ed50Utm38Transformer;
                }
                case 28: {
                    return ed50Utm28Transformer;
                }
            
        }
    }

    /**
     * ED50 geographic to WGS84 geographic: geocentric on the ED50 ellipsoid, the ED50-to-ETRS89
     * translation, then read back on the WGS84 ellipsoid. The ETRS89 matrix is used here because
     * this class treats WGS84 and ETRS89 geocentric coordinates as the same.
     */
    static public ArrayList<Double> ed50ToWgs84(double x, double y){
        ArrayList input = new ArrayList();
        ArrayList geocentric = StringUtils.addPoint(new Double(x), input, new Double(y));
        geocentric.add(new Double(0.0));
        geocentric.add(new Double(0.0));
        geocentric.add(new Double(0.0));
        ed50Geodetic.geodeticToCartesian(input, 0, geocentric, 0, 1, false);
        ArrayList shifted = StringUtils.newTriple(new Double(0.0), new Double(0.0), new Double(0.0));
        ed50ToEtrs89Matrix.applyFilter(geocentric, 0, shifted, 0, 1);
        ArrayList geographic = StringUtils.newPair(new Double(0.0), new Double(0.0));
        wgs84Geodetic.cartesianToGeodetic(shifted, 0, geographic, 0, 1);
        return geographic;
    }

    /**
     * Unprojects in the ED50 zone, then follows the same steps as ed50ToWgs84. An unlisted zone
     * falls back to zone 30 inside getEd50Utm.
     */
    static public ArrayList<Double> ed50UtmToWgs84(double x, double y, int zone){
        ArrayList input = new ArrayList();
        ArrayList unprojected = StringUtils.addPoint(new Double(x), input, new Double(y));
        Double zero = StringUtils.padWith(0.0, unprojected);
        Projection projection = SrsConverter.getEd50Utm(zone);
        projection.inverseTransformPoints(input, 0, unprojected, 0, 1, "UTM");
        ArrayList geocentric = StringUtils.newTriple(zero, zero, zero);
        ed50Geodetic.geodeticToCartesian(unprojected, 0, geocentric, 0, 1, false);
        ArrayList shifted = StringUtils.newTriple(zero, zero, zero);
        ed50ToEtrs89Matrix.applyFilter(geocentric, 0, shifted, 0, 1);
        ArrayList geographic = StringUtils.newPair(zero, zero);
        wgs84Geodetic.cartesianToGeodetic(shifted, 0, geographic, 0, 1);
        return geographic;
    }

    /**
     * Unprojects with the ETRS89 projection for oldZone and builds geocentric on the ETRS89
     * ellipsoid. It then applies etrs89ToEd50Matrix, reads back on the ED50 ellipsoid and projects
     * with the ED50 projection for newZone. Both zone lookups fall back to zone 30 for unlisted
     * numbers.
     */
    static public ArrayList<Double> ed50UtmToEtrs89Utm(double x, double y, int oldZone, int newZone){
        ArrayList input = new ArrayList();
        ArrayList unprojected = StringUtils.addPoint(new Double(x), input, new Double(y));
        Double zero = StringUtils.padWith(0.0, unprojected);
        Projection sourceProjection = SrsConverter.getEtrs89Utm(oldZone);
        sourceProjection.inverseTransformPoints(input, 0, unprojected, 0, 1, "UTM");
        ArrayList geocentric = StringUtils.newTriple(zero, zero, zero);
        etrs89Geodetic.geodeticToCartesian(unprojected, 0, geocentric, 0, 1, false);
        ArrayList shifted = StringUtils.newTriple(zero, zero, zero);
        etrs89ToEd50Matrix.applyFilter(geocentric, 0, shifted, 0, 1);
        ArrayList geographic = StringUtils.newPair(zero, zero);
        ed50Geodetic.cartesianToGeodetic(shifted, 0, geographic, 0, 1);
        ArrayList projected = StringUtils.newPair(zero, zero);
        Projection targetProjection = SrsConverter.getEd50Utm(newZone);
        targetProjection.forwardTransformPoints(geographic, 0, projected, 0, 1, "UTM");
        return projected;
    }

    /**
     * Converts radians to degrees: pi gives 180.
     */
    static public double toDegrees(double radians){
        double pi = 3.141592653589793;
        return radians * 180.0 / pi;
    }

    /**
     * Same lookup as getEd50Utm for the ETRS89 projections, with the same fall-through: an
     * unlisted zone prints its message and returns the zone 30 projection.
     */
    static public Projection getEtrs89Utm(int zone){
        switch (zone) {
                default: {
                    System.out.println(new StringBuilder().append("Zona ").append(zone).append(" no disponible en UTM con ETRS89").toString());
                }
                case 30: {
                    return etrs89Utm30Transformer;
                }
                case 28: {
                    return etrs89Utm28Transformer;
                }
                case 29: {
                    return etrs89Utm29Transformer;
                }
                case 31: {
                    return etrs89Utm31Transformer;
                }
                case 32: {
                    return etrs89Utm32Transformer;
                }
                case 33: {
                    return etrs89Utm33Transformer;
                }
                case 34: {
                    return etrs89Utm34Transformer;
                }
                case 35: {
                    return etrs89Utm35Transformer;
                }
                case 36: {
                    return etrs89Utm36Transformer;
                }
                case 37: {
                    return etrs89Utm37Transformer;
                }
                case 38: {
                    return etrs89Utm38Transformer;
                }
            
        }
    }

    /**
     * Changes the ellipsoid only: ETRS89 geographic to geocentric, then read back on the WGS84
     * ellipsoid. No translation matrix is applied.
     */
    static public ArrayList<Double> etrs89ToWgs84(double x, double y){
        ArrayList input = new ArrayList();
        ArrayList geocentric = StringUtils.addPoint(new Double(x), input, new Double(y));
        geocentric.add(new Double(0.0));
        geocentric.add(new Double(0.0));
        geocentric.add(new Double(0.0));
        etrs89Geodetic.geodeticToCartesian(input, 0, geocentric, 0, 1, false);
        ArrayList geographic = StringUtils.newPair(new Double(0.0), new Double(0.0));
        wgs84Geodetic.cartesianToGeodetic(geocentric, 0, geographic, 0, 1);
        return geographic;
    }

    /**
     * Applies the inverse ETRS89 UTM projection for the zone, then the same ellipsoid swap as
     * etrs89ToWgs84.
     */
    static public ArrayList<Double> etrs89UtmToWgs84(double x, double y, int zone){
        ArrayList input = new ArrayList();
        ArrayList unprojected = StringUtils.addPoint(new Double(x), input, new Double(y));
        Double zero = StringUtils.padWith(0.0, unprojected);
        Projection projection = SrsConverter.getEtrs89Utm(zone);
        projection.inverseTransformPoints(input, 0, unprojected, 0, 1, "UTM");
        ArrayList geocentric = StringUtils.newTriple(zero, zero, zero);
        etrs89Geodetic.geodeticToCartesian(unprojected, 0, geocentric, 0, 1, false);
        ArrayList geographic = StringUtils.newPair(zero, zero);
        wgs84Geodetic.cartesianToGeodetic(geocentric, 0, geographic, 0, 1);
        return geographic;
    }

    /**
     * Translates WGS84 geocentric with etrs89ToEd50Matrix. This is the reverse of ed50ToWgs84, so
     * the two methods apply opposite offsets.
     */
    static public ArrayList<Double> wgs84ToEd50(double x, double y){
        ArrayList input = new ArrayList();
        ArrayList geocentric = StringUtils.addPoint(new Double(x), input, new Double(y));
        geocentric.add(new Double(0.0));
        geocentric.add(new Double(0.0));
        geocentric.add(new Double(0.0));
        wgs84Geodetic.geodeticToCartesian(input, 0, geocentric, 0, 1, false);
        ArrayList shifted = StringUtils.newTriple(new Double(0.0), new Double(0.0), new Double(0.0));
        etrs89ToEd50Matrix.applyFilter(geocentric, 0, shifted, 0, 1);
        ArrayList geographic = StringUtils.newPair(new Double(0.0), new Double(0.0));
        ed50Geodetic.cartesianToGeodetic(shifted, 0, geographic, 0, 1);
        return geographic;
    }

    /**
     * Swaps the ellipsoid from WGS84 to ETRS89 without a translation, then projects with the
     * ETRS89 projection for the given zone.
     */
    static public ArrayList<Double> wgs84ToEtrs89Utm(double x, double y, int zone){
        ArrayList input = new ArrayList();
        ArrayList geocentric = StringUtils.addPoint(new Double(x), input, new Double(y));
        geocentric.add(new Double(0.0));
        geocentric.add(new Double(0.0));
        geocentric.add(new Double(0.0));
        wgs84Geodetic.geodeticToCartesian(input, 0, geocentric, 0, 1, false);
        ArrayList geographic = StringUtils.newPair(new Double(0.0), new Double(0.0));
        etrs89Geodetic.cartesianToGeodetic(geocentric, 0, geographic, 0, 1);
        ArrayList projected = StringUtils.newTriple(new Double(0.0), new Double(0.0), new Double(0.0));
        Projection projection = SrsConverter.getEtrs89Utm(zone);
        projection.forwardTransformPoints(geographic, 0, projected, 0, 1, "UTM");
        return projected;
    }

    /**
     * Converts WGS84 to ETRS89 geographic by reading the WGS84 geocentric point back on the ETRS89
     * ellipsoid, with no translation.
     */
    static public ArrayList<Double> wgs84ToEtrs89(double x, double y) {
        ArrayList input = new ArrayList();
        ArrayList geocentric = StringUtils.addPoint(new Double(x), input, new Double(y));
        geocentric.add(new Double(0.0));
        geocentric.add(new Double(0.0));
        geocentric.add(new Double(0.0));
        wgs84Geodetic.geodeticToCartesian(input, 0, geocentric, 0, 1, false);
        ArrayList geographic = StringUtils.newPair(new Double(0.0), new Double(0.0));
        etrs89Geodetic.cartesianToGeodetic(geocentric, 0, geographic, 0, 1);
        return geographic;
    }

    /**
     * Converts to WGS84 geographic and then calls wgs84ToEtrs89Utm, so the returned easting and
     * northing come from the ETRS89 projection for the zone.
     */
    static public ArrayList<Double> sphericalMercatorToEd50Utm(double x, double y, int zone){
        ArrayList<Double> wgs84 = SrsConverter.sphericalMercatorToWgs84(x, y);
        return SrsConverter.wgs84ToEtrs89Utm(wgs84.get(0).doubleValue(), wgs84.get(1).doubleValue(), zone);
    }

    /**
     * Forward spherical Mercator on a sphere of half circumference 2.003750834E7: easting = lon *
     * halfCircumference / 180, and northing comes from ln(tan(pi/4 + lat/2)). Example: (-3, 0)
     * gives (-333958.47, 0). Latitude -90 makes tan 0, so the northing becomes negative infinity.
     */
    static public ArrayList<Double> wgs84ToSphericalMercator(double x, double y) {
        double pi = Math.PI;
        // (y + 90) * pi / 360 equals pi/4 + lat/2 in radians, the angle whose tangent's logarithm
        // gives the Mercator ordinate.
        double angle = (y + 90.0) * pi / 360.0;
        // Dividing by pi/180 rescales the ordinate to degree units, so the next line can use the
        // same / 180 scale as the easting. At lat 0, tan(pi/4) = 1 and the ordinate is 0.
        double latitude = Math.log(Math.tan(angle)) / 0.017453292519943295;
        double halfCircumference = 2.003750834E7;
        double northing = latitude * halfCircumference / 180.0;
        ArrayList<Double> list = new ArrayList<Double>();
        list.add(new Double(x * halfCircumference / 180.0));
        list.add(new Double(northing));
        return list;
    }

    /**
     * Inverse of wgs84ToSphericalMercator: the easting scales back with * 180 / halfCircumference,
     * and latitude = 2 * atan(exp(y * pi / halfCircumference)) - pi/2, in degrees. Example:
     * (20037508.34, 0) gives (180, 0).
     */
    static public ArrayList<Double> sphericalMercatorToWgs84(double x, double y) {
        double halfCircumference = 2.003750834E7;
        double pi = 3.141592653589793;
        // y / halfCircumference * 180 is the ordinate in degree units, and * pi / 180 turns it
        // into radians for exp.
        double angle = y / halfCircumference * 180.0 * pi / 180.0;
        angle = Math.exp(angle);
        angle = Math.atan(angle);
        // 1.5707963267948966 is pi/2. Northing 0 gives exp 1 and atan pi/4, and 2 * pi/4 - pi/2 =
        // 0.
        angle = angle * 2.0 - 1.5707963267948966;
        // 57.29577951308232 is 180/pi, so this converts the latitude to degrees.
        double latitude = angle * 57.29577951308232;
        ArrayList<Double> list = new ArrayList<Double>();
        list.add(new Double(x / halfCircumference * 180.0));
        list.add(new Double(latitude));
        return list;
    }

    /**
     * Each getter returns the static array itself, not a copy, so a caller that writes into it
     * changes the array every later caller sees.
     */
    static public String[] getPrioritySrsList(){
        return prioritySrsCodes;
    }
    static public String[] getProjectedSrsList(){
        return projectedSrsCodes;
    }
    /**
     * Entries line up by index with getSupportedSrsList.
     */
    static public String[] getSupportedSrsDescriptionList(){
        return supportedSrsDescriptions;
    }
    static public String[] getSupportedSrsDescriptionLongList(){
        return supportedSrsDescriptionsLong;
    }
    static public String[] getSupportedSrsList(){
        return supportedSrsCodes;
    }

    /**
     * Passed only to the parisDatum constructor in the static block. The Lambert routes translate
     * with wgs84ToParisMatrix and parisToWgs84Matrix.
     */
    public static DatumShift defaultShift;
    /**
     * parisEllipsoid, taken from this datum, supplies the axes for lambertCrs and the shape for
     * lambertGeodetic.
     */
    public static EllipsoidalDatumInfo parisDatum;
    public static Ellipsoid parisEllipsoid;
    public static double lambertStandardParallel1;
    public static double lambertLatOrigin;
    public static double lambertFalseEasting;
    public static double lambertFalseNorthing;
    public static double lambertScaleFactor;
    public static ProjectionParameters lambertCrs;
    /**
     * The single Lambert projection used by every EPSG:27572 route, in both directions.
     */
    public static LambertConformalProjection lambertProjector;
    /**
     * Converts between geographic and geocentric on the Paris ellipsoid. Each Lambert route pairs
     * it with lambertProjector.
     */
    public static GeodeticTransform lambertGeodetic;
    /**
     * Zone numbers and their central meridians, derived in the static block as zone * 6 - 183.
     */
    public static int zone28Number;
    public static double zone28Meridian;
    public static double zone29Number;
    public static double zone29Meridian;
    public static double zone30Number;
    public static double zone30Meridian;
    public static double zone31Number;
    public static double zone31Meridian;
    public static double zone32Number;
    public static double zone32Meridian;
    public static double zone33Number;
    public static double zone33Meridian;
    public static double zone34Number;
    public static double zone34Meridian;
    public static double zone35Number;
    public static double zone35Meridian;
    public static double zone36Number;
    public static double zone36Meridian;
    public static double zone37Number;
    public static double zone37Meridian;
    public static double zone38Number;
    public static double zone38Meridian;
    /**
     * Shared by all 22 UTM parameter sets, ETRS89 and ED50 alike.
     */
    public static double utmOriginLatitude;
    public static double utmFalseEasting;
    public static double utmFalseNorthing;
    public static double utmScaleFactor;
    public static DatumShift ed50Shift;
    public static EllipsoidalDatumInfo ed50Datum;
    public static Ellipsoid ed50Ellipsoid;
    public static EllipsoidalDatumInfo etrs89Datum;
    public static Ellipsoid etrs89Ellipsoid;
    public static ProjectionParameters etrs89Utm28;
    public static ProjectionParameters etrs89Utm29;
    public static ProjectionParameters etrs89Utm30;
    public static ProjectionParameters etrs89Utm31;
    public static ProjectionParameters etrs89Utm32;
    public static ProjectionParameters etrs89Utm33;
    public static ProjectionParameters etrs89Utm34;
    public static ProjectionParameters etrs89Utm35;
    public static ProjectionParameters etrs89Utm36;
    public static ProjectionParameters etrs89Utm37;
    public static ProjectionParameters etrs89Utm38;
    public static ProjectionParameters ed50Utm28;
    public static ProjectionParameters ed50Utm29;
    public static ProjectionParameters ed50Utm30;
    public static ProjectionParameters ed50Utm31;
    public static ProjectionParameters ed50Utm32;
    public static ProjectionParameters ed50Utm33;
    public static ProjectionParameters ed50Utm34;
    public static ProjectionParameters ed50Utm35;
    public static ProjectionParameters ed50Utm36;
    public static ProjectionParameters ed50Utm37;
    public static ProjectionParameters ed50Utm38;
    public static TransverseMercatorProjection etrs89Utm28Transformer;
    public static TransverseMercatorProjection etrs89Utm29Transformer;
    public static TransverseMercatorProjection etrs89Utm30Transformer;
    public static TransverseMercatorProjection etrs89Utm31Transformer;
    public static TransverseMercatorProjection etrs89Utm32Transformer;
    public static TransverseMercatorProjection etrs89Utm33Transformer;
    public static TransverseMercatorProjection etrs89Utm34Transformer;
    public static TransverseMercatorProjection etrs89Utm35Transformer;
    public static TransverseMercatorProjection etrs89Utm36Transformer;
    public static TransverseMercatorProjection etrs89Utm37Transformer;
    public static TransverseMercatorProjection etrs89Utm38Transformer;
    public static TransverseMercatorProjection ed50Utm28Transformer;
    public static TransverseMercatorProjection ed50Utm29Transformer;
    public static TransverseMercatorProjection ed50Utm30Transformer;
    public static TransverseMercatorProjection ed50Utm31Transformer;
    public static TransverseMercatorProjection ed50Utm32Transformer;
    public static TransverseMercatorProjection ed50Utm33Transformer;
    public static TransverseMercatorProjection ed50Utm34Transformer;
    public static TransverseMercatorProjection ed50Utm35Transformer;
    public static TransverseMercatorProjection ed50Utm36Transformer;
    public static TransverseMercatorProjection ed50Utm37Transformer;
    public static TransverseMercatorProjection ed50Utm38Transformer;
    /**
     * Sixteen-entry arrays turned into the 4x4 matrices below. Only the diagonal and entries 3, 7
     * and 11 are set, and the rest stay 0.
     */
    public static double[] ed50ToEtrs89Shift;
    public static double[] etrs89ToEd50Shift;
    public static double[] parisToWgs84Shift;
    public static double[] wgs84ToParisShift;
    /**
     * Each matrix is built from the array of the matching name. ed50ToEtrs89 and etrs89ToEd50 hold
     * opposite offsets, as do parisToWgs84 and wgs84ToParis.
     */
    public static AffineMatrix ed50ToEtrs89Matrix;
    public static AffineMatrix etrs89ToEd50Matrix;
    public static AffineMatrix parisToWgs84Matrix;
    public static AffineMatrix wgs84ToParisMatrix;
    /**
     * One GeodeticTransform per ellipsoid. Each conversion picks the one for the datum it is
     * leaving or entering, and transformPoint also sets has3D on the ETRS89 one.
     */
    public static GeodeticTransform ed50Geodetic;
    public static GeodeticTransform etrs89Geodetic;
    public static GeodeticTransform wgs84Geodetic;
    /**
     * Lists the codes offered to callers. transformPoint accepts more, such as EPSG:27572 and
     * zones 32 to 38, which appear in none of these arrays.
     */
    public static String[] supportedSrsCodes;
    /**
     * Parallel to supportedSrsCodes: entry i describes code i, so these arrays must keep the same
     * length and order.
     */
    public static String[] supportedSrsDescriptions;
    public static String[] supportedSrsDescriptionsLong;
    public static String[] projectedSrsCodes;
    public static String[] prioritySrsCodes;

    static {
        // Statements run in order, and later ones read fields set earlier: ellipsoids before the
        // parameter sets that take their axes, parameter sets before the projections, shift arrays
        // before the matrices. Moving a line above something it reads would pass null or 0
        // instead.
        defaultShift = new DatumShift(168.0, - 60.0, 320.0, 0.0, 0.0, 0.0, 0.0);
        parisDatum = new EllipsoidalDatumInfo("Nouvelle Triangulation Francaise Paris", new ClassicDatumType(), EllipsoidFactory.createEllipsoid("Clarke 1880", 6378249.2, 293.4660212936269, new DefaultEndpoint()), defaultShift);
        parisEllipsoid = parisDatum.getEllipsoid();
        lambertStandardParallel1 = 2.337229167;
        lambertLatOrigin = 46.8;
        lambertFalseEasting = 2200000.0;
        lambertFalseNorthing = 600000.0;
        lambertScaleFactor = 1.0;
        // Arguments follow the same positional order as the UTM parameter sets below.
        // lambertStandardParallel1 sits where those pass the zone meridian, and lambertLatOrigin
        // where they pass utmOriginLatitude. In both, the semi-minor axis is passed before the
        // semi-major axis.
        lambertCrs = new ProjectionParameters("Lambert Conformal Conic", "Lambert", parisEllipsoid.getSemiMinorAxis(), parisEllipsoid.getSemiMajorAxis(), lambertFalseEasting, lambertFalseNorthing, lambertStandardParallel1, lambertLatOrigin, lambertScaleFactor);
        lambertProjector = new LambertConformalProjection(lambertCrs);
        lambertGeodetic = new GeodeticTransform(parisEllipsoid);
        zone28Number = 28;
        // The central meridian for a zone is zone * 6 - 183 degrees: zone 28 gives -15, zone 30
        // gives -3, zone 31 gives 3, and zone 38 gives 45.
        zone28Meridian = (double)zone28Number * 6.0 + (-183.0);
        zone29Number = 29.0;
        zone29Meridian = 29.0 * 6.0 + (-183.0);
        zone30Number = 30.0;
        zone30Meridian = 30.0 * 6.0 + (-183.0);
        zone31Number = 31.0;
        zone31Meridian = 31.0 * 6.0 + (-183.0);
        zone32Number = 32.0;
        zone32Meridian = 32.0 * 6.0 + (-183.0);
        zone33Number = 33.0;
        zone33Meridian = 33.0 * 6.0 + (-183.0);
        zone34Number = 34.0;
        zone34Meridian = 34.0 * 6.0 + (-183.0);
        zone35Number = 35.0;
        zone35Meridian = 35.0 * 6.0 + (-183.0);
        zone36Number = 36.0;
        zone36Meridian = 36.0 * 6.0 + (-183.0);
        zone37Number = 37.0;
        zone37Meridian = 37.0 * 6.0 + (-183.0);
        zone38Number = 38.0;
        zone38Meridian = 38.0 * 6.0 + (-183.0);
        // Values shared by every UTM parameter set; 0.9996 is the usual UTM central-meridian scale
        // factor.
        utmOriginLatitude = 0.0;
        utmFalseEasting = 0.0;
        utmFalseNorthing = 500000.0;
        utmScaleFactor = 0.9996;
        // ED50's datum shift uses the same three numbers as entries 3, 7 and 11 of
        // ed50ToEtrs89Shift.
        ed50Shift = new DatumShift(- 84.0, - 107.0, - 120.0);
        ed50Datum = new EllipsoidalDatumInfo("European Datum 50", new ClassicDatumType(), EllipsoidFactory.createEllipsoid("International 1924", 6378388.0, 297.0, new DefaultEndpoint()), ed50Shift);
        ed50Ellipsoid = ed50Datum.getEllipsoid();
        etrs89Datum = new EllipsoidalDatumInfo("European Terrestrial Reference System", new ClassicDatumType(), EllipsoidFactory.createEllipsoid("GRS 1980", 6378137.0, 298.257222, new DefaultEndpoint()), new DatumShift());
        etrs89Ellipsoid = etrs89Datum.getEllipsoid();
        // The eleven ETRS89 and eleven ED50 parameter sets differ only in ellipsoid axes and zone
        // meridian. Adding a zone needs a meridian field, both parameter sets, both projections,
        // and a case in getEd50Utm and getEtrs89Utm.
        etrs89Utm28 = new ProjectionParameters("ETRS89 / UTM Norte", "Transverse_Mercator", etrs89Ellipsoid.getSemiMinorAxis(), etrs89Ellipsoid.getSemiMajorAxis(), utmFalseEasting, utmFalseNorthing, zone28Meridian, utmOriginLatitude, utmScaleFactor);
        etrs89Utm29 = new ProjectionParameters("ETRS89 / UTM Norte", "Transverse_Mercator", etrs89Ellipsoid.getSemiMinorAxis(), etrs89Ellipsoid.getSemiMajorAxis(), utmFalseEasting, utmFalseNorthing, zone29Meridian, utmOriginLatitude, utmScaleFactor);
        etrs89Utm30 = new ProjectionParameters("ETRS89 / UTM Norte", "Transverse_Mercator", etrs89Ellipsoid.getSemiMinorAxis(), etrs89Ellipsoid.getSemiMajorAxis(), utmFalseEasting, utmFalseNorthing, zone30Meridian, utmOriginLatitude, utmScaleFactor);
        etrs89Utm31 = new ProjectionParameters("ETRS89 / UTM Norte", "Transverse_Mercator", etrs89Ellipsoid.getSemiMinorAxis(), etrs89Ellipsoid.getSemiMajorAxis(), utmFalseEasting, utmFalseNorthing, zone31Meridian, utmOriginLatitude, utmScaleFactor);
        etrs89Utm32 = new ProjectionParameters("ETRS89 / UTM Norte", "Transverse_Mercator", etrs89Ellipsoid.getSemiMinorAxis(), etrs89Ellipsoid.getSemiMajorAxis(), utmFalseEasting, utmFalseNorthing, zone32Meridian, utmOriginLatitude, utmScaleFactor);
        etrs89Utm33 = new ProjectionParameters("ETRS89 / UTM Norte", "Transverse_Mercator", etrs89Ellipsoid.getSemiMinorAxis(), etrs89Ellipsoid.getSemiMajorAxis(), utmFalseEasting, utmFalseNorthing, zone33Meridian, utmOriginLatitude, utmScaleFactor);
        etrs89Utm34 = new ProjectionParameters("ETRS89 / UTM Norte", "Transverse_Mercator", etrs89Ellipsoid.getSemiMinorAxis(), etrs89Ellipsoid.getSemiMajorAxis(), utmFalseEasting, utmFalseNorthing, zone34Meridian, utmOriginLatitude, utmScaleFactor);
        etrs89Utm35 = new ProjectionParameters("ETRS89 / UTM Norte", "Transverse_Mercator", etrs89Ellipsoid.getSemiMinorAxis(), etrs89Ellipsoid.getSemiMajorAxis(), utmFalseEasting, utmFalseNorthing, zone35Meridian, utmOriginLatitude, utmScaleFactor);
        etrs89Utm36 = new ProjectionParameters("ETRS89 / UTM Norte", "Transverse_Mercator", etrs89Ellipsoid.getSemiMinorAxis(), etrs89Ellipsoid.getSemiMajorAxis(), utmFalseEasting, utmFalseNorthing, zone36Meridian, utmOriginLatitude, utmScaleFactor);
        etrs89Utm37 = new ProjectionParameters("ETRS89 / UTM Norte", "Transverse_Mercator", etrs89Ellipsoid.getSemiMinorAxis(), etrs89Ellipsoid.getSemiMajorAxis(), utmFalseEasting, utmFalseNorthing, zone37Meridian, utmOriginLatitude, utmScaleFactor);
        etrs89Utm38 = new ProjectionParameters("ETRS89 / UTM Norte", "Transverse_Mercator", etrs89Ellipsoid.getSemiMinorAxis(), etrs89Ellipsoid.getSemiMajorAxis(), utmFalseEasting, utmFalseNorthing, zone38Meridian, utmOriginLatitude, utmScaleFactor);
        ed50Utm28 = new ProjectionParameters("ED50 / UTM Norte", "Transverse_Mercator", ed50Ellipsoid.getSemiMinorAxis(), ed50Ellipsoid.getSemiMajorAxis(), utmFalseEasting, utmFalseNorthing, zone28Meridian, utmOriginLatitude, utmScaleFactor);
        ed50Utm29 = new ProjectionParameters("ED50 / UTM Norte", "Transverse_Mercator", ed50Ellipsoid.getSemiMinorAxis(), ed50Ellipsoid.getSemiMajorAxis(), utmFalseEasting, utmFalseNorthing, zone29Meridian, utmOriginLatitude, utmScaleFactor);
        ed50Utm30 = new ProjectionParameters("ED50 / UTM Norte", "Transverse_Mercator", ed50Ellipsoid.getSemiMinorAxis(), ed50Ellipsoid.getSemiMajorAxis(), utmFalseEasting, utmFalseNorthing, zone30Meridian, utmOriginLatitude, utmScaleFactor);
        ed50Utm31 = new ProjectionParameters("ED50 / UTM Norte", "Transverse_Mercator", ed50Ellipsoid.getSemiMinorAxis(), ed50Ellipsoid.getSemiMajorAxis(), utmFalseEasting, utmFalseNorthing, zone31Meridian, utmOriginLatitude, utmScaleFactor);
        ed50Utm32 = new ProjectionParameters("ED50 / UTM Norte", "Transverse_Mercator", ed50Ellipsoid.getSemiMinorAxis(), ed50Ellipsoid.getSemiMajorAxis(), utmFalseEasting, utmFalseNorthing, zone32Meridian, utmOriginLatitude, utmScaleFactor);
        ed50Utm33 = new ProjectionParameters("ED50 / UTM Norte", "Transverse_Mercator", ed50Ellipsoid.getSemiMinorAxis(), ed50Ellipsoid.getSemiMajorAxis(), utmFalseEasting, utmFalseNorthing, zone33Meridian, utmOriginLatitude, utmScaleFactor);
        ed50Utm34 = new ProjectionParameters("ED50 / UTM Norte", "Transverse_Mercator", ed50Ellipsoid.getSemiMinorAxis(), ed50Ellipsoid.getSemiMajorAxis(), utmFalseEasting, utmFalseNorthing, zone34Meridian, utmOriginLatitude, utmScaleFactor);
        ed50Utm35 = new ProjectionParameters("ED50 / UTM Norte", "Transverse_Mercator", ed50Ellipsoid.getSemiMinorAxis(), ed50Ellipsoid.getSemiMajorAxis(), utmFalseEasting, utmFalseNorthing, zone35Meridian, utmOriginLatitude, utmScaleFactor);
        ed50Utm36 = new ProjectionParameters("ED50 / UTM Norte", "Transverse_Mercator", ed50Ellipsoid.getSemiMinorAxis(), ed50Ellipsoid.getSemiMajorAxis(), utmFalseEasting, utmFalseNorthing, zone36Meridian, utmOriginLatitude, utmScaleFactor);
        ed50Utm37 = new ProjectionParameters("ED50 / UTM Norte", "Transverse_Mercator", ed50Ellipsoid.getSemiMinorAxis(), ed50Ellipsoid.getSemiMajorAxis(), utmFalseEasting, utmFalseNorthing, zone37Meridian, utmOriginLatitude, utmScaleFactor);
        ed50Utm38 = new ProjectionParameters("ED50 / UTM Norte", "Transverse_Mercator", ed50Ellipsoid.getSemiMinorAxis(), ed50Ellipsoid.getSemiMajorAxis(), utmFalseEasting, utmFalseNorthing, zone38Meridian, utmOriginLatitude, utmScaleFactor);
        // One projection object per parameter set, returned by the zone lookups and shared across
        // calls.
        etrs89Utm28Transformer = new TransverseMercatorProjection(etrs89Utm28);
        etrs89Utm29Transformer = new TransverseMercatorProjection(etrs89Utm29);
        etrs89Utm30Transformer = new TransverseMercatorProjection(etrs89Utm30);
        etrs89Utm31Transformer = new TransverseMercatorProjection(etrs89Utm31);
        etrs89Utm32Transformer = new TransverseMercatorProjection(etrs89Utm32);
        etrs89Utm33Transformer = new TransverseMercatorProjection(etrs89Utm33);
        etrs89Utm34Transformer = new TransverseMercatorProjection(etrs89Utm34);
        etrs89Utm35Transformer = new TransverseMercatorProjection(etrs89Utm35);
        etrs89Utm36Transformer = new TransverseMercatorProjection(etrs89Utm36);
        etrs89Utm37Transformer = new TransverseMercatorProjection(etrs89Utm37);
        etrs89Utm38Transformer = new TransverseMercatorProjection(etrs89Utm38);
        ed50Utm28Transformer = new TransverseMercatorProjection(ed50Utm28);
        ed50Utm29Transformer = new TransverseMercatorProjection(ed50Utm29);
        ed50Utm30Transformer = new TransverseMercatorProjection(ed50Utm30);
        ed50Utm31Transformer = new TransverseMercatorProjection(ed50Utm31);
        ed50Utm32Transformer = new TransverseMercatorProjection(ed50Utm32);
        ed50Utm33Transformer = new TransverseMercatorProjection(ed50Utm33);
        ed50Utm34Transformer = new TransverseMercatorProjection(ed50Utm34);
        ed50Utm35Transformer = new TransverseMercatorProjection(ed50Utm35);
        ed50Utm36Transformer = new TransverseMercatorProjection(ed50Utm36);
        ed50Utm37Transformer = new TransverseMercatorProjection(ed50Utm37);
        ed50Utm38Transformer = new TransverseMercatorProjection(ed50Utm38);
        // Read row by row, this is the identity plus a last column of (-84, -107, -120), so
        // multiplying (X, Y, Z, 1) gives (X - 84, Y - 107, Z - 120).
        ed50ToEtrs89Shift = new double[16];
        ed50ToEtrs89Shift[0] = 1.0;
        ed50ToEtrs89Shift[5] = 1.0;
        ed50ToEtrs89Shift[10] = 1.0;
        ed50ToEtrs89Shift[15] = 1.0;
        ed50ToEtrs89Shift[3] = - 84.0;
        ed50ToEtrs89Shift[7] = - 107.0;
        ed50ToEtrs89Shift[11] = - 120.0;
        etrs89ToEd50Shift = new double[16];
        etrs89ToEd50Shift[0] = 1.0;
        etrs89ToEd50Shift[5] = 1.0;
        etrs89ToEd50Shift[10] = 1.0;
        etrs89ToEd50Shift[15] = 1.0;
        // Same layout with the signs flipped, so multiplying by both matrices in turn returns the
        // original X, Y, Z.
        etrs89ToEd50Shift[3] = 84.0;
        etrs89ToEd50Shift[7] = 107.0;
        etrs89ToEd50Shift[11] = 120.0;
        parisToWgs84Shift = new double[16];
        parisToWgs84Shift[0] = 1.0;
        parisToWgs84Shift[5] = 1.0;
        parisToWgs84Shift[10] = 1.0;
        parisToWgs84Shift[15] = 1.0;
        // Same layout with offsets (-168, -60, +320). wgs84ToParisShift below holds their
        // negatives.
        parisToWgs84Shift[3] = - 168.0;
        parisToWgs84Shift[7] = - 60.0;
        parisToWgs84Shift[11] = + 320.0;
        wgs84ToParisShift = new double[16];
        wgs84ToParisShift[0] = 1.0;
        wgs84ToParisShift[5] = 1.0;
        wgs84ToParisShift[10] = 1.0;
        wgs84ToParisShift[15] = 1.0;
        wgs84ToParisShift[3] = 168.0;
        wgs84ToParisShift[7] = 60.0;
        wgs84ToParisShift[11] = - 320.0;
        // Each AffineMatrix gets 4 rows, 4 columns and a 16-value array, so every array must be
        // filled before this point.
        ed50ToEtrs89Matrix = new AffineMatrix(4, 4, ed50ToEtrs89Shift);
        etrs89ToEd50Matrix = new AffineMatrix(4, 4, etrs89ToEd50Shift);
        parisToWgs84Matrix = new AffineMatrix(4, 4, parisToWgs84Shift);
        wgs84ToParisMatrix = new AffineMatrix(4, 4, wgs84ToParisShift);
        // One transform per ellipsoid, built only after the ED50 and ETRS89 ellipsoids above are
        // assigned.
        ed50Geodetic = new GeodeticTransform(ed50Ellipsoid);
        etrs89Geodetic = new GeodeticTransform(etrs89Ellipsoid);
        wgs84Geodetic = new GeodeticTransform(Ellipsoids.getInstance());
        // Twelve codes: three geographic, four ETRS89 UTM zones (28 to 31), four ED50 UTM zones
        // (28 to 31) and spherical Mercator.
        supportedSrsCodes = new String[]{"EPSG:4258", "EPSG:4326", "EPSG:4230", "EPSG:25828", "EPSG:25829", "EPSG:25830", "EPSG:25831", "EPSG:23028", "EPSG:23029", "EPSG:23030", "EPSG:23031", "EPSG:900913"};
        supportedSrsDescriptions = new String[]{"lon-lat, ETRS89", "lon-lat, WGS84", "lon-lat, ED50", "UTM28N, ETRS89", "UTM29N, ETRS89", "UTM30N, ETRS89", "UTM31N, ETRS89", "UTM28N, ED50", "UTM29N, ED50", "UTM30N, ED50", "UTM31N, ED50", "Spherical Mercator, WGS84"};
        supportedSrsDescriptionsLong = new String[]{"EPSG:4258 (lon-lat, ETRS89)", "EPSG:4326 (lon-lat, WGS84)", "EPSG:4230 (lon-lat, ED50)", "EPSG:25828 (UTM28N, ETRS89)", "EPSG:25829 (UTM29N, ETRS89)", "EPSG:25830 (UTM30N, ETRS89)", "EPSG:25831 (UTM31N, ETRS89)", "EPSG:23028 (UTM28N, ED50)", "EPSG:23029 (UTM29N, ED50)", "EPSG:23030 (UTM30N, ED50)", "EPSG:23031 (UTM31N, ED50)", "EPSG:900913 (Spherical Mercator, WGS84)"};
        // Only the eight UTM codes from supportedSrsCodes, in the same order.
        projectedSrsCodes = new String[]{"EPSG:25828", "EPSG:25829", "EPSG:25830", "EPSG:25831", "EPSG:23028", "EPSG:23029", "EPSG:23030", "EPSG:23031"};
        // supportedSrsCodes without EPSG:900913, in the same order.
        prioritySrsCodes = new String[]{"EPSG:4258", "EPSG:4326", "EPSG:4230", "EPSG:25828", "EPSG:25829", "EPSG:25830", "EPSG:25831", "EPSG:23028", "EPSG:23029", "EPSG:23030", "EPSG:23031"};
    }
}
