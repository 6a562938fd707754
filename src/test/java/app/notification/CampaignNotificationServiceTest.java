/*
 * Robolectric tests that call CampaignNotificationService.showNotification with a JSON payload and
 * inspect the posted notification through the notification manager shadow. Images come from the
 * local test server, and notification permission is granted first. One test covers a full payload
 * with a session. The other covers a payload without a session whose images cannot be loaded.
 */
package app.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import app.offers.NotificationPayload;
import ly.warp.sdk.activities.WarpViewActivity;
import support.TestSupport;

/** The campaign notification the beacon service shows from a server payload. */
@RunWith(RobolectricTestRunner.class)
public class CampaignNotificationServiceTest {
    private String images;
    private final Context context = TestSupport.context();
    private ShadowNotificationManager posted;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSdk();
        // Base URL of the images the test server serves, used for both picture and icon URLs.
        images = TestSupport.startServer().getBaseUrl() + "/images/";
        // Granted up front so posting is not refused for lack of the notification permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        posted = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    @Test
    public void campaignPayloadShowsBigPictureNotificationOpeningTheSession() throws Exception {
        CampaignNotificationService.showNotification(context, new NotificationPayload(new JSONObject()
                .put("alert", "Beacon offer").put("subtitle", "Near you").put("session_uuid", "b1")
                .put("notification_style", "big_picture").put("big_picture_url", images + "beacon_promo.png")
                .put("large_icon", images + "campaign_gift.png")));
        // With a session, the notification is posted under the session uuid as tag and 0 as id.
        Notification n = posted.getNotification("b1", 0);
        assertEquals("Beacon offer", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("Near you", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT)));
        assertEquals(Notification.BigPictureStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
        // A decoded bitmap of the served image's height proves the big picture was fetched and
        // attached.
        assertEquals(64, ((Bitmap) n.extras.getParcelable(Notification.EXTRA_PICTURE)).getHeight());
        assertNotNull(n.getLargeIcon());
        // Exactly auto-cancel and no other flag.
        assertEquals(Notification.FLAG_AUTO_CANCEL, n.flags);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(WarpViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("b1", open.getStringExtra("sessionUUID"));
        // The tap intent opens WarpViewActivity with the session under "sessionUUID" and request
        // code 0.
        assertEquals(0, shadowOf(n.contentIntent).getRequestCode());
    }

    @Test
    public void payloadWithoutSessionTakesARandomCodeAndFailedImageStillPosts() throws Exception {
        CampaignNotificationService.showNotification(context, new NotificationPayload(new JSONObject()
                .put("alert", "No session").put("notification_style", "big_picture")
                .put("big_picture_url", images + "missing.png").put("large_icon", "http://localhost:1/x.png")));
        assertEquals(1, posted.size());
        Notification n = posted.getAllNotifications().get(0);
        // Without a session the request code is random, and the assertion bounds it to 0 through
        // 999.
        int code = shadowOf(n.contentIntent).getRequestCode();
        assertTrue(code >= 0 && code < 1000);
        // That random code doubles as the id, posted with an empty tag.
        assertSame(n, posted.getNotification("", code));
        assertEquals(Notification.BigPictureStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
        // A missing picture and an unreachable icon URL leave both empty, yet the big-picture
        // style is kept and the notification is still posted.
        assertNull(n.extras.getParcelable(Notification.EXTRA_PICTURE));
        assertNull(n.getLargeIcon());
    }
}
