/*
 * Parses push notification fields from either a JSON object or an Android Bundle into one
 * read-only model that notification-building code can query. Both constructors read the same keys.
 * The JSON path uses opt lookups that default missing values, while the Bundle path parses string
 * values and swallows failures for the numeric and array fields. Actions are reduced to titles
 * only, and isValid and hasActions report whether the payload is usable and whether it carries
 * actions.
 */
package app.offers;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.List;

import app.config.JsonUtils;
import app.config.WarpUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationPayload {
    private int loyaltyAction;
    private String alert;
    private String alertText;
    private String subtitle;
    private String sessionUuid;
    private String sound;

    private String notificationStyle;
    private String largeIcon;
    private String summaryText;
    private String bigPictureUrl;
    private String bigText;
    private String color;
    /**
     * Starts empty, so a null JSON payload or a failed Bundle parse keeps this empty list instead
     * of null.
     */
    private List<String> inboxLines = new ArrayList<>();
    private List<NotificationCompat.Action> actions = new ArrayList<>();

    public NotificationPayload(JSONObject payload) {
        if (payload != null) {
            // optInt gives 0 when the key is absent or not numeric. optString without a fallback
            // gives "" for absent keys, so those fields are never null on this path.
            this.loyaltyAction = payload.optInt("loyalty-action");
            this.alert = payload.optString("alert");
            // alert and alertText both come from the same "alert" key, so they always hold equal
            // values.
            this.alertText = payload.optString("alert");
            this.subtitle = payload.optString("subtitle");
            this.sessionUuid = payload.optString("session_uuid");
            this.sound = payload.optString("sound");
            this.notificationStyle = payload.optString("notification_style", "");
            this.largeIcon = payload.optString("large_icon", "");
            this.summaryText = payload.optString("summary_text", "");
            this.bigPictureUrl = payload.optString("big_picture_url", "");
            this.bigText = payload.optString("big_text", "");
            this.color = payload.optString("color", "");
            this.inboxLines = JsonUtils.parseList(payload, "inbox_lines", String.class);
            // A missing "action" array makes optJSONArray return null, which parseActions turns
            // into an empty list.
            this.actions = parseActions(payload.optJSONArray("action"));
        }
    }

    /**
     * Bundle.getString returns null for missing keys, so alert, subtitle, sessionUuid and sound
     * can be null here. A null bundle throws NullPointerException at the first read.
     */
    public NotificationPayload(Bundle data) {
        try {
            // Integer.parseInt(null) throws NumberFormatException, so a missing key also lands in
            // the catch and resets the value to 0.
            this.loyaltyAction = Integer.parseInt(data.getString("loyalty-action"));
        } catch (NumberFormatException e) {
            this.loyaltyAction = 0;
            WarpUtils.logDebug("Loyalty action is not a number. Reseting to 0", e);
        }
        this.alert = data.getString("alert");
        this.alertText = data.getString("alert");
        this.subtitle = data.getString("subtitle");
        this.sessionUuid = data.getString("session_uuid");
        this.sound = data.getString("sound");
        // The two-argument getString returns the fallback when the key has no value.
        this.notificationStyle = data.getString("notification_style", "");
        this.largeIcon = data.getString("large_icon", "");
        this.summaryText = data.getString("summary_text", "");
        this.bigPictureUrl = data.getString("big_picture_url", "");
        this.bigText = data.getString("big_text", "");
        this.color = data.getString("color", "");

        try {
            // A missing or malformed value makes the JSONArray construction throw; the catch keeps
            // the initial empty list.
            this.inboxLines = JsonUtils.parseList(new JSONArray(data.getString("inbox_lines")), String.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            this.actions = parseActions(new JSONArray(data.getString("action")));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one action per object element, using only action_name as the title, with icon 0 and a
     * null PendingIntent; non-object elements are skipped. For example, [{"action_name":"Open"},
     * 5] yields a single action titled Open.
     */
    private List<NotificationCompat.Action> parseActions(JSONArray actionsJson) {
        List<NotificationCompat.Action> actions = new ArrayList<>();
        if (actionsJson == null) return actions;
        if (actionsJson.length() == 0) return actions;

        for (int i = 0; i < actionsJson.length(); i++) {
            JSONObject actionObj = actionsJson.optJSONObject(i);
            if (actionObj != null) {
                NotificationCompat.Action action = new NotificationCompat.Action(0, actionObj.optString("action_name"), null);
                actions.add(action);
            }
        }
        return actions;
    }

    /**
     * Valid only when alert and session_uuid are non-empty. TextUtils.isEmpty treats null and ""
     * alike, so this covers values from both constructor paths.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(this.alert) &&
                !TextUtils.isEmpty(this.alertText) &&
                !TextUtils.isEmpty(this.sessionUuid);
    }

    public int getLoyaltyAction() {
        return this.loyaltyAction;
    }

    public String getAlert() {
        return this.alert;
    }

    public String getAlertText() {
        return this.alertText;
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    /**
     * Always returns null; no extra field is parsed.
     */
    public String getExtra() {
        return null;
    }

    public String getColor() {
        return this.color;
    }

    /**
     * The icon is the large_icon value, so this getter and getLargeIcon return the same string.
     */
    public String getIcon() {
        return getLargeIcon();
    }

    public String getSessionUuid() {
        return this.sessionUuid;
    }

    public Uri getSoundUri(Context context) {
        if (sound != null && context.getResources().getIdentifier(sound, "raw", context.getPackageName()) != 0) {
            return Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + sound);
        } else {
            return null;
        }
    }

    public String getNotificationStyle() {
        return this.notificationStyle;
    }

    public String getLargeIcon() {
        return this.largeIcon;
    }

    public String getSummaryText() {
        return this.summaryText;
    }

    public String getBigPictureUrl() {
        return this.bigPictureUrl;
    }

    public String getBigText() {
        return this.bigText;
    }

    public List<String> getInboxLines() {
        return this.inboxLines;
    }

    /**
     * Counts parsed actions only, so a payload whose action entries are all non-objects reports
     * false.
     */
    public boolean hasActions() {
        return this.actions != null && this.actions.size() > 0;
    }
}
