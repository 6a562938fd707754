/*
 * Wraps one named SharedPreferences file. The file is encrypted with an AES-256 master key when
 * that setup succeeds, and falls back to a plain private file under the same name when it fails.
 * Typed getters and setters hold feature flags, app state and caller-keyed values. Every write
 * goes through apply, so it is asynchronous and the caller never sees a failure.
 */
package app.config;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Set;

import app.constants.ConfigKeys;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkPreferences {
    private SharedPreferences prefs;

    /**
     * The encrypted setup can throw on key or file errors. In that case prefs gets the plain store
     * instead, so prefs is set after construction on both paths.
     */
    public SdkPreferences(Context context) {
        try {
            MasterKey masterKey = new MasterKey.Builder(context, MasterKey.DEFAULT_MASTER_KEY_ALIAS).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();
            prefs = EncryptedSharedPreferences.create(context, "ly.warp.sdk.preferences", masterKey, EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
        } catch (GeneralSecurityException | IOException e) {
            WarpUtils.logDebug("WarplyPreferences Encrypted Shared Preferences Error", e);
            prefs = context.getSharedPreferences("ly.warp.sdk.preferences", Context.MODE_PRIVATE);
        }

    }

    public void setLocChangedReceiverStatus(String locChangedReceiverStatus) {
        prefs.edit().putString("locChangedReceiverStatus", locChangedReceiverStatus).apply();
    }

    /**
     * Returns "off" when no status was ever written.
     */
    public String getLocChangedReceiverStatus() {
        return prefs.getString("locChangedReceiverStatus", "off");
    }

    public void setUpdateLocServiceStatus(String updateLocServiceStatus) {
        prefs.edit().putString("updateLocServiceStatus", updateLocServiceStatus).apply();
    }

    public void setAppStatus(String appStatus) {
        prefs.edit().putString("appStatus", appStatus).apply();
    }

    public String getAppStatus() {
        return prefs.getString("appStatus", "background");
    }

    /**
     * Any stored value other than exactly "background" counts as foreground, including an unknown
     * status. With nothing stored, the app reads as background.
     */
    public boolean isAppInForeground() {
        return !getAppStatus().equals("background");
    }

    public boolean isAppInBackground() {
        return getAppStatus().equals("background");
    }

    /**
     * The feature flags from here on default to true when unset, so each feature stays on until it
     * is switched off. radioSilent is the exception and defaults to false.
     */
    public void setConsumerApp(boolean consumerApp) {
        prefs.edit().putBoolean("consumerApp", consumerApp).apply();
    }

    public boolean isConsumerApp() {
        return prefs.getBoolean("consumerApp", true);
    }

    public void setAppData(boolean app_data) {
        prefs.edit().putBoolean("appData", app_data).apply();
    }

    public boolean isAppData() {
        return prefs.getBoolean("appData", true);
    }

    public void setOffers(boolean offers) {
        prefs.edit().putBoolean("offers", offers).apply();
    }

    public boolean isOffers() {
        return prefs.getBoolean("offers", true);
    }

    public void setLifeCycleAnalytics(boolean app_analytics) {
        prefs.edit().putBoolean("life_cycle_analytics", app_analytics).apply();
    }

    public boolean isLifeCycleAnalytics() {
        return prefs.getBoolean("life_cycle_analytics", true);
    }

    public void setCustomAnalytics(boolean analytics) {
        prefs.edit().putBoolean("custom_analytics", analytics).apply();
    }

    public boolean isCustomAnalytics() {
        return prefs.getBoolean("custom_analytics", true);
    }

    public void setUserTagging(boolean user_tagging) {
        prefs.edit().putBoolean("userTagging", user_tagging).apply();
    }

    public boolean isUserTagging() {
        return prefs.getBoolean("userTagging", true);
    }

    public void setDeviceInfo(boolean device_info) {
        prefs.edit().putBoolean("deviceInfo", device_info).apply();
    }

    public boolean isDeviceInfo() {
        return prefs.getBoolean("deviceInfo", true);
    }

    public void setUserSession(boolean user_session) {
        prefs.edit().putBoolean("userSession", user_session).apply();
    }

    public boolean isUserSession() {
        return prefs.getBoolean("userSession", true);
    }

    public void setBeacons(boolean beacons) {
        prefs.edit().putBoolean("beacons", beacons).apply();
    }

    public boolean isBeacons() {
        return prefs.getBoolean("beacons", true);
    }

    public void setRadioSilent(boolean radio_silent) {
        prefs.edit().putBoolean("radioSilent", radio_silent).apply();
    }

    public boolean isRadioSilent() {
        return prefs.getBoolean("radioSilent", false);
    }

    /**
     * Sets every key that contains "inbox_time_stamp" to 0 instead of removing it, all in one
     * batched edit. Keys match by substring, so a key such as "inbox_time_stamp_news" is also
     * reset.
     */
    public void clearInboxTimeStamps() {
        SharedPreferences.Editor editor = prefs.edit();
        Set<String> keys = prefs.getAll().keySet();
        for (String key : keys) {
            if (key.contains("inbox_time_stamp")) {
                editor.putLong(key, 0);
            }
        }

        editor.apply();
    }

    /**
     * These generic accessors take caller-chosen keys. Reading a key as a different type from the
     * one it was written with throws ClassCastException.
     */
    public void setInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public void setBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public void setString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public void setLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    /**
     * Stores the array as the JSON text of an object whose single field is named after the key.
     * For example, key "tags" with {"a","b"} stores {"tags":["a","b"]} under "tags". A null or
     * empty array writes nothing and leaves any earlier value in place.
     */
    public void setStringArray(String key, String[] values) {
        if (values != null && values.length > 0) {
            try {
                JSONArray array = new JSONArray();
                for (int i = 0; i < values.length; i++) {
                    array.put(values[i]);
                }
                JSONObject json = new JSONObject();
                json.put(key, array);
                prefs.edit().putString(key, json.toString()).apply();
                return;
            } catch (JSONException e) {
                if (ConfigKeys.DEBUG)
                    e.printStackTrace();
            }
        }
    }
}
