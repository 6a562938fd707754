/*
 * Collects device, OS, app and advertising identifiers into JSON objects. It picks the advertising
 * ID source by whether the com.android.vending package is installed and enabled: if not, it uses
 * the HMS AdvertisingIdClient and sets vendor to huawei; otherwise it uses AdvertisingIdUtil and
 * sets google. Each collect method builds its JSON on a new thread and always hands it to the
 * callback from that thread, even when a put fails part way, so callers can receive a partial
 * object. The private getters each read one value from Build, system services, settings, the
 * package manager or WarpUtils.
 */
package ly.warp.sdk.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Display;
import android.view.WindowManager;

import com.huawei.hms.ads.identifier.AdvertisingIdClient;

import callbacks.JsonCallback;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import app.config.SdkConfig;
import app.config.WarpUtils;

import static app.constants.ConfigKeys.DEBUG;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {
    private final Context context;

    /**
     * Constructing from an Activity also starts a READ_PHONE_STATE request whose outcome is
     * ignored, since no listener is passed; other context types skip the request.
     */
    public DeviceInfo(Context context) {
        this.context = context;

        if(context instanceof Activity){
            new PermissionRequester(context, null,
                    Manifest.permission.READ_PHONE_STATE).requestPermissions();
        }
    }

    /**
     * The JSONObject is created on the caller's thread but filled only by the worker, and
     * onSuccess runs on that worker, not the main thread. Working off the main thread is also
     * required, because AdvertisingIdUtil.getAdvertisingInfo throws there.
     */
    public void collectDeviceInfo(final JsonCallback<JSONObject> callback) {
        final JSONObject deviceInfo = new JSONObject();
        new Thread(() -> {
            if (!Thread.currentThread().isInterrupted()) {
                // A package that is not installed counts as disabled, so devices without it take
                // the HMS branch.
                if (!isPackageEnabled("com.android.vending", context.getPackageManager())) {


                    try {
                        // putOpt skips null values, so a getter that returns null leaves its key
                        // out instead of failing.
                        deviceInfo.putOpt("platform", "android");
                        deviceInfo.putOpt("vendor", "huawei");
                        deviceInfo.putOpt("development", getDevelopmentFlag());
                        deviceInfo.putOpt("carrier_name", getCarrierName());
                        deviceInfo.putOpt("registration_gcm", getRegistrationId());
                        deviceInfo.putOpt("absolute_android_device_id", getAndroidId());
                        deviceInfo.putOpt("android_device_id", getSerialNumber());
                        // Same hash as unique_device_id below, so both keys carry one value.
                        deviceInfo.putOpt("android_device_id_new", getUniqueDeviceId());
                        deviceInfo.putOpt("manufacturer", getManufacturer());
                        deviceInfo.putOpt("android_phone_model", getPhoneModel());
                        deviceInfo.putOpt("android_os_version", getOsVersion());
                        deviceInfo.putOpt("android_os_api_level", getApiLevel());
                        deviceInfo.putOpt("android_device", getDeviceName());
                        deviceInfo.putOpt("screen_resolution", getScreenWidth() + "x" + getScreenHeight());

                        // The HMS call can throw IOException, caught below; a null Info gives an
                        // empty advertising_id.
                        AdvertisingIdClient.Info advertisingInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                        String advertisingId = "";
                        if (advertisingInfo != null) {
                            advertisingId = advertisingInfo.getId();
                        }
                        deviceInfo.putOpt("advertising_id", advertisingId);

                        deviceInfo.putOpt("unique_device_id", getUniqueDeviceId());
                        deviceInfo.putOpt("os_version", getOsVersion());
                        deviceInfo.putOpt("app_version", getAppVersion());
                    } catch (JSONException e) {
                        WarpUtils.logDebug("************* ORBITA Warning ********************");
                        WarpUtils.logDebug("Problem when creating Device Info JSON", e);
                        WarpUtils.logDebug("*************************************************");
                    } catch (IOException e) {
                        WarpUtils.logDebug("************* ORBITA Warning ********************");
                        WarpUtils.logDebug("Problem when creating Device Info JSON", e);
                        WarpUtils.logDebug("*************************************************");
                    }
                } else {

                    try {
                        deviceInfo.putOpt("platform", "android");
                        deviceInfo.putOpt("vendor", "google");
                        deviceInfo.putOpt("development", getDevelopmentFlag());
                        deviceInfo.putOpt("carrier_name", getCarrierName());
                        deviceInfo.putOpt("registration_gcm", getRegistrationId());
                        deviceInfo.putOpt("absolute_android_device_id", getAndroidId());
                        deviceInfo.putOpt("android_device_id", getSerialNumber());
                        deviceInfo.putOpt("android_device_id_new", getUniqueDeviceId());
                        deviceInfo.putOpt("manufacturer", getManufacturer());
                        deviceInfo.putOpt("android_phone_model", getPhoneModel());
                        deviceInfo.putOpt("android_os_version", getOsVersion());
                        deviceInfo.putOpt("android_os_api_level", getApiLevel());
                        deviceInfo.putOpt("android_device", getDeviceName());
                        deviceInfo.putOpt("screen_resolution", getScreenWidth() + "x" + getScreenHeight());

                        // Blocking lookup that returns null when neither source works; null
                        // becomes "" here.
                        AdvertisingIdUtil.AdvertisingInfo adInfo = AdvertisingIdUtil.getAdvertisingInfo(context);

                        deviceInfo.putOpt("advertising_id", adInfo != null ? adInfo.getId() : "");
                        // The value is a boolean when the lookup succeeds and an empty string
                        // otherwise, so readers can see two types under this key.
                        deviceInfo.putOpt("opt_out_of_interest_based_ads_enabled", adInfo != null ? adInfo.getLimitAdTracking() : "");
                        deviceInfo.putOpt("unique_device_id", getUniqueDeviceId());
                        deviceInfo.putOpt("os_version", getOsVersion());
                        deviceInfo.putOpt("app_version", getAppVersion());

                    } catch (JSONException e) {
                        WarpUtils.logDebug("************* ORBITA Warning ********************");
                        WarpUtils.logDebug("Problem when creating Device Info JSON", e);
                        WarpUtils.logDebug("*************************************************");
                    }
                }
            }
            // Reached after either branch or a caught exception, so the callback fires whether or
            // not every key was written.
            callback.onSuccess(deviceInfo);

            Thread.currentThread().interrupt();
        }).start();
    }

    /**
     * Builds a smaller identifier set, with the advertising ID under advertising_identifier rather
     * than advertising_id. It uses the same branch rule, threading and callback behavior as
     * collectDeviceInfo.
     */
    public void collectRegistrationInfo(final JsonCallback<JSONObject> callback) {
        final JSONObject deviceInfo = new JSONObject();

        new Thread(() -> {

            if (!Thread.currentThread().isInterrupted()) {

                if (!isPackageEnabled("com.android.vending", context.getPackageManager())) {

                    try {
                        AdvertisingIdClient.Info advertisingInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                        String advertisingId = "";
                        if (advertisingInfo != null) {
                            advertisingId = advertisingInfo.getId();
                        }
                        deviceInfo.putOpt("advertising_identifier", advertisingId);

                        deviceInfo.putOpt("absolute_android_device_id", getAndroidId());
                        deviceInfo.putOpt("android_device_id", getSerialNumber());
                        deviceInfo.putOpt("android_device_id_new", getUniqueDeviceId());
                        deviceInfo.putOpt("unique_device_id", getUniqueDeviceId());
                        deviceInfo.putOpt("platform", "android");
                        deviceInfo.putOpt("os_version", getOsVersion());
                        deviceInfo.putOpt("vendor", "huawei");
                        deviceInfo.putOpt("app_version", getAppVersion());

                    } catch (JSONException e) {
                        WarpUtils.logDebug("************* ORBITA Warning ********************");
                        WarpUtils.logDebug("Problem when creating Registration Device Info JSON", e);
                        WarpUtils.logDebug("*************************************************");
                    } catch (IOException e) {
                        // An IOException here is only printed, unlike the JSONException logged
                        // above; both leave a partial object.
                        e.printStackTrace();
                    }
                } else {

                    try {
                        AdvertisingIdUtil.AdvertisingInfo adInfo = AdvertisingIdUtil.getAdvertisingInfo(context);
                        deviceInfo.putOpt("advertising_identifier", adInfo != null ? adInfo.getId() : "");

                        deviceInfo.putOpt("absolute_android_device_id", getAndroidId());
                        deviceInfo.putOpt("android_device_id", getSerialNumber());
                        deviceInfo.putOpt("android_device_id_new", getUniqueDeviceId());
                        deviceInfo.putOpt("unique_device_id", getUniqueDeviceId());
                        deviceInfo.putOpt("platform", "android");
                        deviceInfo.putOpt("os_version", getOsVersion());
                        deviceInfo.putOpt("vendor", "google");
                        deviceInfo.putOpt("app_version", getAppVersion());

                    } catch (JSONException e) {
                        WarpUtils.logDebug("************* ORBITA Warning ********************");
                        WarpUtils.logDebug("Problem when creating Device Info JSON", e);
                        WarpUtils.logDebug("*************************************************");
                    }
                }
            }
            callback.onSuccess(deviceInfo);

            Thread.currentThread().interrupt();
        }).start();
    }


    private String getDevelopmentFlag() {
        return String.valueOf(SdkConfig.isDebuggable(context));
    }

    private String getCarrierName() {
        final TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String carrierName = "";
        if (tm != null) {
            carrierName = tm.getNetworkOperatorName();
        }
        return carrierName;
    }

    /**
     * Returns the stored device token when it is non-empty. Otherwise it stores the device key as
     * the token and returns the key, so later calls take the first branch unless the key was empty
     * too.
     */
    private String getRegistrationId() {

        if (!TextUtils.isEmpty(WarpUtils.getDeviceToken(context))) {
            return WarpUtils.getDeviceToken(context);
        } else {
            WarpUtils.setDeviceToken(context, WarpUtils.getDeviceKey(context));

            return WarpUtils.getDeviceKey(context);
        }
    }

    private String getAppVersion() {
        String appVersion;
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            appVersion = "";
            e.printStackTrace();
        }
        return appVersion;
    }

    /**
     * Build.SERIAL becomes "" when null or the platform's UNKNOWN placeholder, so callers see
     * neither.
     */
    private String getSerialNumber() {
        String serialNumber = Build.SERIAL;
        if (serialNumber == null || serialNumber.equals(android.os.Build.UNKNOWN))
            serialNumber = "";
        return serialNumber;
    }

    private String getAndroidId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private String getManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * With MODEL "X1" and PRODUCT "x1eu" the result is "X1 (x1eu)"; an empty PRODUCT gives just
     * "X1".
     */
    private String getPhoneModel() {
        String deviceModel = "";
        String deviceProduct = Build.PRODUCT;
        if (!TextUtils.isEmpty(deviceProduct))
            deviceModel = Build.MODEL + " (" + deviceProduct + ")";
        else
            deviceModel = Build.MODEL;
        return deviceModel;
    }

    private String getOsVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    private String getApiLevel() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    private String getDeviceName() {
        return Build.DEVICE;
    }

    /**
     * Builds "35" followed by thirteen digits, each the length of one Build string modulo 10, so a
     * 12-character BOARD contributes 2. The first supported ABI is used on Lollipop and later, and
     * CPU_ABI before that. The serial and Android ID are appended, with a null Android ID becoming
     * the text "null". The UTF-8 bytes are then hashed with SHA-256 and Base64-encoded without
     * line breaks, which turns the 32-byte digest into 44 characters.
     */
    public String getUniqueDeviceId() {
        String deviceId = "35" +
                Build.BOARD.length() % 10 + Build.BRAND.length() % 10 +
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? Build.SUPPORTED_ABIS[0].length() % 10 : Build.CPU_ABI.length() % 10) +
                Build.DEVICE.length() % 10 +
                Build.DISPLAY.length() % 10 +
                Build.HOST.length() % 10 +
                Build.ID.length() % 10 +
                Build.MANUFACTURER.length() % 10 +
                Build.MODEL.length() % 10 +
                Build.PRODUCT.length() % 10 +
                Build.TAGS.length() % 10 +
                Build.TYPE.length() % 10 +
                Build.USER.length() % 10; //13 digits

        String serialSha = getSerialNumber();
        String androidId = getAndroidId();
        deviceId += serialSha + androidId;
        byte[] bytes = deviceId.getBytes();
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            bytes = messageDigest.digest(deviceId.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            if (DEBUG)
                e.printStackTrace();
        }

        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * Uses the same source choice as the collect methods. The google branch calls
     * AdvertisingIdUtil.getAdvertisingInfo, which throws IllegalStateException on the main thread,
     * so on those devices this must be called from a worker thread; the other branch returns "" on
     * IOException.
     */
    public String getAdvertisingId() {
        if (!isPackageEnabled("com.android.vending", context.getPackageManager())) {
            try {
                AdvertisingIdClient.Info advertisingInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                String advertisingId = "";
                if (advertisingInfo != null) {
                    advertisingId = advertisingInfo.getId();
                }
                return advertisingId;

            } catch (IOException e) {
                return "";
            }
        } else {
            AdvertisingIdUtil.AdvertisingInfo adInfo = AdvertisingIdUtil.getAdvertisingInfo(context);
            return adInfo != null ? adInfo.getId() : "";
        }
    }

    /**
     * Uses getSize from API 13 onward and the older getHeight before that; getScreenWidth does the
     * same for x.
     */
    public int getScreenHeight() {
        final WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            final Point point = new Point();
            windowManager.getDefaultDisplay().getSize(point);
            return point.y;
        } else {
            return display.getHeight();
        }
    }

    public int getScreenWidth() {
        final WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            final Point point = new Point();
            windowManager.getDefaultDisplay().getSize(point);
            return point.x;
        } else {
            return display.getWidth();
        }
    }

    /**
     * Returns false both when the package is not installed and when it is installed but disabled.
     */
    public boolean isPackageEnabled(String packageName, PackageManager pm) {
        boolean result = false;
        try {
            ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
            result = ai.enabled;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return result;
    }
}
