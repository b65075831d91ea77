package com.taldevo.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.taldevo.AppLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.Normalizer;

public class FileNameResolver {
    private static final String TAG = "FileNameResolver";

    public static void createDirectories(File... dirs) {
        for (File dir : dirs) {
            if (!dir.exists() && !dir.mkdirs()) {
                AppLogger.warn(TAG, "createDirectories: can't create " + dir);
            }
        }
    }

    /**
     * Deletes everything inside dir, and dir itself when deleteSelf is true. Returns false at the
     * first file that can't be deleted.
     */
    public static boolean deleteDirectory(File dir, boolean deleteSelf) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory() ? !deleteDirectory(child, true) : !child.delete()) {
                    return false;
                }
            }
        }
        return !deleteSelf || dir.delete();
    }

    /**
     * The text after the last dot of the last path segment, or null when there is none.
     */
    public static String getExtension(String name) {
        String last = name.substring(name.lastIndexOf('/') + 1);
        int dot = last.lastIndexOf('.');
        if (dot < 0 || dot == last.length() - 1) {
            return null;
        }
        return last.substring(dot + 1);
    }

    /**
     * A content: uri's display name from its provider; otherwise, or when the provider has none,
     * the uri's last path segment.
     */
    public static String getFileName(Uri uri, Context context) {
        String name = null;
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null) {
                try {
                    int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (cursor.moveToFirst() && index >= 0) {
                        name = cursor.getString(index);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        if (name == null) {
            name = uri.getLastPathSegment();
        }
        return name;
    }

    /**
     * Unicode NFC form, so a name decomposed on the sending side names the same file.
     */
    public static String normalizeFileName(String name) {
        if (name == null) {
            return null;
        }
        return Normalizer.normalize(name, Normalizer.Form.NFC);
    }

    /**
     * Copies src into dir as name. With keepExisting a taken name becomes "name (1).ext" and so
     * on; otherwise the old file is overwritten. Returns the new file, or null on failure.
     */
    public static File saveToDirectory(InputStream src, File dir, String name, boolean keepExisting) {
        createDirectories(dir);
        File dst = new File(dir, name);
        if (keepExisting) {
            String ext = getExtension(name);
            String base = ext == null ? name : name.substring(0, name.length() - ext.length() - 1);
            for (int i = 1; dst.exists(); i++) {
                dst = new File(dir, base + " (" + i + ")" + (ext == null ? "" : "." + ext));
            }
        }
        try (OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = src.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            AppLogger.error(TAG, "saveToDirectory: can't write " + dst, e);
            dst.delete();
            return null;
        }
        return dst;
    }
}
