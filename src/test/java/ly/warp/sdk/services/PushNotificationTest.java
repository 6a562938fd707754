/*
 * Drives the SDK's Firebase and HMS messaging services and its in-app notification service under
 * Robolectric, and checks what each one posts to the shadow NotificationManager. Each test resets
 * the SDK, starts a stub server whose images path serves large icons and big pictures, and grants
 * the notification permission. Pushes are built from flat key/value pairs through data and fcm.
 * Posted notifications are found by tag through posted or tagged, and target unwraps the content
 * PendingIntent to show which activity a tap opens and with what extras. The tests expect a push
 * without loyalty-action to be ignored. A zero loyalty-action with a session_uuid opens
 * WarpViewActivity, while a non-zero loyalty-action or an action list opens the host launcher.
 */
package ly.warp.sdk.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import app.config.WarpUtils;
import example.HostActivity;
import ly.warp.sdk.R;
import ly.warp.sdk.activities.WarpViewActivity;
import support.TestSupport;

/** Pushes as Firebase, HMS and an in-app start hand them to the SDK's services. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
    /**
     * Server base URL plus "/images/", set per test so that a push can point its icon or picture
     * at a file the stub server serves.
     */
    private String images;
    private final Context context = TestSupport.context();
    /**
     * Shadow of the system NotificationManager, set in setUp; the assertions and tagged read what
     * each service posted from it.
     */
    private ShadowNotificationManager posted;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSdk();
        images = TestSupport.startServer().getBaseUrl() + "/images/";
        // Granted up front because every test expects a notification to be posted, and newer
        // Android levels need this runtime permission to post.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        posted = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    /**
     * Turns alternating key and value arguments into a map, so ("alert","Gift","subtitle","For
     * you") gives {alert=Gift, subtitle=For you}. The count must be even: an odd count throws
     * ArrayIndexOutOfBoundsException at pairs[i + 1], and a repeated key keeps its last value.
     */
    private static Map<String, String> data(String... pairs) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put(pairs[i], pairs[i + 1]);
        return map;
    }

    /**
     * Puts every pair into the bundle as a string, so the service sees a data-only message with no
     * notification payload.
     */
    private static RemoteMessage fcm(String... pairs) {
        Bundle bundle = new Bundle();
        data(pairs).forEach(bundle::putString);
        return new RemoteMessage(bundle);
    }

    /**
     * The shadow of the content PendingIntent keeps the Intent it wraps, which is what tapping the
     * notification would start.
     */
    private static Intent target(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    /**
     * Matches with Objects.equals, so passing null finds a notification posted without a tag. It
     * throws AssertionError instead of returning null, which fails the test at the lookup itself.
     */
    private Notification tagged(String tag) {
        for (StatusBarNotification s : posted.getActiveNotifications()) {
            if (Objects.equals(tag, s.getTag())) return s.getNotification();
        }
        throw new AssertionError("nothing posted with tag " + tag);
    }

    /**
     * String.valueOf turns a missing extra into the text "null", so an absent field fails the
     * equality check with a readable message instead of a NullPointerException.
     */
    private static String text(Notification n, String key) {
        return String.valueOf(n.extras.getCharSequence(key));
    }

    @Test
    public void fcmSessionPushShowsStyledNotificationOpeningTheSession() {
        FCMBaseMessagingService service = Robolectric.buildService(FCMBaseMessagingService.class).create().get();
        // The token handed to the service is expected back as the stored device token.
        service.onNewToken("fcm-token");
        assertEquals("fcm-token", WarpUtils.getDeviceToken(context));

        // Without a loyalty-action key the push is not the SDK's, so nothing may be posted.
        service.onMessageReceived(fcm("alert", "Not ours"));
        assertEquals(0, posted.size());

        // loyalty-action "0" together with session_uuid selects the session path, and
        // notification_style big_text asks for BigTextStyle, filled from big_text and
        // summary_text.
        service.onMessageReceived(fcm("loyalty-action", "0", "alert", "Gift", "subtitle", "For you",
                "session_uuid", "s1", "notification_style", "big_text", "big_text", "All about it",
                "summary_text", "Summary", "color", "#FF0000", "large_icon", images + "campaign_gift.png"));
        // A session push is posted with its session UUID as tag and 0 as id.
        Notification n = posted.getNotification("s1", 0);
        assertEquals("Gift", text(n, Notification.EXTRA_TITLE));
        assertEquals("For you", text(n, Notification.EXTRA_TEXT));
        assertEquals(Notification.BigTextStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals("All about it", text(n, Notification.EXTRA_BIG_TEXT));
        assertEquals("Summary", text(n, Notification.EXTRA_SUMMARY_TEXT));
        // "#FF0000" carries no alpha, so it parses to opaque red, 0xFFFF0000.
        assertEquals(0xFFFF0000, n.color);
        assertEquals(R.drawable.ic_launcher, n.getSmallIcon().getResId());
        assertNotNull(n.getLargeIcon());
        assertEquals("warply_channel", n.getChannelId());
        // Exact equality, so no other flag, such as ongoing, may be set besides auto-cancel.
        assertEquals(Notification.FLAG_AUTO_CANCEL, n.flags);
        Intent open = target(n);
        assertEquals(WarpViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("s1", open.getStringExtra("sessionUUID"));
        assertEquals("from_notification_status", open.getStringExtra("source"));
    }

    @Test
    public void fcmPushWithActionOrNonZeroLoyaltyActionOpensTheHostLauncher() {
        FCMBaseMessagingService service = Robolectric.buildService(FCMBaseMessagingService.class).create().get();
        // loyalty-action "3" with no session_uuid; inbox_lines arrives as a JSON array in a
        // string, and the colour cannot be parsed.
        service.onMessageReceived(fcm("loyalty-action", "3", "alert", "Points", "subtitle", "Earned",
                "notification_style", "inbox_style", "inbox_lines", "[\"one\",\"two\"]", "color", "not-a-colour"));
        // No session_uuid, so the notification carries a null tag.
        Notification n = tagged(null);
        assertEquals(Notification.InboxStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
        assertArrayEquals(new CharSequence[]{"one", "two"}, n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
        // An unparseable colour falls back to the cos_cyan4 resource.
        assertEquals(ContextCompat.getColor(context, R.color.cos_cyan4), n.color);
        assertEquals(HostActivity.class.getName(), target(n).getComponent().getClassName());

        // Even with loyalty-action "0" and a session, a non-empty action array sends the tap to
        // the host launcher.
        service.onMessageReceived(fcm("loyalty-action", "0", "alert", "Act", "session_uuid", "s2",
                "action", "[{\"action_name\":\"Open\"}]"));
        // The second push has its own tag, s2, so it sits beside the first one and does not
        // replace it.
        assertEquals(2, posted.size());
        Notification withAction = tagged("s2");
        assertEquals("Act", text(withAction, Notification.EXTRA_TITLE));
        assertEquals(HostActivity.class.getName(), target(withAction).getComponent().getClassName());
    }

    @Test
    public void hmsPushShowsTheSameNotificationsFromItsDataMap() {
        HMSBaseMessagingService service = Robolectric.buildService(HMSBaseMessagingService.class).create().get();
        // HMS passes an extra Bundle with the token; the token is expected to be stored just as
        // for Firebase.
        service.onNewToken("hms-token", new Bundle());
        assertEquals("hms-token", WarpUtils.getDeviceToken(context));

        service.onMessageReceived(new com.huawei.hms.push.RemoteMessage(data("alert", "Not ours")));
        assertEquals(0, posted.size());

        // big_picture style has the service download big_picture_url from the stub server before
        // posting.
        service.onMessageReceived(new com.huawei.hms.push.RemoteMessage(data("loyalty-action", "0", "alert", "Sale",
                "subtitle", "Today", "session_uuid", "h1", "notification_style", "big_picture",
                "big_picture_url", images + "campaign_more.png")));
        Notification n = posted.getNotification("h1", 0);
        assertEquals("Sale", text(n, Notification.EXTRA_TITLE));
        assertEquals(Notification.BigPictureStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
        // The served campaign image decodes to a 64 px wide bitmap, which shows the picture was
        // fetched and attached.
        assertEquals(64, ((Bitmap) n.extras.getParcelable(Notification.EXTRA_PICTURE)).getWidth());
        // In the big-picture layout the subtitle is expected as the summary text.
        assertEquals("Today", text(n, Notification.EXTRA_SUMMARY_TEXT));
        // No color key at all gives the same cos_cyan4 default as an unparseable one.
        assertEquals(ContextCompat.getColor(context, R.color.cos_cyan4), n.color);
        assertEquals("h1", target(n).getStringExtra("sessionUUID"));

        // A non-zero loyalty-action without a session opens the launcher, and the big-text style
        // still applies.
        service.onMessageReceived(new com.huawei.hms.push.RemoteMessage(data("loyalty-action", "2", "alert", "Go",
                "notification_style", "big_text", "big_text", "Long")));
        Notification launch = tagged(null);
        assertEquals("Long", text(launch, Notification.EXTRA_BIG_TEXT));
        assertEquals(HostActivity.class.getName(), target(launch).getComponent().getClassName());
    }

    @Test
    public void inAppStartPostsNotificationThatOpensTheLauncherWithItsExtras() {
        // The in-app service takes uid, title, subtitle and heads_up from its start intent; uid 7
        // becomes the notification id.
        Intent start = new Intent(context, WarpInAppNotificationService.class).putExtra("uid", 7)
                .putExtra("title", "Hello").putExtra("subtitle", "World").putExtra("heads_up", true);
        Robolectric.buildService(WarpInAppNotificationService.class, start).create().startCommand(0, 1);
        // Posting happens after startCommand returns, so the test waits for tag "notification"
        // with id 7 before reading it.
        TestSupport.await(() -> posted.getNotification("notification", 7) != null);
        Notification n = posted.getNotification("notification", 7);
        assertEquals("Hello", text(n, Notification.EXTRA_TITLE));
        assertEquals("World", text(n, Notification.EXTRA_TEXT));
        // heads_up true is expected to raise the priority to PRIORITY_HIGH.
        assertEquals(Notification.PRIORITY_HIGH, n.priority);
        assertEquals("warply_channel", n.getChannelId());
        // The channel must also exist on the manager; naming it on the notification alone is not
        // enough.
        assertNotNull(context.getSystemService(NotificationManager.class).getNotificationChannel("warply_channel"));
        assertEquals(R.drawable.ic_launcher, n.getSmallIcon().getResId());
        Intent open = target(n);
        assertEquals(HostActivity.class.getName(), open.getComponent().getClassName());
        // The launcher intent carries the start extras, uid included, through to the host
        // activity.
        assertEquals(7, open.getIntExtra("uid", 0));
        assertEquals("Hello", open.getStringExtra("title"));
        assertEquals("World", open.getStringExtra("subtitle"));
        // No style was requested, so no template extra is set.
        assertNull(n.extras.getString(Notification.EXTRA_TEMPLATE));
    }
}
