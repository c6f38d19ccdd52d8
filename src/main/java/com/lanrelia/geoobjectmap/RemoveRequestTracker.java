/*
 * Stores, in a one-column SQLite table on the device, the coordinate ids whose removal has been
 * requested. hasRequested checks for an id and addRequest records one. The database file is opened
 * lazily by the helper on the first query or insert.
 */
package com.lanrelia.geoobjectmap;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Remembers on this device the places whose removal was requested, so each is requested once.
 */
public class RemoveRequestTracker extends SQLiteOpenHelper {
    private static final String TABLE = "remove_request";

    public RemoveRequestTracker(Context context) {
        // Schema version 1; the table is built by onCreate the first time the database is opened.
        super(context, "remove_request_database", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The primary key allows at most one row per coordinate id.
        db.execSQL("CREATE TABLE " + TABLE + " (coordinate_id TEXT PRIMARY KEY)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public boolean hasRequested(String coordinateId) {
        // The id is bound as a query argument, so quotes in it cannot change the SQL.
        Cursor c = getReadableDatabase().query(TABLE, null, "coordinate_id = ?", new String[]{coordinateId}, null, null, null);
        try {
            return c.getCount() > 0;
        } finally {
            c.close();
        }
    }

    public void addRequest(String coordinateId) {
        ContentValues values = new ContentValues();
        values.put("coordinate_id", coordinateId);
        // Adding an id that is already stored is ignored rather than raising a constraint error.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }
}
