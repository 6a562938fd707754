/*
 * Builds in-app analytics events as JSON and hands them to SdkCore, either through the normal send
 * path or a deferred one. Public entry points pick the page and event ids and the urgency, and
 * private builders assemble the payload. Events are only sent while the CUSTOM_ANALYTICS feature
 * flag is enabled. Session events must also pass a lifecycle-analytics check first.
 */
package app.core;

import androidx.annotation.Nullable;

import app.config.WarpUtils;
import app.constants.ConfigKeys;
import ly.warp.sdk.SdkCore;

import org.json.JSONException;
import org.json.JSONObject;

public class Analytics {
    /**
     * Queued as non-immediate, so SdkCore decides when the event is actually delivered.
     */
    public static void track(@Nullable String pageId, String eventId, @Nullable JSONObject actionMetadata) {
        sendEvent(pageId, eventId, actionMetadata, false);
    }

    /**
     * Same payload as track, but flagged immediate for SdkCore.
     */
    public static void trackImmediate(String pageId, String eventId, JSONObject actionMetadata) {
        sendEvent(pageId, eventId, actionMetadata, true);
    }

    public static void trackSessionStart() {
        sendSessionEvent("NB_APP", "session");
    }

    /**
     * Sends the same page and event ids as trackSessionStart, whatever the value of resumed.
     */
    public static void trackSessionState(boolean resumed) {
        sendSessionEvent("NB_APP", "session");
    }

    /**
     * Uses the deferred builder with immediate set to false, so push acknowledgements go through
     * sendAnalyticsEventDeferred instead of sendAnalyticsEvent.
     */
    public static void trackPushAck(JSONObject actionMetadata) {
        sendEventDeferred("NB_APP", "NB_PushAck", actionMetadata, false);
    }

    /**
     * Assembles a payload of page_id, event_id, time_submitted and action_metadata, and leaves out
     * the optional keys when their value is null.
     */
    private static void sendEvent(@Nullable String pageId, String eventId, @Nullable JSONObject metaData, boolean immediate) {
        if (FeatureFlags.isEnabled(ConfigKeys.Feature.CUSTOM_ANALYTICS)) {
            try {
                JSONObject analyticsObject = new JSONObject();

                if (pageId != null) {
                    analyticsObject.putOpt("page_id", pageId);
                }
                analyticsObject.putOpt("event_id", eventId);
                // Whole seconds since the epoch; integer division drops the milliseconds, so
                // 12345678 ms becomes 12345.
                analyticsObject.putOpt("time_submitted", System.currentTimeMillis() / 1000);
                if (metaData != null) {
                    analyticsObject.putOpt("action_metadata", metaData);
                }

                SdkCore.sendAnalyticsEvent("inapp_analytics", analyticsObject, immediate);
            } catch (JSONException e) {
                if (ConfigKeys.DEBUG)
                    e.printStackTrace();
            }
        } else {
            WarpUtils.logDebug("analytics micro-app is not active");
        }
    }

    /**
     * Same payload as sendEvent, but handed to SdkCore's deferred send.
     */
    private static void sendEventDeferred(@Nullable String pageId, String eventId, @Nullable JSONObject metaData, boolean immediate) {
        if (FeatureFlags.isEnabled(ConfigKeys.Feature.CUSTOM_ANALYTICS)) {
            try {
                JSONObject analyticsObject = new JSONObject();

                if (pageId != null) {
                    analyticsObject.putOpt("page_id", pageId);
                }
                analyticsObject.putOpt("event_id", eventId);
                analyticsObject.putOpt("time_submitted", System.currentTimeMillis() / 1000);
                if (metaData != null) {
                    analyticsObject.putOpt("action_metadata", metaData);
                }

                SdkCore.sendAnalyticsEventDeferred("inapp_analytics", analyticsObject, immediate);
            } catch (JSONException e) {
                if (ConfigKeys.DEBUG)
                    e.printStackTrace();
            }
        } else {
            WarpUtils.logDebug("analytics micro-app is not active");
        }
    }

    private static void sendSessionEvent(String pageId, String eventId) {
        // Session events need lifecycle analytics enabled here, and then CUSTOM_ANALYTICS as well
        // inside sendEvent.
        if (!WarpUtils.isLifecycleAnalyticsEnabled(SdkCore.getContext())) {
            WarpUtils.logDebug("session analytics micro-app is not active");
            return;
        }
        sendEvent(pageId, eventId, null, true);
    }
}
