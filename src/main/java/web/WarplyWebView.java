/*
 * Hosts the SDK's web pages in a WebView with JavaScript, DOM storage and geolocation switched on,
 * and turns page navigation and script messages into native actions. A session is loaded through
 * loadSession or loadSessionUrl, which records the loaded host as trustedHost. PageClient then
 * updates pageHost on every page start, and both the parameter injection in onPageFinished and the
 * JsBridge message handling go ahead only when the current host matches trustedHost. Navigation
 * goes first to an optional action handler built by reflection from configuration, then to a
 * handler set by the caller, then to built-in handlers for dial, SMS, mail, store and deep-link
 * URLs. Each built-in handler except the deep-link one starts an activity and, on success, sends
 * an analytics event tagged with the current session uuid. Bridge messages are colon-separated
 * strings that set the user badge, start or stop the health service, or post events on the default
 * EventBus.
 */
package web;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.offers.FlagHolder;
import app.offers.StringCallback;
import app.offers.CouponRetrievedEvent;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import ly.warp.sdk.services.WarplyHealthService;

import ly.warp.sdk.SdkCore;

import app.config.SdkConfig;
import app.config.EventBridge;
import app.config.WarpUtils;

import app.constants.ConfigKeys;

import app.core.Analytics;
import app.core.ModuleHolder;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WarplyWebView extends WebView {
    /**
     * Receives each progress value from ChromeClient; while null, progress is not reported.
     */
    private ProgressListener progressListener;
    /**
     * Caller-supplied handler, asked in shouldOverrideUrlLoading only after actionHandler declines
     * a URL.
     */
    private EventBridge urlHandler;
    /**
     * Built once by initActionHandler from the configured class name; it stays null when none is
     * configured or the class cannot be created, and is then skipped.
     */
    private EventBridge actionHandler;
    /**
     * Set by loadSession and added to each analytics event; it stays null when loadSessionUrl is
     * called directly, and putOpt then leaves the key out of the event.
     */
    private String sessionUuid;
    // The bridge, location and page params serve only the host the SDK loaded, while it is shown
    private String trustedHost;
    /**
     * Written in onPageStarted on the UI thread and read by JsBridge on the thread the WebView
     * uses for JavaScript interface calls, hence volatile.
     */
    private volatile String pageHost;

    /**
     * Delegates with no attributes so that both constructors run configure.
     */
    public WarplyWebView(Context context) {
        this(context, null);
    }

    public WarplyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Settings, clients and the action handler are in place before any URL can be loaded.
        configure();
    }

    /**
     * Configure the webview based on the app settings (internal)
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void configure() {
        // Webview
        setOverScrollMode(View.OVER_SCROLL_NEVER);
        setFadingEdgeLength(0);

        // Geolocation needs both a database path, here the app cache directory, and the enable
        // flag; the permission prompt itself is answered in ChromeClient.
        WebSettings webSettings = getSettings();
        webSettings.setAppCacheEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationDatabasePath(getContext().getCacheDir().getAbsolutePath());
        webSettings.setGeolocationEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        // Exposes JsBridge to page scripts as a global object under the fixed name given;
        // sendMessage is its only callable method.
        addJavascriptInterface(new JsBridge(), "Cosmote");

        // A transparent background lets the containing layout show through until the page paints.
        setBackgroundColor(ContextCompat.getColor(this.getContext(), android.R.color.transparent));

        setWebViewClient(new PageClient());
        setWebChromeClient(new ChromeClient());

        // Remote inspection of page contents is turned on only for debuggable builds on API 19 and
        // later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (0 != (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
                setWebContentsDebuggingEnabled(true);
            }
        }

        // Runs last, after the clients exist; it reads the handler class name from the SDK
        // configuration.
        initActionHandler();
    }

    private void initActionHandler() {

        String handler = SdkConfig.getWebActionHandler(getContext());

        // With no configured class, actionHandler stays null.
        if (TextUtils.isEmpty(handler)) {
            return;
        }

        // A name starting with a dot is relative to the app package: package "com.example.app" and
        // ".links.Handler" give "com.example.app.links.Handler".
        if (handler.startsWith(".")) {
            handler = getContext().getPackageName().concat(handler);
        }

        try {
            // newInstance needs an accessible no-argument constructor, and the cast fails unless
            // the class implements EventBridge. Each failure below is only logged, so the view
            // keeps working without the handler.
            actionHandler = (EventBridge) Class.forName(handler).newInstance();
        } catch (ClassNotFoundException e) {
            WarpUtils.logWarning("Warply action handler class was not found", e);
        } catch (ClassCastException e) {
            WarpUtils.logWarning("Warply action handler does not implement the correct interface", e);
        } catch (InstantiationException e) {
            WarpUtils.logWarning("Warply action handler could not be instantiated, maybe missing default constructor", e);
        } catch (IllegalAccessException e) {
            WarpUtils.logWarning("Warply action handler could not be accessed", e);
        }

    }

    /**
     * Handles tel protocol url
     */
    private void handleTel(Uri uri) {

        try {
            // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
            getContext().startActivity(new Intent(Intent.ACTION_DIAL).setData(uri));

            try {

                // The event is sent only after startActivity has returned, so when no dialer app
                // exists (caught below) nothing is recorded.
                JSONObject jeventObject = new JSONObject();
                jeventObject.putOpt("session_uuid", sessionUuid);
                JSONArray jResultArray = new JSONArray("[\"call_clicked\"]");
                jeventObject.putOpt("result", jResultArray);
                Analytics.trackImmediate("TEL", "NB_CUSTOM_ACTION", jeventObject);

            } catch (JSONException e) {
                if (ConfigKeys.DEBUG) {
                    e.printStackTrace();
                }

            }

        } catch (ActivityNotFoundException e) {
            if (ConfigKeys.DEBUG) {
                e.printStackTrace();
            }
        }
    }

    /**
     * handle rsms protocol url
     */
    private void handleRsms(Uri uri) {
        // Only logs the URI; shouldOverrideUrlLoading still returns true, so the WebView does not
        // load it.
        WarpUtils.logDebug(uri.toString());
    }

    /**
     * handle sms protocol url
     */
    private void handleSms(Uri uri) {

        // sms:<number>?body=<text> is opaque: the number is the scheme-specific part before '?'
        String phone = uri.isOpaque() ? uri.getSchemeSpecificPart().split("\\?")[0] : uri.getHost();
        // getHost can return null for a hierarchical URI without an authority; an empty number
        // still opens the SMS app.
        if (phone == null) {
            phone = "";
        }

        // For example, a query "body=Hi%20there" yields "Hi there"; a missing body becomes empty
        // text.
        String smsBody = parseQuery(uri).get("body");
        if (smsBody == null) {
            smsBody = "";
        }

        try {
            Intent smsIntent = new Intent(Intent.ACTION_VIEW);
            // The intent data carries only the number; the message text travels in the "sms_body"
            // extra.
            smsIntent.setData(Uri.parse("sms:" + phone));
            smsIntent.putExtra("sms_body", smsBody);

            getContext().startActivity(smsIntent);

            try {

                // As with the dialer, the event is recorded only when an SMS app was found.
                JSONObject jeventObject = new JSONObject();
                jeventObject.putOpt("session_uuid", sessionUuid);
                JSONArray jResultArray = new JSONArray("[\"sms_prompt_clicked\"]");
                jeventObject.putOpt("result", jResultArray);
                WarpUtils.logDebug(jeventObject.toString());
                Analytics.trackImmediate("SMS", "NB_CUSTOM_ACTION", jeventObject);

            } catch (JSONException e) {
                WarpUtils.logDebug(e.toString());
            }

        } catch (ActivityNotFoundException e) {
            if (ConfigKeys.DEBUG) {
                e.printStackTrace();
            }
        }
    }

    /**
     * handle mailto protocol url
     */
    private void handleMailto(Uri uri) {

        // Subject and body are read from the decoded query, and each defaults to empty.
        Map<String, String> queryParts = parseQuery(uri);
        String subject = queryParts.get("subject");
        if (subject == null) {
            subject = "";
        }

        String body = queryParts.get("body");
        if (body == null) {
            body = "";
        }

        try {
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
            // The recipient is the scheme-specific part up to the first '?', passed as a
            // one-element array.
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{uri.getSchemeSpecificPart().split("\\?")[0]});
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
            // The bare mailto data limits ACTION_SENDTO to mail apps, while the recipient goes in
            // EXTRA_EMAIL.
            emailIntent.setData(Uri.parse("mailto:"));
            getContext().startActivity(emailIntent);

            try {

                JSONObject jeventObject = new JSONObject();
                jeventObject.putOpt("session_uuid", sessionUuid);
                JSONArray jResultArray = new JSONArray("[\"mailto_prompt_clicked\"]");
                jeventObject.putOpt("result", jResultArray);
                WarpUtils.logDebug(jeventObject.toString());
                Analytics.trackImmediate("MAIL_TO", "NB_CUSTOM_ACTION", jeventObject);

            } catch (JSONException e) {
                WarpUtils.logDebug(e.toString());
            }
        } catch (ActivityNotFoundException e) {
            if (ConfigKeys.DEBUG) {
                e.printStackTrace();
            }
        }
    }

    /**
     * handle app download protocol url
     */
    private void handleAppDownload(Uri uri) {

        try {

            // Both market URIs and store web links arrive here; ACTION_VIEW lets the store app or
            // a browser open them.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(uri);
            getContext().startActivity(browserIntent);

            try {

                // Unlike the other handlers, this event also records the full URL that was opened.
                JSONObject jeventObject = new JSONObject();
                JSONArray jResultArray = new JSONArray("[\"PLAYSTORE\"]");
                jeventObject.putOpt("result", jResultArray);
                jeventObject.putOpt("session_uuid", sessionUuid);
                jeventObject.putOpt("url", uri.toString());
                Analytics.trackImmediate("APP_DOWNLOAD", "NB_CUSTOM_ACTION", jeventObject);

            } catch (JSONException e) {
                if (ConfigKeys.DEBUG) {
                    e.printStackTrace();
                }

            }

        } catch (ActivityNotFoundException e) {
            if (ConfigKeys.DEBUG) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Parses the query part of the uri into a map of key-value pairs. Keys and
     * values are URL-decoded.
     */
    private Map<String, String> parseQuery(Uri uri) {

        // LinkedHashMap keeps the keys in query order; a repeated key keeps its last value.
        Map<String, String> map = new LinkedHashMap<>();

        // Encoded, so that the decoding below is the only one ("50%25" is "50%", "%2B" is "+")
        String query = uri.getEncodedQuery();
        // A URI without a query gives an empty map, so callers see null only for absent keys.
        if (query == null) {
            return map;
        }

        // For example, "a=1&&b&c=x%3Dy" gives {a=1, c=x=y}. The empty piece is skipped, "b" has no
        // '=' and is dropped, and only the first '=' splits the key from the value.
        for (String s : query.split("&")) {
            if (TextUtils.isEmpty(s)) {
                continue;
            }
            int i = s.indexOf("=");
            if (i != -1) {
                try {
                    // URLDecoder also turns '+' into a space, so "a+b" reads as "a b".
                    String key = URLDecoder.decode(s.substring(0, i), "UTF-8");
                    String value = URLDecoder.decode(s.substring(i + 1), "UTF-8");
                    map.put(key, value);
                } catch (UnsupportedEncodingException e) {
                    // UTF-8 is a charset every Java platform must support, so this branch is not
                    // expected to run.
                    if (ConfigKeys.DEBUG) {
                        e.printStackTrace();
                    }

                }
            }
        }
        return map;
    }

    /**
     * Set a progress change listener to listen for progress change events when
     * loading a page.
     *
     * @param listener a progress change listener to listen for progress events
     *                 while loading this page.
     */
    public void setProgressChangeListener(ProgressListener listener) {
        // Replaces any earlier listener; passing null stops reporting.
        this.progressListener = listener;
    }

    /**
     * Set a url handler class that implements {@link EventBridge} interface to
     * handle an actionable url without the WarplyWebView trying to follow the
     * actual url.
     *
     * @param handler a class that implements {@link EventBridge}
     */
    public void setWarplyUrlHandler(EventBridge handler) {
        // Consulted after the configured action handler; when its shouldHandle returns true, the
        // WebView does not load the URL.
        this.urlHandler = handler;
    }

    /**
     * Implement progress change listener to listen for progress change events
     * when loading a page.
     *
     */
    public interface ProgressListener {
        /**
         * Called every time progress is different when loading a page.
         *
         * @param progress progress in percentage
         */
        void onProgress(WebView view, int progress);
    }

    /**
     * Loads a session with the given sessionUuid.
     *
     * @param sessionUUID a session uuid to load
     */
    public void loadSession(String sessionUUID) {
        // A null or empty uuid does nothing and keeps the previous session and page.
        if (!TextUtils.isEmpty(sessionUUID)) {
            // store session uuid for later use
            sessionUuid = sessionUUID;
            // get the base url
            String baseUrl = SdkConfig.getBaseUrl(getContext());
            // create a session url with the given sessionId
            String onlineSession = baseUrl + "/api/session/" + sessionUUID;
            // load the given url in the webview
            loadSessionUrl(onlineSession);
        }
    }

    public void loadSessionUrl(String url) {
        // Empty URLs are ignored, which leaves trustedHost unchanged.
        if (TextUtils.isEmpty(url)) return;
        // Both hosts start as the loaded URL's host, so the bridge works from the first page.
        // PageClient then updates pageHost on each navigation, while trustedHost stays fixed until
        // the next call here.
        trustedHost = pageHost = Uri.parse(url).getHost();
        WarpUtils.logDebug("URL Loading: " + url);
        WarpUtils.logDebug("Header: " + "loyalty-web-id:" + WarpUtils.getWebId(getContext()));
        Map<String, String> additionalHttpHeaders = new HashMap<>();
        // The web id header goes only with this request, not with pages the view navigates to
        // afterwards.
        additionalHttpHeaders.put("loyalty-web-id", WarpUtils.getWebId(this.getContext()));
        loadUrl(url, additionalHttpHeaders);

    }

    /**
     * Returns the last session uuid that was used for loading the current
     * content.
     *
     * @return the last session uuid that was used for loading the current
     *         content, or null if no session was loaded before.
     */
    public String getLastSessionUUID() {
        // Null until loadSession runs with a non-empty uuid; loadSessionUrl does not change it.
        return sessionUuid;
    }


    /*
     * Webview extension classes
     */

    private class ChromeClient extends WebChromeClient {

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Grants location only when the requesting origin's host equals trustedHost. The last
            // argument, false, means the answer is not remembered, so every request is decided
            // again.
            callback.invoke(origin, TextUtils.equals(Uri.parse(origin).getHost(), trustedHost), false);
        }

        @Override
        public void onProgressChanged(WebView view, int progress) {
            super.onProgressChanged(view, progress);
            // report progress change
            if (progressListener != null) {
                // Called on each progress change as the page loads, with values from 0 to 100.
                progressListener.onProgress(view, progress);
            }
        }
    }

    private class PageClient extends WebViewClient {



        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            {
                // Logs the failure, hides the default error page and shows the description as a
                // toast.
                WarpUtils.logDebug("Error " + errorCode + " loading url " + failingUrl);
                WarpUtils.logDebug("Error description " + description);

                // Loading about:blank is used from API 18 on; older versions clear the view
                // instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    // Redirect to immutable blank html page, that hides the default error page
                    loadUrl("about:blank");
                } else {
                    // Hide the default error page
                    clearView();
                }

                // Show a custom error message
                Toast.makeText(getContext(), description, Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Cancelling makes the load fail instead of showing the page, with no prompt to the user.
         */
        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            // A page without a valid certificate is not loaded
            handler.cancel();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Runs at the start of each page load, so JsBridge compares trustedHost with the page
            // now loading.
            pageHost = Uri.parse(url).getHost();
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            // The params carry the user's tokens: only the host the SDK loaded gets them
            if (TextUtils.equals(Uri.parse(url).getHost(), trustedHost)) {
                // passParams must be defined by the page; the callback ignores whatever the script
                // returns.
                view.evaluateJavascript("passParams(" + WarpUtils.getWebviewParams(WarplyWebView.this.getContext()) + ");", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {

                    }
                });
            }

            // Once the blank page loaded from onReceivedError finishes, the history is cleared so
            // it starts from that blank page.
            if (url.contains("about:blank")) {
                clearHistory();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String urlString) {

            // try the configured action handler first
            if (actionHandler != null && actionHandler.shouldHandle(urlString)) {
                actionHandler.dispatch(getContext(), urlString);
                return true;
            }

            // then the custom URL handler, if any
            if (urlHandler != null && urlHandler.shouldHandle(urlString)) {
                urlHandler.dispatch(getContext(), urlString);
                return true;
            }

            // parse URL for default handling
            Uri uri = Uri.parse(urlString);
            String uriScheme = uri.getScheme();
            // The authority includes any port or user info, so the store host check below matches
            // only a bare host.
            String uriHost = uri.getAuthority();

            // A relative or malformed string has no scheme and is left to the WebView.
            if (uriScheme == null) {
                return false;
            }

            // tel, rsms, sms and mailto match in any letter case; market and the deep-link scheme
            // must match exactly.
            if (uriScheme.equalsIgnoreCase("tel")) {
                handleTel(uri);
                return true;
            } else if (uriScheme.equalsIgnoreCase("rsms")) {
                handleRsms(uri);
                return true;
            } else if (uriScheme.equalsIgnoreCase("sms")) {
                handleSms(uri);
                return true;
            } else if (uriScheme.equalsIgnoreCase("mailto")) {
                handleMailto(uri);
                return true;
            } else if (uriScheme.equals("market")) {
                handleAppDownload(uri);
                return true;
            } else if (uriHost != null && uriHost.equalsIgnoreCase("play.google.com")) {
                handleAppDownload(uri);
                return true;
            } else if (uriScheme.equals(SdkConfig.getDeepLinkScheme(SdkCore.getContext()))) {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                getContext().startActivity(intent);
                return true;
            }
            // let the webview handle any other url
            return false;

        }
    }

    /**
     * Exposed to page JavaScript by configure; its method runs on a WebView background thread, not
     * the UI thread.
     */
    public class JsBridge {
        @JavascriptInterface
        public void sendMessage(final String jsonString) {

            // Messages are handled only while the current page's host equals trustedHost. The
            // string must contain "event" and a colon; the first part is not compared, and the
            // second part selects the action.
            if (jsonString.contains("event") && jsonString.contains(":") && TextUtils.equals(pageHost, trustedHost)) {
                // The limit -1 keeps trailing empty parts: "event:userAnswered:" gives three parts
                // with the last one empty, while "event:userAnswered" gives two.
                String mString[] = jsonString.split(":", -1);

                // event:closeArtwork
                if ((mString[1]).equals("closeArtwork")) {
                    // The callback carries the action name and is posted wrapped in a
                    // ModuleHolder.
                    StringCallback mStringCallback = new StringCallback();
                    mStringCallback.onAccepted(mString[1]);
                    EventBus.getDefault().post(new ModuleHolder(mStringCallback));
                }

                // event:userAnswered:<badge>
                else if ((mString[1]).equals("userAnswered")) {
                    // For example, "event:userAnswered:gold" sets the badge to "gold"; with no
                    // third part, the array index throws and the badge is cleared to empty.
                    try {
                        WarpUtils.setUserBadge(SdkCore.getContext(), mString[2]);
                    } catch (IndexOutOfBoundsException mIndexOutOfBoundsException) {
                        WarpUtils.setUserBadge(SdkCore.getContext(), "");
                    }

                }

                // event:addUserTag:<tag>
                else if ((mString[1].equals("addUserTag"))) {
                    // Carries the action name as accepted and the tag as rejected, and also stores
                    // the tag as the user badge. Without a third part, the same event is posted
                    // with empty values.
                    StringCallback mStringCallback = new StringCallback();
                    try {
                        mStringCallback.onAccepted(mString[1]);
                        mStringCallback.onRejected(mString[2]);
                        WarpUtils.setUserBadge(SdkCore.getContext(), mString[2]);
                        EventBus.getDefault().post(new ModuleHolder(mStringCallback));

                    } catch (IndexOutOfBoundsException mIndexOutOfBoundsException) {
                        mStringCallback.onAccepted(mString[1]);
                        mStringCallback.onRejected("");
                        WarpUtils.setUserBadge(SdkCore.getContext(), "");
                        EventBus.getDefault().post(new ModuleHolder(mStringCallback));
                    }

                }

                // event:couponRetrieved
                else if ((mString[1]).equals("couponRetrieved")) {
                    EventBus.getDefault().post(new ModuleHolder(new CouponRetrievedEvent()));
                } else if ((mString[1]).equals("couponShared")) {
                    // no action when a coupon is shared
                }

                // event:steps:shortcutEnabled
                else if ((mString[1]).equals("steps") && mString.length > 2 && ((mString[2]).equals("shortcutEnabled"))) {
                    // The length check guards the third part, so "event:steps" matches neither
                    // steps branch. Enabling both starts the health service and posts an enabled
                    // flag.
                    Intent service = new Intent(SdkCore.getContext(), WarplyHealthService.class);
                    SdkCore.getContext().startService(service);
                    FlagHolder mFlagHolder = new FlagHolder();
                    mFlagHolder.setEnabled(true);
                    EventBus.getDefault().post(new ModuleHolder(mFlagHolder));

                }

                // event:steps:shortcutDisabled
                else if ((mString[1]).equals("steps") && mString.length > 2 && ((mString[2]).equals("shortcutDisabled"))) {
                    // Mirrors the enabled branch: stops the service and posts a disabled flag.
                    Intent service = new Intent(SdkCore.getContext(), WarplyHealthService.class);
                    SdkCore.getContext().stopService(service);
                    FlagHolder mFlagHolder = new FlagHolder();
                    mFlagHolder.setEnabled(false);
                    EventBus.getDefault().post(new ModuleHolder(mFlagHolder));
                } else if ((mString[1]).equals("request") || (mString[1]).equals("response")) {
                    // Request and response messages are only logged, whole, between marker lines.
                    WarpUtils.logDebug("**************** WARPLY Webview Log START *****************");
                    WarpUtils.logDebug(jsonString);
                    WarpUtils.logDebug("**************** WARPLY Webview Log END *****************");
                }
            }
        }

    }
}
