/*
 * Receives Firebase Cloud Messaging tokens and data messages, and turns messages carrying a
 * loyalty-action key into status-bar notifications on the warply_channel channel.
 * onMessageReceived wraps the message extras in a NotificationPayload. A nonzero loyalty action or
 * payload actions route it through showBundleNotification, which opens the app's launch activity.
 * Otherwise it goes through the static showNotification chain, which opens WarpViewActivity for
 * the session. Both builders apply the payload's style, texts, sound, colour and downloaded images
 * the same way and post with the session UUID as the notify tag. downloadBitmap fetches images on
 * the calling thread, so building a notification waits for those downloads.
 */
package ly.warp.sdk.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.offers.NotificationPayload;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.List;

import ly.warp.sdk.activities.WarpViewActivity;

import app.config.WarpUtils;
import app.config.SdkConfig;

public class FCMBaseMessagingService extends FirebaseMessagingService {
    public FCMBaseMessagingService() {
    }

    /**
     * The name argument is ignored; both constructors leave all setup to the superclass.
     */
    public FCMBaseMessagingService(String name) {
    }

    /**
     * Entry point for a plain notification: no action buttons and no custom view.
     */
    public static void showNotification(Context context, NotificationPayload payload) {
        showNotificationWithActions(context, payload, null);
    }

    /**
     * Adds action buttons but no custom RemoteViews.
     */
    public static void showNotificationWithActions(Context context, NotificationPayload payload, List<NotificationCompat.Action> actions) {
        showNotificationWithViews(context, payload, actions, null);
    }

    public static void showNotificationWithViews(Context context, NotificationPayload payload, List<NotificationCompat.Action> actions, RemoteViews views) {
        WarpUtils.logDebug("Showing campaign with session UUID: " + payload.getSessionUuid());
        SecureRandom random = new SecureRandom();
        // Random id in 0..999 for pushes without a session. A non-empty session UUID forces id 0,
        // so a later push for the same session UUID has the same tag and id and replaces the
        // earlier one.
        int notificationId = random.nextInt(1000);

        if (!TextUtils.isEmpty(payload.getSessionUuid())) {
            notificationId = 0;
        }

        // Tapping opens WarpViewActivity for this session, passing the label
        // from_notification_status.
        Intent intent = WarpViewActivity.createSessionIntent(context, payload.getSessionUuid(), "from_notification_status");

        // A unique action per call makes each intent differ under Intent.filterEquals.
        // PendingIntent.getActivity then builds a new PendingIntent instead of matching an
        // existing one with the same request code.
        intent.setAction(Long.toString(System.currentTimeMillis()));

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "warply_channel");

        // At most one style is applied. big_picture and big_text also need their content
        // non-empty; otherwise the next check is tried, and if none matches no style is set.
        if (payload.getNotificationStyle().equalsIgnoreCase("big_picture") && !TextUtils.isEmpty(payload.getBigPictureUrl())) {
            NotificationCompat.BigPictureStyle s = new NotificationCompat.BigPictureStyle();
            // The download blocks here; a failed fetch passes a null picture.
            s.bigPicture(downloadBitmap(payload.getBigPictureUrl()));
            if (!TextUtils.isEmpty(payload.getSubtitle())) s.setSummaryText(payload.getSubtitle());
            builder.setStyle(s);
        } else if (payload.getNotificationStyle().equalsIgnoreCase("big_text") && !TextUtils.isEmpty(payload.getBigText())) {
            NotificationCompat.BigTextStyle s = new NotificationCompat.BigTextStyle();
            s.bigText(payload.getBigText());
            if (!TextUtils.isEmpty(payload.getSummaryText())) s.setSummaryText(payload.getSummaryText());
            builder.setStyle(s);
        } else if (payload.getNotificationStyle().equalsIgnoreCase("inbox_style")) {
            NotificationCompat.InboxStyle s = new NotificationCompat.InboxStyle();
            // Each inbox line becomes one row, in list order.
            for (int i = 0; i < payload.getInboxLines().size(); i++) {
                s.addLine(payload.getInboxLines().get(i));
            }
            if (!TextUtils.isEmpty(payload.getSummaryText())) s.setSummaryText(payload.getSummaryText());
            builder.setStyle(s);
        }

        // Only vibration and lights come from the defaults; the sound is chosen separately below.
        builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        builder.setTicker(payload.getAlert());
        builder.setChannelId("warply_channel");
        builder.setContentTitle(payload.getAlertText());
        builder.setContentText(payload.getSubtitle());
        builder.setSubText(payload.getExtra());

        // From Android 12 (API 31) a PendingIntent must state its mutability, so FLAG_MUTABLE is
        // added there. FLAG_ONE_SHOT lets the intent be sent only once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setContentIntent(PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE));
        } else {
            builder.setContentIntent(PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_ONE_SHOT));
        }

        builder.setAutoCancel(true);
        builder.setOngoing(true);
        builder.setAutoCancel(true);
        builder.setSmallIcon(SdkConfig.getPushIcon(context));

        // Null when the payload has no icon URL or the fetch fails, leaving no large icon.
        Bitmap largeIcon = downloadBitmap(payload.getIcon());

        builder.setLargeIcon(largeIcon);
        // A supplied custom view replaces the standard content layout.
        if (views != null) builder.setContent(views);

        // The payload's sound wins; without one the system default notification sound is used.
        if (payload.getSoundUri(context) == null)
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        else
            builder.setSound(payload.getSoundUri(context));

        // The configured colour is the fallback. A payload colour such as #FF0000 overrides it,
        // while an unparseable one such as red2 throws IllegalArgumentException and is only
        // printed.
        int defaultColor = SdkConfig.getPushColor(context);

        if (!TextUtils.isEmpty(payload.getColor())) {
            try {
                defaultColor = Color.parseColor(payload.getColor());
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        builder.setColor(defaultColor); // accent notification color

        // Buttons are added in list order.
        if (actions != null && actions.size() > 0) {
            for (NotificationCompat.Action a: actions) {
                builder.addAction(a);
            }
        }

        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android 8 (API 26) a notification needs an existing channel. Creating it with the
        // same id on every call does not add duplicates.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
            NotificationChannel channel = new NotificationChannel("warply_channel",
                    "notification_channel",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
            Notification notification = builder.setChannelId("warply_channel").build();
            // Assigning flags replaces every flag the builder set, including ongoing, and leaves
            // FLAG_AUTO_CANCEL alone, so a tap dismisses the notification.
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            // Tag plus id identify the notification; a later post with both equal replaces it.
            notificationManager.notify(payload.getSessionUuid(), notificationId, notification);
        } else {
            // Before API 26 no channel is needed; with no NotificationManager nothing is posted.
            Notification notification = builder.build();
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            if (notificationManager != null)
                notificationManager.notify(payload.getSessionUuid(), notificationId, notification);
        }
    }

    /**
     * Returns null for a null or empty URL, a non-200 status or an IOException. Otherwise it
     * returns the decoded bitmap, which BitmapFactory itself makes null when the bytes are not an
     * image.
     */
    private static Bitmap downloadBitmap(String url) {
        if (url == null || TextUtils.isEmpty(url))
            return null;

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // getResponseCode sends the request and waits for the reply.
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK)
                return null;

            InputStream inputStream = connection.getInputStream();
            if (inputStream == null) {
                connection.disconnect();
                return null;
            }

            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();

            connection.disconnect();
            return bitmap;
        } catch (IOException e) {
            return null;
        } finally {
            // Also on a non-200 status or an IOException; disconnecting closes the stream too.
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        // Each refreshed FCM token is saved through WarpUtils.setDeviceToken.
        WarpUtils.setDeviceToken(this, token);
    }

    @Override
    public void onMessageReceived(@NonNull final RemoteMessage message) {
        super.onMessageReceived(message);
        // toIntent places the message's data entries in the intent extras, so keys such as
        // loyalty-action are read from this Bundle.
        Intent intent = message.toIntent();
        final Bundle data = intent.getExtras();

        // Messages without a loyalty-action key produce no notification at all.
        if (data == null || !data.containsKey("loyalty-action")) {
            return;
        }

        final NotificationPayload payload = new NotificationPayload(data);

        WarpUtils.logDebug("Received push with action: " + payload.getLoyaltyAction());

        // A nonzero loyalty action or any payload actions take the launch-activity path;
        // everything else opens the session in WarpViewActivity.
        if (payload.getLoyaltyAction() != 0 || payload.hasActions()) {
            showBundleNotification(this, data);
            return;
        }

        showNotification(this, payload);
    }

    @Override
    public void onSendError(@NonNull String id, @NonNull Exception e) {
        super.onSendError(id, e);
    }

    public void showBundleNotification(Context context, Bundle extras) {
        String alert = getAlert(extras);
        String alertText = getAlertBody(extras);
        String clickAction = getMessage(extras);

        NotificationPayload payload = new NotificationPayload(extras);

        // Targets the host app's own launch activity rather than WarpViewActivity.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Id 0 here makes showTaggedNotification pick a random id; the session UUID is the tag.
        showTaggedNotification(context, payload, intent, null, null, payload.getSessionUuid(), 0);
    }

    /**
     * Only a positive notificationId is used as given; 0 or less gets a random id in 0..999. tag
     * is the tag for notify.
     */
    public void showTaggedNotification(@NonNull final Context context, @NonNull final NotificationPayload payload, final Intent intent, final List<NotificationCompat.Action> actions, final RemoteViews views, final String tag, final int notificationId) {

        SecureRandom random = new SecureRandom();
        // For example, 7 is kept as is, while the 0 passed by showBundleNotification becomes a
        // random id such as 412. Two pushes with the same tag then collide only if their random
        // ids match.
        int tagNotificationId = random.nextInt(1000);
        if (notificationId > 0) {
            tagNotificationId = notificationId;
        }

        WarpUtils.logDebug("Showing notification with tag: " + tag + " and id: " + notificationId);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "warply_channel");

        // Same style selection as in showNotificationWithViews.
        if (payload.getNotificationStyle().equalsIgnoreCase("big_picture") && !TextUtils.isEmpty(payload.getBigPictureUrl())) {
            NotificationCompat.BigPictureStyle s = new NotificationCompat.BigPictureStyle();
            s.bigPicture(downloadBitmap(payload.getBigPictureUrl()));
            if (!TextUtils.isEmpty(payload.getSubtitle())) s.setSummaryText(payload.getSubtitle());
            builder.setStyle(s);
        } else if (payload.getNotificationStyle().equalsIgnoreCase("big_text") && !TextUtils.isEmpty(payload.getBigText())) {
            NotificationCompat.BigTextStyle s = new NotificationCompat.BigTextStyle();
            s.bigText(payload.getBigText());
            if (!TextUtils.isEmpty(payload.getSummaryText())) s.setSummaryText(payload.getSummaryText());
            builder.setStyle(s);
        } else if (payload.getNotificationStyle().equalsIgnoreCase("inbox_style")) {
            NotificationCompat.InboxStyle s = new NotificationCompat.InboxStyle();
            for (int i = 0; i < payload.getInboxLines().size(); i++) {
                s.addLine(payload.getInboxLines().get(i));
            }
            if (!TextUtils.isEmpty(payload.getSummaryText())) s.setSummaryText(payload.getSummaryText());
            builder.setStyle(s);
        }

        builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        builder.setTicker(payload.getAlert());
        builder.setChannelId("warply_channel");
        builder.setContentTitle(payload.getAlertText());
        builder.setContentText(payload.getSubtitle());
        builder.setSubText(payload.getExtra());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setContentIntent(PendingIntent.getActivity(context, tagNotificationId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE));
        } else {
            builder.setContentIntent(PendingIntent.getActivity(context, tagNotificationId, intent, PendingIntent.FLAG_ONE_SHOT));
        }

        builder.setAutoCancel(true);
        builder.setOngoing(true);
        builder.setAutoCancel(true);
        builder.setSmallIcon(SdkConfig.getPushIcon(context));

        Bitmap largeIcon = downloadBitmap(payload.getIcon());
        builder.setLargeIcon(largeIcon);
        if (views != null) builder.setContent(views);

        if (payload.getSoundUri(context) == null)
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        else
            builder.setSound(payload.getSoundUri(context));

        int defaultColor = SdkConfig.getPushColor(context);

        if (!TextUtils.isEmpty(payload.getColor())) {
            try {
                defaultColor = Color.parseColor(payload.getColor());
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        builder.setColor(defaultColor); // accent notification color

        if (actions != null && actions.size() > 0) {
            for (NotificationCompat.Action a: actions) {
                builder.addAction(a);
            }
        }

        // The unique action is stamped on the caller's intent only here. The PendingIntent built
        // next and set as the content intent is the one that carries it.
        intent.setAction(Long.toString(System.currentTimeMillis()));

        PendingIntent resultPendingIntent;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            resultPendingIntent = PendingIntent.getActivity(context, tagNotificationId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE);
        } else {
            resultPendingIntent = PendingIntent.getActivity(context, tagNotificationId, intent, PendingIntent.FLAG_ONE_SHOT);
        }

        builder.setContentIntent(resultPendingIntent);

        // Posting works as in showNotificationWithViews, but with the caller's tag and the chosen
        // id.
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
            NotificationChannel channel = new NotificationChannel("warply_channel",
                    "notification_channel",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
            Notification notification = builder.setChannelId("warply_channel").build();
            // Assigning flags leaves FLAG_AUTO_CANCEL alone, dropping the ongoing flag set on the
            // builder.
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            notificationManager.notify(tag, tagNotificationId, notification);
        } else {
            Notification notification = builder.build();
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            if (notificationManager != null)
                notificationManager.notify(tag, tagNotificationId, notification);
        }
    }

    /**
     * Returns null when the key is absent.
     */
    public String getAlert(Bundle extras) {
        return extras.getString("alert");
    }

    public String getMessage(Bundle extras) {
        return extras.getString("message");
    }

    /**
     * Reads the same alert key as getAlert, so both return the same value.
     */
    public String getAlertBody(Bundle extras) {
        return extras.getString("alert");
    }
}
