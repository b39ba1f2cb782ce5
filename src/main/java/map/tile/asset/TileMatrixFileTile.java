/*
 * Lays out tiles as root/layer/style/dimension values/format/matrix set id/matrix
 * id/y/x.extension, with slashes in the format replaced, so image/png becomes image_png. The base
 * directory is built once in the constructor, and tilePath adds the matrix identifier for the zoom
 * level, then y, then x.
 */
package map.tile.asset;

import android.content.res.AssetManager;

import app.tiles.TileCoordinate;
import app.tiles.TileMatrixSetInfo;

public class TileMatrixFileTile extends AssetTileBase
{
  public TileMatrixFileTile(String name, TileMatrixSetInfo tmsInfo, boolean persistent, long maxBytes, String rootPath, String extension, AssetManager assets)
  {
    super(name, tmsInfo, persistent, maxBytes, rootPath, extension, assets);

    this.path = rootPath + "/" + this.tileMatrixSetInfo.getLayer() + "/" + this.tileMatrixSetInfo.getStyle();

    // Takes the second entry of each dimension pair, in array order.
    for (int m = 0; m < tmsInfo.getDimensions().length; m++)
    {
      path += "/" + tmsInfo.getDimensions()[m][1];
    }

    path += "/" + this.tileMatrixSetInfo.getFormat().replace("/", "_") + "/"
        + this.tileMatrixSetInfo.getIdentifier();
  }

  @Override
  public String tilePath(TileCoordinate tileCoord)
  {
    int level = tileCoord.getZoomLevel();
    long tileX = tileCoord.getX();
    long tileY = tileCoord.getY();

    // The zoom level indexes getTileMatrixInfos directly, so it must be a valid index into that
    // array.
    return (path + "/" + tileMatrixSetInfo.getTileMatrixInfos()[level].getIdentifier() + "/" + tileY + "/" + tileX + "." + extension);
  }
}
