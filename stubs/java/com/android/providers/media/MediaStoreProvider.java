// Stand-in for Android's media store (authority "media"), which Robolectric, the app's host here,
// lacks. One SQLite table of the columns that the app reads (_id, _data, date_added) stands behind
// every media URI; a URI that ends in an id limits the rows to that id. The scan_file call, which
// MediaScannerConnection makes, adds a row for an existing file once. Every change notifies the
// URI's observers. The start example and the tests register it, as Android registers its own.
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;

public class MediaStoreProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // The database is in memory, so its rows go when the provider does, unlike the device's
        // media database.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, date_added INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = db.query("files", projection, where(uri, selection), whereArgs(uri, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri row = ContentUris.withAppendedId(uri, db.insert("files", null, values));
        getContext().getContentResolver().notifyChange(row, null);
        return row;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = db.update("files", values, where(uri, selection), whereArgs(uri, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = db.delete("files", where(uri, selection), whereArgs(uri, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Every method but scan_file gives null here, while Android's media store answers several
        // more.
        if (!"scan_file".equals(method)) {
            return null;
        }
        Bundle result = new Bundle();
        File file = new File(arg);
        if (file.exists()) {
            Uri videos = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            Cursor known = db.query("files", new String[]{"_id"}, "_data = ?", new String[]{file.getAbsolutePath()}, null, null, null);
            Uri row;
            if (known.moveToFirst()) {
                row = ContentUris.withAppendedId(videos, known.getLong(0));
            } else {
                ContentValues values = new ContentValues();
                values.put("_data", file.getAbsolutePath());
                values.put("date_added", System.currentTimeMillis() / 1000);
                row = insert(videos, values);
            }
            known.close();
            result.putParcelable(Intent.EXTRA_STREAM, row);
        }
        return result;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is given for any URI, unlike Android's media store, which types its
        // collections and items.
        return null;
    }

    private static boolean endsInId(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && TextUtils.isDigitsOnly(last);
    }

    private static String where(Uri uri, String selection) {
        if (!endsInId(uri)) {
            return selection;
        }
        return TextUtils.isEmpty(selection) ? "_id = ?" : "_id = ? AND (" + selection + ")";
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        if (!endsInId(uri)) {
            return selectionArgs;
        }
        int extra = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[extra + 1];
        args[0] = uri.getLastPathSegment();
        if (extra > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, extra);
        }
        return args;
    }
}
