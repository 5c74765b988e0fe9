package com.fenbera.safephotopro;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * The device's media store (MediaStore, authority "media"), which Robolectric lacks: it lists the
 * photos and videos in the device's camera folder (DCIM/Camera), as the media scanner would have
 * indexed them. Host registers it; add() puts a file there as the user's camera app would.
 */
public class DeviceMedia extends ContentProvider {

    public static File folder() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
    }

    /** A JPEG picture of one colour, as a camera would take. */
    public static byte[] picture(int color) {
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Puts a file into the gallery. */
    public static File add(String name, byte[] data) throws IOException {
        File file = new File(folder(), name);
        folder().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        boolean videos = uri.getPathSegments().contains("video");
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "title", "_data", "_size", "date_modified",
                "duration", "mime_type"});
        File[] files = folder().listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (int i = 0; i < files.length; i++) {
                String name = files[i].getName();
                boolean video = name.toLowerCase().endsWith(".mp4");
                if (video == videos) {
                    cursor.addRow(new Object[]{i + 1, name.replaceFirst("\\.[^.]*$", ""), files[i].getAbsolutePath(),
                            files[i].length(), files[i].lastModified() / 1000, 0, video ? "video/mp4" : "image/jpeg"});
                }
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
