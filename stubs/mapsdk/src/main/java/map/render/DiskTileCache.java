package map.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Stand-in for the map SDK's disk tile cache (the SDK is a renderer that no registry serves):
 * keeps each tile's bytes in a file named by its cache key under the app's cache folder.
 */
public class DiskTileCache implements TileCache {

    /** Told of each file that the cache writes. */
    public interface FileCallback {
        void addFile(File file);
    }

    public final File dir;
    public FileCallback fileCallback;

    public DiskTileCache(Context context, boolean createIfNeeded) {
        dir = new File(context.getCacheDir(), "tiles");
        if (createIfNeeded) {
            dir.mkdirs();
        }
    }

    public void onBroadcast(Context context) {
    }

    public File fileFor(Tile tile) {
        return new File(dir, tile.cacheKey);
    }

    @Override
    public boolean contains(Tile tile) {
        return fileFor(tile).exists();
    }

    @Override
    public void remove(Tile tile) {
        fileFor(tile).delete();
    }

    @Override
    public void put(Tile tile) {
        if (!tile.hasData() || !dir.isDirectory()) {
            return;
        }
        File file = fileFor(tile);
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (tile.getBytes() != null && tile.getBytes().length > 0) {
                out.write(tile.getBytes());
            } else {
                tile.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (IOException e) {
            file.delete();
            return;
        }
        if (fileCallback != null) {
            fileCallback.addFile(file);
        }
    }

    @Override
    public void clear() {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    @Override
    public Tile get(Tile tile) {
        File file = fileFor(tile);
        if (!file.exists()) {
            return null;
        }
        try {
            tile.bytes = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            return null;
        }
        tile.bitmap = BitmapFactory.decodeByteArray(tile.bytes, 0, tile.bytes.length);
        return tile;
    }

    @Override
    public void close() {
    }
}
