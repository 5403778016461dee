package com.nordelin.common;

import android.content.Context;

import com.nordelin.common.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Disk cache of downloaded videos: one file per URL, named by the SHA-1 of the URL, in a folder
 * under the app's cache dir.
 */
public class CacheService {

    private static final String DISK_CACHE_FOLDER = "nordelin-video-cache";

    /**
     * Null until initialize; containsKeyDiskCache then answers false.
     */
    private static File sDiskCacheDir;

    /**
     * Only points at the folder; initializeDiskCache also creates it.
     */
    public static void initialize(Context context) {
        sDiskCacheDir = new File(context.getCacheDir(), DISK_CACHE_FOLDER);
    }

    /**
     * Returns whether the cache folder exists or could be made.
     */
    public static boolean initializeDiskCache(Context context) {
        initialize(context);
        return sDiskCacheDir.isDirectory() || sDiskCacheDir.mkdirs();
    }

    public static boolean containsKeyDiskCache(String key) {
        // A null key answers false instead of reaching sha1.
        return sDiskCacheDir != null && key != null && file(key).isFile();
    }

    public static String getFilePathDiskCache(String key) {
        return file(key).getAbsolutePath();
    }

    /**
     * Stores the stream under the key; a partial download never shows as cached.
     */
    public static boolean putToDiskCache(String key, InputStream stream) {
        // Written under a .part name and renamed when complete, so file() never names a
        // half-written video.
        File part = new File(sDiskCacheDir, Utils.sha1(key) + ".part");
        try {
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = stream.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
            return part.renameTo(file(key));
        } catch (IOException e) {
            Log.w("Unable to cache " + key, e);
            // A failed write drops the partial file; the stream is left for the caller to close.
            part.delete();
            return false;
        }
    }

    private static File file(String key) {
        return new File(sDiskCacheDir, Utils.sha1(key));
    }
}
