/*
 * Transverse Mercator mapping between longitude and latitude in radians and projected x,y. The
 * constructor precomputes axisScale, the second eccentricity squared, five meridian-arc
 * coefficients and centralArc, which forwardUtm and inverseUtm then only read. The sphere flag
 * selects closed forms; otherwise series expansions are used. Pole, divergence and non-convergence
 * cases print messages instead of throwing.
 */
package geo.projection;

import geo.srs.Point2D;

public class TransverseMercatorProjection extends Projection
{
	public TransverseMercatorProjection( final ProjectionParameters parameters )
	{
		super( parameters );

		final double n2 = eccentricitySquared * eccentricitySquared;

		axisScale = semiMajor * scaleFactor;
		// Second eccentricity squared from the axes; a = 6378137 and b = 6356752.314 give about
		// 0.0067395.
		eccPrimeSquared = semiMajor * semiMajor / (semiMinor * semiMinor) - 1.0;
		// Coefficients of the meridian-arc series in powers of e², kept in Horner form up to e⁸
		// for meridianArc.
		meridianCoef0 = 1.0 - eccentricitySquared * (0.25 + eccentricitySquared * (0.046875 + eccentricitySquared * (0.01953125 + eccentricitySquared * 0.01068115234375)));
		meridianCoef1 = eccentricitySquared * (0.75 - eccentricitySquared * (0.046875 + eccentricitySquared * (0.01953125 + eccentricitySquared * 0.01068115234375)));
		meridianCoef2 = n2 * (0.46875 - eccentricitySquared * (0.013020833333333334 + eccentricitySquared * 0.007120768229166667));
		final double n3 = n2 * eccentricitySquared;
		meridianCoef3 = n3 * (0.3645833333333333 - 0.005696614583333333 * eccentricitySquared);
		meridianCoef4 = n3 * eccentricitySquared * 0.30761718750000;
		centralArc = meridianArc( centralLatitude, Math.sin( centralLatitude ), Math.cos( centralLatitude ) );
	}

	/* Compute M, M* for given ellipsoid and phi. Parameters: phi == Latitude to compute */
	public double meridianArc( final double phi, final double sinPhi, final double cosPhi )
	{
		// Returns the meridian distance from the equator divided by the semi-major axis; φ = 0
		// gives 0 because both terms vanish.
		double sinPhi2 = sinPhi * sinPhi;
		return meridianCoef0 * phi - (sinPhi * cosPhi) * (meridianCoef1 + sinPhi2 * (meridianCoef2 + sinPhi2 * (meridianCoef3 + (meridianCoef4 * sinPhi2))));
	}

	@Override
	public Point2D inverseUtm( final double x, final double y )
	{
		final double xOffset = x - falseEasting;
		final double yOffset = y - falseNorthing;

		double longitude, latitude;

		if( sphere )
		{
			double expLon = Math.exp( xOffset / axisScale );
			double sinhX = (expLon - 1 / expLon) * 0.5;
			// Arc from the equator: the offset plus the central latitude
			double arc = yOffset / axisScale + centralLatitude;
			double cosLatitudeOfOrigin = Math.cos( arc );

			// This is asin(|sin arc| / cosh(x/axisScale)) written through cos(arc) and sinh; asin
			// yields only non-negative values here, so the sign is taken from arc next.
			latitude = Math.asin( Math.sqrt( (1.0 - cosLatitudeOfOrigin * cosLatitudeOfOrigin) / (sinhX * sinhX + 1.0) ) );

			if( arc < 0.0 ) latitude = -latitude;

			if( !(Math.abs( sinhX ) <= NEAR_ZERO) || !(Math.abs( cosLatitudeOfOrigin ) <= NEAR_ZERO) )
			{
				longitude = centralMeridian + Math.atan2(sinhX, cosLatitudeOfOrigin);
			}
			else 
			{
				longitude = centralMeridian;
			}
		}
		else 
		{
			// Arc distance on central meridian, from the equator
			final double mArc = yOffset / axisScale + centralArc;
			final double a = 1.0 - eccentricitySquared;
			double phi = mArc;

			// Newton iteration for the footpoint latitude; after 10 steps it prints an error
			// and stops iterating.
			for(int iteration = 10;;)
			{
				// The pre-decrement allows 10 correction steps; on the next pass a message is
				// printed and phi keeps its last value.
				if( --iteration < 0 )
				{
					System.out.println("ERROR: TransverseMercatorProjection::inverseTransform ERROR_NO_CONVERGENCE");
					break;
				}

				final double sin = Math.sin( phi );
				final double esn = 1.0 - sin * sin * eccentricitySquared;

				/* Compute phi -- latitude of foot point. */
				final double dphi = (meridianArc( phi, sin, Math.cos( phi ) ) - mArc) / (Math.sqrt( esn ) * (a * esn));
				phi -= dphi;
				if( Math.abs( dphi ) < CONVERGENCE_EPS ) break;
			}

			// A footpoint at or beyond a pole snaps to the pole on its side.
			if( Math.abs( phi ) >= Math.PI / 2.0 )
			{
				if( mArc < 0.0 ) latitude = -Math.PI / 2.0;
				else latitude = +Math.PI / 2.0;

				longitude = centralMeridian;
			}
			else
			{
				/* latitude should be the angle on the central meridian from the equator of latitude passing through point X,Y */

				final double sin = Math.sin( phi );
				final double cos = Math.cos( phi );
				final double tan = Math.abs( cos ) > NEAR_ZERO ? sin / cos : 0;
				final double t1 = tan * tan;
				// ep2 is e'² cos² φ at the footpoint; xScaled is the easting divided by axisScale
				// times the prime-vertical radius over a.
				final double ep2 = eccPrimeSquared * cos * cos;
				final double esn = 1.0 - eccentricitySquared * sin * sin;
				final double n = Math.sqrt( esn );
				final double xScaled = n * xOffset / axisScale;
				final double x2 = xScaled * xScaled;

				// A Horner series in xScaled² corrects the footpoint latitude to the point's
				// latitude; at xScaled = 0 the latitude equals phi.
				latitude = phi - (1.0 - ((1.0 - 4.0 * ep2) * ep2 + ((3.0 - 9.0 * ep2) * t1 + 5.0) - (46.0 * ep2 + ((45.0 * t1 + (90.0 - 252.0 * ep2)) * t1 + 61.0) - (((1574.0 * t1 + 4095.0) * t1 + 3633.0) * t1 + 1385.0) * (ONE_FIFTY_SIXTH * x2)) * (ONE_THIRTIETH * x2)) * (ONE_TWELFTH * x2)) * (esn * tan * x2 / (1.0 - eccentricitySquared) * HALF);
				// The longitude is xScaled / cos φ times a Horner series in xScaled²; at zero
				// easting it is the central meridian.
				longitude = (ONE - (2.0 * t1 + 1.0 + ep2 - (ep2 * 6.0 + ((8.0 * ep2 + (24.0 * t1 + 28.0)) * t1 + 5.0) - (((720.0 * t1 + 1320.0) * t1 + 662.0) * t1 + 61.0) * (x2 * ONE_FORTY_SECOND)) * (ONE_TWENTIETH * x2)) * (ONE_SIXTH * x2)) * xScaled / cos + centralMeridian;
			}
		}

		return new Point2D( longitude, latitude );
	}

	@Override
	public Point2D forwardUtm( final double longitude, final double latitude )
	{
		if( Math.abs( latitude ) > (Math.PI / 2.0 - epsilon) )
			System.out.println("ERROR: TransverseMercatorProjection::transform ERROR_POLE_PROJECTION");

		final double dLongitude = longitude - centralMeridian;
		final double sinLatitude = Math.sin( latitude );
		final double cosLatitude = Math.cos( latitude );
		final double x, y;

		if( sphere )
		{
			final double b = cosLatitude * Math.sin( dLongitude );
			if( Math.abs( Math.abs( b ) - 1.0 ) <= NEAR_ZERO) // With this test, can return "infinity" error...
				System.out.println( "ERROR: TransverseMercatorProjection::transform ERROR_VALUE_TEND_TOWARD_INFINITY" );

			double c = cosLatitude * Math.cos( dLongitude ) / Math.sqrt( 1.0 - b * b );
			// x is axisScale · atanh(b); |b| reaching 1 makes the log diverge, which is what the
			// check above reports.
			x = axisScale * 0.5 * Math.log( (1.0 + b) / (1.0 - b) );
			final double absC = Math.abs( c );
			// A ratio over 1 by at most NEAR_ZERO is treated as rounding and becomes angle 0; a
			// ratio below 1 goes through acos.
			if( absC >= 1.0 )
			{
				if( absC - 1.0 > NEAR_ZERO )
					System.out.println( "ERROR: TransverseMercatorProjection::transform ERROR_VALUE_TEND_TOWARD_INFINITY 2" );
				else c = 0.0;
			}
			else c = Math.acos( c );

			if( latitude < 0.0 ) c = -c;
			y = axisScale * (c - centralLatitude);
		}
		else
		{
			// Near a pole tan is forced to 0.
			final double t = ( Math.abs( cosLatitude ) > NEAR_ZERO ) ? sinLatitude / cosLatitude : 0.0;
			final double t2 = t * t;

			final double l = cosLatitude * dLongitude;
			final double l2 = l * l;

			final double ep2 = eccPrimeSquared * cosLatitude * cosLatitude;

			final double n = l / Math.sqrt( 1.0 - eccentricitySquared * sinLatitude * sinLatitude );

			final double k = axisScale;
			// Arc from the central latitude, so y is measured from it.
			final double m = meridianArc( latitude, sinLatitude , cosLatitude ) - centralArc;

			// y = axisScale · (m + n sin φ Δλ/2 · series in l²); at Δλ = 0 both n and l vanish and
			// y is axisScale · m.
			y = (((((((543.0 - t2) * t2 - 3111.0) * t2 + 1385.0) * (ONE_FIFTY_SIXTH * l2) + ((270.0 - 330.0 * t2) * ep2 + ((t2 - 58.0) * t2 + 61.0))) * (ONE_THIRTIETH * l2) + ((4.0 * ep2 + 9.0) * ep2 + (5.0 - t2))) * (ONE_TWELFTH * l2) + 1.0) * (sinLatitude * n * dLongitude * HALF) + m) * k;
			// Worked case: longitude = centralMeridian and latitude = centralLatitude give l = 0,
			// n = 0 and m = 0, so x = y = 0 and the point is (falseEasting, falseNorthing).
			x = ((((((179.0 - t2) * t2 - 479.0) * t2 + 61.0) * (ONE_FORTY_SECOND * l2) + ((14.0 - 58.0 * t2) * ep2 + ((t2 - 18.0) * t2 + 5.0))) * (ONE_TWENTIETH * l2) + (1.0 - t2 + ep2)) * (ONE_SIXTH * l2) + ONE) * (k * n);
		}

		return new Point2D( falseEasting + x, falseNorthing  + y );
	}

	public static double ONE_FIFTY_SIXTH = 1.0 / 56.0;
	/**
	 * NEAR_ZERO guards divisions by cos φ and the degenerate sphere cases; CONVERGENCE_EPS bounds
	 * the final footpoint step.
	 */
	public static double NEAR_ZERO = 1e-10;
	public static double CONVERGENCE_EPS = 1e-11;

	public static double ONE = 1.0;
	public static double HALF = 1.0 / 2.0;
	public static double ONE_SIXTH = 1.0 / 6.0;
	public static double ONE_TWELFTH = 1.0 / 12.0;
	public static double ONE_TWENTIETH = 1.0 / 20.0;
	public static double ONE_THIRTIETH = 1.0 / 30.0;
	public static double ONE_FORTY_SECOND = 1.0 / 42.0;

	public double axisScale;	
	public double eccPrimeSquared;	
	public double meridianCoef0, meridianCoef1, meridianCoef2, meridianCoef3, meridianCoef4;
	// Meridian arc from the equator to the central latitude, divided by the semi-major axis
	public double centralArc;
}
