package geo.srs;

import geo.ellipsoid.Ellipsoid;

import java.util.ArrayList;

/**
 * Defines a transformation between a geodetic value (latitude, longitude,
 * height) and a cartesian value (x, y, z). This class implements the Bowring's 
 * method to compute the geodetic from cartesian coordinates.
 */
public class GeodeticTransform {
	
	/**
	 * Cosine of the latitude (cos 67.5 degrees) that separates the height
	 * formula used close to the poles from the one used elsewhere.
	 */
	public double kFactor = 0.3826834323650898;

	/**
	 * The Semi Major Axis of Earth Ellipsoid which the Srs is based upon.
	 */
	public double a;
	/**
	 * The Semi Minor Axis of Earth Ellipsoid which the Srs is based upon.
	 */
	public double b;
	/**
	 * The square of Semi Major Axis of Earth Ellipsoid 
	 * which the Srs is based upon.
	 */
	public double a2;
	/**
	 * The square of Semi Minor Axis of Earth Ellipsoid 
	 * which the Srs is based upon.
	 */
	public double b2;
	/**
	 * The square of Eccentricity between both semi axis of the earth ellipsoid 
	 * which the Srs is based upon.
	 */
	public double e2;
	/**
	 * The second square of Eccentricity between both semi axis of the 
	 * earth ellipsoid which the Srs is based upon.
	 */
	public double e12;
	
	/**
	 * Controls if the transformation estimates height (as a third dimension).
	 */
	public boolean has3D = false;
	/**
	 * Scale factor applied to z in the latitude estimate.
	 */
	public double scaleFactor = 1.0026;
		
	/**
	 * Creates and initializes the Srs geodetic to cartesian transformation.
	 * 
	 * @param ellipsoid Earth ellipsoid which the srs is based upon.
	 */
	public GeodeticTransform(Ellipsoid ellipsoid) {
		
		 double dAxis = ellipsoid.getSemiMajorAxis();
		 double lAxis = ellipsoid.getSemiMinorAxis();
		 this.a = dAxis;
		 this.b = lAxis;
		 this.a2 = a * a;
		 this.b2 = b * b;
		 // Worked example with a=2 and b=1: a2=4, b2=1, e2=0.75, e12=3.
		 this.e2 = (a2 - b2) / a2;
		 this.e12 = (a2 - b2) / b2;
	}
	
	/**
	 * Returns the dimension used in the source array coordinates.
	 * 
	 * @return Always 2.
	 */
	public int getDimSource() {
		return 2;
	}
	
	/**
     * Converts a single cartesian coordinate (x, y, z) to geodetic 
     * coordinate (lon, lat [,h]).
     *
     * @param  cartesianVector Input vectors of cartesian coordinates.
     * @param  dstIndex0 Starting offset in <code>cartesianVector</code>.
     * @param  geodeticVector Output vectors in which to store the 
     *         converted coordinates.
     * @param  transformation Destination index.
     *         Starting offset in <code>geodeticVector</code>.
     * @param  numberCells Number of values to be transformed.
     */
	public void cartesianToGeodetic(ArrayList<Double> cartesianVector, 
			int dstIndex0, ArrayList<Double> geodeticVector, 
			int transformation, int numberCells) {
		
        int sampleSize = getDimSource();
        // getDimSource() returns 2, so has3D is false here and only longitude and latitude are
        // written.
        has3D = (sampleSize >= 3)? true : false;
        
        // Overlapping input and output: each point reads three values and writes two, so no
        // order is safe for every overlap; the points are read from a copy instead.
        if(cartesianVector == geodeticVector && dstIndex0 < transformation 
           && (dstIndex0 + numberCells * 3) > transformation) {
            cartesianVector = new ArrayList<Double>(cartesianVector.subList(dstIndex0, dstIndex0 + numberCells * 3));
            dstIndex0 = 0;
        }
        
        // convert
        while (--numberCells >= 0) {
        	// Each point reads three values, x, y and z, so the list needs three elements from
        	// dstIndex0 on.
        	double x = cartesianVector.get(dstIndex0++);
        	double y = cartesianVector.get(dstIndex0++);
        	double z = cartesianVector.get(dstIndex0++);
            
            // Help variables R XY, R XYZ
            double rxy_square = x * x + y * y;
            double rxy = Math.sqrt(rxy_square);
            // Bowring's estimate of the reduced latitude from the scaled z; at the origin
            // R_iterative is 0 and the results become NaN.
            double zScaled = scaleFactor * z;
            double R_iterative = Math.sqrt(zScaled * zScaled + rxy_square);
            double sinBeta = zScaled / R_iterative;
            double cosBeta = rxy / R_iterative;
            // A11 over A21 gives tan(lat): (z + e12*b*sin³β) / (p - e2*a*cos³β).
            double A11 = b * e12 * (sinBeta * sinBeta * sinBeta) + z;
            double A21 = rxy - cosBeta * cosBeta * cosBeta * (a * e2);

            // Trigonometric Relationships at the geocenter to the ellipsoid
            double hypotenuse = Math.sqrt(A21 * A21 + A11 * A11);
            double sinLat = A11 / hypotenuse;
            double cosLat = A21 / hypotenuse;

            // Angle (Longitude)
            double longitude = SrsConverter.toDegrees(Math.atan2(y, x));

            // Latitude
            double latitude = SrsConverter.toDegrees(Math.atan(sinLat / cosLat));

            // Overwrites in place: an existing element is removed before inserting, so the list
            // grows only when writing at its end; an index beyond size() throws.
            if (transformation < geodeticVector.size()) {
            	geodeticVector.remove(transformation);
            }

            geodeticVector.add(transformation, longitude);
            transformation++;
            if (transformation < geodeticVector.size()) {
            	geodeticVector.remove(transformation);
            }
            
            geodeticVector.add(transformation, latitude);
            transformation++;
            if (has3D) {
                // Normal (N)
                double n = a / Math.sqrt(1 - (sinLat * sinLat) * e2);

                // kFactor is cos 67.5°: within ±67.5° h = p/cos(lat) - N; nearer the poles h =
                // z/sin(lat) - N(1-e2).
                if (cosLat >= kFactor) {
                    z = rxy / cosLat - n;
                }
                else if (!(cosLat <= kFactor * -1.0)) {
                    // Close to the poles the height is derived from z
                    z = (e2 - 1) * n + z / sinLat;
                }
                else {
                    z = rxy / -cosLat - n;
                }
                if (has3D) {
                	if (transformation < geodeticVector.size()) {
                		geodeticVector.remove(transformation);
                	}
                	
                    geodeticVector.add(transformation, z);
                    transformation++;
                }
            }
        }
	}
	
	/**
	 * Converts a single geodetic coordinate (lon, lat [,h]) to cartesian 
	 * coordinate (x, y, z).
	 *
	 * @param geodeticVector Input vectors of geodetic coordinates.
	 * @param srcIndex Starting offset in <code>geodeticVector</code>.
	 * @param cartesianVector Output vectors in which to store the 
	 *         converted coordinates.
	 * @param dstIndex Destination index.
	 *         Starting offset in <code>cartesianVector</code>.
	 * @param numberCells Number of values to be transformed.
	 * @param has3D Indicates if the input contains a height value.
	 */
	public void geodeticToCartesian(ArrayList<Double> geodeticVector, 
			int srcIndex, ArrayList<Double> cartesianVector, int dstIndex, 
			int numberCells, boolean has3D) {
		
		int length = has3D ? 3 : getDimSource();
		int step = 0;
		int dstStep = 0;
    	// A height is read as the third value of each point when the caller says the input has
    	// one; otherwise alt stays 0.
    	boolean withHeight = has3D;
    	
    	if(geodeticVector == cartesianVector && srcIndex < dstIndex && 
    		(srcIndex + numberCells * length) > dstIndex) {
    		
    		int readSize = withHeight ? 3 : 2;
    		step = -2 * readSize;
    		dstStep = -6;
    		srcIndex += (numberCells - 1) * readSize;
    		dstIndex += (numberCells - 1) * 3;
    	}
    	
		// Convert
    	while (--numberCells >= 0) {
    		
    		// Longitude
    		double longitudeRad = SrsConverter.toRadians(geodeticVector.get(srcIndex++));
    		// Latitude
    		double latitudeRad = SrsConverter.toRadians(geodeticVector.get(srcIndex++));
    		// Altitude
			double alt = 0;
    		if (withHeight) {
	    		alt = geodeticVector.get(srcIndex++); //Altitude
    		}
    		
    		// Pre-Calculations
			double cos_lat = Math.cos(latitudeRad);
			double sin_lat = Math.sin(latitudeRad);
			// Prime vertical radius: N = a at the equator, and a/sqrt(1-e2) = a²/b at the poles.
			double N = a / Math.sqrt(1 - (sin_lat * sin_lat) * e2);
			
			// Calculates: X,Y,Z.
			if (dstIndex < cartesianVector.size()) {
				// Same overwrite-in-place scheme as in cartesianToGeodetic.
				cartesianVector.remove(dstIndex);
			}
			
			// Check: lat 0, lon 0, h 0 gives (a, 0, 0); lat 90 gives z = (1-e2)*a²/b = b.
			cartesianVector.add(dstIndex, (N + alt) * cos_lat * Math.cos(longitudeRad));
			dstIndex++;
			if (dstIndex < cartesianVector.size()) {
				cartesianVector.remove(dstIndex);
			}
			
			cartesianVector.add(dstIndex, (N + alt) * cos_lat * Math.sin(longitudeRad));
			dstIndex++;
			if (dstIndex < cartesianVector.size()) {
				cartesianVector.remove(dstIndex);
			}
			
			cartesianVector.add(dstIndex, ((1 - e2) * N + alt) * sin_lat);
			dstIndex++;

			srcIndex += step;
			dstIndex += dstStep;
		}
	}	
}
