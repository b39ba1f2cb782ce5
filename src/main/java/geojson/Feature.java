/*
 * Serialises a GeoJSON feature: the type is always "Feature", the id is added only when present,
 * and writeMembers adds the rest to the same object. getType reports FEATURE.
 */
package geojson;

import org.json.JSONException;
import org.json.JSONObject;

public class Feature extends GeoJSONObject
{
  /**
   * Starts as null and stays null until assigned, and while it is null the id member is left out.
   */
  public String featureId;

  public String getFeatureId()
  {
    return featureId;
  }

  @Override
  public JSONObject getJSONObject() throws JSONException
  {
    JSONObject jsonObject = new JSONObject();
    jsonObject.put("type", "Feature");
    // The id member is written only when it has non-blank text; null or whitespace-only ids are
    // omitted.
    if ((featureId != null) && (featureId.trim().length() > 0))
    {
      jsonObject.put("id", featureId);
    }
    // Features always get geometry and properties members, even when they are null or empty.
    writeMembers(jsonObject);
    return jsonObject;
  }

  @Override
  public GeoJSONObject.Type getType()
  {
    return GeoJSONObject.Type.FEATURE;
  }
}
