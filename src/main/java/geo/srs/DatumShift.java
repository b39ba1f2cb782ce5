package geo.srs;

/**
 * Datum shift between two geocentric reference systems, given either by
 * three translations or by seven parameters (translations, rotations and
 * scale difference). The parameters are not used yet.
 */
public class DatumShift{
	
	public DatumShift() {
		//Nothing to do yet.
	}
	
	/**
	 * Creates a geocentric translation for a three-dimensional point.
	 * 
	 * @param pDX X translation. 
	 * @param pDY Y translation. 
	 * @param pDZ Z translation. 
	 */
	public DatumShift(final double pDX, final double pDY, final double pDZ) {
		//Nothing to do yet.
	}

	/**
	 * Creates a transform between two coordinate geocentric systems based
	 * on seven parameters.
	 * 
	 * @param pDX X translation. 
	 * @param pDY Y translation. 
	 * @param pDZ Z translation. 
	 * @param pRX X rotation. 
	 * @param pRY Y rotation. 
	 * @param pRZ Z rotation. 
	 * @param pDS Scale factor difference.
	 */
	public DatumShift(final double pDX, final double pDY, final double pDZ, 
			final double pRX, final double pRY, final double pRZ, 
			final double pDS) {
		//Nothing to do yet.
	}
}
