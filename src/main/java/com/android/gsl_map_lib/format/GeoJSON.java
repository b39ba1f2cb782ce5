package com.android.gsl_map_lib.format;

import android.util.Log;

import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.Geometry;
import com.android.gsl_map_lib.NameValueList;
import com.android.gsl_map_lib.geometry.Collection;
import com.android.gsl_map_lib.geometry.LineString;
import com.android.gsl_map_lib.geometry.LinearRing;
import com.android.gsl_map_lib.geometry.MultiLineString;
import com.android.gsl_map_lib.geometry.MultiPoint;
import com.android.gsl_map_lib.geometry.MultiPolygon;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.geometry.Polygon;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads GeoJSON into the library's geometries and features.
 *
 * If the input is just a geometry, then the output will be a 
 * Geometry/Geometry subtype. If the input is a set of features, the 
 * output will be a list of Features. 
 */

public class GeoJSON extends JSON {

	/**
	 * Builds a reader with no options, so no projections are set until the base class assigns
	 * them.
	 */
	public GeoJSON() {
	}
	public GeoJSON(NameValueList options) {
		super(options);
	}

	/**
	 * _read
	 * Create the correct type for input.
	 * 
	 * This fucntion can be thought of as creating the type that the data 
	 * is or at least the type user wants the data to be cast as.
	 * @param jsonobj the object to be read
	 * @param type the type the function is to decide on. this is either 
	 * a geometry, feature, or feature collection
	 * @throws JSONException other handlers
	 */
	public Object _read(JSONObject jsonobj, String type) 
			throws JSONException {	

		Object output = null;

		//Check if the resultant type is the correct.
		if (jsonobj == null) {
			Log.e("[GeoJSON]", "Bad JSON: " + jsonobj);
			return output;
		} else {
			// The type check runs before any parsing, so a mismatched object is logged and dropped
			// without touching its coordinates.
			if (!isValidType(jsonobj, type)) return output; 
		}

		//Grab the geometry, it will either be a geometry itself, or the type 
		//geojson geometry from the coordinates element, depending on the parseGeometry
		//function being called
		if(type.compareTo("Geometry") == 0){
			try {
				Geometry geometry = parseGeometry(jsonobj);
				output = geometry;
			} catch (Exception e) {
				Log.e("[GeoJSON]", e.toString());
				return output;
			}
		}else if(type.compareTo("Feature") == 0){
			try {
				Feature feature = parseFeature(jsonobj);
				output = feature;
			} catch (Exception e) {
				Log.e("[GeoJSON]", e.toString());
				return output;
			}
		}else if(type.compareTo("FeatureCollection") == 0){	
			//Prepare Feature array
			ArrayList<Feature> features = new ArrayList<Feature>();
			
			// If just a single Feature is stored in the JSON:
			if(jsonobj.getString("type") != null && jsonobj.getString("type").compareTo("Feature") == 0)
				try {
					features.add(parseFeature(jsonobj));
					output = features;
				} catch (Exception e1) {
					Log.e("[GeoJSON]", e1.toString());
					return output;
				}
			// If a FeatureCollection is stored in the JSON:
			else if(jsonobj.getString("type") != null && jsonobj.getString("type").compareTo("FeatureCollection") == 0){

				// The collection-level crs name, read from crs.properties.name, is applied to
				// every feature. When it is absent, the features fall back to the reader's
				// external projection.
				String defaultCrs = null;
				try{
					defaultCrs = (jsonobj.getJSONObject("crs").getJSONObject("properties").getString("name"));
				}catch(Exception e){
					Log.e("[GeoJSON]","Using default crs");
				}

				int i=0;
				// The "features" array is looked up again on every pass. A missing array throws
				// JSONException out of this method.
				int featureLen = jsonobj.getJSONArray("features").length();
				// a failed feature discards the whole list
				for(;i<featureLen;i++){
					try { 
						if(defaultCrs!=null)
							features.add(parseFeature(jsonobj.getJSONArray("features").getJSONObject(i),defaultCrs));						
						else
							features.add(parseFeature(jsonobj.getJSONArray("features").getJSONObject(i)));	
					} catch (Exception e) {
						Log.e("[GeoJSON]", e.toString());
						features = null;
					}	
				}

				output = features;
			}else{
				// Any other type is treated as a geometry and wrapped as a touchable feature with
				// no properties, so a caller always gets a feature list back.
				try {
					Geometry geometry = parseGeometry(jsonobj);
					Feature feature = new Feature(geometry);
					feature.setTouchable(true);
					features.add(feature);
					output = features;
				} catch (Exception e) {
					Log.e("[GeoJSON]", e.toString());
					return output;
				}
			}
		}


		return output;
	}

	/**
	 * isValidType
	 * Check to see if the type is a valid type for conversion to
	 * @param jsonobj the object to check
	 * @param type the requested type
	 * @return whether the object can be read as the requested type
	 * @throws JSONException 
	 */
	public boolean isValidType(JSONObject jsonobj, String type) throws JSONException {
		// This stays true unless the name check below fails, so only the mismatch branch can
		// reject.
		boolean output = true;
		boolean validGeometry = false;

		if (type.compareTo("Geometry") == 0) {
			if (jsonobj.getString("type").compareTo("Point") == 0
					|| jsonobj.getString("type").compareTo("MultiPoint") == 0
					|| jsonobj.getString("type").compareTo("LineString") == 0
					|| jsonobj.getString("type").compareTo("MultiLineString") == 0
					|| jsonobj.getString("type").compareTo("Polygon") == 0
					|| jsonobj.getString("type").compareTo("MultiPolygon") == 0 
					|| jsonobj.getString("type").compareTo("Box") == 0
					|| jsonobj.getString("type").compareTo("GeometryCollection") == 0) {
				validGeometry = true;
			}
			else {
				Log.e("[GeoJSON]", 
						"Unsupported geometry type: " + jsonobj.getString("type"));
			}
		}

		// a supported geometry type is still accepted when "Geometry" was requested
		if (type.compareTo("FeatureCollection") != 0 && jsonobj.getString("type").compareTo(type) != 0) {
			Log.e("[GeoJSON]", 
					"Cannot convert types from " + jsonobj.getString("type") + " to " + type);
			// A mismatch falls back to the geometry test. That test is true only under a
			// "Geometry" request with a listed type.
			output = validGeometry;
		}

		return output;
	}

	/**
	 * parseCoords
	 * Convert JSON coordinates to a Geometry.
	 * 
	 * Coordinates are stored as a list of points or lists depending on the 
	 * type.
	 * @param type the type of point in the JSON
	 * @param array the coordinates of the point
	 * @return the created Geometry or a list of Geometries
	 */
	public Geometry parseCoords(String type, JSONArray array) {
		Geometry output = null;

		// Reads only indexes 0 and 1. A point with more than two values is still built from the
		// first two after the warning.
		if(type.compareTo("point")==0){
			if(array.length() != 2){
				Log.e("[GeoJSON]","Only 2D points are supported: " + array.toString());
			}
			try{
				if(_externalProjection != null){
					output = new Point(new Double(array.get(0).toString()), new Double(array.get(1).toString()), _externalProjection);
				}else{
					output = new Point(new Double(array.get(0).toString()), new Double(array.get(1).toString()));
				}

			}catch(Exception e){
				Log.e("[GeoJSON]","Exception: "+e.toString());				
			}
			
		}else if(type.compareTo("multipoint") == 0){
			ArrayList<Geometry> mpoints = new ArrayList<Geometry>();

			int i=0;
			int arrayLen = array.length();
			// a bad entry adds the last parsed value again
			Geometry tgeom = null;
			for(;i<arrayLen;i++){
				try {
					tgeom = (Point)parseCoords("point", array.getJSONArray(i));
				} catch (Exception e) {
					Log.e("[GeoJSON]",e.toString());
				}	
				mpoints.add(tgeom);
			}

			if (_externalProjection != null)
				output = new MultiPoint(mpoints, _externalProjection);
			else
				output = new MultiPoint(mpoints);

		}else if(type.compareTo("linestring") == 0){
			// Unlike the polygon branch, this one keeps null entries, so a linestring can hold
			// nulls when its first points fail.
			ArrayList<Geometry> points = new ArrayList<Geometry>();

			int i=0;
			int arrayLen = array.length();
			Geometry tgeom = null;
			for(;i<arrayLen;i++){
				try {
					tgeom = (Point)parseCoords("point", array.getJSONArray(i));
				} catch (Exception e) {
					Log.e("[GeoJSON]",e.toString());
				}	
				points.add(tgeom);
			}
			if (_externalProjection != null)
				output = new LineString(points, _externalProjection);
			else
				output = new LineString(points); 

		}else if(type.compareTo("linearring") == 0){
			ArrayList<Geometry> points = new ArrayList<Geometry>();
			int i=0;
			int arrayLen = array.length();
			Geometry tgeom = null;
			for(;i<arrayLen;i++){
				try {
					tgeom = (Point)parseCoords("point", array.getJSONArray(i));
				} catch (Exception e) {
					Log.e("[GeoJSON]",e.toString());
				}	
				points.add(tgeom);
			}

			if (_externalProjection != null)
				output = new LinearRing(points, _externalProjection);
			else
				output = new LinearRing(points); 

		}else if(type.compareTo("multilinestring") == 0){
			ArrayList<Geometry> lines = new ArrayList<Geometry>();
			int i=0;
			int arrayLen = array.length();

			LineString tgeom = null;
			for(;i<arrayLen;i++){
				try {
					tgeom = (LineString)parseCoords("linestring", array.getJSONArray(i));
				} catch (Exception e) {
					Log.e("[GeoJSON]",e.toString());
				}	
				lines.add(tgeom);
			}

			if (_externalProjection != null)
				output = new MultiLineString(lines, _externalProjection);
			else
				output = new MultiLineString(lines); 

		}else if(type.compareTo("polygon") == 0){
			// Each ring is parsed as a linestring and then rebuilt as a LinearRing from its
			// points. Rings that come back null are skipped, not added.
			ArrayList<Geometry> lines = new ArrayList<Geometry>();
			int i=0;
			int arrayLen = array.length();
			LineString tgeom = null;
			for(;i<arrayLen;i++){
				try {
					tgeom = (LineString)parseCoords("linestring", array.getJSONArray(i));
				} catch (Exception e) {
					Log.e("[GeoJSON]",e.toString());
				}

				// tgeom keeps its previous value when a parse throws, so a failed ring after a
				// good one repeats the good ring.
				if(tgeom!=null){
					if (_externalProjection != null)
						lines.add(new LinearRing(tgeom.getComponents(), _externalProjection));
					else
						lines.add(new LinearRing(tgeom.getComponents())); 
				}
			}

			if (_externalProjection != null)
				output = new Polygon(lines, _externalProjection);
			else
				output = new Polygon(lines); 

		}else if(type.compareTo("multipolygon") == 0){
			ArrayList<Geometry> polygons = new ArrayList<Geometry>();
			int i=0;
			int arrayLen = array.length();
			Polygon tgeom = null;
			for(;i<arrayLen;i++){
				try {
					tgeom = (Polygon)parseCoords("polygon", array.getJSONArray(i));
				} catch (Exception e) {
					Log.e("[GeoJSON]",e.toString());
				}	
				polygons.add(tgeom);
			}

			if (_externalProjection != null)
				output = new MultiPolygon(polygons, _externalProjection);
			else
				output = new MultiPolygon(polygons); 

		}else if(type.compareTo("box") == 0){
			if(array.length()!=2){
				Log.e("[GeoJSON]","GeoJSON box coordinates must have 2 elements");
			}
			
			// If reading a corner throws, the ring keeps only the vertices added before the
			// failure.
			ArrayList<Geometry> vertices = new ArrayList<Geometry>();
			ArrayList<Geometry> component = new ArrayList<Geometry>();

			try{	
				vertices.add(new Point(new Double(array.getJSONArray(0).get(0).toString()), new Double(array.getJSONArray(0).get(1).toString())));
				vertices.add(new Point(new Double(array.getJSONArray(1).get(0).toString()), new Double(array.getJSONArray(0).get(1).toString())));
				vertices.add(new Point(new Double(array.getJSONArray(1).get(0).toString()), new Double(array.getJSONArray(1).get(1).toString())));
				vertices.add(new Point(new Double(array.getJSONArray(0).get(0).toString()), new Double(array.getJSONArray(1).get(1).toString())));
				vertices.add(new Point(new Double(array.getJSONArray(0).get(0).toString()), new Double(array.getJSONArray(0).get(1).toString())));
			}catch(Exception e){
				Log.e("[GeoJSON]","Exception: "+e.toString());				
			}

			if (_externalProjection != null) {
				component.add(new LinearRing(vertices, _externalProjection));
				output = new Polygon(component, _externalProjection);
			} else {
				component.add(new LinearRing(vertices));
				output = new Polygon(component); 
			}

		}else{
			output = null;
		}

		return output;

	}

	/**
	 * parseCoords
	 * Overload of the two-argument function that binds the created 
	 * geometries to the given projection.
	 * @param type string to determine the type to output
	 * @param array the array to create a Geometry out of
	 * @param internalProjection the Projection to bind the Geometry to
	 * @return the Geometry created from the JSONArray
	 */
	public Geometry parseCoords(String type, JSONArray array, String internalProjection) {

		Geometry output = null;

		if(type.compareTo("point")==0){
			if(array.length() != 2){
				Log.e("[GeoJSON]","Only 2D points are supported: " + array.toString());
			}
			try{
				output = new Point(new Double(array.get(0).toString()), new Double(array.get(1).toString()), internalProjection); 
			}catch(Exception e){
				Log.e("[GeoJSON]","Exception: "+e.toString());				
			}
			
		}else if(type.compareTo("multipoint") == 0){
			ArrayList<Geometry> mpoints = new ArrayList<Geometry>();

			int i=0;
			int arrayLen = array.length();
			// a bad entry adds the last parsed value again
			Geometry tgeom = null;
			for(;i<arrayLen;i++){
				try {
					tgeom = (Point)parseCoords("point", array.getJSONArray(i), internalProjection);
				} catch (Exception e) {
					Log.e("[GeoJSON]",e.toString());
				}	
				mpoints.add(tgeom);
			}

			output = new MultiPoint(mpoints, internalProjection);

		}else if(type.compareTo("linestring") == 0){
			ArrayList<Geometry> points = new ArrayList<Geometry>();

			int i=0;
			int arrayLen = array.length();
			Geometry tgeom = null;
			for(;i<arrayLen;i++){
				try {
					tgeom = (Point)parseCoords("point", array.getJSONArray(i), internalProjection);
				} catch (Exception e) {
					Log.e("[GeoJSON]",e.toString());
				}	
				points.add(tgeom);
			}

			output = new LineString(points, internalProjection);

		}else if(type.compareTo("linearring") == 0){
			ArrayList<Geometry> points = new ArrayList<Geometry>();
			int i=0;
			int arrayLen = array.length();
			Geometry tgeom = null;
			for(;i<arrayLen;i++){
				try {
					tgeom = (Point)parseCoords("point", array.getJSONArray(i), internalProjection);
				} catch (Exception e) {
					Log.e("[GeoJSON]",e.toString());
				}	
				points.add(tgeom);
			}

			output = new LinearRing(points, internalProjection);

		}else if(type.compareTo("multilinestring") == 0){
			ArrayList<Geometry> lines = new ArrayList<Geometry>();
			int i=0;
			int arrayLen = array.length();

			LineString tgeom = null;
			for(;i<arrayLen;i++){
				try {
					tgeom = (LineString)parseCoords("linestring", array.getJSONArray(i), internalProjection);
				} catch (Exception e) {
					Log.e("[GeoJSON]",e.toString());
				}	
				lines.add(tgeom);
			}

			output = new MultiLineString(lines, internalProjection);

		}else if(type.compareTo("polygon") == 0){
			ArrayList<Geometry> lines = new ArrayList<Geometry>();
			int i=0;
			int arrayLen = array.length();
			LineString tgeom = null;
			for(;i<arrayLen;i++){
				try {
					tgeom = (LineString)parseCoords("linestring", array.getJSONArray(i), internalProjection);
				} catch (Exception e) {
					Log.e("[GeoJSON]",e.toString());
				}
				if(tgeom!=null){
					lines.add(new LinearRing(tgeom.getComponents(), internalProjection));
				}
			}

			output = new Polygon(lines, internalProjection);

		}else if(type.compareTo("multipolygon") == 0){
			ArrayList<Geometry> polygons = new ArrayList<Geometry>();
			int i=0;
			int arrayLen = array.length();
			Polygon tgeom = null;
			for(;i<arrayLen;i++){
				try {
					tgeom = (Polygon)parseCoords("polygon", array.getJSONArray(i), internalProjection);
				} catch (Exception e) {
					Log.e("[GeoJSON]",e.toString());
				}	
				polygons.add(tgeom);
			}

			output = new MultiPolygon(polygons, internalProjection);

		}else if(type.compareTo("box") == 0){
			
			if(array.length()!=2){
				Log.e("[GeoJSON]","GeoJSON box coordinates must have 2 elements");
			}
			
			// The vertex order matches the two-argument box branch. For example, [[0,0],[2,1]]
			// gives (0,0),(2,0),(2,1),(0,1),(0,0).
			ArrayList<Geometry> vertices = new ArrayList<Geometry>();
			ArrayList<Geometry> component = new ArrayList<Geometry>();

			try{	
				vertices.add(new Point(new Double(array.getJSONArray(0).get(0).toString()), new Double(array.getJSONArray(0).get(1).toString()), internalProjection));
				vertices.add(new Point(new Double(array.getJSONArray(1).get(0).toString()), new Double(array.getJSONArray(0).get(1).toString()), internalProjection));
				vertices.add(new Point(new Double(array.getJSONArray(1).get(0).toString()), new Double(array.getJSONArray(1).get(1).toString()), internalProjection));
				vertices.add(new Point(new Double(array.getJSONArray(0).get(0).toString()), new Double(array.getJSONArray(1).get(1).toString()), internalProjection));
				vertices.add(new Point(new Double(array.getJSONArray(0).get(0).toString()), new Double(array.getJSONArray(0).get(1).toString()), internalProjection));
			}catch(Exception e){
				Log.e("[GeoJSON]","Exception: "+e.toString());				
			}

			component.add(new LinearRing(vertices, internalProjection));
			output = new Polygon(component, internalProjection);

		}else{
			output = null;
		}

		return output;

	}

	/**
	 * parseFeature
	 * Convert a JSON feature to a feature.
	 * 
	 * A feature is a geometry object including the bounding box and 
	 * properties for the geometry.
	 * @param jsonobj the JSONObject to create the feature from
	 * @return the feature created form the given JSONobject
	 * @throws JSONException throws the standard JSONException
	 */
	public Feature parseFeature(JSONObject jsonobj) throws JSONException {
		// Properties are mandatory. A missing "properties" key makes get throw JSONException out
		// of this method.
		NameValueList properties = parseProperties((JSONObject)jsonobj.get("properties"));

		Geometry geometry = null;

		try{
			geometry = parseGeometry(jsonobj.getJSONObject("geometry"));
		} catch(Exception e){
			Log.w("[GeoJSON]",e.toString());
		}

		Feature newFeature = new Feature(geometry,properties);
		newFeature.setTouchable(true);
		Float[] bbox = null;
		
		// A bbox is taken from the geometry first, then from the feature. Any failure while
		// reading or casting it leaves the bounds unset.
		try{
			bbox = (jsonobj.getJSONObject("geometry")!=null && jsonobj.getJSONObject("geometry").get("bbox")!=null) ? (Float[])jsonobj.getJSONObject("geometry").get("bbox") : (Float[])jsonobj.get("bbox");
			
		}catch(Exception e){
					
		}
		
		if(bbox != null)
			newFeature.setBounds(new Extent(bbox[0],bbox[1],bbox[2],bbox[3]));
		
		// A missing "id" throws from getString and is only logged, so the id stays unset.
		try {
			if(jsonobj.getString("id") != null)
				newFeature.setId(jsonobj.getString("id"));
		}catch(Exception e) {
			Log.w("[GeoJSON]",e.toString());			
		}
		return newFeature;
	}
	
	/**
	 * This matches the one-argument version, but the geometry is bound to defaultCRS.
	 */
	public Feature parseFeature(JSONObject jsonobj, String defaultCRS) throws JSONException {
		NameValueList properties = parseProperties((JSONObject)jsonobj.get("properties"));

		Geometry geometry = null;

		try{
			geometry = parseGeometry(jsonobj.getJSONObject("geometry"), defaultCRS);
		} catch(Exception e){
			Log.w("[GeoJSON]",e.toString());
		}

		Feature newFeature = new Feature(geometry,properties);
		newFeature.setTouchable(true);
		Float[] bbox = null;
		
		try{
			bbox = (jsonobj.getJSONObject("geometry")!=null && jsonobj.getJSONObject("geometry").get("bbox")!=null) ? (Float[])jsonobj.getJSONObject("geometry").get("bbox") : (Float[])jsonobj.get("bbox");
			
		}catch(Exception e){
					
		}
		
		if(bbox != null)
			newFeature.setBounds(new Extent(bbox[0],bbox[1],bbox[2],bbox[3]));
		
		try {
			if(jsonobj.getString("id") != null)
				newFeature.setId(jsonobj.getString("id"));
		}catch(Exception e) {
			Log.w("[GeoJSON]",e.toString());			
		}
		return newFeature;
	}

	/**
	 * parseGeometry
	 * Convert a JSON geometry to a geometry.
	 * 
	 * A GeometryCollection is parsed into a Collection of its member 
	 * geometries; any other type is built from its coordinates array.
	 * @throws JSONException other handlers
	 */
	public Geometry parseGeometry(JSONObject jsonobj) throws JSONException {
		Geometry geometry = null;
		// When this is true, the collection itself is never reprojected, because each member was
		// already handled by its own recursive call.
		boolean setProjection = false;
		
		if (jsonobj != null) {
			if (jsonobj.getString("type").compareTo("GeometryCollection") == 0) {
				JSONArray array = jsonobj.getJSONArray("geometries");
				
				if (array != null) {
					int i=0;
					int olen = array.length();
					ArrayList<Geometry> components = new ArrayList<Geometry>();
					
					// Loop through items and parse them
					for (; i < olen; i++) {
						components.add(parseGeometry(array.getJSONObject(i)));
					}
					
					geometry = new Collection(components);
					// the components were already projected
					setProjection = true;
				} else
					Log.e("[GeoJSON]",
							"GeometryCollection must have geometries array: " + jsonobj.toString());
			} else {
				JSONArray coordinates = null;
				try{
					coordinates = jsonobj.getJSONArray("coordinates");
				}catch(Exception e){
					Log.i("[GeoJSON]","Exception: " + e.getMessage());
				}
				// With no coordinates the parse still runs on null. The result is then null or is
				// logged by the catch below.
				if (coordinates == null){
					Log.e("[GeoJSON]","Geometry must have coordinates array: " + jsonobj.toString());
				}
				try {
					// GeoJSON type names are lowercased to match the keys parseCoords expects,
					// such as "LineString" to "linestring".
					geometry = parseCoords(jsonobj.getString("type").toLowerCase(), coordinates);
				} catch (Exception e) {
					Log.e("[GeoJSON]", e.toString());
				}

			}
			// The projection comparison is by reference, so an equal but distinct projection
			// string still triggers changeProjection.
			if(this._internalProjection != null && this._internalProjection != geometry.getProjection() && !setProjection)
				geometry.changeProjection(this._internalProjection);
		}

		return geometry;
	}
	
	/**
	 * This matches the one-argument version, but coordinates are bound to defaultCRS before any
	 * reprojection to _internalProjection.
	 */
	public Geometry parseGeometry(JSONObject jsonobj, String defaultCRS) throws JSONException {
		Geometry geometry = null;
		boolean setProjection = false;
		
		if (jsonobj != null) {
			if (jsonobj.getString("type").compareTo("GeometryCollection") == 0) {
				JSONArray array = jsonobj.getJSONArray("geometries");
				
				if (array != null) {
					int i=0;
					int olen = array.length();
					ArrayList<Geometry> components = new ArrayList<Geometry>();
					
					// Loop through items and parse them
					for (; i < olen; i++) {
						components.add(parseGeometry(array.getJSONObject(i), defaultCRS));
					}
					
					geometry = new Collection(components);
					// the components were already projected
					setProjection = true;
				} else
					Log.e("[GeoJSON]",
							"GeometryCollection must have geometries array: " + jsonobj.toString());
			} else {
				JSONArray coordinates = null;
				try{
					coordinates = jsonobj.getJSONArray("coordinates");
				}catch(Exception e){
					Log.i("[GeoJSON]","Exception: " + e.getMessage());
				}
				if (coordinates == null){
					Log.e("[GeoJSON]","Geometry must have coordinates array: " + jsonobj.toString());
				}
				try {
					geometry = parseCoords(jsonobj.getString("type").toLowerCase(), coordinates, defaultCRS);
				} catch (Exception e) {
					Log.e("[GeoJSON]", e.toString());
				}

			}
			if(this._internalProjection != null && this._internalProjection != geometry.getProjection() && !setProjection)
				geometry.changeProjection(this._internalProjection);
		}

		return geometry;
	}

	/**
	 * parseProperties
	 * Assigns attribute data to each feature. This is not acceptable 
	 * in GeoJSON geometry objects, so it must be done after the 
	 * JSON->Geometry conversion.
	 * @param properties the feature's properties object
	 * @return the properties as name/value pairs
	 */
	public NameValueList parseProperties(JSONObject properties){
		NameValueList output = new NameValueList();
		
		JSONArray names = properties.names();
		int i = 0;
		int names_len = names == null ? 0 : names.length();
		for(; i<names_len; i++){
			try {
				String objectName = names.getString(i);
				output.addValue(objectName, properties.get(objectName));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return output;
	}
	
	/**
	 * Only works for GeoJSON formatted as "FeatureCollection" (default)
	 */
	@Override
	public Object read(Object obj) {
		Object output = null;
		
		try{
			output = this.read((JSONObject)obj,null);
		}catch(Exception e){
			Log.e("[GeoJSON]","Exception: "+e.toString());
		}

		return output;
	}
	
	/**
	 * Method for parsing JSON string into Feature or Geometry object. 
	 * 
	 * @param json The json string to read. Must be JSON formatted
	 * @return a feature(s) or geometry(s) object
	 */
	@Override
	public Object read(String json){
		return this.read(json, null);
	}
	
	/**
	 * A null type means "FeatureCollection". Any exception from parsing is swallowed, so null is
	 * the only failure signal.
	 */
	public Object read(String json, String type){
		if (type == null) type = "FeatureCollection";
		
		Object output = null;
		JSONObject jsonobj = null;
		
		// A null string leaves jsonobj null, which _read logs and turns into null.
		if(json!=null){
			jsonobj = (JSONObject)super.read(json);
		}
		
		try{
			output = this._read(jsonobj,type);
		}catch(Exception e){
		}

		return output;
	}
	
	public Object read(JSONObject json) throws JSONException {
		return this.read(json, null);
	}
	
	/**
	 * Unlike the String overload, this lets JSONException from the type checks reach the caller.
	 */
	public Object read(JSONObject jsonobj, String type) throws JSONException {
		Object output = null;

		if (type == null) type = "FeatureCollection"; 
		
		output = this._read(jsonobj, type);

		return output;
	}

	/**
	 * Writes the object out as JSON, see {@link JSON#write(Object)}.
	 * 
	 * @param object The object to write out to JSON
	 * @return a string that respresents the object
	 */
	@Override
	public String write(Object object){

		String output = super.write(object);

		return output;
	}
	
}
