/*
 * Reads whole resources into byte arrays, from plain files or from entries inside zip archives,
 * caching the opened File or ZipFile per path in a static map for reuse.
 */
package app.resource;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ResourceLoader {

    public static HashMap<String, Object> resources = new HashMap<String, Object>();

    /**
     * Returns null when the zip entry or file does not exist. The url "a/b.zip!/x/y.png" splits
     * into container "a/b.zip" and entry "x/y.png"; without "!/", the whole url is the container
     * and the entry name is empty.
     */
    public static byte[] readBytes(String url) throws IOException {
        byte[] bytes = null;
        int idx = url.indexOf("!/");
        String[] resAndFile = idx < 0 ? new String[] { url, "" } : new String[] { url.substring(0, idx), url.substring(idx + 2) };
        Object res = openResource(resAndFile[0]);
        InputStream contentStream = null;
        if(res instanceof ZipFile) {
            ZipEntry contentEntry = ((ZipFile)res).getEntry(resAndFile[1]);
            if(contentEntry != null) {
                contentStream = ((ZipFile)res).getInputStream(contentEntry);
            }
        } else if(res instanceof File) {
            File f = (File)res;
            if(f.exists()) {
                contentStream = new FileInputStream(f);
            }
        }
        if(contentStream != null) {
            // Copies in 1024-byte chunks; closing the buffered stream in finally also closes the
            // underlying file or entry stream.
            BufferedInputStream bis = new BufferedInputStream(contentStream);
            try {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                for (;;)
                {
                    int read = bis.read(buf, 0, buf.length);
                    if(read == -1) {
                        break;
                    }
                    bo.write(buf, 0, read);
                }
                bo.flush();
                bytes = bo.toByteArray();
            } finally {
                bis.close();
            }
        }
        return bytes;
    }

    /**
     * Synchronized so concurrent callers share one cached object per path. Paths ending in .zip
     * are opened as ZipFile, which stays open in the cache, and an IOException while opening
     * leaves nothing cached.
     */
    public synchronized static Object openResource(String path) throws IOException {
        if(!resources.containsKey(path)) {
            resources.put(path, path.endsWith(".zip") ? new ZipFile(path) : new File(path));
        }
        return resources.get(path);
    }

}
