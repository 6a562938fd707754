/*
 * Checks SdkCore as a whole under Robolectric. The tests cover the app-status flips and the
 * session event driven by the host activity's lifecycle, registration that succeeds once a late
 * server answers, feature flags read from the server's application data, and the flush of stored
 * tags. Each test resets the SDK first, tests that need the server start it themselves, and
 * tearDown stops it.
 */
package ly.warp.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import app.config.SdkConfig;
import app.config.SdkPreferences;
import app.config.WarpUtils;
import app.constants.ConfigKeys.Feature;
import app.core.FeatureFlags;
import app.core.UserTagSync;
import database.RequestDatabase;
import example.HostActivity;
import stubserver.StubServer;
import support.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class SdkCoreTest {

    @Before
    public void setUp() {
        TestSupport.resetSdk();
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    @Test
    public void theHostsActivityStartAndStopFlipTheAppStatusAndQueueTheSessionEvent() {
        ActivityController<HostActivity> host = Robolectric.buildActivity(HostActivity.class).setup();

        // The SDK's base URL points at a local port, which is where the test server listens once
        // one is started.
        assertTrue(SdkConfig.getBaseUrl(SdkCore.getContext()).startsWith("http://localhost:"));
        SdkPreferences prefs = new SdkPreferences(SdkCore.getContext());
        assertEquals("foreground", prefs.getAppStatus());
        // No server runs, so the session event stays queued, once: the resume that follows the start
        // sends none.
        assertEquals(1, RequestDatabase.getInstance(SdkCore.getContext()).countRequests());
        try (Cursor cursor = RequestDatabase.getInstance(SdkCore.getContext()).getRequests()) {
            assertTrue(cursor.moveToFirst());
            assertEquals("inapp_analytics", cursor.getString(1));
            assertTrue(cursor.getString(2).contains("\"event_id\":\"session\""));
        }

        // Pausing and stopping the host activity sets the stored status to background.
        host.pause().stop();
        assertEquals("background", prefs.getAppStatus());
    }

    @Test
    public void aFirstStartWithoutTheServerRegistersOnceTheServerAnswers() throws Exception {
        // As the host app starts the SDK; the status call fails at once
        SdkCore.getInstance(TestSupport.context()).init();
        // Waits one second of wall-clock time, so the failed status call is over before the server
        // comes up.
        long failed = System.currentTimeMillis() + 1000;
        TestSupport.await(() -> System.currentTimeMillis() > failed);

        TestSupport.startServer();
        // A new host activity start gives the SDK another chance to register, and the web id shows
        // that it did.
        Robolectric.buildActivity(HostActivity.class).setup();
        TestSupport.await(() -> WarpUtils.hasWebId(TestSupport.context()));
    }

    @Test
    public void masterSwitchOffTurnsEveryFeatureOffAndNoApplicationDataLeavesThemOn() throws Exception {
        StubServer server = TestSupport.startServer();
        SdkCore.getInstance(TestSupport.context());

        // WARPLY_ENABLED set to false wins over OFFERS set to true, so every feature reads as off.
        server.setApplicationData(new JSONObject().put("WARPLY_ENABLED", false).put("OFFERS", true));
        fetchConfig();
        for (Feature feature : Feature.values()) {
            assertFalse(feature.name(), FeatureFlags.isEnabled(feature));
        }

        // With no application data at all, every feature falls back to on.
        server.setApplicationData(null);
        fetchConfig();
        for (Feature feature : Feature.values()) {
            assertTrue(feature.name(), FeatureFlags.isEnabled(feature));
        }
    }

    /**
     * Runs one config fetch and blocks until its completion callback has set the flag.
     */
    private static void fetchConfig() {
        AtomicBoolean done = new AtomicBoolean();
        FeatureFlags.fetchConfig(() -> done.set(true));
        TestSupport.await(done::get);
    }

    @Test
    public void storedTagsAreSentAtOnceAndAFailedFlushKeepsTheRows() throws Exception {
        StubServer server = TestSupport.startServer();
        TestSupport.register();
        RequestDatabase db = RequestDatabase.getInstance(SdkCore.getContext());
        ContentValues tag = new ContentValues();
        tag.put("tag", "runner");
        db.insertRow("tags", tag);

        // The stored tag is sent at once, and the wait ends when the flush flag drops back to
        // false.
        UserTagSync.syncUserTags();
        TestSupport.await(() -> !flushing());
        assertEquals(List.of("runner"), server.tags());
        assertEquals(0, db.countRequests());

        // A key the server does not accept makes the next flush fail, so the row stays queued and
        // the server's tags stay as they were.
        WarpUtils.setApiKey(SdkCore.getContext(), "not-the-issued-key");
        tag.put("tag", "walker");
        db.insertRow("tags", tag);
        UserTagSync.syncUserTags();
        TestSupport.await(() -> !flushing());
        assertEquals(1, db.countRequests());
        assertEquals(List.of("runner"), server.tags());
    }

    /**
     * Reads the private flushingRequests field of SdkCore by reflection; get(null) works because
     * the field is static, and a missing field fails the test.
     */
    private static boolean flushing() {
        try {
            Field field = SdkCore.class.getDeclaredField("flushingRequests");
            field.setAccessible(true);
            return (boolean) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
