/*
 * Keeps a SQLite table of saved copies, each row pairing a source file name with the name it was
 * saved under. saveDownload appends a row, and checkDownloadOldName reports whether any row
 * carries a given source name.
 */
package com.obrovel.statusdownloader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Download history: one row per saved copy, as the source file name and the name it was saved under.
 */
public class DBHelper extends SQLiteOpenHelper {

    public DBHelper(Context context) {
        // onCreate runs only when downloads.db does not exist yet, so rows survive new DBHelper
        // instances.
        super(context, "downloads.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // There is no key or unique constraint, so saving the same source twice adds a second row.
        db.execSQL("CREATE TABLE downloads (old_name TEXT, new_name TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void saveDownload(String oldName, String newName) {
        ContentValues values = new ContentValues();
        values.put("old_name", oldName);
        values.put("new_name", newName);
        getWritableDatabase().insert("downloads", null, values);
    }

    public boolean checkDownloadOldName(String oldName) {
        try (Cursor cursor = getReadableDatabase().query("downloads", null, "old_name = ?",
                new String[]{oldName}, null, null, null)) {
            // The name is a bound argument, so a quote such as the one in it's.jpg needs no
            // escaping. Only old_name is matched.
            return cursor.getCount() > 0;
        }
    }
}
