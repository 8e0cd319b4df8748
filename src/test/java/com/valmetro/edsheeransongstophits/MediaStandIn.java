/*
 * Fakes the media content provider for tests: inserted rows go into an insertion-ordered map under
 * a newly numbered URI, delete removes rows by file path, and getType returns a row's stored MIME
 * type.
 */
package com.valmetro.edsheeransongstophits;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.LinkedHashMap;
import java.util.Map;

/** MediaStore's part: keeps the rows and answers their MIME type. */
class MediaStandIn extends ContentProvider {
    /**
     * Static, so every provider instance and the test code share the same rows.
     */
    static final Map<Uri, ContentValues> rows = new LinkedHashMap<>();

    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    @Override public String getType(Uri uri) {
        // Removes "0@" from the URI text, so a URI carrying it finds the row stored under the
        // plain URI; an unknown URI gives null.
        ContentValues row = rows.get(Uri.parse(uri.toString().replace("0@", "")));
        return row != null ? row.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
    }
    @Override public Uri insert(Uri table, ContentValues values) {
        // The new id is the current row count plus one, so the first insert into a table returns
        // that table's URI with /1 appended.
        Uri uri = Uri.withAppendedPath(table, String.valueOf(rows.size() + 1));
        rows.put(uri, values);
        return uri;
    }
    @Override public int delete(Uri table, String where, String[] args) {
        int before = rows.size();
        // Only the DATA = ? selection is matched; any other where clause deletes nothing, and the
        // count returned is how far the size dropped.
        rows.values().removeIf(v -> where.equals(MediaStore.MediaColumns.DATA + "=?") && v.getAsString(MediaStore.MediaColumns.DATA).equals(args[0]));
        return before - rows.size();
    }
}
