/*
 * Measures and empties the app's internal cache folder, and also its external one when external
 * storage is mounted. Sizes come from a recursive walk that adds up file lengths. Clearing is a
 * recursive delete that empties each folder before deleting it, because File.delete fails on a
 * folder that still has entries.
 */
package com.cynodor.tools;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.text.DecimalFormat;

/**
 * Size and clearing of the app's cache folders (the image cache lives in them).
 */
public class CacheUtil {

    /**
     * Size of the internal and external cache folders, e.g. "0K", "512K", "1.25M".
     */
    public static String getCacheSize(Context context) {
        // The external folder counts only while external storage is mounted.
        long size = sizeOf(context.getCacheDir());
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            size += sizeOf(context.getExternalCacheDir());
        }
        return formatSize(size);
    }

    /**
     * Deletes everything inside the cache folders; the folders themselves stay.
     */
    public static void clearCache(Context context) {
        clearFolder(context.getCacheDir());
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            clearFolder(context.getExternalCacheDir());
        }
    }

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static void deleteFile(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            // A folder is emptied first. The results of delete are not checked, so anything that
            // can't be removed stays in place without any report.
            clearFolder(file);
        }
        file.delete();
    }

    private static void clearFolder(File dir) {
        // listFiles returns null for a non-folder or for a folder that can't be read, which ends
        // the walk at that point.
        File[] children = dir == null ? null : dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
    }

    private static long sizeOf(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += sizeOf(child);
            }
        }
        return size;
    }

    private static String formatSize(long bytes) {
        // Formats with at most two decimals in the default locale's format. 1536 bytes give "1.5K"
        // and 0 gives "0K". 1310720 bytes give "1.25M", because 1280 K is past 1024 and megabytes
        // are used.
        DecimalFormat format = new DecimalFormat("0.##");
        double kb = bytes / 1024d;
        if (kb < 1024) {
            return format.format(kb) + "K";
        }
        double mb = kb / 1024d;
        if (mb < 1024) {
            return format.format(mb) + "M";
        }
        return format.format(mb / 1024d) + "G";
    }
}
