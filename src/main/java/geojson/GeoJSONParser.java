/*
 * Turns a JSON object into the geojson model: a FeatureCollection or a Feature, chosen by its type
 * member, or null for any other type. Both go through readProperties, which copies the geometry
 * object and the properties onto the target, and feature ids come from the optional id member.
 * Exceptions inside readProperties are rethrown by sneakyThrow without being declared, so a
 * GeoJSONException can leave parse although only JSONException is declared.
 */
package geojson;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoJSONParser
{
  public static GeoJSONObject parse(JSONObject jsonObject) throws JSONException
  {
    String type = jsonObject.getString("type");
    if (type.equals("FeatureCollection"))
    {
      FeatureCollection collection = new FeatureCollection();
      readProperties(collection, jsonObject);

      // crs and features are optional; a missing or non-object member leaves the field unset.
      JSONObject crs = jsonObject.optJSONObject("crs");
      if (crs != null)
      {
        collection.crs = crs;
      }

      JSONArray features = jsonObject.optJSONArray("features");
      if (features != null)
      {
        for (int m = 0; m < features.length(); m++)
        {
          // Each array element must be an object or getJSONObject throws, and it is read as a
          // feature whatever its own type member says.
          JSONObject obj = features.getJSONObject(m);
          Feature feature = new Feature();
          readProperties(feature, obj);
          // With null as the default, featureId stays null when id is absent.
          feature.featureId = obj.optString("id", null);
          collection.features.add(feature);
        }
      }
      
      return collection;
    }
    
    if (type.equals("Feature"))
    {
      Feature feature = new Feature();
      readProperties(feature, jsonObject);
      feature.featureId = jsonObject.optString("id", null);
      return feature;
    }

    return null;
  }

  /**
   * Geometry is stored as the same JSON object, not a copy, and keys already in the target's map
   * are overwritten.
   */
  public static void readProperties(GeoJSONObject geoJsonObject, JSONObject jsonObject)
  {
    try
    {
      JSONObject geometry = jsonObject.optJSONObject("geometry");
      if (geometry != null)
      {
        geoJsonObject.geometry = geometry;
      }

      JSONObject properties = jsonObject.optJSONObject("properties");
      if (properties != null)
      {
        Iterator<?> keys = properties.keys();
        while (keys.hasNext())
        {
          String key = keys.next().toString();
          Object value = properties.get(key);

          if (key == null)
          {
            throw new GeoJSONException("Null key");
          }

          // A non-finite double or float aborts the read, leaving the properties copied so far on
          // the target.
          if (value != null)
          {
            if (!(value instanceof Double))
            {
              if ((value instanceof Float))
              {
                Float f = (Float) value;
                if ((f.isInfinite()) || (f.isNaN()))
                    throw new GeoJSONException("JSON does not allow non-finite numbers.");
              }
            }
            else
            {
              Double d = (Double) value;
              if ((d.isInfinite()) || (d.isNaN()))
              {
                throw new GeoJSONException("JSON does not allow non-finite numbers.");
              }
            }

            geoJsonObject.properties.put(key, value);
          }
          else
          {
            // A null value removes the property
            geoJsonObject.properties.remove(key);
          }

        }

      }

    }
    catch (Throwable ex)
    {
      // Passes any throwable on unchanged, checked or not.
      throw sneakyThrow(ex);
    }
  }

  // Rethrows any exception unchanged without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    throw (T) thrown;
  }
}
