package app.constants;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Build-time switches and the names of the keys the server sends in application_data.
 */
public class ConfigKeys {
    /**
     * The debug flag; it gates the printing of stack traces.
     */
    public static final boolean DEBUG = false;

    /**
     * The area the shops map keeps its camera in.
     */
    public static LatLngBounds mapBounds = new LatLngBounds(new LatLng(34.8, 19.3), new LatLng(41.8, 29.7));

    /**
     * SDK features the server switches on and off; getKey is the boolean key in application_data.
     */
    public enum Feature {
        CONSUMER, APPLICATION_DATA, OFFERS, LIFECYCLE_ANALYTICS, CUSTOM_ANALYTICS, USER_TAGGING,
        DEVICE_INFO, USER_SESSION, BEACONS, RADIO_SILENT;

        /**
         * The key is the constant's name, so renaming a constant changes which server key it
         * reads.
         */
        public String getKey() {
            return name();
        }
    }

    /**
     * Numeric settings of application_data.
     */
    public enum ConfigKey {
        LOCATION_FOREGROUND_MODE, FOREGROUND_MIN_TIME, FOREGROUND_MIN_DISTANCE,
        LOCATION_BACKGROUND_MODE, BACKGROUND_MIN_TIME, BACKGROUND_MIN_DISTANCE,
        FEATURES_CHECK_INTERVAL, GEOFENCING_POIS_ENABLED;

        /**
         * As with Feature, the key is the constant's name.
         */
        public String getKey() {
            return name();
        }
    }

    /**
     * Location tracking modes by the ordinal the server sends; getValue is the location provider.
     */
    public enum LocationMode {
        /**
         * Order is part of the contract: the server's number is the ordinal, 0 OFF to 3 GPS.
         * Reordering or inserting a constant changes its meaning.
         */
        OFF("off"), PASSIVE("passive"), NETWORK("network"), GPS("gps");

        private final String value;

        LocationMode(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
