/*
 * Keeps images as PNG files in an "images" folder under the app cache directory, one file per key,
 * each named by the SHA-1 hex of its key. getCachedFile and saveCachedFile both go through
 * cacheFile, so a given key always maps to the same file. cleanAppCache deletes files last
 * modified more than seven days ago.
 */
package com.lorroza.android.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * The image file cache: one PNG a key (a URL or a local path) in the app's cache folder.
 */
public class CoreAppUtils {

    private static final String CACHE_FOLDER = "images";
    /**
     * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
     */
    private static final long MAX_AGE_MS = 7L * 24 * 60 * 60 * 1000;

    /** Deletes cached images older than a week. */
    public static void cleanAppCache(Context context) {
        File[] files = new File(context.getCacheDir(), CACHE_FOLDER).listFiles();
        // listFiles returns null when the folder does not exist yet, and then there is nothing to
        // clean.
        if (files == null) {
            return;
        }
        long oldest = System.currentTimeMillis() - MAX_AGE_MS;
        for (File file : files) {
            if (file.lastModified() < oldest) {
                file.delete();
            }
        }
    }

    /** The cached file for the key, or null when there is none. */
    public static File getCachedFile(Context context, String key) {
        File file = cacheFile(context, key);
        // A missing file has length 0, so missing and empty files both give null.
        return file.length() > 0 ? file : null;
    }

    public static void saveCachedFile(Context context, String key, Bitmap bitmap) {
        File file = cacheFile(context, key);
        // Creates the folder on the first save.
        file.getParentFile().mkdirs();
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                // The quality value is ignored for PNG, which is lossless.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            AppUtils.logE("Image cache write failed", e);
            // Removes a partly written file so that it is not returned later as a cache hit.
            file.delete();
        }
    }

    private static File cacheFile(Context context, String key) {
        StringBuilder name = new StringBuilder();
        try {
            for (byte b : MessageDigest.getInstance("SHA-1").digest(key.getBytes("UTF-8"))) {
                name.append(String.format("%02x", b & 0xff));
            }
        } catch (Exception e) {
            // If SHA-1 or UTF-8 is not available, the key's hashCode in hex is used instead.
            // Different keys can then share a file.
            name.append(Integer.toHexString(key.hashCode()));
        }
        return new File(new File(context.getCacheDir(), CACHE_FOLDER), name.toString());
    }
}
