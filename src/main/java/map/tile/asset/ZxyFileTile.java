/*
 * Maps tile coordinates to asset files under root/layer, with the zoom and both coordinates
 * zero-padded into fixed-width directory levels.
 */
package map.tile.asset;

import android.content.res.AssetManager;

import app.tiles.TileCoordinate;
import app.tiles.TileMatrixSetInfo;

public class ZxyFileTile extends AssetTileBase
{
  public ZxyFileTile(String name, TileMatrixSetInfo tmsInfo, boolean persistent, long maxBytes, String rootPath, String extension, AssetManager assets)
  {
    super(name, tmsInfo, persistent, maxBytes, rootPath, extension, assets);

    this.path = rootPath + "/" + this.tileMatrixSetInfo.getLayer();
  }

  // Left-pads the number with zeros up to the given length
  public static String pad(int n, int len)
  {
    String number = String.valueOf(n);

    // Numbers already at or beyond len come back unchanged, so pad(1234, 3) gives 1234, while
    // pad(7, 3) gives 007.
    if (number.length() < len)
    {
      for (int m = 0; m < len
          - String.valueOf(n).length(); m++)
      {
        number = String.valueOf(0) + number;
      }
    }

    return number;
  }

  // Each coordinate is split into three 3-digit directory levels
  @Override
  public String tilePath(TileCoordinate tileCoord)
  {
    int level = tileCoord.getZoomLevel();
    long tileX = tileCoord.getX();
    long tileY = tileCoord.getY();

    // For zoom 5, x 1234567 and y 89 the path ends in 05/001/234/567/000/000/089 plus the
    // extension; the casts bind before %, so (int)(1234567 / 1000) % 1000 gives 234.
    return path + "/" + pad(level, 2) + "/"
        + pad((int) (tileX / 1000000), 3) + "/"
        + pad((int) (tileX / 1000) % 1000, 3) + "/"
        + pad((int) tileX % 1000, 3) + "/"
        + pad((int) (tileY / 1000000), 3) + "/"
        + pad((int) (tileY / 1000) % 1000, 3) + "/"
        + pad((int) tileY % 1000, 3) + "." + extension;
  }
}
