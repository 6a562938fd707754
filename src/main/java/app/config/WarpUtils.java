/*
 * Static helpers for the SDK: logging under one tag, values kept in SdkPreferences, a SHA-256 hex
 * digest, and small drawables and animations for views. Each getter and setter builds a new
 * SdkPreferences for the call and reads or writes a single key, so values last between calls only
 * through that store. String getters return an empty string when their key is unset; the booleans
 * default to false and the steps count to 0.
 */
package app.config;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Static helpers of the SDK: logging, the stored web id, keys, tokens and flags, and the small
 * animations of the web view screen. Stored values persist through {@link SdkPreferences}.
 */
public class WarpUtils {
    private static final String TAG = "WarpSdk";

    public static void logDebug(String message) {
        // String.valueOf turns a null message into the text "null", so a null can be logged.
        Log.d(TAG, String.valueOf(message));
    }

    public static void logDebug(String message, Throwable throwable) {
        Log.d(TAG, String.valueOf(message), throwable);
    }

    public static void logWarning(String message, Throwable throwable) {
        Log.w(TAG, String.valueOf(message), throwable);
    }

    public static String getWebId(Context context) {
        return new SdkPreferences(context).getString("web_id", "");
    }

    public static void setWebId(Context context, String webId) {
        new SdkPreferences(context).setString("web_id", webId);
    }

    public static boolean hasWebId(Context context) {
        // This is true only once a non-empty web id has been stored, since an unset key reads as
        // empty.
        return !getWebId(context).isEmpty();
    }

    public static String getApiKey(Context context) {
        return new SdkPreferences(context).getString("api_key", "");
    }

    public static void setApiKey(Context context, String apiKey) {
        new SdkPreferences(context).setString("api_key", apiKey);
    }

    /**
     * SHA-256 of the text, as lowercase hex.
     */
    public static String hashSha256(String text) {
        try {
            // Each byte becomes two hex digits, and the formatter treats a negative byte as
            // unsigned. So -1 gives "ff" and 10 gives "0a", and the 32-byte digest gives 64
            // characters.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            logDebug("SHA-256 is not available", e);
            // An empty string tells the caller that no digest could be made.
            return "";
        }
    }

    public static String getDeviceToken(Context context) {
        return new SdkPreferences(context).getString("registration_gcm", "");
    }

    public static void setDeviceToken(Context context, String token) {
        new SdkPreferences(context).setString("registration_gcm", token);
    }

    /**
     * A per-install key, made once; it stands for the push token until one arrives.
     */
    public static String getDeviceKey(Context context) {
        SdkPreferences prefs = new SdkPreferences(context);
        // On the first call a random 36-character UUID is made and stored, so later calls return
        // that same value.
        String key = prefs.getString("device_key", "");
        if (key.isEmpty()) {
            key = UUID.randomUUID().toString();
            prefs.setString("device_key", key);
        }
        return key;
    }

    public static String getUserBadge(Context context) {
        return new SdkPreferences(context).getString("user_badge", "");
    }

    public static void setUserBadge(Context context, String badge) {
        new SdkPreferences(context).setString("user_badge", badge);
    }

    public static boolean isUserNonTelco(Context context) {
        return new SdkPreferences(context).getBoolean("non_telco", false);
    }

    public static void setUserNonTelco(Context context, boolean nonTelco) {
        new SdkPreferences(context).setBoolean("non_telco", nonTelco);
    }

    public static int getStepsCounter(Context context) {
        return new SdkPreferences(context).getInt("steps_counter", 0);
    }

    public static void setStepsCounter(Context context, int steps) {
        new SdkPreferences(context).setInt("steps_counter", steps);
    }

    public static void setGiftsPopup(Context context, boolean show) {
        new SdkPreferences(context).setBoolean("gifts_popup", show);
    }

    public static void setMorePopup(Context context, boolean show) {
        new SdkPreferences(context).setBoolean("more_popup", show);
    }

    public static void setWebviewParams(Context context, JSONObject params) {
        new SdkPreferences(context).setString("webview_params", params.toString());
    }

    public static String getWebviewParams(Context context) {
        // The default "{}" lets callers parse the result as an empty JSON object when no params
        // were stored.
        return new SdkPreferences(context).getString("webview_params", "{}");
    }

    public static boolean isLifecycleAnalyticsEnabled(Context context) {
        return new SdkPreferences(context).isLifeCycleAnalytics();
    }

    /**
     * The SDK logo is not shipped: a plain grey square stands in for it.
     */
    public static Bitmap decodeLogoBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.parseColor("#384047"));
        return bitmap;
    }

    public static Animation createLogoAnimation() {
        // Alpha goes from 1 to 0.3 over 800 ms and back again, without end, so one full pulse
        // takes 1.6 seconds.
        AlphaAnimation animation = new AlphaAnimation(1f, 0.3f);
        animation.setDuration(800);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(Animation.INFINITE);
        return animation;
    }

    /**
     * A horizontal progress bar drawable in the given colour.
     */
    public static Drawable createProgressDrawable(int color) {
        LayerDrawable drawable = new LayerDrawable(new Drawable[]{new ColorDrawable(Color.TRANSPARENT),
                new ClipDrawable(new ColorDrawable(color), Gravity.START, ClipDrawable.HORIZONTAL)});
        // ProgressBar finds the layers by these ids and sets the level of the progress layer. The
        // ClipDrawable shows that share of its width from the start edge, so progress 25 of 100
        // gives level 2500 and the first quarter is drawn.
        drawable.setId(0, android.R.id.background);
        drawable.setId(1, android.R.id.progress);
        return drawable;
    }

    /**
     * Fades the view in or out, ending on the given visibility.
     */
    public static void setVisibilityAnimated(View view, int visibility) {
        // A view already at the target visibility is left alone, so repeated calls do not replay
        // the fade.
        if (view.getVisibility() == visibility) {
            return;
        }
        AlphaAnimation fade = visibility == View.VISIBLE ? new AlphaAnimation(0f, 1f) : new AlphaAnimation(1f, 0f);
        fade.setDuration(300);
        view.startAnimation(fade);
        // Visibility changes at once, so layout and touches follow the new state right away. The
        // 300 ms fade changes only how the view is drawn, and a parent keeps drawing a child while
        // its animation runs.
        view.setVisibility(visibility);
    }
}
