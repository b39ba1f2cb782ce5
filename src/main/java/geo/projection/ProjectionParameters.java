/*
 * Named holder for projection inputs: ellipsoid axes, false northing and easting, central meridian
 * and latitude, and scale factor, each kept in a public field with a getter. The constructor takes
 * semi-minor before semi-major and northing before easting, so argument order matters at every
 * call.
 */
package geo.projection;

import geo.srs.NamedObject;

public class ProjectionParameters extends NamedObject
{
	public ProjectionParameters( final String name, String classification, final double semiMinorAxis, final double semiMajorAxis, final double falseNorthing, final double falseEasting, final double centralMeridian, final double centralLatitude, final double scaleFactor )
	{
		super( name );
		// A null classification is stored as an empty string.
		this.classification = (classification!=null) ? classification : "";

		this.falseNorthing = falseNorthing;
		this.falseEasting = falseEasting;
		this.centralMeridian = centralMeridian;
		this.centralLatitude = centralLatitude;
		this.semiMinorAxis = semiMinorAxis;
		this.semiMajorAxis = semiMajorAxis;
		this.scaleFactor = scaleFactor;
	}

	public double getCentralLatitude(){ return centralLatitude; }
	public double getCentralMeridian(){ return centralMeridian; }
	public String getClassification(){ return classification; }
	public double getFalseEasting(){ return falseEasting; }
	public double getFalseNorthing(){ return falseNorthing; }
	public double getScaleFactor(){ return scaleFactor; }
	public double getSemiMajor(){ return semiMajorAxis; }
	public double getSemiMinor(){ return semiMinorAxis; }

	public double centralLatitude;
	public double centralMeridian;
	public String classification;
	public double falseEasting;
	public double falseNorthing;
	public double scaleFactor;
	public double semiMajorAxis;
	public double semiMinorAxis;
}
