/*
 * Robolectric tests for the database helper's stamp table and comment-like table, reached through
 * its singleton on the test application. Each test adds rows, then reads them back through the
 * helper's queries and cursor reader, and finally deletes them.
 */
package com.lanrelia.geoobjectmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GeoDatabaseHelperTest {

    @Test
    public void stampsAreAddedListedCountedAndDeleted() {
        GeoDatabaseHelper db = GeoDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        // Two stamps with the same coordinate id are both kept, so a coordinate can hold several.
        long id = db.addStamp("3003", "Kita-no-yu", "k.jpg");
        db.addStamp("3003", "Kita-no-yu", "k2.jpg");

        assertEquals(2, db.getStampCount());
        assertTrue(db.hasStamps("3003"));
        assertFalse(db.hasStamps("4004"));
        List stamps = db.getStampsByCoordinate("3003");
        assertEquals(2, stamps.size());
        // The caller owns this cursor, so it is closed as soon as the first row has been read.
        Cursor cursor = db.getAllStamps();
        assertTrue(cursor.moveToFirst());
        // readStamp maps the cursor's current row, so the cursor must already sit on a row, hence
        // moveToFirst.
        ThreadKeyMatcher stamp = GeoDatabaseHelper.readStamp(cursor);
        cursor.close();
        assertEquals("3003", stamp.coordinateId);
        assertEquals("Kita-no-yu", stamp.name);

        // Deleting by the id addStamp returned removes only that row, so one of the two remains.
        assertTrue(db.deleteStamp(id));
        assertEquals(1, db.getStampCount());
        // Deleting by coordinate removes whatever is left for "3003".
        assertTrue(db.deleteStampsByCoordinate("3003"));
        assertFalse(db.hasStamps("3003"));
    }

    @Test
    public void commentLikesAreAddedAndRemoved() {
        GeoDatabaseHelper db = GeoDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        assertFalse(db.hasCommentLike("77"));
        db.addCommentLike("77");
        assertTrue(db.hasCommentLike("77"));
        assertTrue(db.removeCommentLike("77"));
        assertFalse(db.hasCommentLike("77"));
        // Removing a like that is not there returns false rather than failing.
        assertFalse(db.removeCommentLike("77"));
    }
}
