/*
 * Keeps the user's favorite places in a local SQLite table, one row per saved coordinate id with
 * its name, thumbnail file name and the time it was saved. Callers get the single shared helper
 * from getInstance, then read with queryAll, queryByCoordinateId, existsByCoordinateId or count,
 * and write with insert, update and the two delete methods. fromCursor turns a positioned row into
 * a FavoriteGeoObject and is used by queryByCoordinateId. Each method opens the database through
 * getReadableDatabase or getWritableDatabase when it runs, so no call order is needed beyond
 * obtaining the instance.
 */
package com.lannotro.sento_onsen_map;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public class FavoriteDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "favorite_database";
    private static final int DATABASE_VERSION = 1;
    /**
     * Process-wide instance, created lazily by getInstance and never cleared.
     */
    private static FavoriteDatabaseHelper instance;

    /**
     * Synchronized so that two threads calling for the first time cannot both create a helper. The
     * application context is kept so the helper does not hold the caller's Activity, and the
     * context passed on later calls is ignored.
     */
    public static synchronized FavoriteDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new FavoriteDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Private, so getInstance is the only way to build one. A null cursor factory selects the
     * default cursors, and version 1 makes the framework call onCreate when the database file is
     * first made.
     */
    private FavoriteDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * _id is an INTEGER PRIMARY KEY, so SQLite uses it as the row id and assigns a value when
     * insert binds null. coordinate_id has no unique constraint, so the same place can be stored
     * more than once.
     */
    private void createTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE favorite_geo_object ("
                + "_id INTEGER PRIMARY KEY NOT NULL, "
                + "coordinate_id TEXT NOT NULL, "
                + "name TEXT, "
                + "top_picture_thumbnail_file_name TEXT, "
                + "add_time INTEGER NOT NULL "
                + ") ;");
        // These indexes serve the coordinate_id lookups, the add_time ordering of queryAll and
        // searches by name.
        db.execSQL("CREATE INDEX favorite_geo_object_table_coordinate_id_index ON favorite_geo_object (coordinate_id) ;");
        db.execSQL("CREATE INDEX favorite_geo_object_table_add_time_index ON favorite_geo_object (add_time) ;");
        db.execSQL("CREATE INDEX favorite_geo_object_table_point_name_index ON favorite_geo_object (name) ;");
    }

    /**
     * Reads the row the cursor is on now and does not move it. Columns are found by name, so any
     * cursor over favorite_geo_object that has all five columns works, but the caller must
     * position it first.
     */
    public static FavoriteGeoObject fromCursor(Cursor cursor) {
        long rowId = cursor.getLong(cursor.getColumnIndex("_id"));
        String coordinateId = cursor.getString(cursor.getColumnIndex("coordinate_id"));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        String topPictureThumbnailFileName = cursor.getString(cursor.getColumnIndex("top_picture_thumbnail_file_name"));
        long addTime = cursor.getLong(cursor.getColumnIndex("add_time"));
        return new FavoriteGeoObject(rowId, coordinateId, name, topPictureThumbnailFileName, addTime);
    }

    /**
     * True when at least one row with this _id was removed; an unknown id gives false.
     */
    public boolean deleteById(long favoriteId) {
        return getWritableDatabase().delete("favorite_geo_object", "_id=?", new String[] { String.valueOf(favoriteId) }) > 0;
    }

    /**
     * Removes every row with this coordinate id, not just one, and reports whether any existed.
     */
    public boolean deleteByCoordinateId(String coordinateId) {
        return getWritableDatabase().delete("favorite_geo_object", "coordinate_id=?", new String[] { coordinateId }) > 0;
    }

    /**
     * Returns the open cursor with the newest add_time first. The caller owns it and must close
     * it, and can turn each row into an object with fromCursor.
     */
    public Cursor queryAll() {
        return getReadableDatabase().rawQuery("SELECT * FROM favorite_geo_object ORDER BY add_time DESC", null);
    }

    public List queryByCoordinateId(String coordinateId) {
        List favoriteGeoObjects = new ArrayList();
        // Copies every matching row through fromCursor and closes the cursor before returning, so
        // the list stays usable afterwards. No match gives an empty list rather than null.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM favorite_geo_object WHERE coordinate_id=?", new String[] { coordinateId });
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    favoriteGeoObjects.add(fromCursor(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return favoriteGeoObjects;
    }

    public long count(){
        // -1 is returned only when no cursor or no result row comes back; otherwise this is the
        // row count, 0 for an empty table.
        long result = -1;
        Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM favorite_geo_object", null);
        if (cursor != null) {
            if (cursor.moveToFirst()) result = cursor.getLong(0);
            cursor.close();
        }
        return result;
    }

    public long insert(String coordinateId, String name, String topPictureThumbnailFileName) {
        SQLiteDatabase database = getWritableDatabase();
        // Compiled afresh on every call and closed before returning. The five placeholders follow
        // the column order of createTables.
        SQLiteStatement statement = database.compileStatement("INSERT INTO favorite_geo_object VALUES(?, ?, ?, ?, ?)");
        // A null _id lets SQLite choose the next row id.
        statement.bindNull(1);
        if (coordinateId == null){
            statement.bindNull(2);
        } else statement.bindLong(2, Long.parseLong(coordinateId));
        if (name == null){
            statement.bindNull(3);
        } else statement.bindString(3, name);
        if (topPictureThumbnailFileName == null){
            statement.bindNull(4);
        } else statement.bindString(4, topPictureThumbnailFileName);
        // add_time comes from the clock here, so callers cannot choose it on insert; update is the
        // only way to set a given time.
        statement.bindLong(5, System.currentTimeMillis());
        long id = statement.executeInsert();
        statement.close();
        // executeInsert reports -1 on failure, and this turns it into an exception, so callers
        // only ever see a valid row id.
        if (id == -1) throw new SQLiteException("Failed to INSERT INTO favorite_geo_object");
        return id;
    }

    public boolean existsByCoordinateId(String coordinateId){
        boolean exists = false;
        // Counts rather than fetching rows. The result is true when one or more rows hold this
        // coordinate id, and false when the cursor is missing or empty.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM favorite_geo_object WHERE coordinate_id=?", new String[]{coordinateId});
        if (cursor != null) {
            if (cursor.moveToFirst()){
                exists = (cursor.getLong(0)>0);
            }
            cursor.close();
        }
        return exists;
    }

    /**
     * Overwrites all four data columns of the row with this _id, including add_time from the
     * caller. It returns how many rows changed, 0 when no row has that id, and coordinateId is
     * parsed the same way as in insert.
     */
    public long update(long rowId, String coordinateId, String name, String topPictureThumbnailFileName, long time) {
        SQLiteDatabase database = getWritableDatabase();
        SQLiteStatement statement = database.compileStatement("UPDATE favorite_geo_object SET coordinate_id=?, name=?, top_picture_thumbnail_file_name=?, add_time=?  WHERE _id=?");
        if (coordinateId == null){
            statement.bindNull(1);
        } else statement.bindLong(1, Long.parseLong(coordinateId));
        if (name == null){
            statement.bindNull(2);
        } else statement.bindString(2, name);
        if (topPictureThumbnailFileName == null){
            statement.bindNull(3);
        } else statement.bindString(3, topPictureThumbnailFileName);
        statement.bindLong(4, time);
        statement.bindLong(5, rowId);
        long result = statement.executeUpdateDelete();
        statement.close();
        return result;
    }
}
