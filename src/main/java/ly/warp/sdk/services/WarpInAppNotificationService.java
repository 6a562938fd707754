/*
 * Turns an intent carrying a uid, title, subtitle and heads-up flag into a system notification
 * that reopens the app's launch activity with the same three values. onHandleIntent builds the
 * notification and wraps the launch intent in a PendingIntent keyed by the uid. It also makes sure
 * the channel exists on Android O and later, then posts the notification under a fixed tag with
 * the uid as id, so a later intent with the same uid replaces the earlier notification.
 */
package ly.warp.sdk.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import app.notification.CampaignNotificationService;

import app.config.SdkConfig;

public class WarpInAppNotificationService extends CampaignNotificationService {

    @Override
    public void onHandleIntent(Intent intent) {

        // A missing uid reads as 0, so all such intents share one notification slot and one
        // PendingIntent.
        int code = intent.getIntExtra("uid", 0);
        String title = intent.getStringExtra("title");
        String subtitle = intent.getStringExtra("subtitle");
        boolean headsUp = intent.getBooleanExtra("heads_up", false);

        NotificationCompat.Builder localNotification = new NotificationCompat.Builder(this, "warply_channel");

        PackageManager pm = getPackageManager();
        String packageName = getPackageName();

        localNotification.setContentTitle(title);
        localNotification.setContentText(subtitle);
        localNotification.setSmallIcon(SdkConfig.getPushIcon(this));

        localNotification.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        localNotification.setAutoCancel(true);
        // DEFAULT_ALL turns on the default sound, vibration and lights together.
        localNotification.setDefaults(NotificationCompat.DEFAULT_ALL);

        // heads-up
        if (headsUp) {
            // On Android O and later the channel's importance decides heads-up display, so these
            // priorities take effect on earlier versions.
            localNotification.setPriority(NotificationCompat.PRIORITY_HIGH);
        } else {
            localNotification.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        }

        Intent launchIntent = pm.getLaunchIntentForPackage(packageName)
                .putExtra("uid", code)
                .putExtra("title", title)
                .putExtra("subtitle", subtitle);

        PendingIntent pending;

        // From Android S a PendingIntent must state its mutability, so this branch adds
        // FLAG_MUTABLE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The uid as request code keeps PendingIntents for different uids apart, and
            // FLAG_UPDATE_CURRENT swaps in the new extras when the same uid comes again.
            pending = PendingIntent.getActivity(this, code, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        } else {
            pending = PendingIntent.getActivity(this, code, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        localNotification.setContentIntent(pending);

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // From Android O on, a notification shows only on a channel that exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel("warply_channel", "notification_channel", NotificationManager.IMPORTANCE_DEFAULT));
        }
        Notification notification = localNotification.build();
        // Adds auto-cancel to the flags the builder set, such as the default lights.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        manager.notify("notification", code, notification);
    }
}
