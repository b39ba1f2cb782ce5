/*
 * A tile cache entry backed by a file in the app's bundled assets, read on demand through the
 * AssetManager. dataSize and readData both open the asset by its path, and writes are refused with
 * -1.
 */
package map.tile.asset;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import java.io.BufferedInputStream;

import app.tile.cache.TileEntry;
import app.tiles.TileCoordinate;

public class AssetTile extends TileEntry
{
  public String assetPath;
  public AssetManager assets;
  
  public AssetTile(String name, TileCoordinate tileCoord, String storagePath, String assetPath, AssetManager assets)
  {
    super(name, tileCoord);
    this.assetPath = assetPath;
    this.assets = assets;
  }

  @Override
  public int dataSize()
  {
    int size = 0;
    try
    {
      // Any failure to open the descriptor, such as a missing or compressed asset, leaves the size
      // at 0.
      AssetFileDescriptor afd = assets.openFd(assetPath);
      size = (int)afd.getLength();
      afd.close();
    }
    catch (Exception e)
    {
    }
    return size;
  }

  // Asset tiles are read-only
  @Override
  public int writeData(byte[] data)
  {
    return -1;
  }

  @Override
  public byte[] readData()
  {
    try
    {
      // Any exception, such as a missing asset, makes readData return null.
      BufferedInputStream inputStream = new BufferedInputStream(assets.open(assetPath));
      int size = 0;
      try
      {
        // The buffer is sized from the descriptor length; an asset stored compressed has no
        // descriptor, and is sized from what its stream holds.
        AssetFileDescriptor afd = assets.openFd(assetPath);
        size = (int)afd.getLength();
        afd.close();
      }
      catch (Exception e)
      {
        size = inputStream.available();
      }
      byte[] data = new byte[size];
      inputStream.read(data, 0, size);
      inputStream.close();
      return data;
    }
    catch (Exception e)
    {
    }
    
    return null;
  }
}
