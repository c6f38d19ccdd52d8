/*
 * Exercises the favourites database obtained through getInstance: two inserts, listing through
 * queryAll and fromCursor, lookup by coordinate id, a count, and deletion by coordinate id and by
 * row id. The table must be empty at the end.
 */
package com.lannotro.sento_onsen_map;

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
public class FavoriteDatabaseHelperTest {

    @Test
    public void favouritesAreAddedListedNewestFirstFoundAndRemoved() throws Exception {
        FavoriteDatabaseHelper db = FavoriteDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        // insert returns the row id, which is later matched against rowId and used for deletion.
        long older = db.insert("1001", "Daikoku-yu", "a.jpg");
        // The pause makes the second row strictly newer, and queryAll is expected to list it
        // first.
        Thread.sleep(5);
        // A null picture file name is accepted.
        db.insert("2002", "Tsuru-no-yu", null);

        Cursor cursor = db.queryAll();
        assertTrue(cursor.moveToFirst());
        assertEquals("2002", FavoriteDatabaseHelper.fromCursor(cursor).coordinateId);
        assertTrue(cursor.moveToNext());
        FavoriteGeoObject first = FavoriteDatabaseHelper.fromCursor(cursor);
        cursor.close();
        assertEquals(older, first.rowId);
        assertEquals("Daikoku-yu", first.name);
        assertEquals("a.jpg", first.topPictureFileName);

        List found = db.queryByCoordinateId("1001");
        assertEquals(1, found.size());
        assertTrue(db.existsByCoordinateId("2002"));
        assertEquals(2, db.count());

        assertTrue(db.deleteByCoordinateId("2002"));
        assertFalse(db.existsByCoordinateId("2002"));
        assertTrue(db.deleteById(older));
        // Deleting a row that is already gone returns false rather than throwing.
        assertFalse(db.deleteById(older));
        assertEquals(0, db.count());
    }
}
