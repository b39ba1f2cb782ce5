/*
 * A typed message handed to listeners, made of a type string, an optional payload object and
 * optional screen pixel coordinates. The pixel coordinates stay NaN unless a constructor supplies
 * them. For error events the payload can be an ErrorObject carrying a message and an object, and
 * getErrorObject returns it only when the payload has that type.
 */
package com.android.gsl_map_lib;

public class Event {
	
	public static class ErrorObject {
		public String _msg = null;
		public Object _obj = null;
		
		public ErrorObject(final String iMsg, Object iObj) {
			
			_msg = iMsg;
			_obj = iObj;
		}
	
		public String getMessage() {return _msg;}
		public Object getObject() {return _obj;}
	}
	
	public String _type = null;
	public Object _obj = null;
	/**
	 * NaN marks a missing pixel. hasPixel requires both coordinates to be numbers.
	 */
	public float _pxX = Float.NaN;
	public float _pxY = Float.NaN;

	public Event(final String iType) {_type = iType;}
	
	public Event(final String iType, float iPxX, float iPxY) {
		_type = iType;
		_pxX = iPxX;
		_pxY = iPxY;
	}

	public Event(final String iType, Object iObj) {
		
		_type = iType;
		_obj = iObj;
	}
	

	public Event(final String iType, Object iObj, float iPxX, float iPxY) {
		
		_type = iType;
		_obj = iObj;
		_pxX = iPxX;
		_pxY = iPxY;
	}

	public ErrorObject createErrorObject(final String iMsg, Object iObj) {return new ErrorObject(iMsg, iObj);}
	
	/**
	 * Only the type and payload are cleared; the pixel coordinates keep their values.
	 */
	public void destroy() {
		_type = null;
		_obj = null;
	}

	public ErrorObject getErrorObject() {
		if(_obj != null && _obj instanceof ErrorObject)
			return (ErrorObject)_obj;
		else return null;
	}

	/**
	 * @return Event arguments
	 */
	public Object getObject() {return _obj;}

	public float getPxX() {return _pxX;}
	
	public float getPxY() {return _pxY;}

	/**
	 * @return Event type
	 */
	public String getType() {return _type;}
	
	public boolean hasPixel() {return !Float.isNaN(_pxX) && !Float.isNaN(_pxY);}
}
