/*
 * Exercises the request queue and the tag and auth-token tables of RequestDatabase against the
 * SQLite store that Robolectric provides. Each test resets the SDK first and then takes the
 * singleton for the test context, so row ids start again at one.
 */
package database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import support.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class RequestDatabaseTest {
    private RequestDatabase db;

    @Before
    public void setUp() {
        TestSupport.resetSdk();
        db = RequestDatabase.getInstance(TestSupport.context());
    }

    @Test
    public void queuedRequestsAreReadOldestFirstCountedAndDeletedById() throws InterruptedException {
        assertEquals(1, db.addRequest("inapp_analytics", "{\"event_id\":\"first\"}", false));
        // Spaces the two inserts apart in time, so the oldest-first order read back does not
        // depend on two equal times.
        Thread.sleep(5);
        assertEquals(2, db.addRequest("tags", "{\"action\":\"rewrite_tags\"}", true));

        List<Long> ids = new ArrayList<>();
        List<String> microapps = new ArrayList<>();
        // Column 0 of the cursor holds the row id and column 1 the microapp, and
        // try-with-resources closes the cursor before the deletes.
        try (Cursor cursor = db.getRequests()) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
                microapps.add(cursor.getString(1));
            }
        }
        assertEquals(List.of("inapp_analytics", "tags"), microapps);
        assertTrue(db.hasForcePostRequests());

        // ids.get(1) is the tags row, the only one queued with the force-post flag set to true, so
        // removing it leaves one row and no force-post request.
        db.deleteRequests(ids.get(1));
        assertEquals(1, db.countRequests());
        assertFalse(db.hasForcePostRequests());

        db.deleteRequests();
        assertEquals(0, db.countRequests());
    }

    @Test
    public void tagsAndTokensAreKeptInTheirTables() {
        android.content.ContentValues tag = new android.content.ContentValues();
        tag.put("tag", "coffee");
        db.insertRow("tags", tag);
        // The same tag inserted twice still comes back only once from getTags.
        db.insertRow("tags", tag);
        assertEquals(List.of("coffee"), List.of(db.getTags()));

        // Before anything is saved, the access token reads as an empty string.
        assertEquals("", db.getAuthValue("access_token"));
        db.saveAuthTokens("a1", "r1");
        // An empty refresh token leaves the stored one in place, while the access token is
        // replaced.
        db.saveAuthTokens("a2", "");
        assertEquals("a2", db.getAuthValue("access_token"));
        assertEquals("r1", db.getAuthValue("refresh_token"));
    }
}
