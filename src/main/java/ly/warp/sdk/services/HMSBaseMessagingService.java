/*
 * Receives HMS push messages and turns them into Android notifications. onMessageReceived keeps
 * only data messages that carry a "loyalty-action" key. A plain campaign (action 0, no payload
 * actions) goes to showCampaign, which opens the session screen built by WarpViewActivity.
 * Anything else is flattened into a Bundle of strings and passed through handlePushBundle to
 * showNotification, which opens the app's launch intent. Both builders share the same style,
 * sound, colour and channel setup, and both fetch images through loadBitmap, which blocks until a
 * BitmapDownloader thread finishes.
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

import androidx.core.app.NotificationCompat;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;

import app.offers.NotificationPayload;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.List;

import ly.warp.sdk.activities.WarpViewActivity;

import app.config.SdkConfig;
import app.config.WarpUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class HMSBaseMessagingService extends HmsMessageService {

    public HMSBaseMessagingService() {
    }

    public HMSBaseMessagingService(String name) {
    }

    /**
     * Both shorter overloads pass null for the actions and the custom view, and the full overload
     * treats null as none.
     */
    public static void showCampaign(Context context, NotificationPayload payload){
        showCampaign(context, payload, null);
    }

    public static void showCampaign(Context context, NotificationPayload payload, List<NotificationCompat.Action> actions){
        showCampaign(context, payload, actions, null);
    }

    public static void showCampaign(Context context, NotificationPayload payload, List<NotificationCompat.Action> actions, RemoteViews view){
        WarpUtils.logDebug("Showing campaign with session UUID: " + payload.getSessionUuid());
        // nextInt(1000) gives an id from 0 to 999. The id also serves as the PendingIntent request
        // code below, so different ids keep the content intents of separate notifications apart.
        int notificationId = new SecureRandom().nextInt(1000);

        // a session's notification replaces the previous one
        if(!TextUtils.isEmpty(payload.getSessionUuid())){
            // NotificationManager identifies a notification by its tag and id together. The tag
            // used below is this same session UUID, so a second push for one session lands on the
            // same tag and id pair.
            notificationId = 0;
        }
        Intent updateIntent = WarpViewActivity.createSessionIntent(context, payload.getSessionUuid(), "from_notification_status");
        // A unique action makes this intent unequal under Intent.filterEquals to any earlier one.
        // PendingIntent.getActivity therefore creates a new PendingIntent carrying this session's
        // extras instead of returning a matching existing one.
        updateIntent.setAction(Long.toString(System.currentTimeMillis()));

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "warply_channel");
        // The styles are checked in this order, with the style name compared ignoring case.
        // big_picture needs a picture URL, big_text needs body text, and inbox_style adds every
        // inbox line. Any other name, or a picture or text style without its content, keeps the
        // plain layout.
        if(payload.getNotificationStyle().equalsIgnoreCase("big_picture") && !TextUtils.isEmpty(payload.getBigPictureUrl())){

            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
            // Downloads synchronously; if the download fails, loadBitmap returns null and the
            // style shows no picture.
            bigPictureStyle.bigPicture(loadBitmap(payload.getBigPictureUrl()));
            if(!TextUtils.isEmpty(payload.getSubtitle())){
                bigPictureStyle.setSummaryText(payload.getSubtitle());
            }
            builder.setStyle(bigPictureStyle);

        } else if(payload.getNotificationStyle().equalsIgnoreCase("big_text") && !TextUtils.isEmpty(payload.getBigText())){

            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(payload.getBigText());
            if(!TextUtils.isEmpty(payload.getSummaryText())){
                bigTextStyle.setSummaryText(payload.getSummaryText());
            }
            builder.setStyle(bigTextStyle);

        } else if(payload.getNotificationStyle().equalsIgnoreCase("inbox_style")){
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            for(int i = 0; i < payload.getInboxLines().size(); i++){
                inboxStyle.addLine(payload.getInboxLines().get(i));
            }
            if(!TextUtils.isEmpty(payload.getSummaryText())){
                inboxStyle.setSummaryText(payload.getSummaryText());
            }
            builder.setStyle(inboxStyle);
        }

        builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        builder.setTicker(payload.getAlert());
        builder.setChannelId("warply_channel");
        builder.setContentTitle(payload.getAlertText());
        builder.setContentText(payload.getSubtitle());
        builder.setSubText(payload.getExtra());
        int flags;
        // From Android 12 (API 31) a PendingIntent must state its mutability, so FLAG_MUTABLE is
        // added there. FLAG_ONE_SHOT lets the intent be sent only once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE;
        } else {
            flags = PendingIntent.FLAG_ONE_SHOT;
        }
        builder.setContentIntent(PendingIntent.getActivity(context, notificationId, updateIntent,  flags));
        builder.setAutoCancel(true);
        builder.setOngoing(true);
        builder.setAutoCancel(true);
        builder.setSmallIcon(SdkConfig.getPushIcon(context));
        // Blocks while the icon downloads; a null or empty icon URL, or a failed download, gives
        // no large icon.
        builder.setLargeIcon(loadBitmap(payload.getIcon()));
        if (view != null) {
            builder.setContent(view);
        }
        // Without a sound URI from the payload, the device's default notification sound is used.
        if(payload.getSoundUri(context) == null){
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        } else {
            builder.setSound(payload.getSoundUri(context));
        }
        // The SDK's configured colour is the fallback. A payload colour such as "#FF0000" is
        // parsed to the ARGB int 0xFFFF0000, while a string Color.parseColor rejects keeps the
        // fallback.
        int defaultNotificationColor = SdkConfig.getPushColor(context);
        if(!TextUtils.isEmpty(payload.getColor())) {
            try {
                defaultNotificationColor = Color.parseColor(payload.getColor());
            } catch (IllegalArgumentException e) {
                // keep the default color
            }
        }
        builder.setColor(defaultNotificationColor);

        // Actions are added in list order; a null or empty list adds none.
        if(actions != null && actions.size() > 0){
            for(NotificationCompat.Action action : actions){
                builder.addAction(action);
            }
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android 8 (API 26) a notification must belong to a channel. Creating
        // "warply_channel" again does not make a second channel, so this call can safely run for
        // every notification.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null ) {
            // On these versions the channel's settings, here default importance, govern sound and
            // vibration rather than the builder's defaults.
            notificationManager.createNotificationChannel(new NotificationChannel("warply_channel", "notification_channel", NotificationManager.IMPORTANCE_DEFAULT));
            Notification notif = builder.setChannelId("warply_channel").build();
            // Assigning the field replaces every flag the builder set, including the ongoing flag
            // from setOngoing(true). Only FLAG_AUTO_CANCEL remains, so a tap removes the
            // notification and the user can swipe it away.
            notif.flags = Notification.FLAG_AUTO_CANCEL;
            notificationManager.notify(payload.getSessionUuid(), notificationId, notif);
        } else {
            Notification notification = builder.build();
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            notificationManager.notify(payload.getSessionUuid(), notificationId, notification);
        }
    }

    /**
     * Fetches a single image over HTTP and publishes the result through its own downloadedBitmap
     * field, which loadBitmap reads once the thread has been joined.
     */
    public static class BitmapDownloader extends Thread{

        /**
         * Set once by the constructor and read by run on the downloader thread.
         */
        private String url = "";
        /**
         * Stays null unless a 200 response decodes to an image. loadBitmap reads it only after
         * join, which makes the write from this thread visible to the caller.
         */
        private Bitmap downloadedBitmap;

        public BitmapDownloader(String url){
            this.url = url;
        }

        @Override
        public void run() {
            HttpURLConnection connection = null;
            try{
                URL imageUrl = new URL(url);
                connection = (HttpURLConnection) imageUrl.openConnection();
                // Only HTTP 200 is decoded; any other status falls through to a null result.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = connection.getInputStream();
                    if(inputStream != null) {
                        // decodeStream returns null when the bytes are not an image it can decode,
                        // so even a 200 response can yield null.
                        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                        inputStream.close();
                        connection.disconnect();
                        downloadedBitmap = bitmap;
                        // Returns before the final null assignment; the finally block still runs
                        // and disconnects.
                        return;
                    }
                    connection.disconnect();
                }
            } catch (Exception e) {
                downloadedBitmap = null;
                e.printStackTrace();
            } finally {
                // Also on another status or an error; disconnecting closes the stream too.
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // Reached after a non-200 status, a null stream or a caught exception.
            downloadedBitmap = null;
        }
    }

    /**
     * Runs the request on a separate BitmapDownloader thread, so the network access does not
     * happen on the caller's thread. The caller still blocks until the download ends, because it
     * waits on join.
     */
    private static Bitmap loadBitmap(String url){
        // A null or empty URL returns null without starting a thread.
        if(url == null || TextUtils.isEmpty(url)){
            return null;
        }
        BitmapDownloader downloader = new BitmapDownloader(url);
        try {
            downloader.start();
            // Waits for the download so that downloadedBitmap holds this url's result. If
            // interrupted, it returns null unless the download is done.
            downloader.join();
        } catch (InterruptedException e) {

        }

        return downloader.downloadedBitmap;
    }

    /**
     * Copies each top-level key using getString, which turns non-string values into text. For
     * example, {"loyalty-action": 2, "x": true} becomes the strings "2" and "true", and a nested
     * object becomes its JSON text.
     */
    public static Bundle jsonToBundle(JSONObject json) throws JSONException {
        Bundle bundle = new Bundle();
        Iterator iter = json.keys();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            String value = json.getString(key);

            bundle.putString(key, value);
        }
        return bundle;
    }

    @Override
    public void onNewToken(String token, Bundle bundle) {
        super.onNewToken(token, bundle);
        WarpUtils.setDeviceToken(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Only the message's data map is read; its entries become the keys of the JSON object.
        JSONObject json = new JSONObject(remoteMessage.getDataOfMap());
        // A message without this key is dropped here and produces no notification.
        if (!json.has("loyalty-action")) {
            return;
        }

        NotificationPayload payload = new NotificationPayload(json);
        WarpUtils.logDebug("Received push with action: " + payload.getLoyaltyAction());
        // Action 0 with no payload actions is shown as a campaign with the session screen. Every
        // other action, or any payload with actions, takes the Bundle path to the app's launch
        // intent.
        if(payload.getLoyaltyAction() == 0 && !payload.hasActions()){
            showCampaign(this, payload);
        } else {
            Bundle bundle = null;
            try {
                bundle = jsonToBundle(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            handlePushBundle(this, bundle);
        }
    }

    @Override
    public void onSendError(String messageId, Exception e) {
        super.onSendError(messageId, e);
    }

    /**
     * Handle the push notification Bundle
     */
    public void handlePushBundle(Context context, Bundle extras){
        getAlert(extras);
        getAlertMessage(extras);
        getMessage(extras);

        // The payload is rebuilt from the Bundle, where every value is a string, not from the
        // original JSON.
        NotificationPayload payload = new NotificationPayload(extras);
        // Passing id 0 means showNotification picks a random id; the session UUID is the tag.
        showNotification(context, payload, context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()), null, null, payload.getSessionUuid(), 0);
    }

    /**
     * @param id notification id to use; a random one is used when it is not positive
     */
    public void showNotification(Context context, NotificationPayload payload, Intent updateIntent, List<NotificationCompat.Action> actions, RemoteViews view, String tag, int id){
        // For example, an id of 0 or -5 gives a random id from 0 to 999, while 42 keeps 42. Two
        // notifications with the same tag replace each other only when their ids match.
        int notificationId = new SecureRandom().nextInt(1000);
        if(id > 0){
            notificationId = id;
        }

        WarpUtils.logDebug("Showing notification with tag: " + tag + " and id: " + id);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "warply_channel");
        if(payload.getNotificationStyle().equalsIgnoreCase("big_picture") && !TextUtils.isEmpty(payload.getBigPictureUrl())){

            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
            bigPictureStyle.bigPicture(loadBitmap(payload.getBigPictureUrl()));
            if(!TextUtils.isEmpty(payload.getSubtitle())){
                bigPictureStyle.setSummaryText(payload.getSubtitle());
            }
            builder.setStyle(bigPictureStyle);

        } else if(payload.getNotificationStyle().equalsIgnoreCase("big_text") && !TextUtils.isEmpty(payload.getBigText())){

            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(payload.getBigText());
            if(!TextUtils.isEmpty(payload.getSummaryText())){
                bigTextStyle.setSummaryText(payload.getSummaryText());
            }
            builder.setStyle(bigTextStyle);

        } else if(payload.getNotificationStyle().equalsIgnoreCase("inbox_style")){
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            for(int i = 0; i < payload.getInboxLines().size(); i++){
                inboxStyle.addLine(payload.getInboxLines().get(i));
            }
            if(!TextUtils.isEmpty(payload.getSummaryText())){
                inboxStyle.setSummaryText(payload.getSummaryText());
            }
            builder.setStyle(inboxStyle);
        }

        builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        builder.setTicker(payload.getAlert());
        builder.setChannelId("warply_channel");
        builder.setContentTitle(payload.getAlertText());
        builder.setContentText(payload.getSubtitle());
        builder.setSubText(payload.getExtra());
        int flags;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE;
        } else {
            flags = PendingIntent.FLAG_ONE_SHOT;
        }
        builder.setContentIntent(PendingIntent.getActivity(context, notificationId, updateIntent,  flags));
        builder.setAutoCancel(true);
        builder.setOngoing(true);
        builder.setAutoCancel(true);
        builder.setSmallIcon(SdkConfig.getPushIcon(context));
        // Blocks on the download, like the big picture above.
        builder.setLargeIcon(loadBitmap(payload.getIcon()));
        if (view != null) {
            builder.setContent(view);
        }
        if(payload.getSoundUri(context) == null){
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        } else {
            builder.setSound(payload.getSoundUri(context));
        }
        int defaultNotificationColor = SdkConfig.getPushColor(context);
        if(!TextUtils.isEmpty(payload.getColor())) {
            try {
                defaultNotificationColor = Color.parseColor(payload.getColor());
            } catch (IllegalArgumentException e) {
                // keep the default color
            }
        }
        builder.setColor(defaultNotificationColor);

        if(actions != null && actions.size() > 0){
            for(NotificationCompat.Action action : actions){
                builder.addAction(action);
            }
        }

        // This changes the action on the caller's Intent object. The timestamp makes the intent
        // distinct under Intent.filterEquals, so getActivity builds a fresh PendingIntent. The
        // builder keeps only the last content intent, so this one takes the place of the one set
        // above.
        updateIntent.setAction(Long.toString(System.currentTimeMillis()));
        PendingIntent notifContentIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            notifContentIntent = PendingIntent.getActivity(context, notificationId, updateIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE);
        } else {
            notifContentIntent = PendingIntent.getActivity(context, notificationId, updateIntent, PendingIntent.FLAG_ONE_SHOT);
        }
        builder.setContentIntent(notifContentIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Same channel setup and flag replacement as in showCampaign. The caller's tag, which need
        // not be a session UUID, keys the notification together with notificationId.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null ) {
            notificationManager.createNotificationChannel( new NotificationChannel("warply_channel", "notification_channel", NotificationManager.IMPORTANCE_DEFAULT));
            Notification notification = builder.setChannelId("warply_channel").build();
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            notificationManager.notify(tag, notificationId, notification);
        } else {
            Notification notification = builder.build();
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            notificationManager.notify(tag, notificationId, notification);
        }
    }

    /**
     * getAlert and getAlertMessage both read the "alert" key; a missing key gives null.
     */
    public String getAlert(Bundle bundle) {
        return bundle.getString("alert");
    }

    public String getMessage(Bundle bundle) {
        return bundle.getString("message");
    }

    public String getAlertMessage(Bundle bundle) {
        return bundle.getString("alert");
    }

}
