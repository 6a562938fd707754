/*
 * Each getter reads the stored value afresh through SdkCore's static context, falling back to the
 * defaults 5000, 20 and 30000. SdkCore.getInstance must therefore have run before any getter is
 * called.
 */
package scanning;

import app.config.SdkPreferences;
import ly.warp.sdk.SdkCore;

/**
 * The beacon scan settings that FeatureFlags.fetchConfig stores from the application data.
 */
public class ScanSettings {
    public static long getForegroundScanPeriod() {
        return new SdkPreferences(SdkCore.getContext()).getLong("BEACON_TIME_INTERVAL", 5000L);
    }

    public static int getMaxDistance() {
        return new SdkPreferences(SdkCore.getContext()).getInt("BEACON_MAX_DISTANCE", 20);
    }

    public static long getMinPostIntervalMillis() {
        return new SdkPreferences(SdkCore.getContext()).getLong("BEACON_TIME_INTERVAL_TO_RESEND", 30000L);
    }
}
