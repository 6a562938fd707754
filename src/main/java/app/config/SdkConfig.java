package app.config;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import ly.warp.sdk.R;

public class SdkConfig {

    /**
     * Reloads warply.properties from assets on every call, so each getter pays for a fresh parse.
     * Returns null when the key is absent from the file, and an empty string only when the file
     * can't be opened.
     */
    private static String readProperty(Context context, String key) {
        Properties props = new Properties();
        try (InputStream in = context.getResources().getAssets().open("warply.properties")) {
            props.load(in);
            return props.getProperty(key);
        } catch (IOException e) {
            WarpUtils.logDebug(e.getMessage());
            return "";
        }

    }


    /**
     * Convert the icon defined in the manifest to drawable obj
     *
     * @param context       The context that required the resource
     * @param defaultResult The return object returned if we couldn't load the drawable from the icon
     * @return The app icon drawable
     */
    @NonNull
    private static Drawable getAppIconDrawable(Context context, Drawable defaultResult) {
        // Falls back to defaultResult only when the package lookup fails; if the icon resource
        // exists but loads as null, that null is returned despite the @NonNull annotation.
        try {
            final PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            return ContextCompat.getDrawable(context, ai.icon);
        } catch (
                PackageManager.NameNotFoundException e) {
            WarpUtils.logDebug("Metadata fail", e);
            return defaultResult;
        }
    }

    /**
     * Get primary theme color like #AARRGGBB
     *
     * @param context      The context whose theme is read
     * @param defaultColor returned if we couldn't get theme color from the current theme
     * @return color like #AARRGGBB
     */
    private static int getThemeColor(Context context, int defaultColor) {
        // Reads R.attr.colorPrimary from the context's theme; if the attribute is unset or can't
        // be converted, defaultColor is returned instead.
        try {
            TypedValue typedValue = new TypedValue();
            TypedArray a = context.obtainStyledAttributes(typedValue.data, new int[]{R.attr.colorPrimary});
            try {
                return a.getColor(0, defaultColor);
            } finally {
                // The TypedArray is shared, so it is recycled on the exception path too
                a.recycle();
            }
        } catch (UnsupportedOperationException e) {
            WarpUtils.logDebug(e.getMessage());
            return defaultColor;
        }

    }

    public static boolean isDebuggable(Context context) {
        boolean debuggable = false;
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo appinfo = pm.getApplicationInfo(context.getPackageName(), 0);
            // The &= writes the masked value back into appinfo.flags, so flags is left holding
            // only the debuggable bit after this check.
            debuggable = (0 != (appinfo.flags &= ApplicationInfo.FLAG_DEBUGGABLE));
        } catch (PackageManager.NameNotFoundException e) {
            //debuggable variable will remain false
            WarpUtils.logDebug(e.getMessage());
        }
        return debuggable;
    }

    /**
     * Get the value of the key "Uuid" from warply.properties bundle file
     *
     * @param context: The context that needs to get the UUID key property from the warply.properties bundle file
     * @return the Uuid property value
     */
    public static String getUuid(Context context) {
        return readProperty(context, "Uuid");
    }


    public static String getLanguage(Context context) {
        return readProperty(context, "Language");
    }

    /**
     * Get the value of the key "DL_URL_SCHEME" from warply.properties bundle file
     *
     * @param context: The context that needs to get the DL_URL_SCHEME key property from the warply.properties bundle file
     * @return the DL_URL_SCHEME property value
     */
    public static String getDeepLinkScheme(Context context) {
        return readProperty(context, "DL_URL_SCHEME");
    }

    /**
     * Get the value of the key "Debug" from warply.properties bundle file as a boolean
     */
    public static boolean isDebugMode(Context context) {
        // parseBoolean yields true only for "true" in any case; a missing key (null) or any other
        // text gives false.
        return Boolean.parseBoolean(readProperty(context, "Debug"));
    }

    /**
     * Get the value of the key "BaseURL" from warply.properties bundle file
     */
    public static String getBaseUrl(Context context) {
        return readProperty(context, "BaseURL");
    }

    /**
     * Get the value of the key "VerifyURL" from warply.properties bundle file
     */
    public static String getVerifyUrl(Context context) {
        return readProperty(context, "VerifyURL");
    }

    /**
     * Get the value of the key "WebActionHandler" from warply.properties bundle file
     */
    public static String getWebActionHandler(Context context) {
        return readProperty(context, "WebActionHandler");
    }

    /**
     * Get the color for the progress bar from the warply.properties using the "ProgressColor" key
     * or if it's just empty or the name of it doesnt matches any color in the colors list, then
     * return the default color.
     *
     * @param context: The context that requires the color value
     * @return the color that should be used for the progress bar will returned
     */
    public static int getProgressColor(Context context) {
        // The property holds a color resource name, not a hex string, and it is resolved against
        // the host app's package.
        String progressColorString = readProperty(context, "ProgressColor");
        if (!TextUtils.isEmpty(progressColorString)) {
            int resourceId = context.getResources().getIdentifier(progressColorString, "color", context.getPackageName());
            // getIdentifier returns 0 when no resource matches, so only a positive id counts as
            // found.
            if (resourceId > 0) {
                return ContextCompat.getColor(context, resourceId);
            }
        }
        // Fallback color used when the theme gives none.
        final int defaultColor = Color.parseColor("#384047");
        int primaryColor = getThemeColor(context, defaultColor);
        // Opaque white and fully transparent are both replaced by the fallback color.
        if (primaryColor == Color.WHITE || primaryColor == Color.TRANSPARENT) {
            primaryColor = defaultColor;
        }
        return primaryColor;
    }

    /**
     * Get the drawable resource for the progress bar from the assets" warply.properties file
     * using the ProgressDrawable key. However if it is not set, the app icon will be used
     * instead, or the SDK logo if the icon can't be loaded
     *
     * @param context: The context that requires the drawable
     * @return the drawable that should be used for the progress bar
     */
    @NonNull
    public static Drawable getProgressDrawable(Context context) {
        // Holds a drawable resource name in the host app's package; if it is empty or doesn't
        // resolve, the app icon is used, then the SDK logo bitmap.
        String progressDrawableString = readProperty(context, "ProgressDrawable");
        if (!TextUtils.isEmpty(progressDrawableString)) {
            int resourceImg = context.getResources().getIdentifier(progressDrawableString, "drawable", context.getPackageName());
            if (resourceImg > 0) {
                return ContextCompat.getDrawable(context, resourceImg);
            }
        }
        // The logo bitmap is decoded before the icon lookup, even when the icon ends up being
        // returned.
        return getAppIconDrawable(context,
                new BitmapDrawable(context.getResources(), WarpUtils.decodeLogoBitmap()));
    }

    /**
     * Get the push notification color from tbe warply.properties file using the PushColor key. However if its
     * not set in the properties file, the default primary color for the app will be used instead
     *
     * @param context: The context that requires the color value
     * @return the color that should be used for the push notification icon
     */
    public static int getPushColor(Context context) {
        String pushColorStrings = readProperty(context, "PushColor");
        if (!TextUtils.isEmpty(pushColorStrings)) {
            int resourceId = context.getResources().getIdentifier(pushColorStrings, "color", context.getPackageName());
            if (resourceId > 0) {
                return ContextCompat.getColor(context, resourceId);
            }
        }
        // Same fallback rule as getProgressColor: the theme primary color, unless it is white,
        // transparent or unavailable.
        final int defaultColor = Color.parseColor("#384047");
        int primaryColor = getThemeColor(context, defaultColor);
        if (primaryColor == Color.WHITE || primaryColor == Color.TRANSPARENT) {
            primaryColor = defaultColor;
        }
        return primaryColor;
    }

    /**
     * Get the push notification icon from tbe warply.properties file using the PushIcon key. However if its
     * not set in the properties file, a default platform drawable will be used.
     *
     * @param context: The context that requires the icon
     * @return the drawable resource id that should be used for the push notification icon
     */
    @DrawableRes
    public static int getPushIcon(Context context) {
        String pushIconString = readProperty(context, "PushIcon");
        if (!TextUtils.isEmpty(pushIconString)) {
            int resourceId = context.getResources().getIdentifier(pushIconString, "drawable", context.getPackageName());
            if (resourceId > 0) {
                return resourceId;
            }
        }
        // A fixed platform drawable id used when PushIcon is unset or doesn't resolve to a
        // drawable in the app.
        return android.R.drawable.btn_star;
    }

}
