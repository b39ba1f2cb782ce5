/*
 * Checked exception for GeoJSON lookups and parsing that carries either a message or a wrapped
 * throwable, whose message it takes and which getCause returns.
 */
package geojson;

public class GeoJSONException extends Exception
{
  public Throwable cause;

  public GeoJSONException(String message)
  {
    super(message);
  }

  public GeoJSONException(Throwable cause)
  {
    super(cause.getMessage());
    this.cause = cause;
  }

  @Override
  public Throwable getCause()
  {
    return cause;
  }
}
