package map.render;

import java.io.File;

/**
 * 
 * Callback class that limits the maximum size of a cache based on file size.
 * Files that would push the total size over the limit are deleted.
 *
 */
public class FileSizeLimiter implements DiskTileCache.FileCallback {

	public int maxSize;
	public int currentSize;
	public final int initialMaxSize;

	/**
	 * Constructor for this FileSizeLimiter
	 * 
	 * @param manager - the manager that this limit is associated with
	 * @param maxSize - the maximum size in bytes that this cache should grow
	 */
	public FileSizeLimiter(DiskTileCache manager, int maxSize) {
		this.initialMaxSize = maxSize;
		this.maxSize = initialMaxSize;
	}

	/**
	 * Implementation of the FileCallback interface.  The file is deleted if
	 * adding it would exceed the limit, otherwise its size is counted.
	 */
	@Override
	public void addFile(File file) {
		// The running total only grows; nothing here subtracts deleted or evicted files, so
		// currentSize counts every file accepted since construction.
		if ((currentSize + file.length()) > maxSize) {
			file.delete();
		} else {
			currentSize += file.length();
		}
	}

} // end FileSizeLimiter
