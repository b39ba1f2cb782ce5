/*
 * Base type for data formats. It holds an option list, internal and external projection names, raw
 * data with a keep-data flag, and a decimal count used by formatDecimal. read and write return
 * null here, and destroy does nothing.
 */
package com.android.gsl_map_lib;

public class Format
{
	public NameValueList _options = new NameValueList();
	public String _externalProjection = null;
	public String _internalProjection = null;
	public Object _data = null;
	public boolean _keepData = false;
	/**
	 * -1 means no rounding; 0 truncates to an integer; a positive value is the number of decimals
	 * kept by formatDecimal.
	 */
	public int _decimals = -1;
	
	/**
	 * Values at or above this bound are returned unrounded by formatDecimal.
	 */
	public static final double DECIMAL_MAX = Math.pow(10, 7); 
	/**
	 * Values whose magnitude is below this are returned unrounded by formatDecimal.
	 */
	public static final double DECIMAL_MIN = Math.pow(10, -3); 
	
	public Format()
	{
		
	}
	
	public Format(NameValueList options)
	{
		_options = options;
	}
	
	public void destroy()
	{
		
	}
	
	/**
	 * Example with two decimals: 3.14159 times 100 is 314.159, plus 0.5 is 314.659, floored to
	 * 314, which gives 3.14. Negative halves move toward positive infinity: -2.345 gives -234.5 +
	 * 0.5 = -234, so the result is -2.34.
	 */
	public double formatDecimal(double value)
	{
		if (_decimals == 0) 
		{
			// The int cast drops the fraction toward zero, so 7.9 becomes 7.0 and -7.9 becomes
			// -7.0; values beyond the int range clamp to its limits.
			value = (int) value;
		}
		else if (_decimals > -1) 
		{
			double exp = Math.pow(10, _decimals);
			
			// The lower check uses the magnitude but the upper check does not, so large negative
			// values still pass and are rounded.
			if (Math.abs(value) >= DECIMAL_MIN && value < DECIMAL_MAX) 
			{
				// Round half up to the configured number of decimals
				value = Math.floor((value * exp) + 0.5) / exp;
			}
		}
		return value;
	}
	
	public Object getData()
	{
		return _data;
	}
	
	public String getExternalProjection()
	{
		return _externalProjection;
	}
	
	public String getInternalProjection()
	{
		return _internalProjection;
	}
	
	public boolean getKeepData()
	{
		return _keepData;
	}
	
	public Object getOption(String key)
	{
		return _options.getValue(key);
	}
	
	public int getTruncateDecimals()
	{
		return _decimals;
	}
	
	/**
	 * Returns null; no parsing is done in this class.
	 */
	public Object read(Object data)
	{
		return null;
	}
	
	public Object read(String text)
	{
		return null;
	}
	
	public void setExternalProjection(String projection)
	{
		_externalProjection = projection;
	}
	
	public void setInternalProjection(String projection)
	{
		_internalProjection = projection;
	}
	
	public void setKeepData(boolean keepData)
	{
		_keepData = keepData;
	}
	
	/**
	 * Stores the value in the option list through addValue; getOption reads it back by the same
	 * key.
	 */
	public void setOption(String key, Object value)
	{
		_options.addValue(key, value);
	}
	
	public void setTruncateDecimals(int decimals)
	{
		_decimals = decimals;
	}
	
	public String write(Object data)
	{
		return null;
	}
}
