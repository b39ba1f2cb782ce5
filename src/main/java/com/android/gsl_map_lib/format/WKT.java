package com.android.gsl_map_lib.format;

import android.util.Log;

import app.util.StringUtils;

import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.Format;
import com.android.gsl_map_lib.Geometry;
import com.android.gsl_map_lib.geometry.Collection;
import com.android.gsl_map_lib.geometry.LineString;
import com.android.gsl_map_lib.geometry.LinearRing;
import com.android.gsl_map_lib.geometry.MultiLineString;
import com.android.gsl_map_lib.geometry.MultiPoint;
import com.android.gsl_map_lib.geometry.MultiPolygon;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.geometry.Polygon;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses geometries and features from Well-Known Text (WKT) strings
 * and serializes them back into WKT strings.
 */

public  class WKT extends Format {
    
    /**
     * Group 1 is the type keyword and group 2 is everything between the first "(" and the last
     * ")". That keeps nested parens in the body, for example "POLYGON((0 0,1 0,1 1))" gives the
     * body "(0 0,1 0,1 1)".
     */
    public static String REG_EXP_NAME_TYPE_STR = "^\\s*(\\w+)\\s*\\(\\s*(.*)\\s*\\)\\s*$";
    public static String REG_EXP_NAME_SPACES = "\\s+";
    public static String REG_EXP_NAME_PAREN_COMMA = "\\)\\s*,\\s*\\(";
    public static String REG_EXP_NAME_DOUBLE_PAREN_COMMA = "\\)\\s*\\)\\s*,\\s*\\(\\s*\\(";
    /**
     * The inner group is reluctant, so only one optional paren is removed from each end. For
     * example, "((1 2))" becomes "(1 2)", not "1 2".
     */
    public static String REG_EXP_NAME_TRIM_PARENS = "^\\s*\\(?(.*?)\\)?\\s*$";

    /**
     * Recibe una cadena que representa una geometria en el fomato wkt
     * 
     * @param text
     *            String con el formato wkt de la geometria
     * 
     * @return Objeto Geometry | null si hubo algun error
     */
    public Geometry parseGeometry(String text) {
        return this.parseGeometry(text, null);
    }

    /**
     * Recibe una cadena que representa una geometria en el fomato wkt
     * Transforma la geometria a la proyeccion indicada
     * 
     * @param str
     *            String con el formato wkt de la geometria
     * @param projection
     *            String con la proyeccion en la que se debe devolver
     * @return Objeto Geometry construido | null si hubo algun error
     */
    public Geometry parseGeometry(String str, String projection) {
        projection = (projection != null ? projection : _internalProjection);
        Geometry geometry = null;
        // Newlines are replaced with spaces first because "." in the type pattern does not match
        // line terminators, so a multi-line WKT string would otherwise fail to match.
        str = str.replaceAll("[\\n\\r]", " ");

        // separate type and body
        Pattern regEx = Pattern.compile(REG_EXP_NAME_TYPE_STR);
        Matcher matcher = regEx.matcher(str);
        if (matcher.matches()) {
            String type = matcher.group(1).toUpperCase();
            String body = matcher.group(2);

            try {
                // valueOf throws IllegalArgumentException for any keyword that is not in
                // WKTGeometryTypes. That exception is caught below and turned into a null result.
                WKTGeometryTypes geometryType = WKTGeometryTypes.valueOf(type);
                
                // procesar el cuerpo
                switch (geometryType) {
                case POINT:
                    geometry = this.parsePoint(body, projection);
                    break;
                case MULTIPOINT:
                    geometry = this.parseMultiPoint(body, projection);
                    break;
                case LINESTRING:
                    geometry = this.parseLineString(body, projection);
                    break;
                case MULTILINESTRING:
                    geometry = this.parseMultiLineString(body, projection);
                    break;
                case POLYGON:
                    geometry = this.parsePolygon(body, projection);
                    break;
                case MULTIPOLYGON:
                    geometry = this.parseMultiPolygon(body, projection);
                    break;
                case GEOMETRYCOLLECTION:
                    geometry = this.parseGeometryCollection(body, projection);
                    break;
                }
            } catch (IllegalArgumentException e) {
                Log.e("[WKT]", "parseGeometry: WKT geometry not supported");
                geometry = null;
            }
        }
        return(geometry);
    }    

    /**
     * Funcion que parsea una GeomteryCollection de un formato WKT
     * 
     * @param text
     *            Cadena con el formato WKT del cuerpo de la GeometryCollection, sin el prefijo
     * 
     * @return Objeto GeometryCollection o null si hubo algun error
     */
    public Collection parseGeometryCollection(String text) {
        return this.parseGeometryCollection(text, null);
    }

    /**
     * Funcion que parsea una GeomteryCollection de un formato WKT
     * 
     * @param text
     *            Cadena con el formato WKT del cuerpo de la GeometryCollection, sin el prefijo
     * @param projection
     *            String con la proyeccion en la cual debe devolverse el objeto
     * 
     * @return Objeto GeometryCollection o null si hubo algun error
     */
    public Collection parseGeometryCollection(String text, String projection) {
        // An empty or null body gives null rather than an empty geometry. All the parse methods
        // below follow the same rule.
        if ( (text == null) || (text.isEmpty()) ) return(null);
        projection = (projection != null ? projection : _internalProjection);

        // Splits the collection body at every comma that is followed by a letter, since such a
        // comma can only come before the type keyword of the next member. For example, "POINT(1
        // 2), LINESTRING(0 0,1 1)" becomes "POINT(1 2)|LINESTRING(0 0,1 1)", and the split then
        // yields two members that each still carry their own type prefix.
        String[] items = text.replaceAll(",\\s*([A-Za-z])", "|$1").trim().split("\\|");
        ArrayList<Geometry> components = new ArrayList<Geometry>();
        for (String part: items) {
            // The members still carry their type keyword, so each one goes back through the full
            // parseGeometry. The projection passed in here is handed on to each member.
            Geometry geometry = this.parseGeometry(part, projection);
            if (geometry != null) {
                components.add(geometry);
            } else {
                Log.e("[WKT]", "parseGeometryCollection: error parsing component");
                continue;
            }
        }
        return( projection != null ? new Collection(components, projection) : new Collection(components) );
    }
    
    /**
     * Funcion que parsea una LineString de un formato WKT
     * 
     * @param text
     *            Cadena con el formato WKT del cuerpo de la LineString, sin el prefijo
     * 
     * @return Objeto LineString o null si hubo algun error
     */
    public LineString parseLineString(String text) {
        return this.parseLineString(text, null);
    }

    /**
     * Funcion que parsea una LineString de un formato WKT
     * 
     * @param text
     *            Cadena con el formato WKT del cuerpo de la LineString, sin el prefijo
     * @param projection
     *            String con la proyeccion en la cual debe devolverse el objeto
     * 
     * @return Objeto LineString o null si hubo algun error
     */
    public LineString parseLineString(String text, String projection) {
        if ( (text == null) || (text.isEmpty()) ) return(null);
        projection = (projection != null ? projection : _internalProjection);

        // Vertices are separated only by commas, and each vertex is handed to parsePoint, which
        // splits it on whitespace.
        String[] points_text = text.trim().split(",");
        ArrayList<Geometry> components = new ArrayList<Geometry>();
        for (String point_text: points_text) {
            Point component = this.parsePoint(point_text, projection);
            if (component != null) {
                // Vertices that fail to parse are dropped, so the result can have fewer points
                // than the text.
                components.add(component);
            } else {
                Log.e("[WKT]", "parseLineString: error parsing component");
                continue;
            }
        }
        return( projection != null ? new LineString(components, projection) : new LineString(components) );
    }
    
    /**
     * Funcion que parsea una MultiLineString de un formato WKT
     * 
     * @param text
     *            Cadena con el formato WKT del cuerpo de la MultiLineString, sin el prefijo
     * 
     * @return Objeto MultiLineString o null si hubo algun error
     */
    public MultiLineString parseMultiLineString(String text) {
        return this.parseMultiLineString(text, null);
    }

    /**
     * Funcion que parsea una MultiLineString de un formato WKT
     * 
     * @param text
     *            Cadena con el formato WKT del cuerpo de la MultiLineString, sin el prefijo
     * @param projection
     *            String con la proyeccion en la cual debe devolverse el objeto
     * 
     * @return Objeto MultiLineString o null si hubo algun error
     */
    public MultiLineString parseMultiLineString(String text, String projection) {
        if ( (text == null) || (text.isEmpty()) ) return(null);
        projection = (projection != null ? projection : _internalProjection);

        String[] items = text.trim().split(REG_EXP_NAME_PAREN_COMMA); // break a jigsaw
        ArrayList<Geometry> components = new ArrayList<Geometry>();
        for (String item: items) {
            String item_cleaned = item.replaceAll(REG_EXP_NAME_TRIM_PARENS, "$1");
            LineString component = this.parseLineString(item_cleaned, projection);
            if (component != null) {
                components.add(component);
            } else {
                Log.e("[WKT]", "MultiLineString: error parsing component");
                continue;
            }
        }
        return( projection != null ? new MultiLineString(components, projection) : new MultiLineString(components) );
    }
    
    /**
     * Funcion que parsea una MultiPoint de un formato WKT
     * 
     * @param text
     *            Cadena con el formato WKT del cuerpo de la MultiPoint, sin el prefijo
     * 
     * @return Objeto MultiPoint o null si hubo algun error
     */
    public MultiPoint parseMultiPoint(String text) {
        return this.parseMultiPoint(text, null);
    }

    /**
     * Funcion que parsea una MultiPoint de un formato WKT
     * 
     * @param text
     *            Cadena con el formato WKT del cuerpo de la MultiPoint, sin el prefijo
     * @param projection
     *            String con la proyeccion en la cual debe devolverse el objeto
     * 
     * @return Objeto MultiPoint o null si hubo algun error
     */
    public MultiPoint parseMultiPoint(String text, String projection) {
        if ( (text == null) || (text.isEmpty()) ) return(null);
        projection = (projection != null ? projection : _internalProjection);

        // Splits on every comma, so both "(1 2),(3 4)" and "1 2,3 4" give one point per item.
        // TRIM_PARENS removes the optional parens around each item.
        String[] items = text.trim().split(","); // strict format
        ArrayList<Geometry> components = new ArrayList<Geometry>();
        for (String item: items) {
            String item_cleaned = item.replaceAll(REG_EXP_NAME_TRIM_PARENS, "$1");
            Point component = this.parsePoint(item_cleaned, projection);
            if (component != null) {
                components.add(component);
            } else {
                Log.e("[WKT]", "parseMultiPoint: error parsing component");
                continue;
            }
        }
        return( projection != null ? new MultiPoint(components, projection) : new MultiPoint(components) );
    }
    
    /**
     * Funcion que parsea una MultiPolygon de un formato WKT
     * 
     * @param str
     *            Cadena con el formato WKT del cuerpo de la MultiPolygon, sin el prefijo
     * 
     * @return Objeto MultiPolygon o null si hubo algun error
     */
    public MultiPolygon parseMultiPolygon(String str) {
        return this.parseMultiPolygon(str, null);
    }
    
    /**
     * Funcion que parsea una MultiPolygon de un formato WKT
     * 
     * @param str
     *            Cadena con el formato WKT del cuerpo de la MultiPolygon, sin el prefijo
     * @param projection
     *            String con la proyeccion en la cual debe devolverse el objeto
     * 
     * @return Objeto MultiPolygon o null si hubo algun error
     */
    public MultiPolygon parseMultiPolygon(String str, String projection) {
        if ( (str == null) || (str.isEmpty()) ) return(null);
        projection = (projection != null ? projection : _internalProjection);

        // Polygons are split at ")) , ((", so each piece keeps at most one outer paren on each
        // end. TRIM_PARENS removes that paren, and parsePolygon then splits what remains into
        // rings.
        String[] items = str.trim().split(REG_EXP_NAME_DOUBLE_PAREN_COMMA); // break a jigsaw
        ArrayList<Geometry> components = new ArrayList<Geometry>();
        for (String item: items) {
            String item_cleaned = item.replaceAll(REG_EXP_NAME_TRIM_PARENS, "$1");
            Polygon component = this.parsePolygon(item_cleaned, projection);
            if (component != null) {
                components.add(component);
            } else {
                Log.e("[WKT]", "parseMultiPolygon: error parsing component");
                continue;
            }
        }    
        return( projection != null ? new MultiPolygon(components, projection) : new MultiPolygon(components) );
    }
    
    /**
     * Funcion que parsea una Point de un formato WKT
     * 
     * @param text
     *            Cadena con el formato WKT del cuerpo del Point, sin el prefijo
     * 
     * @return Objeto Point o null si hubo algun error
     */
    public Point parsePoint(String text) {
        return this.parsePoint(text, null);
    }
    
    /**
     * Funcion que parsea una Point de un formato WKT
     * 
     * @param text
     *            Cadena con el formato WKT del cuerpo del Point, sin el prefijo
     * @param projection
     *            String con la proyeccion en la cual debe devolverse el objeto
     * 
     * @return Objeto Point o null si hubo algun error
     */
    public Point parsePoint(String text, String projection) {
        if ( (text == null) || (text.isEmpty()) ) return(null);
        projection = (projection != null ? projection : _internalProjection);
        Point point = null;

        // At least two coordinates are required and any beyond the third are ignored. For example,
        // "1 2 3 4" gives x=1, y=2, z=3. A single token yields null. A non-numeric token throws
        // NumberFormatException, which parsePoint does not catch.
        String[] coords = text.trim().split(REG_EXP_NAME_SPACES);
        if ( (coords != null) && (coords.length > 1) ) {
            Double x = formatDecimal( Double.parseDouble(coords[0]) );
            Double y = formatDecimal( Double.parseDouble(coords[1]) );
            // Without a third coordinate, z stays null and the two-dimensional Point constructor
            // is used.
            Double z = coords.length > 2 ? formatDecimal( Double.parseDouble(coords[2]) ) : null;
            if (projection != null) {
                point = (z != null) ? new Point(x,y,z,projection) : new Point(x,y,projection);
            } else {
                point = (z != null) ? new Point(x,y,z) : new Point(x,y);
            }
        }
        return(point);
    }

    /**
     * Funcion que parsea una polygon de un formato WKT
     * 
     * @param text
     *            Cadena con el formato WKT del cuerpo del polygon, sin el prefijo
     * 
     * @return Objeto Polygon o null si hubo algun error
     */
    public Polygon parsePolygon(String text) {
        return this.parsePolygon(text, null);
    }

    /**
     * Funcion que parsea una polygon de un formato WKT
     * 
     * @param text
     *            Cadena con el formato WKT del cuerpo del polygon, sin el prefijo
     * @param projection
     *            String con la proyeccion en la cual debe devolverse el objeto
     * 
     * @return Objeto Polygon o null si hubo algun error
     */
    public Polygon parsePolygon(String text, String projection) {
        if ( (text == null) || (text.isEmpty()) ) return(null);
        projection = (projection != null ? projection : _internalProjection);

        // Rings are split at ") , (", so "(0 0,1 0,1 1),(2 2,3 2,3 3)" yields two items.
        // TRIM_PARENS then strips the single leading or trailing paren that is left on the first
        // and last items.
        String[] items = text.trim().split(REG_EXP_NAME_PAREN_COMMA); // break a jigsaw
        ArrayList<Geometry> rings = new ArrayList<Geometry>();
        ArrayList<Geometry> components = new ArrayList<Geometry>();
				for (String item: items) {
            String item_cleaned = item.replaceAll(REG_EXP_NAME_TRIM_PARENS, "$1");
            Collection component = this.parseLineString(item_cleaned, projection);
            if (component != null) {
                // The list is replaced by the LineString's own component list, and the closing
                // point is added to that list in place. The LinearRing is then built from that
                // same list.
                components = component.getComponents();
                // A copy of the first vertex is appended so the ring ends where it starts. If the
                // WKT ring is already closed, nothing is appended. For example,
                // "0 0,1 0,1 1,0 0" keeps four points.
                if (!this.extractPoint((Point) components.get(0)).equals(this.extractPoint((Point) components.get(components.size() - 1))))
                    components.add( ((Point) components.get(0)).clone() ); // close the ring
                LinearRing ring = (projection != null ? new LinearRing(components, projection) : new LinearRing(components));
                rings.add(ring);
            } else {
                Log.e("[WKT]", "parsePolygon: error parsing component");
                continue;
            }
        }
        return( projection != null ? new Polygon(rings, projection) : new Polygon(rings) );
    }

    /**
     * Build an ArrayList of Feature.
     * 
     * @param text
     * 		 The text to parse. 
     * 
     * @return Object
     */
	@Override
    public Object read(String text) {
        return this.read(text, null);
    }

    /**
     * Build an ArrayList of Feature.
     * 
     * @param text
     *       The text to parse. 
     * @param projection
     *       El sistema de coordenadas que se desean resultante
     *
     * @return Object
     */
    public Object read(String text, String projection) {
        try {
            projection = (projection != null ? projection : _internalProjection);
            Object obj = null;
            String str = null;
            // A null text throws here, and the outer catch returns null.
            str = text.replaceAll("[\\n\\r]", " ");

            // separate type and body
            Pattern regEx = Pattern.compile(REG_EXP_NAME_TYPE_STR);
            Matcher matcher = regEx.matcher(str);
            if (matcher.matches()) {
                String type = matcher.group(1).toUpperCase();
                String body = matcher.group(2);

                try {
                    WKTGeometryTypes geometryType = WKTGeometryTypes.valueOf(type);
                    ArrayList<Feature> features = new ArrayList<Feature>();
                    Point point = null;
                    Collection components = null;
                    switch (geometryType) {
                    case POINT:                    
        							point = this.parsePoint(body, projection);
                      features.add(new Feature(point));
                      obj = features;       
                    	break;
                    case MULTIPOINT:
                    	MultiPoint multipoint = this.parseMultiPoint(body, projection);
                      features.add(new Feature(multipoint));
                      obj = features;       
                    	break;
										case LINESTRING:
											LineString linestring = this.parseLineString(body, projection);
                      features.add(new Feature(linestring));
                      obj = features;       
                    	break;
                    case MULTILINESTRING:
                    	MultiLineString multilinestring = this.parseMultiLineString(body, projection);
                      features.add(new Feature(multilinestring));
                      obj = features;       
                    	break;
										case POLYGON:
											Polygon polygon = this.parsePolygon(body, projection);
                      features.add(new Feature(polygon));
                      obj = features;       
                    	break;
                    case MULTIPOLYGON:
                    	MultiPolygon multipolygon = this.parseMultiPolygon(body, projection);
                      features.add(new Feature(multipolygon));
                      obj = features;       
                    	break;
                    case GEOMETRYCOLLECTION:
												components = this.parseGeometryCollection(body, projection);
												// If the collection body is empty,
												// parseGeometryCollection returns null and this loop
												// throws. The outer catch then turns the whole read
												// into null.
												for (Geometry comp: components.getComponents()) {
														features.add(new Feature(comp));
												}
												obj = features;       
                    	break;
                   	default:
                    	obj = null;
                    break;
                    }
                } catch (IllegalArgumentException el) {
                		el.printStackTrace();
                		Log.e("[WKT]", "Error Geometry not supported");
                    obj = null;
                }
            }
            return obj;         
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("[WKT]", "Error reading WKT format");
            return null;
        }
    }

    /**
     * Transform a feature object, a geometry object, a ArrayList of Feature, or a ArrayList of Geometry to a WKT string.
     * 
     * @param obj
     *            The feature, geometry, ArrayList of Feature, or a ArrayList of Geometry to write.
     * 
     * @return String
     */
    @Override
    public String write(Object obj) {
        if(obj == null) {	return null; }
        ArrayList<Geometry> geometries = null;
        boolean supported = false;
        boolean isCollection = false;
        if (obj instanceof Feature) {
        		Feature f = (Feature) obj;
        		geometries = new ArrayList<Geometry>();
        		geometries.add(f.getGeometry(_externalProjection));
        		supported = true;
        } else if (obj instanceof ArrayList) {
	        // lista de Feature o de Geometry, se escribe como GEOMETRYCOLLECTION
	        ArrayList obj_asArrayList = (ArrayList) obj;
	        // Only the first element decides whether the list is treated as Features or
	        // Geometries. An empty list is written as an empty collection, and a later element of
	        // the other type throws ClassCastException during the cast.
	        if (obj_asArrayList.isEmpty() || obj_asArrayList.get(0) instanceof Feature) {
	        		// convertir todos los features a Geometry despues de proyectarlos
		        geometries = new ArrayList<Geometry>();
		        for (Iterator i_geoms = obj_asArrayList.iterator(); i_geoms.hasNext(); ) {
		            Feature f = (Feature) i_geoms.next();
		            if (f == null) continue;
		            Geometry geom = f.getGeometry(_externalProjection);
		            if (geom == null) continue;
	            	geometries.add(geom); 
		        }
		        supported = true;
		        isCollection = true;
		    } else if (obj_asArrayList.get(0) instanceof Geometry) {
	        	// convertir todas las geometrias a este formato
		        geometries = new ArrayList<Geometry>();
		        for (Iterator i_geoms = obj_asArrayList.iterator(); i_geoms.hasNext(); ) {
		            Geometry geom = (Geometry) i_geoms.next();
		            if (geom == null) continue;
                // A Geometry is cloned before it is reprojected, so the caller's object is never
                // changed. No clone is made when its projection already equals the external one.
                if ( (_externalProjection != null) && (!_externalProjection.equals(geom.getProjection())) ) {
                		switch (GeometryTypes.valueOf(geom.getType())) {
                    case Point:
                        Point point = ((Point) geom).clone(); geom = point; point.changeProjection(_externalProjection);
                        break;
                    case MultiPoint:
                        MultiPoint multiPoint = ((MultiPoint) geom).clone(); geom = multiPoint; multiPoint.changeProjection(_externalProjection);
                        break;
                    case LineString:
                        LineString lineString = ((LineString) geom).clone(); geom = lineString; lineString.changeProjection(_externalProjection);
                        break;
                    case MultiLineString:
                        MultiLineString multiLineString = ((MultiLineString) geom).clone(); geom = multiLineString; multiLineString.changeProjection(_externalProjection);
                        break;
                    case Polygon:
                        Polygon polygon = ((Polygon) geom).clone(); geom = polygon; polygon.changeProjection(_externalProjection);
                        break;
                    case MultiPolygon:
                        MultiPolygon multiPolygon = ((MultiPolygon) geom).clone(); geom = multiPolygon; multiPolygon.changeProjection(_externalProjection);
                        break;
                    case Collection:
                        Collection collection = ((Collection) geom).clone(); geom = collection; collection.changeProjection(_externalProjection);
                        break;
                    }
                }
		            geometries.add(geom); 
		        }
	        		supported = true;
	        		isCollection = true;
		    }
        }
        else if (obj instanceof Geometry) {
        		try {
	            // The type is looked up by the runtime class simple name, so a subclass with
	            // another name is reported as unsupported.
	            switch (GeometryTypes.valueOf(obj.getClass().getSimpleName())) {
	              case Point:
	              case MultiPoint:
	              case LineString:
	              case MultiLineString:
	              case Polygon:
	              case MultiPolygon:
	              case Collection:
	              	geometries = new ArrayList<Geometry>();
	                geometries.add( (Geometry) obj );
	                supported = true;
	              break;
	            }
	        } catch (IllegalArgumentException el) {
	        	// tipo de geometria no soportado
	        }
        }
        if(!supported) {
        		Log.e("[WKT]", "Write: parametro no soportado: Feature | Geometry | ArrayList<Feature> | ArrayList<Geometry>");
        		return null;
        }
        // iterar sobre el arreglo de geometrias y extraer el wkt de cada geometria
        ArrayList<String> wkt_components = new ArrayList<String>();
        for (Iterator i_geoms = geometries.iterator(); i_geoms.hasNext(); ) {
            Geometry geometry = (Geometry) i_geoms.next();
            String component = this.extractGeometry(geometry);
            if (component != null) {
            	// agregar el texto devuelto al arreglo
            	wkt_components.add(component);
            } else {
            	// continuar con el ciclo
            	Log.e("[WKT]", "Write: error extrayendo geometria");
            	continue;
            }
        }

        // generar la cadena resultante y reemplazar los delimitadores
        String out = wkt_components.toString();
        out = out.substring(1, out.length() - 1).replaceAll(", ", ",");
        if (isCollection) { // rodear con prefijo GEOMETRYCOLLECTION
        	out = StringUtils.concat("GEOMETRYCOLLECTION(", out, ")");
        }
        return out;
    }

    /**
     * Export a geometry object to a WKT string.
     * 
     * @param geometry
     *            A geometry object.
     * 
     * @return String
     */
    public String extractGeometry(Geometry geometry) {
        String text = null;
        if(geometry == null) {	return null; }

        try {
        		String geometryType = geometry.getType();
            String type = geometryType.toUpperCase();

            String projection = geometry.getProjection();
            projection = (projection != null ? projection : _internalProjection);
            // The output is reprojected only when both projections are non-empty and they differ.
            // Otherwise projection is set to null, which means the geometry is written as it is,
            // without a clone.
            if( ( projection != null && projection.isEmpty() == false ) && 
            		(_externalProjection != null && _externalProjection.isEmpty() == false) &&
            		!projection.equals(_externalProjection) ) {
            	projection = _externalProjection;
            } else {
            	projection = null;
            }
            
            try {
                switch (GeometryTypes.valueOf(geometryType)) {
                case Point: {
                	  Point pt = (Point) geometry;
                    // The geometry is cloned before it is reprojected, so extracting never changes
                    // the caller's geometry.
                    pt = ( (projection != null) ? pt.clone() : pt); 
                    if (projection != null) pt.changeProjection(projection); 
                    text = this.extractPoint(pt);
                	}
                    break;
                case MultiPoint: {
                		MultiPoint mp = (MultiPoint) geometry;
                    mp = ( (projection != null) ? mp.clone() : mp); 
                    if (projection != null) mp.changeProjection(projection);
                    text = this.extractMultiPoint(mp);
                }
                    break;
                case LineString: {
                	  LineString ls = (LineString) geometry;
                    ls = ( (projection != null) ? ls.clone() : ls); 
                    if (projection != null) ls.changeProjection(projection);
                    text = this.extractLineString(ls);
                }
                    break;
                case MultiLineString: {
                	  MultiLineString mls = (MultiLineString) geometry;
                    mls = ( (projection != null) ? mls.clone() : mls); 
                    if (projection != null) mls.changeProjection(projection);
                    text = this.extractMultiLineString(mls);
                }
                    break;
                case Polygon: {
                	  Polygon poly = (Polygon) geometry;
                    poly = ( (projection != null) ? poly.clone() : poly); 
                    if (projection != null) poly.changeProjection(projection);
                    text = this.extractPolygon(poly);
                }
                    break;
                case MultiPolygon: {
                	  MultiPolygon mpoly = (MultiPolygon) geometry;
                    mpoly = ( (projection != null) ? mpoly.clone() : mpoly); 
                    if (projection != null) mpoly.changeProjection(projection);
                    text = this.extractMultiPolygon(mpoly);
                }
                    break;
                case Collection: {
                    // The geometry type of a Collection is prefixed here so it is written as
                    // GEOMETRYCOLLECTION. For example, "Collection" becomes "GEOMETRYCOLLECTION".
                    type = "GEOMETRY" + type;
                	  Collection collection = (Collection) geometry;
                    collection = ( (projection != null) ? collection.clone() : collection); 
                    if (projection != null) collection.changeProjection(projection);
                    text = this.extractCollection(collection);
                }
                    break;
              	}
          		if(text != null) {
          			 text = type + "(" + text + ")";
          		}
            } catch (IllegalArgumentException el) {
      				Log.e("[WKT]", "extractGeometry: geometry type not supported");
      				el.printStackTrace();
        				text = null;
      		  	}
        		
        } catch (Exception el) {
        		Log.e("[WKT]", "extractGeometry: error extracting geometry");
        		el.printStackTrace();
        		text = null;
      	}
        return text;
    }
    
    /**
     * Convert a LineString into a jigsawed wkt string
     * 
     * @param linestring
     * 
     * @return String
     */
    public String extractLineString(LineString linestring) {
        String text = null;

        if(linestring != null) {
            ArrayList<String> jigsaw = new ArrayList<String>();
            for(Geometry component : linestring.getComponents()) {
            		Point p = (Point) component;
            	 	jigsaw.add( this.extractPoint(p) );
            }
            if(!jigsaw.isEmpty()) {
                text = jigsaw.toString();
                if ((text != null) && (!text.isEmpty())) {
                    // Strips the brackets from the list's toString and compacts the separators.
                    // For example, "[1 2, 3 4]" becomes "1 2,3 4".
                    text = text.substring(1, text.length() - 1).replaceAll(", ", ",");
                }
            }
        }
        return text;
    }
    
    /**
     * Convert a MultiLineString into a jigsawed wkt text
     */
    public String extractMultiLineString(MultiLineString multiLineString) {
        String text = null;

        if(multiLineString != null) {
            ArrayList<String> jigsaw = new ArrayList<String>();
            for(Geometry component : multiLineString.getComponents()) {
            		LineString ls = (LineString) component;
            	 	jigsaw.add( StringUtils.newBuilder("(").append(this.extractLineString(ls)).append(")").toString() );
            }
            if(!jigsaw.isEmpty()) {
                text = jigsaw.toString();
                if ((text != null) && (!text.isEmpty())) {
                    text = text.substring(1, text.length() - 1).replaceAll(", ", ",");
                }
            }
        }
        return text;
    }

    /**
     * Convert a MultiPoint into a jigsawed wkt text
     */
    public String extractMultiPoint(MultiPoint multiPoint) {
        String text = null;

        if(multiPoint != null) {
            ArrayList<String> jigsaw = new ArrayList<String>();
            for(Geometry component : multiPoint.getComponents()) {
        				Point p = (Point) component;
            		// Null points and points that fail to serialize are skipped, so the MultiPoint
            		// output can hold fewer items than the input.
            		if(p == null) continue; // skip null point
            	 	String sp = this.extractPoint(p);
                if(sp != null) {
                    jigsaw.add("("+ sp +")");
                }
            }
            if(!jigsaw.isEmpty()) {
                text = jigsaw.toString();
                if ((text != null) && (!text.isEmpty())) {
                    text = text.substring(1, text.length() - 1).replaceAll(", ", ",");
                }
            }
        }
        return text;
    }
    
    /**
     * Convert a MultiPolygon into a jigsawed wkt text
     */
    public String extractMultiPolygon(MultiPolygon multiPolygon) {
        String text = null;

        if(multiPolygon != null) {
            ArrayList<String> jigsaw = new ArrayList<String>();
            for(Geometry component : multiPolygon.getComponents()) {
            		Polygon p = (Polygon) component;
            	 	jigsaw.add( StringUtils.newBuilder("(").append(this.extractPolygon(p)).append(")").toString() );
            }
            if(!jigsaw.isEmpty()) {
                text = jigsaw.toString();
                if ((text != null) && (!text.isEmpty())) {
                    text = text.substring(1, text.length() - 1).replaceAll(", ", ",");
                }
            }
        }
        return text;
    }
    
    /**
     * Convert a Point into a jigsawed wkt text
     */
    public String extractPoint(Point point) {
        String text = null;

        if(point != null) {
        		// Two values are written, plus z when the point has one.
        		text = point.getX() + " " + point.getY() + (point._z != null ? " " + point.getZ() : "");
        }
        return(text);
    }
    
    /**
     * Convert a polygon into a jigsawed wkt text
     */
    public String extractPolygon(Polygon polygon) {
        String text = null;

        if(polygon != null) {
            ArrayList<String> jigsaw = new ArrayList<String>();
            for (Geometry component: polygon.getComponents()) {
            		LineString ring = (LineString) component;
            	 	jigsaw.add( StringUtils.newBuilder("(").append(this.extractLineString(ring)).append(")").toString() );
            }
            if(!jigsaw.isEmpty()) {
                text = jigsaw.toString();
                if ((text != null) && (!text.isEmpty())) {
                    text = text.substring(1, text.length() - 1).replaceAll(", ", ",");
                }
            }
        }
        return text;
    }

    /**
     * Convert a GeometryCollection into wkt jigsaw. This can be optionally wrapped with the prefix 'GEOMETRYCOLLECTION'
     */
    public String extractCollection(Collection collection) {
        String text = null;

        if(collection != null) {
            ArrayList<String> jigsaw = new ArrayList<String>();
            for (Geometry component: collection.getComponents()) {
                // Each member keeps its own type prefix because extractGeometry adds it. A member
                // that fails becomes the text "null" in the list.
                jigsaw.add( this.extractGeometry(component) );
            }
            if(!jigsaw.isEmpty()) {
                text = jigsaw.toString();
                if ((text != null) && (!text.isEmpty())) {
                    text = text.substring(1, text.length() - 1).replaceAll(", ", ",");
                }
            }
        }
        return text;
    }
    
    public String mRegExes;
    

    public enum WKTGeometryTypes {
        POINT,
        MULTIPOINT,
        LINESTRING,
        MULTILINESTRING,
        POLYGON,
        MULTIPOLYGON,
        GEOMETRYCOLLECTION
    }

	public enum GeometryTypes {
		Point, MultiPoint, LineString, MultiLineString, Polygon, MultiPolygon, Collection
	}
}
