/*
 * Tile cache whose entries are read-only asset files: createEntry turns a tile coordinate into an
 * asset path through the subclass's tilePath and wraps it in an AssetTile. Both subclasses rewrite
 * path in their constructors, and tilePath builds on that base directory.
 */
package map.tile.asset;

import android.content.res.AssetManager;

import app.tile.cache.TileCache;
import app.tile.cache.TileEntry;
import app.tiles.TileCoordinate;
import app.tiles.TileMatrixSetInfo;

public abstract class AssetTileBase extends TileCache
{
  public String path;
  public String extension;
  public AssetManager assets;

  public AssetTileBase(String name, TileMatrixSetInfo tmsInfo, boolean persistent, long maxBytes, String path, String extension, AssetManager assets)
  {
    super(name, tmsInfo, persistent, maxBytes);

    this.path = path;
    this.extension = extension;
    this.assets = assets;
  }

  public String getPath()
  {
    return path;
  }

  @Override
  public String toString()
  {
    String toString = getClass().getSimpleName() + ":\n";
    toString = toString + " - path: " + path + "\n";
    toString = toString + " - tama\ufffdo: " + (double) maxSize
        + " bytes";
    return toString;
  }

  public abstract String tilePath(TileCoordinate tileCoord);

  @Override
  public TileEntry createEntry(TileCoordinate tileCoord)
  {
    String assetPath = tilePath(tileCoord);
    return new AssetTile(name, tileCoord, path, assetPath, assets);
  }

  @Override
  public boolean canRemove(TileEntry entry)
  {
    // An entry can be evicted only when nothing still references it.
    return entry.getNumReferences() == 0;
  }
}
