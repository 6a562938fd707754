/*
 * Builds and posts a system notification from a push payload. The IntentService base only supplies
 * a worker name, and the shorter showNotification overloads pass null for actions and custom
 * views. Tapping the notification opens WarpViewActivity for the payload's session UUID. The style
 * comes from the payload's style name. The big picture and large icon are fetched over HTTP by
 * downloadBitmap on the calling thread, so showNotification belongs off the main thread.
 */
package app.notification;

import android.app.IntentService;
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
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import app.config.SdkConfig;
import app.config.WarpUtils;
import app.offers.NotificationPayload;

import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.List;

import ly.warp.sdk.activities.WarpViewActivity;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public abstract class CampaignNotificationService extends IntentService {
    public CampaignNotificationService() {
        super("WarpBaseIntentService");
    }

    public static void showNotification(Context context, NotificationPayload payload) {
        showNotification(context, payload, null);
    }

    public static void showNotification(Context context, NotificationPayload payload, List<NotificationCompat.Action> actions) {
        showNotification(context, payload, actions, null);
    }

    public static void showNotification(Context context, NotificationPayload payload, List<NotificationCompat.Action> actions, RemoteViews remoteViews) {
        WarpUtils.logDebug("Showing campaign with session UUID: " + payload.getSessionUuid());
        Intent notificationIntent = WarpViewActivity.createSessionIntent(context, payload.getSessionUuid(), "from_notification_status");
        // A fresh action string on every call keeps the system from treating two tap intents as
        // equal, which would make it reuse the older PendingIntent and its extras.
        notificationIntent.setAction(Long.toString(System.currentTimeMillis()));

        // add a random request code if no session_uuid
        int requestCode = 0;
        // With a session UUID, the request code and notification id stay 0 and the UUID serves as
        // the tag. Without one, a random id from 0 to 999 is used for both.
        if (TextUtils.isEmpty(payload.getSessionUuid())) {
            SecureRandom secureRandom = new SecureRandom();
            requestCode = secureRandom.nextInt(1000);
        }

        NotificationCompat.Builder builder;
        builder = new NotificationCompat.Builder(context, "warply_channel");

        // Styles are tried in order big_picture, big_text, inbox_style, matched
        // case-insensitively. A style whose required field is empty, or any other name, gets the
        // default layout.
        if (payload.getNotificationStyle().equalsIgnoreCase("big_picture") && !TextUtils.isEmpty(payload.getBigPictureUrl())) {
            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
            bigPictureStyle.bigPicture(downloadBitmap(payload.getBigPictureUrl()));
            if (!TextUtils.isEmpty(payload.getSubtitle())) {
                bigPictureStyle.setSummaryText(payload.getSubtitle());
            }
            builder.setStyle(bigPictureStyle);
        } else if (payload.getNotificationStyle().equalsIgnoreCase("big_text") && !TextUtils.isEmpty(payload.getBigText())) {
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(payload.getBigText());
            if (!TextUtils.isEmpty(payload.getSummaryText())) {
                bigTextStyle.setSummaryText(payload.getSummaryText());
            }
            builder.setStyle(bigTextStyle);
        } else if (payload.getNotificationStyle().equalsIgnoreCase("inbox_style")) {
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            for (int i = 0; i < payload.getInboxLines().size(); i++) {
                inboxStyle.addLine(payload.getInboxLines().get(i));
            }
            if (!TextUtils.isEmpty(payload.getSummaryText())) {
                inboxStyle.setSummaryText(payload.getSummaryText());
            }
            builder.setStyle(inboxStyle);
        }

        builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        builder.setTicker(payload.getAlert());
        builder.setContentTitle(payload.getAlertText());
        builder.setContentText(payload.getSubtitle());
        builder.setSubText(payload.getExtra());
        // From Android 12 (API S), a PendingIntent needs an explicit mutability flag.
        // FLAG_ONE_SHOT lets the intent be sent only once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setContentIntent(PendingIntent.getActivity(context, requestCode, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE));
        } else
            builder.setContentIntent(PendingIntent.getActivity(context, requestCode, notificationIntent, PendingIntent.FLAG_ONE_SHOT));
        builder.setAutoCancel(true);
        builder.setOngoing(true);
        builder.setAutoCancel(true);
        builder.setSmallIcon(SdkConfig.getPushIcon(context));

        // This blocks on the network. A null URL or a failed download gives a null bitmap, and
        // then no large icon is shown.
        Bitmap bm = downloadBitmap(payload.getIcon());
        builder.setLargeIcon(bm);

        if (remoteViews != null) {
            builder.setContent(remoteViews);
        }

        // Uses the default notification sound when the payload gives no sound URI.
        if (payload.getSoundUri(context) == null)
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        else
            builder.setSound(payload.getSoundUri(context));

        // Uses the app's configured color unless the payload color parses, for example "#FF0000"
        // or "red". A value that doesn't parse, such as "xyz", is ignored without notice.
        int color = SdkConfig.getPushColor(context);
        if (!TextUtils.isEmpty(payload.getColor())) {
            try {
                color = Color.parseColor(payload.getColor());
            } catch (IllegalArgumentException ignored) {
            }
        }
        builder.setColor(color);

        if (actions != null && actions.size() > 0) {
            for (NotificationCompat.Action action : actions)
                builder.addAction(action);
        }

        NotificationManager nm = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        // From Android 8 (API O), every notification needs a channel. The channel is created with
        // the same id the builder uses, and creating an id that already exists leaves the user's
        // settings for it unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null) {
            String name = "notification_channel";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel("warply_channel", name, importance);
            nm.createNotificationChannel(mChannel);

            Notification notification = builder.build();
            // Assigning flags here replaces all flags the builder set, leaving FLAG_AUTO_CANCEL
            // alone.
            notification.flags = Notification.FLAG_AUTO_CANCEL;

            // The tag and id together identify the notification, so a later payload with the same
            // session UUID and id 0 replaces this one.
            nm.notify(payload.getSessionUuid(), requestCode, notification);
        } else {
            Notification notification = builder.build();
            notification.flags = Notification.FLAG_AUTO_CANCEL;

            nm.notify(payload.getSessionUuid(), requestCode, notification);
        }
    }

    /**
     * Returns a decoded bitmap only for an HTTP 200 response that has a body. Any other status, a
     * missing entity or stream, a decode failure or an IOException gives null. The finally block
     * shuts down the connection manager whether a bitmap or null is returned.
     */
    private static Bitmap downloadBitmap(String url) {
        if (url != null && !TextUtils.isEmpty(url)) {
            DefaultHttpClient client = new DefaultHttpClient();
            HttpGet getRequest = new HttpGet(url);
            try {
                HttpResponse response = client.execute(getRequest);
                final int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode != HttpStatus.SC_OK) {
                    return null;
                }
                final HttpEntity entity = response.getEntity();
                if (entity == null)
                    return null;
                InputStream inputStream = entity.getContent();
                if (inputStream == null) {
                    entity.consumeContent();
                    return null;
                }
                final Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
                entity.consumeContent();
                WarpUtils.logDebug("Notification Large Icon Loading: success" + url);
                return bitmap;
            } catch (IOException e) {
                WarpUtils.logDebug("Notification Large Icon Loading: ", e);
            } finally {
                client.getConnectionManager().shutdown();
            }
        }
        return null;
    }
}
