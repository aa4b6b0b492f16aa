package com.torrivia.Utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Static helpers for picked pictures and the camera's target path.
 */
public class Helper {
    private static final String PHOTO_PREF = "PhotoPathPref";
    private static final String PHOTO_PATH_KEY = "photoPath";

    /**
     * Lets a screen set its title for the selected drawer position.
     */
    public interface ActivityTitleSetter {
        void setActivityTitle(int position);
    }

    /**
     * Returns the file path of a gallery pick: a content Uri through MediaStore's data column, a
     * file Uri as it is; null when unknown.
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) return uri.getPath();
        if (!"content".equalsIgnoreCase(uri.getScheme())) return null;
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor == null) return null;
        try {
            int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            return column >= 0 && cursor.moveToFirst() ? cursor.getString(column) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Reads the picture at a plain or file:// path and returns it as Base64, or null when it can't.
     */
    public static String convertImageToBase64String(String path) {
        File file = new File(path.startsWith("file://") ? path.substring("file://".length()) : path);
        DataInputStream in = null;
        try {
            in = new DataInputStream(new FileInputStream(file));
            byte[] bytes = new byte[(int) file.length()];
            in.readFully(bytes);
            return Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void savePhotoPathToPref(Context context, String path) {
        context.getSharedPreferences(PHOTO_PREF, Context.MODE_PRIVATE).edit().putString(PHOTO_PATH_KEY, path).apply();
    }

    public static String getPhotoPathFromPref(Context context) {
        return context.getSharedPreferences(PHOTO_PREF, Context.MODE_PRIVATE).getString(PHOTO_PATH_KEY, null);
    }

    public static void clearPhotoPath(Context context) {
        context.getSharedPreferences(PHOTO_PREF, Context.MODE_PRIVATE).edit().remove(PHOTO_PATH_KEY).apply();
    }
}
