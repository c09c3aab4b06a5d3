/*
 * Static helpers for files on shared storage: they create the photo folder, delete a file and ask
 * the media scanner to index a photo.
 */
package com.cynodor.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.cynodor.tools.PhotoPicker;

import java.io.File;

/**
 * Files the app keeps outside its own data: the photo folder, and photos handed to the gallery.
 */
public class AppInitializer {

    /** Runs once the storage permission was asked for: makes the folder camera photos go to. */
    public static void init(Context context) {
        // Nothing is made unless external storage is mounted. mkdirs also builds missing parent
        // folders and leaves an existing folder as it is.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            new File(Environment.getExternalStorageDirectory(), PhotoPicker.imageDir).mkdirs();
        }
    }

    /** Deletes the file at path. */
    public static void deleteFile(String path, Context context) {
        // The boolean result is ignored, so a missing file passes silently.
        new File(path).delete();
    }

    /** Lets the gallery list the photo at path (e.g. one just taken for the avatar). */
    public static void saveImagePath(String path, Context context) {
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
    }
}
