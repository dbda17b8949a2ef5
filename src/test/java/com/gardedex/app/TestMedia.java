/*
 * A ContentProvider that MediaTest registers under the authority "media". It answers queries,
 * types and file opens from the static files map, so the app reads test photos through content
 * URIs as it would from the media store. URIs are numbered in the order files are added.
 */
package com.gardedex.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Plays the media store and the document picker's provider in tests: it serves the files that a
 * test adds, under content://media/external/images/media/N.
 */
public class TestMedia extends ContentProvider {
    /**
     * Static so tests can add files without a provider instance; insertion order fixes the order
     * of query rows.
     */
    static final Map<Uri, File> files = new LinkedHashMap<>();

    static Uri add(File file) {
        // The id is the map size plus one, so it restarts at 1 after clear(): the third file added
        // becomes .../images/media/3.
        Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(files.size() + 1));
        files.put(uri, file);
        return uri;
    }

    /**
     * Setting up the provider empties the map.
     */
    @Override public boolean onCreate() { files.clear(); return true; }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Map.Entry<Uri, File> entry : files.entrySet()) {
            // A query on the collection URI lists every file; an item URI matches only itself.
            if (!uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) && !uri.equals(entry.getKey())) continue;
            Object[] row = new Object[projection.length];
            // The _id column comes from the URI's last segment; every other requested column gets
            // the file's name.
            for (int i = 0; i < row.length; i++) row[i] = projection[i].equals("_id") ? (Object) Long.parseLong(entry.getKey().getLastPathSegment()) : entry.getValue().getName();
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override public String getType(Uri uri) {
        String name = files.containsKey(uri) ? files.get(uri).getName() : "";
        // The type follows the file extension; an unknown URI or extension gives text/plain.
        return name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg" : name.endsWith(".pdf") ? "application/pdf" : name.endsWith(".zip") ? "application/zip" : "text/plain";
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!files.containsKey(uri)) throw new FileNotFoundException(uri.toString());
        // Files always open read-only, whatever mode is asked.
        return ParcelFileDescriptor.open(files.get(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
