/*
 * Transforms runs of coordinates held flat in an ArrayList<Double> as x0, y0, x1, y1 and so on,
 * one Point2D per pair. forwardTransformPoints takes degrees, converts them to radians and calls
 * forwardUtm or forwardLambert, while inverseTransformPoints calls inverseUtm or inverseLambert
 * and converts their results to degrees. Both write into the destination list in place, replacing
 * entries that exist and appending past the end, and walk backward when source and destination
 * overlap. The constructor fixes the ellipsoid and projection constants in the public fields.
 */
package geo.projection;

import geo.srs.Point2D;
import geo.srs.SrsConverter;

import java.util.ArrayList;

public abstract class Projection
{
	/* Inverse transforms the points. */
	public void inverseTransformPoints( final ArrayList<Double> srcPoints, int srcStart, final ArrayList<Double> dstPoints, int dstStart, int nPoints, final String type )
	{
		// Overlap is tested by reference identity, unlike forwardTransformPoints which uses
		// equals.
		final boolean sameArrays = ((srcPoints == dstPoints) && (srcStart < dstStart) && (srcStart + (nPoints<<1)) > dstStart );
		// Example: srcStart 0, dstStart 2 and 3 points give 0 + 6 > 2, so both cursors move to the
		// last point, 4 and 6. The pairs are then written last to first, so no source pair is
		// overwritten before it is read.
		if( sameArrays )
		{
			/* The arrays are the same and the body of the source buffer overlaps the beginninig of the destination buffer => Copy the data backward. */
			srcStart += (nPoints - 1) << 1;
			dstStart += (nPoints - 1) << 1;
		}

		// One Point2D is reused for every source pair; only dstPoint is new for each point.
		final Point2D srcPoint = new Point2D();
		// Each point reads two entries and writes two, so the cursors advance by 2 per point.
		while( --nPoints >= 0 )
		{
			srcPoint.x = srcPoints.get( srcStart++ );
			srcPoint.y = srcPoints.get( srcStart++ );

			final double xOffset = srcPoint.getX();
			final double yOffset = srcPoint.getY();

			Point2D dstPoint = null;
			// Any type other than "UTM" or "LAMBERT" leaves dstPoint null and the next access
			// throws NullPointerException.
			if( type.compareTo( "UTM" ) == 0 )
				dstPoint = inverseUtm( xOffset, yOffset );
			else if( type.compareTo( "LAMBERT" ) == 0 )
				dstPoint = inverseLambert( xOffset, yOffset );

			// Inverse results are radians and are turned into degrees before storing.
			final double srsConverterx = SrsConverter.toDegrees( dstPoint.getX() );
			final double srsConvertery = SrsConverter.toDegrees( dstPoint.getY() );
			dstPoint.x = srsConverterx;
			dstPoint.y = srsConvertery;

			/* Replace the existing values, or append them. */
			if( dstStart < dstPoints.size() )
				dstPoints.remove( dstStart );
			dstPoints.add( dstStart++, dstPoint.x );
			if( dstStart < dstPoints.size() )
				dstPoints.remove( dstStart );
			dstPoints.add( dstStart++, dstPoint.y );

			// After advancing by 2, stepping back 4 moves to the previous point when copying
			// backward.
			if( sameArrays )
			{
				srcStart -= 4;
				dstStart -= 4;
			}
	    }
	}

	/* Forward transforms the points. */
	public void forwardTransformPoints( final ArrayList<Double> srcPoints, int srcStart, final ArrayList<Double> dstPoints, int dstStart, int nPoints, final String type )
	{
		// equals compares list contents, so two distinct lists with equal values also take the
		// backward path.
		final boolean sameArrays = ((srcPoints.equals( dstPoints )) && (srcStart < dstStart) && (srcStart + (nPoints<<1)) > dstStart );
		if( sameArrays )
		{
			/* The arrays are the same and the body of the source buffer overlaps the beginninig of the destination buffer => Copy the data backward. */
			srcStart += (nPoints - 1) << 1;
			dstStart += (nPoints - 1) << 1;
		}

		final Point2D srcPoint = new Point2D();
		while( --nPoints >= 0 )
		{
			srcPoint.x = srcPoints.get( srcStart++ );
			srcPoint.y = srcPoints.get( srcStart++ );

			// Input is degrees and is converted to radians before the projection call.
			final double longitude = srcPoint.getX(); /* In degrees */
			final double latitude = srcPoint.getY();  /* In degrees */
			 
			// As in the inverse, a type other than "UTM" or "LAMBERT" leaves this null, and the
			// write below throws NullPointerException.
			Point2D dstPoint = null;	
			if( type.compareTo( "UTM" ) == 0 )		
				dstPoint = forwardUtm( SrsConverter.toRadians( longitude ), SrsConverter.toRadians( latitude ) );
			else if( type.compareTo( "LAMBERT" ) == 0 )
				dstPoint = forwardLambert( SrsConverter.toRadians( longitude ), SrsConverter.toRadians( latitude ) );

			/* Replace the existing values, or append them. */
			if( dstStart < dstPoints.size() )
				dstPoints.remove( dstStart );
			// Forward results are stored exactly as the projection returns them, with no unit
			// conversion.
			dstPoints.add( dstStart++, dstPoint.x );
			if( dstStart < dstPoints.size() )
				dstPoints.remove( dstStart );
			dstPoints.add( dstStart++, dstPoint.y );

			if( sameArrays )
			{
				srcStart -= 4;
				dstStart -= 4;
			}
		}
	}

	/* Returns the converted x/y... */
	public Point2D inverseLambert( final double x, final double y )
	{
		// All four base routines return their inputs unchanged. Here a forward transform therefore
		// yields the input in radians, and an inverse yields the input taken as radians and shown
		// in degrees.
		return new Point2D( x, y );
	}

	/* Returns the converted x/y... */
	public Point2D inverseUtm( final double x, final double y )
	{
		return new Point2D( x, y );
	}

	/* Returns the converted latitude/longitude... */
	public Point2D forwardLambert( final double x, final double y )
	{
		return new Point2D( x, y );
	}

	/* Returns the converted latitude/longitude... */
	public Point2D forwardUtm( final double longitude, final double latitude )
	{
		return new Point2D( longitude, latitude );
	}

	/**
	 * Angles from the parameters are converted to radians once here; the other parameters are kept
	 * unchanged.
	 */
	public Projection( final ProjectionParameters parameters )
	{
		/* Initialize parameters. */
		semiMajor = parameters.getSemiMajor();
		semiMinor = parameters.getSemiMinor();
		centralMeridian = SrsConverter.toRadians( parameters.getCentralMeridian() );
		centralLatitude = SrsConverter.toRadians( parameters.getCentralLatitude() );
		scaleFactor = parameters.getScaleFactor();
		falseEasting = parameters.getFalseEasting();
		falseNorthing = parameters.getFalseNorthing();

		/* Compute constants. */
		sphere = (semiMajor == semiMinor);
		// e^2 = 1 - b^2/a^2; for WGS84 this is about 0.00669438.
		eccentricitySquared = 1.0 - (semiMinor * semiMinor) / (semiMajor * semiMajor);
		eccentricity = Math.sqrt( eccentricitySquared );
		epsilon = 1.e-6;  /* Tolerance to perform some computations. */
		convergenceTolerance = 1.e-10; /* Tolerance for latitude conversions. */
	}

	/**
	 * Public and writable: a later change to semiMajor or semiMinor does not update sphere,
	 * eccentricitySquared or eccentricity, which only the constructor computes.
	 */
	public double       semiMajor;
	public double       semiMinor;
	public double       centralMeridian;
	public double       centralLatitude;
	public double       scaleFactor;
	public double       falseEasting;
	public double       falseNorthing;
	public boolean      sphere;
	public double       eccentricitySquared;
	public double       eccentricity;
	public double       epsilon;
	public double       convergenceTolerance;
}
