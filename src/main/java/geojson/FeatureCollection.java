/*
 * Holds a GeoJSON feature collection, an ordered list of Feature objects plus an optional
 * coordinate reference system object, and turns it back into JSON. getJSONObject writes the type
 * and the features array, then writeMembers from the base class adds geometry and properties, and
 * crs is added last only when it is set.
 */
package geojson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeatureCollection extends GeoJSONObject
{
  public JSONObject crs;
  public ArrayList<Feature> features = new ArrayList<Feature>();

  public Feature getFeature(int index)
  {
    return features.get(index);
  }

  public int featureCount()
  {
    return features.size();
  }

  public JSONObject getCRS()
  {
    return crs;
  }

  /**
   * Reads crs.type and crs.properties: type EPSG gives "EPSG:" plus the code, so code "4326" gives
   * EPSG:4326, type name gives the name as stored, and any other type gives null; a missing type
   * or properties member throws JSONException.
   */
  public String getCRSString() throws JSONException
  {
    if (crs == null)
    {
      return null;
    }

    JSONObject properties = crs.getJSONObject("properties");
    String type = crs.getString("type");

    if (type.equalsIgnoreCase("EPSG"))
    {
      return "EPSG:" + properties.getString("code");
    }

    if (type.equalsIgnoreCase("name"))
    {
      return properties.getString("name");
    }

    return null;
  }

  @Override
  public JSONObject getJSONObject() throws JSONException
  {
    JSONObject jsonObject = new JSONObject();
    jsonObject.put("type", "FeatureCollection");

    JSONArray featureArr = new JSONArray();
    for (Feature feature : features)
    {
      // Each feature builds its own JSON, and an exception from any one of them aborts the whole
      // collection.
      featureArr.put(feature.getJSONObject());
    }
    jsonObject.put("features", featureArr);
    writeMembers(jsonObject);

    if (crs != null)
    {
      jsonObject.put("crs", crs);
    }

    return jsonObject;
  }

  @Override
  public GeoJSONObject.Type getType()
  {
    return GeoJSONObject.Type.FEATURECOLLECTION;
  }
}
