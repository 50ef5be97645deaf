/*
 * Stand-in for the phone's media store (Android's media provider, MediaStore, authority "media"), as the Android
 * versions the app was written for have it: an insert under a media table's uri (external/video/media, ...) keeps
 * the row with the file's path in _data, and a query lists that table's rows (logcat shows each insert).
 * Robolectric's own media provider refuses a _data path. The start registers it, and so do the tests that save
 * into it:
 * Robolectric.setupContentProvider(PhoneMediaStore.class, MediaStore.AUTHORITY).
 */
package co.prisator.standin.start;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PhoneMediaStore extends ContentProvider {
    private static final String TAG = "PhoneMediaStore";

    private SQLiteDatabase _db;

    @Override public boolean onCreate() {
        _db = SQLiteDatabase.create(null);
        _db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, media TEXT, "
                + MediaStore.MediaColumns.DATA + " TEXT)");
        return true;
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put("media", uri.getPath());
        long id = _db.insertOrThrow("files", null, row);
        Log.i(TAG, "added " + values.getAsString(MediaStore.MediaColumns.DATA) + " to " + uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        List<String> values = new ArrayList<>(List.of(uri.getPath()));
        if (args != null) {
            values.addAll(Arrays.asList(args));
        }
        return _db.query("files", projection, "media = ?" + (selection != null ? " AND (" + selection + ")" : ""),
                values.toArray(new String[0]), null, null, order);
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
