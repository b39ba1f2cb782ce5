package geo.srs;

import java.util.ArrayList;

/**
 * Defines affine matrix for to get coordinates for reference systems.
 */
public class AffineMatrix{

	/** Rows vector size for this affine matrix. */
	public int rows = 0;
	/** Columns vector size for this affine matrix. */
	public int columns = 0;
	/** Vector with coefficients for this affine matrix. 
	 *  rows * columns values are read from it.
	 */
	public ArrayList<Double> coefficients = null;
	
	/**
     * Creates an affine map defined by the specified parameters.
     *
     * @param pParams The affine map parameters.
     */
	public AffineMatrix(final int pParams, final int pTraslate, final ArrayList<Double> pValues) {
		// Rows and columns both come from pParams, so the matrix is square; values of 0 or below
		// give 0.
		this.rows = (pParams > 0)? pParams : 0;
		this.columns = (pParams > 0)? pParams : 0;
		// The list is kept by reference, so later changes by the caller affect this matrix.
		this.coefficients = (pValues == null)? new ArrayList<Double>() : pValues;
	}
		
	public AffineMatrix(final int pParams, final int pTraslate, final double[] pValues) {
		this.rows = (pParams > 0)? pParams : 0;
		this.columns = (pParams > 0)? pParams : 0;
		this.coefficients = new ArrayList<Double>();
		
		// A null array throws NullPointerException.
		for (int cont = 0; cont < pValues.length; cont++) {
			this.coefficients.add(pValues[cont]);
		}
	}
	
	/**
	 * Each source point has n=rows-1 values. Output row r adds the constant
	 * coefficients[r*(n+1)+n] to the products with coefficients[r*(n+1)..]. The first m outputs
	 * are divided by the last. Example: 3x3 with [1,0,5, 0,1,7, 0,0,1] maps (2,3) to (7,10).
	 */
	public void applyFilter(final ArrayList<Double> srcPts, int srcOff, 
			ArrayList<Double> dstPts, int dstOff, int numberCells) {
		//Work with Rows and Columns values.
		//Number of Rows is n+1, number of Columns is m+1.
		int n = (rows - 1);
		int m = (columns - 1);
		
        int tmp_off;
        
        ArrayList<Double> pCoord = new ArrayList<Double>();
        ArrayList<Double> source = srcPts;

        // When source and destination are the same list and the ranges overlap,
        // the source points are copied first so they are not overwritten while read.
        if (srcPts.equals(dstPts)) {
            // End index of the source values: numberCells*n past srcOff.
            double limit = numberCells * n + srcOff;
            if (limit > dstOff
            		&& (n >= m ? dstOff > srcOff : numberCells * m + dstOff > limit)) {
                source = new ArrayList<Double>();
                tmp_off = 0;
                
                for(int lp = srcOff; lp < limit; lp++) {
                	if (tmp_off < source.size()) {
                		source.remove(tmp_off);
                	}

                	source.add(tmp_off, dstPts.get(lp));
                	
                	tmp_off++;
                }
                // Reads now come from the copy, which starts at 0.
                srcOff = 0;
            }
        }

		while (--numberCells >= 0) {
            int count = 0;
            int index = 0;
            
			for (int row = 0; row < this.columns; row++) {
				double sum = this.coefficients.get(count + n);
				index = 0;
				
				while (index < n) {
					sum += source.get(srcOff + index) * 
						this.coefficients.get(count++);
					
					index++;
				}
				
				// pCoord is reused for every point, so each row value is overwritten in place.
				if (pCoord.size() > row) {
					pCoord.remove(row);
				}
				
				pCoord.add(row, sum);

				count++;
			}

			// A last row of 0 makes the divisions give Infinity or NaN.
			double z = pCoord.get(m);
			int current = 0;
			
			while (current < m){
				if (dstOff < dstPts.size()) {
					dstPts.remove(dstOff);
				}

				dstPts.add(dstOff++, (pCoord.get(current++) / z));
			}
			
			// The source advances n values per point and the destination m values.
			srcOff += n;
		}
	}
}
