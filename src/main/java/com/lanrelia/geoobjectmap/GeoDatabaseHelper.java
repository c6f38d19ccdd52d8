/*
 * Keeps one process-wide SQLite database with four tables: stamps saved per coordinate, likes of
 * geo objects, likes of comments, and blocked comments. getInstance lazily creates a single helper
 * on the application context, and each public method opens the database on demand through
 * getReadableDatabase or getWritableDatabase. onCreate builds all four tables for a new file,
 * while onUpgrade adds only the tables an older schema version lacks. Inserts bind NULL for _id so
 * that SQLite assigns the row id, and stamp rows are turned into ThreadKeyMatcher objects through
 * readStamp.
 */
package com.lanrelia.geoobjectmap;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public class GeoDatabaseHelper extends SQLiteOpenHelper
{
    private static final String DATABASE_NAME = "my_database";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the old and new values, so
     * every new table needs both a call in onCreate and a version guard in onUpgrade.
     */
    private static final int DATABASE_VERSION = 3;

    /**
     * The shared helper, created by getInstance and only assigned inside that synchronized method.
     */
    private static GeoDatabaseHelper instance = null;

    /**
     * Private so that callers go through getInstance and share a single helper for the database.
     */
    private GeoDatabaseHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /*
     ****************************************************************************************************************************************************
     * general
     *
     ****************************************************************************************************************************************************
     */

    private void createStampTable(final SQLiteDatabase db)
    {
        // データベーステーブル新規作成
        db.execSQL("CREATE TABLE stamp (_id INTEGER PRIMARY KEY NOT NULL, coordinate_id TEXT NOT NULL, name TEXT, top_picture_thumbnail_file_name TEXT, stamp_time INTEGER NOT NULL ) ;");

        // インデックス作成
        db.execSQL("CREATE INDEX stamp_table_coordinate_id_index ON stamp (coordinate_id) ;");
        // The stamp_time index serves the newest-first ordering in getAllStamps, and the
        // coordinate_id index serves the per-coordinate lookups and deletes.
        db.execSQL("CREATE INDEX stamp_table_stamp_time_index ON stamp (stamp_time) ;");
        db.execSQL("CREATE INDEX stamp_table_point_name_index ON stamp (name) ;");
    }

    /**
     * Called both from onCreate and from the version 2 step of onUpgrade, so a change here affects
     * new installs and upgrades alike; because CREATE TABLE has no IF NOT EXISTS, running it on a
     * database that already has the table throws.
     */
    private void createLikesOfGeoObjectTable(final SQLiteDatabase db)
    {
        // データベーステーブル新規作成
        db.execSQL("CREATE TABLE likes_of_geo_object (_id INTEGER PRIMARY KEY NOT NULL, coordinate_id TEXT NOT NULL, time INTEGER NOT NULL ) ;");

        // インデックス作成
        db.execSQL("CREATE INDEX likes_of_geo_object_table_coordinate_id_index ON likes_of_geo_object (coordinate_id) ;");
        db.execSQL("CREATE INDEX likes_of_geo_object_table_time_index ON likes_of_geo_object (time) ;");
    }

    private void createLikesOfCommentTable(final SQLiteDatabase db)
    {
        // データベーステーブル新規作成
        db.execSQL("CREATE TABLE likes_of_comment (_id INTEGER PRIMARY KEY NOT NULL, comment_id TEXT NOT NULL, time INTEGER NOT NULL ) ;");

        // インデックス作成
        db.execSQL("CREATE INDEX likes_of_comment_table_coordinate_id_index ON likes_of_comment (comment_id) ;");
        db.execSQL("CREATE INDEX likes_of_comment_table_time_index ON likes_of_comment (time) ;");
    }

    /**
     * The table added in schema version 3; onUpgrade calls this only when upgrading from a version
     * below 3.
     */
    private void createBlockedCommentTable(final SQLiteDatabase db)
    {
        // データベーステーブル新規作成
        db.execSQL("CREATE TABLE blocked_comment (_id INTEGER PRIMARY KEY NOT NULL, comment_id TEXT NOT NULL, time INTEGER NOT NULL ) ;");

        // インデックス作成
        db.execSQL("CREATE INDEX blocked_comment_table_comment_id_index ON blocked_comment (comment_id) ;");
        db.execSQL("CREATE INDEX blocked_comment_table_time_index ON blocked_comment (time) ;");
    }

    /**
     * Synchronized so that two threads calling at once cannot create two helpers. Storing the
     * application context keeps the helper from holding an Activity. The first caller's context is
     * used, and contexts passed later are ignored.
     */
    public static synchronized GeoDatabaseHelper getInstance(Context context)
    {
        if(instance == null){
            instance = new GeoDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Runs only when the database file does not exist yet. All four tables are created at the
        // current version, so onUpgrade is skipped for a freshly created file.
        createStampTable(db);
        createLikesOfGeoObjectTable(db);
        createLikesOfCommentTable(db);
        createBlockedCommentTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // The steps are cumulative and checked in order: an upgrade from 1 to 3 runs both blocks,
        // while one from 2 to 3 runs only the second.
        if(oldVersion<2 && newVersion>=2){
            createLikesOfGeoObjectTable(db);
            createLikesOfCommentTable(db);
        }
        if(oldVersion<3 && newVersion>=3){
            createBlockedCommentTable(db);
        }
    }

    /*
     ****************************************************************************************************************************************************
     * stamp table
     *
     ****************************************************************************************************************************************************
     */

    public long addStamp(String coordinateId, String name, String topPictureThumbnailFileName)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        // プリペアドステートメントを作成し、パラメータを設定
        SQLiteStatement insertStatement = db.compileStatement("INSERT INTO stamp VALUES(?, ?, ?, ?, ?)");
        // Binding NULL to the INTEGER PRIMARY KEY column lets SQLite pick the next rowid, which
        // executeInsert returns.
        insertStatement.bindNull(1);
        if(coordinateId == null){
            insertStatement.bindNull(2);
        }
        else{
            // The id text is parsed with Long.valueOf and bound as a number, which the TEXT column
            // stores as its decimal text, so "007" is saved as "7". Non-numeric text throws
            // NumberFormatException before anything is inserted. A null id breaks the NOT NULL
            // constraint, so that insert does not succeed.
            insertStatement.bindLong(2, Long.valueOf(coordinateId));
        }
        if(name == null){
            insertStatement.bindNull(3);
        }
        else{
            insertStatement.bindString(3, name);
        }
        if(topPictureThumbnailFileName == null){
            insertStatement.bindNull(4);
        }
        else{
            insertStatement.bindString(4, topPictureThumbnailFileName);
        }
        // stamp_time is the current epoch milliseconds at insert time; updateStamp instead takes
        // the time from its caller.
        insertStatement.bindLong(5, System.currentTimeMillis());

        // プリペアドステートメントを実行してデータベースにINSERTする
        long id = insertStatement.executeInsert();
        insertStatement.close();

        // A result of -1 is turned into an exception, so callers get either a valid row id or a
        // throw.
        if(id == -1){
            throw new SQLiteException("Failed to INSERT INTO stamp");
        }
        return id;
    }

    /**
     * Static so that it can map any cursor positioned on a stamp row. It looks up each column by
     * name, so SELECT * results work whatever the column order. It reads only the current row and
     * does not move the cursor.
     */
    public static ThreadKeyMatcher readStamp(final Cursor c)
    {
        long id = c.getLong(c.getColumnIndex("_id"));
        String coordinateIdStr = c.getString(c.getColumnIndex("coordinate_id"));
        String name = c.getString(c.getColumnIndex("name"));
        String topPictureThumbnailFileName = c.getString(c.getColumnIndex("top_picture_thumbnail_file_name"));
        long time = c.getLong(c.getColumnIndex("stamp_time"));

        return new ThreadKeyMatcher(id, coordinateIdStr, name, topPictureThumbnailFileName, time);
    }

    public Cursor getAllStamps()
    {
        SQLiteDatabase db = this.getReadableDatabase();

        // 読み出したレコードの全情報取得
        String query = "SELECT * FROM stamp ORDER BY stamp_time DESC";
        // The cursor is returned open, newest stamp first, and the caller must close it.
        return db.rawQuery(query, null);
    }

    public boolean deleteStamp(long id)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        // delete returns the number of removed rows, so false means that no stamp had this id.
        int numDeleted = db.delete("stamp", "_id=?", new String[]{String.valueOf(id)});

        return (numDeleted > 0) ? true : false;
    }

    public boolean deleteStampsByCoordinate(String coordinateId)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        // Removes every stamp for the coordinate; the result is true if at least one row was
        // deleted.
        int numDeleted = db.delete("stamp", "coordinate_id=?", new String[]{coordinateId});

        return (numDeleted > 0) ? true : false;
    }

    public boolean hasStamps(String coordinateId)
    {
        SQLiteDatabase db = this.getReadableDatabase();

        boolean result = false;
        String query = "SELECT COUNT(*) FROM stamp WHERE coordinate_id=?";
        // COUNT(*) without GROUP BY yields exactly one row, so the result stays false only when
        // the count is 0 or the query returns no cursor.
        Cursor cursor = db.rawQuery(query, new String[]{coordinateId});

        if(cursor != null){
            if(cursor.moveToFirst()){
                result = (cursor.getLong(0) > 0) ? true : false;
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Rewrites every column of the row with the given _id, including stamp_time, and returns the
     * number of changed rows: 1 when the id exists, 0 otherwise.
     */
    public long updateStamp(long stampId, String coordinateId, String name, String topPictureThumbnailFileName, long time)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        // プリペアドステートメントを作成し、パラメータを設定
        SQLiteStatement updateStatement = db.compileStatement("UPDATE stamp SET coordinate_id=?, name=?, top_picture_thumbnail_file_name=?, stamp_time=? "
                + " WHERE _id=?");
        if(coordinateId == null){
            updateStatement.bindNull(1);
        }
        else{
            // Uses the same Long.valueOf parsing as addStamp, so a non-null coordinate id must be
            // numeric text.
            updateStatement.bindLong(1, Long.valueOf(coordinateId));
        }
        if(name == null){
            updateStatement.bindNull(2);
        }
        else{
            updateStatement.bindString(2, name);
        }
        if(topPictureThumbnailFileName == null){
            updateStatement.bindNull(3);
        }
        else{
            updateStatement.bindString(3, topPictureThumbnailFileName);
        }
        updateStatement.bindLong(4, time);
        updateStatement.bindLong(5, stampId);

        // プリペアドステートメントを実行してデータベースをUPDATE
        long numRecordsUpdated = updateStatement.executeUpdateDelete();
        updateStatement.close();

        return numRecordsUpdated;
    }

    public long getStampCount()
    {
        SQLiteDatabase db = this.getReadableDatabase();

        // The result stays -1 only if no row comes back; an empty stamp table gives 0.
        long result = -1;
        String query = "SELECT COUNT(*) FROM stamp";
        Cursor cursor = db.rawQuery(query, null);

        if(cursor != null){
            if(cursor.moveToFirst()){
                result = cursor.getLong(0);
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Unlike getAllStamps, this reads every matching row into ThreadKeyMatcher objects and closes
     * the cursor itself. An unknown coordinate gives an empty list, not null, and the query sets
     * no ORDER BY.
     */
    public List getStampsByCoordinate(String coordinateId)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        List list = new ArrayList();

        String query = "SELECT * FROM stamp WHERE coordinate_id=?";
        Cursor cursor = db.rawQuery(query, new String[]{coordinateId});
        if(cursor != null){
            if(cursor.moveToFirst()){
                do{
                    // readStamp reads the row at the current cursor position, and the do-while
                    // then advances until moveToNext returns false.
                    list.add(readStamp(cursor));
                }while(cursor.moveToNext());
            }
            cursor.close();
        }
        return list;
    }

    /*
     ****************************************************************************************************************************************************
     * likes_of_geo_object table
     *
     ****************************************************************************************************************************************************
     */

    public boolean hasGeoObjectLike(String coordinateId)
    {
        // Uses the same count pattern as hasStamps: true when the coordinate has at least one like
        // row.
        SQLiteDatabase db = this.getReadableDatabase();

        boolean result = false;
        String query = "SELECT COUNT(*) FROM likes_of_geo_object WHERE coordinate_id=?";
        Cursor cursor = db.rawQuery(query, new String[]{coordinateId});

        if(cursor != null){
            if(cursor.moveToFirst()){
                result = (cursor.getLong(0) > 0) ? true : false;
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Inserts a new row on every call without checking hasGeoObjectLike, so repeated calls create
     * duplicate rows; removeGeoObjectLike then deletes all of them at once.
     */
    public long addGeoObjectLike(String coordinateId)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        // プリペアドステートメントを作成し、パラメータを設定
        SQLiteStatement insertStatement = db.compileStatement("INSERT INTO likes_of_geo_object VALUES(?, ?, ?)");
        insertStatement.bindNull(1);
        // Long.valueOf throws NumberFormatException for null or non-numeric text, so no row is
        // written for such ids.
        insertStatement.bindLong(2, Long.valueOf(coordinateId));
        insertStatement.bindLong(3, System.currentTimeMillis());

        // プリペアドステートメントを実行してデータベースにINSERTする
        long id = insertStatement.executeInsert();
        insertStatement.close();

        if(id == -1){
            throw new SQLiteException("Failed to INSERT INTO likes_of_geo_object");
        }
        return id;
    }

    public boolean removeGeoObjectLike(String coordinateId)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        int numDeleted = db.delete("likes_of_geo_object", "coordinate_id=?", new String[]{coordinateId});

        return (numDeleted > 0) ? true : false;
    }

    /*
     ****************************************************************************************************************************************************
     * likes_of_comment table
     *
     ****************************************************************************************************************************************************
     */

    public boolean hasCommentLike(String commentId)
    {
        SQLiteDatabase db = this.getReadableDatabase();

        boolean result = false;
        String query = "SELECT COUNT(*) FROM likes_of_comment WHERE comment_id=?";
        Cursor cursor = db.rawQuery(query, new String[]{commentId});

        if(cursor != null){
            if(cursor.moveToFirst()){
                result = (cursor.getLong(0) > 0) ? true : false;
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Has the same shape as addGeoObjectLike: the comment id must be numeric text, the time is the
     * current epoch milliseconds, and duplicate rows are allowed.
     */
    public long addCommentLike(String commentId)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        // プリペアドステートメントを作成し、パラメータを設定
        SQLiteStatement insertStatement = db.compileStatement("INSERT INTO likes_of_comment VALUES(?, ?, ?)");
        insertStatement.bindNull(1);
        insertStatement.bindLong(2, Long.valueOf(commentId));
        insertStatement.bindLong(3, System.currentTimeMillis());

        // プリペアドステートメントを実行してデータベースにINSERTする
        long id = insertStatement.executeInsert();
        insertStatement.close();

        if(id == -1){
            throw new SQLiteException("Failed to INSERT INTO likes_of_comment");
        }
        return id;
    }

    public boolean removeCommentLike(String commentId)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        // Deletes every like row for the comment, so duplicates left by addCommentLike go
        // together; the result is true if any row was removed.
        int numDeleted = db.delete("likes_of_comment", "comment_id=?", new String[]{commentId});

        return (numDeleted > 0) ? true : false;
    }

    /*
     ****************************************************************************************************************************************************
     * blocked_comment table
     *
     ****************************************************************************************************************************************************
     */

    public boolean isCommentBlocked(String commentId)
    {
        // True when at least one blocked_comment row carries this comment id.
        SQLiteDatabase db = this.getReadableDatabase();

        boolean result = false;
        String query = "SELECT COUNT(*) FROM blocked_comment WHERE comment_id=?";
        Cursor cursor = db.rawQuery(query, new String[]{commentId});

        if(cursor != null){
            if(cursor.moveToFirst()){
                result = (cursor.getLong(0) > 0) ? true : false;
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Each call adds another row, even for an already blocked comment; the comment id must parse
     * as a long.
     */
    public long addBlockedComment(String commentId)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        // プリペアドステートメントを作成し、パラメータを設定
        SQLiteStatement insertStatement = db.compileStatement("INSERT INTO blocked_comment VALUES(?, ?, ?)");
        insertStatement.bindNull(1);
        insertStatement.bindLong(2, Long.valueOf(commentId));
        insertStatement.bindLong(3, System.currentTimeMillis());

        // プリペアドステートメントを実行してデータベースにINSERTする
        long id = insertStatement.executeInsert();
        insertStatement.close();

        if(id == -1){
            throw new SQLiteException("Failed to INSERT INTO blocked_comment");
        }
        return id;
    }
}
