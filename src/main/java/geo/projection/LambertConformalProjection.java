/*
 * Lambert conformal conic mapping between longitude and latitude in radians and projected x,y. The
 * constructor converts two fixed standard parallels, 45.89891889 and 47.69601444 degrees. From
 * them and the inherited ellipsoid and origin values it derives the cone exponent, the constant
 * rho0 and rhoPole. forwardLambert and inverseLambert only read these fields. The sphere flag
 * selects the tan(π/4 + φ/2) formulas; otherwise conformalT is used.
 */
package geo.projection;

import geo.srs.Point2D;
import geo.srs.SrsConverter;

public class LambertConformalProjection extends Projection
{
	public LambertConformalProjection( final ProjectionParameters parameters )
	{
		super( parameters );

		final double lowerLatitude = latitudeToRadians( 45.89891889, true /* means "CLOSED" */ );
		final double upperLatitude = latitudeToRadians( 47.69601444, true /* means "CLOSED" */ );

		final boolean twoParallelLatitude = (Math.abs( lowerLatitude - upperLatitude ) > epsilon);
		final double cosLowerLatitude = Math.cos( lowerLatitude );
		final double sinLowerLatitude = Math.sin( lowerLatitude );
		axisScale = semiMajor  * scaleFactor;

		if( Math.abs( lowerLatitude + upperLatitude ) < epsilon )
		{
			System.out.println("ERROR: LambertConformalProjection::transform ERROR_POLE_PROJECTION");
		}

		if( sphere )
		{
	    	exponent = twoParallelLatitude ? (Math.log(cosLowerLatitude / Math.cos( upperLatitude )) / Math.log(Math.tan(Math.PI / 4 + upperLatitude * 0.5) / Math.tan(Math.PI / 4 + lowerLatitude * 0.5))) : sinLowerLatitude;
			// rho0 is the constant that forwardLambert multiplies by tan(π/4 + φ/2)^-exponent to
			// get a parallel's radius.
			rho0 = (cosLowerLatitude * Math.pow( Math.tan( Math.PI / 4.0 + lowerLatitude * 0.5 ), exponent ) / exponent);

			// The negated test also catches a NaN central latitude. At ±90° the origin is the cone
			// apex, so rhoPole is 0 and the diverging tan is skipped.
			if( !(Math.abs( Math.abs( centralLatitude ) - Math.PI / 2.0 ) >= epsilon) )
			{
				rhoPole = 0.0;
				return;
			}

			rhoPole = rho0 * Math.pow( Math.tan( Math.PI / 4.0 + centralLatitude * 0.5), -exponent );
		}
		else
		{
			final double t1 = cosLowerLatitude / Math.sqrt( 1.0 - sinLowerLatitude * sinLowerLatitude * eccentricitySquared );
			final double ct1 = conformalT( lowerLatitude, sinLowerLatitude );

			if( twoParallelLatitude )
			{
				final double sinUpperLatitude = Math.sin( upperLatitude );
				final double cosUpperLatitude = Math.cos( upperLatitude );
				final double t2 = cosUpperLatitude / Math.sqrt( 1.0 - (sinUpperLatitude * sinUpperLatitude * eccentricitySquared) );
				final double ct2 = conformalT( upperLatitude, sinUpperLatitude );
				// The exponent is ln(t1/t2) / ln(ct1/ct2), the ratio that keeps both parallels at
				// true scale.
				exponent = Math.log( t1 / t2 ) / Math.log( ct1 / ct2 );
			}
			else exponent = sinLowerLatitude;

			// rho0 = t1 · ct1^-exponent / exponent, so forwardLambert's rho0 · conformalT^exponent
			// equals t1/exponent on the lower parallel.
			rho0 = t1 * Math.pow( ct1, -exponent ) / exponent;
			if( !(Math.abs( Math.abs( centralLatitude ) - Math.PI / 2.0 ) >= epsilon) )
			{
				rhoPole = 0.0;
				return;
			}

			rhoPole = rho0 * Math.pow( conformalT( centralLatitude, Math.sin( centralLatitude ) ), exponent );
		}
	}

	/* Return the x,y /longitude - latitude in radian. */
	@Override
	public Point2D inverseLambert( final double x, final double y )
	{
		final double xOffset = x - falseEasting;
		final double yOffset = y - falseNorthing;

		double ax = xOffset / axisScale;
		double ay = rhoPole - (yOffset / axisScale);
		double rho = Math.sqrt( ax * ax + ay * ay);
		double latitude;
		double longitude;
 
		if( rho > epsilon )
		{
			// With a negative exponent all three signs are flipped, so rho stays positive for pow
			// and atan2 gets the matching angle.
			if( exponent < 0.0 )
			{
				rho = -rho;
				ax = -ax;
				ay = -ay;
			}

			longitude = centralMeridian + Math.atan2( ax, ay ) / exponent;

			if( !sphere )
			{
				double ksi;
				double _e;
				double _m;
				double sin;
				double result;
				double newLatitude;

				// ksi inverts rho = rho0 · t^exponent, giving the conformal t of the sought
				// latitude.
				ksi = Math.pow(rho / rho0, 1/exponent);
				/*try with the sphere assumption */
				latitude = Math.PI/2 - 2*Math.atan(ksi);
				// Fixed-point iteration of φ = π/2 − 2 atan(ksi · ((1 − e sin φ)/(1 + e sin
				// φ))^(e/2)); it returns as soon as a step changes the latitude by no more than
				// convergenceTolerance.
				for(int index=0 ; index < 16; index++) {
					_e = eccentricity;
					_m = Math.sin(latitude);
					sin = _e*_m;
					double xSnyderExponent = (_e/2);
					newLatitude = Math.PI/2 - 2*Math.atan(Math.pow((1-sin)/(1+sin), xSnyderExponent) * ksi);
					result = newLatitude - latitude;
					latitude = latitude+result;
					if(Math.abs(result)<=convergenceTolerance) {
						return new Point2D( longitude, latitude );
					}
				}
				// After 16 steps without convergence, the longitude is kept and the latitude is
				// NaN.
				return new Point2D( longitude, Double.NaN );
			}
			else
			{
				latitude = 2.0 * Math.atan( Math.pow( rho0 / rho, 1.0 / exponent ) ) - Math.PI / 2.0;
			}
		}
		else /* rho <= epsilon */
		{
			// Every longitude meets at the apex, so the central meridian is used, with the pole on
			// the exponent's side.
			longitude = centralMeridian;
			latitude = exponent < 0.0 ? -Math.PI / 2.0 : Math.PI / 2.0;
		}

		return new Point2D( longitude, latitude );
	}

	public final double latitudeToRadians( final double latitude, final boolean closed )
	{ 
		// A closed range accepts ±90 and an open one rejects it: 90 gives π/2 when closed and NaN
		// when open.
		final boolean latitudeOK = (closed && (latitude >= -90.0) && (latitude <= 90.0)) || (!closed && (latitude > -90.0) && (latitude < 90.0));
		return latitudeOK ? SrsConverter.toRadians(latitude) : Double.NaN;
	}

	/* Returns the x,y/latitude-longitude in radian. */
	@Override
	public Point2D forwardLambert( final double longitude, final double latitude )
	{
		double rho = 0;                

		// Within epsilon of a pole, rho stays 0, which is the apex; a pole opposite the exponent's
		// sign only prints a message.
		if( Math.abs( Math.abs( latitude ) - Math.PI / 2.0 ) < epsilon )
		{
			if( latitude * exponent <= 0 )
			{
				System.out.println("ERROR: LambertConformalProjection::transform ERROR_POLE_PROJECTION");
			}
		}
		else
		{
			if( sphere )
			{
				rho = rho0 * Math.pow( Math.tan( Math.PI / 4.0 + latitude * 0.5), -exponent );
			}
			else 
			{
				double sinLatitude = Math.sin(latitude);
				rho = rho0*Math.pow(conformalT(latitude, sinLatitude), exponent);
			}
		}
			
		// Worked case: longitude = centralMeridian and latitude = centralLatitude give theta = 0
		// and rho = rhoPole, so the result is (falseEasting, falseNorthing).
		final double theta = exponent * (longitude - centralMeridian);
		final double x = falseEasting + Math.sin( theta ) * rho * axisScale;
		final double y = falseNorthing + axisScale * (rhoPole - rho * Math.cos( theta ) );
		return new Point2D( x, y );
	}

	/* Compute the conformal-t for the given latitude and sine-latitude. */
	public final double conformalT( final double latitude, final double sinOfLatitude )
	{
		double  _m = sinOfLatitude;
		double _e = eccentricity;
		double sin = _e*_m;

		double result = Math.tan((Math.PI/2 - latitude)/2)/Math.pow(((1-sin)/(1+sin)), _e/2);
		return result;
	}

	public double rho0;
	public double rhoPole;
	public double exponent;
	public double axisScale;
}
