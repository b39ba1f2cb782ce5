/*
 * Base for GeoJSON features and collections that holds a raw geometry JSON object and a map of
 * properties, with typed property lookups and serialization help. Subclasses report their kind
 * through getType, which writeMembers uses to decide whether geometry and properties must be
 * written even when they are empty. FeatureCollection.getJSONObject calls writeMembers to add
 * these two members after its own.
 */
package geojson;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class GeoJSONObject
{
  public JSONObject geometry;
  public HashMap<String, Object> properties = new HashMap<String, Object>();

  public abstract Type getType();

  /**
   * Compares geometry.type case-sensitively with each enum's GeoJSON name, so "GeometryCollection"
   * maps to MULTIGEOMETRY; null comes back when geometry is null, has no type string (the
   * JSONException is swallowed) or names an unknown type.
   */
  public GeometryType getGeometryType()
  {
    if (geometry != null)
    {
      try
      {
        String type = geometry.getString("type");
        if (GeometryType.POINT.getName().equals(type))
        {
          return GeometryType.POINT;
        }
        if (GeometryType.LINESTRING.getName().equals(type))
        {
          return GeometryType.LINESTRING;
        }
        if (GeometryType.POLYGON.getName().equals(type))
        {
          return GeometryType.POLYGON;
        }
        if (GeometryType.MULTIPOINT.getName().equals(type))
        {
          return GeometryType.MULTIPOINT;
        }
        if (GeometryType.MULTILINESTRING.getName().equals(type))
        {
          return GeometryType.MULTILINESTRING;
        }
        if (GeometryType.MULTIPOLYGON.getName().equals(type))
        {
          return GeometryType.MULTIPOLYGON;
        }
        if (GeometryType.MULTIGEOMETRY.getName().equals(type))
        {
          return GeometryType.MULTIGEOMETRY;
        }
      }
      catch (JSONException e)
      {
      }
    }
    return null;
  }

  /**
   * A null key, a missing key and a key mapped to null all end in the same GeoJSONException;
   * callers that want no exception can check hasProperty first.
   */
  public Object getProperty(String key)
      throws GeoJSONException
  {
    Object value = null;
    if (key != null)
    {
      value = this.properties.get(key);
    }
    if (value != null)
    {
      return value;
    }
    throw new GeoJSONException("GeoJSONObject[" + JSONObject.quote(key) + "] not found.");
  }

  public boolean isFeatureCollection()
  {
    return (getType().equals(GeoJSONObject.Type.FEATURECOLLECTION));
  }

  public boolean hasProperty(String key)
  {
    return this.properties.containsKey(key);
  }

  /**
   * Numbers are truncated by intValue, so 3.9 gives 3, and strings are parsed, so "12" gives 12;
   * any other type fails the cast and, like unparsable text, is reported as not an int.
   */
  public int getIntProperty(String key) throws GeoJSONException
  {
    Object value = getProperty(key);
    try
    {
      return (value instanceof Number) ? ((Number) value).intValue() : Integer.parseInt((String) value);
    }
    catch (Exception e)
    {
      throw new GeoJSONException("GeoJSONObject[" + JSONObject.quote(key) + "] is not an int.");
    }
  }

  public String getPropertyAsString(String key) throws GeoJSONException
  {
    // Any value, a number too, is given as its text
    return String.valueOf(getProperty(key));
  }

  public JSONObject getGeometry()
  {
    return geometry;
  }

  public Set<String> getPropertiesKeySet()
  {
    return properties.keySet();
  }

  /**
   * A Feature always gets geometry (JSON null when absent) and properties (an empty object when
   * there are none); other types get each member only when it is present or non-empty.
   */
  public void writeMembers(JSONObject jsonObject) throws JSONException
  {
    if ((geometry != null)
        || (getType().equals(GeoJSONObject.Type.FEATURE)))
    {
      jsonObject.put("geometry", (geometry != null) ? geometry : JSONObject.NULL);
    }
    if ((!properties.isEmpty()) || (getType().equals(GeoJSONObject.Type.FEATURE)))
    {
      JSONObject json = new JSONObject();
      for (String key : properties.keySet())
      {
        json.put(key, properties.get(key));
      }
      jsonObject.put("properties", json);
    }
  }

  public abstract JSONObject getJSONObject() throws JSONException;

  public static enum Type
  {
    FEATURE, FEATURECOLLECTION
  }

  /**
   * Each constant keeps the exact GeoJSON type string that getGeometryType compares against.
   */
  public static enum GeometryType
  {
    POINT("Point"), LINESTRING("LineString"), POLYGON("Polygon"), MULTIPOINT(
        "MultiPoint"), MULTILINESTRING("MultiLineString"), MULTIPOLYGON(
        "MultiPolygon"), MULTIGEOMETRY("GeometryCollection");

    public final String name;

    private GeometryType(String name)
    {
      this.name = name;
    }

    public String getName()
    {
      return this.name;
    }
  }
}
