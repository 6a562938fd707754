/*
 * Hosts a WarplyWebView that loads either a session by UUID or a plain URL, chosen from intent
 * extras set by the two static factory methods. Creation builds the layout in code, starts the SDK
 * and then handles the intent; a new intent delivered later is handled the same way. Opening from
 * a status notification also records a push acknowledgement and schedules a delayed, network-bound
 * worker. While started, the activity listens on the default EventBus for ModuleHolder messages
 * that can enqueue a questionnaire worker, request user coupons or close the screen.
 */
package ly.warp.sdk.activities;

import app.lifecycle.TrackedActivity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import callbacks.ResponseCallback;

import app.offers.CouponList;

import request.UserCouponsRequest;

import java.security.SecureRandom;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import ly.warp.sdk.SdkCore;
import ly.warp.sdk.services.EventQuestionnaireService;
import ly.warp.sdk.services.PushEventsClickedWorkerService;

import app.config.JsonUtils;
import app.config.WarpUtils;
import app.config.SdkPreferences;
import app.config.SdkConfig;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

import app.core.ActivityTracker;
import app.core.Analytics;
import app.core.ApiClient;
import app.core.ModuleHolder;

import web.WarplyWebView;

public class WarpViewActivity extends TrackedActivity {
    private WarplyWebView webView;

    public static Intent createSessionIntent(Context context, String session, String source) {
        Intent intent = new Intent(context, WarpViewActivity.class);
        intent.putExtra("sessionUUID", session);
        // The source extra is only added when non-empty; handleIntent compares it
        // case-insensitively with "from_notification_status" to decide whether to schedule the
        // push event.
        if (!TextUtils.isEmpty(source)) {
            intent.putExtra("source", source);
        }
        return intent;
    }

    public static Intent createUrlIntent(Context context, String url) {
        return new Intent(context, WarpViewActivity.class).putExtra("sessionUrl", url);
    }

    /**
     * Stacks a white RelativeLayout with a centred animated logo, a full-size web view added after
     * it, and a thin horizontal progress bar at the top. Children added later draw over earlier
     * ones, so the bar appears over the web view.
     */
    private void buildLayout() {
        RelativeLayout relativeLayout = new RelativeLayout(this);
        relativeLayout.setBackgroundColor(Color.WHITE);

        final ImageView logo = new ImageView(this);
        RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        logoParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        relativeLayout.addView(logo, logoParams);
        logo.setImageDrawable(SdkConfig.getProgressDrawable(this));
        logo.startAnimation(WarpUtils.createLogoAnimation());

        webView = new WarplyWebView(this);
        RelativeLayout.LayoutParams webParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        relativeLayout.setFitsSystemWindows(true);
        relativeLayout.addView(webView, webParams);

        final ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setProgressDrawable(WarpUtils.createProgressDrawable(SdkConfig.getProgressColor(this)));
        // Converts 7 dp to pixels, rounding to the nearest: at density 2.625, 7 × 2.625 + 0.5 =
        // 18.875, which is truncated to 18 px.
        int height = (int) (7 * getResources().getDisplayMetrics().density + 0.5f);
        final RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
        webView.setProgressChangeListener(new WarplyWebView.ProgressListener() {
            @Override
            public void onProgress(WebView view, int progress) {
                progressBar.setProgress(progress);
                // The logo and bar fade out once loading reaches 100 and come back for any lower
                // value, so a new page load shows them again.
                if (progressBar.getProgress() == 100) {
                    WarpUtils.setVisibilityAnimated(logo, View.INVISIBLE);
                    WarpUtils.setVisibilityAnimated(progressBar, View.INVISIBLE);
                }else {
                    WarpUtils.setVisibilityAnimated(logo, View.VISIBLE);
                    WarpUtils.setVisibilityAnimated(progressBar, View.VISIBLE);
                }
            }
        });
        relativeLayout.addView(progressBar, progressBarParams);
        setContentView(relativeLayout);
    }

    /**
     * Runs on creation and on every new intent, and reads its extras from whichever intent is
     * current at that moment.
     */
    private void handleIntent() {
        Intent intent = getIntent();
        String sessionUUID = intent.getStringExtra("sessionUUID");
        if (intent.hasExtra("source") && intent.getStringExtra("source").equalsIgnoreCase("from_notification_status")){
            scheduleEventPush(sessionUUID);
        }

        SdkCore sdk = SdkCore.INSTANCE;
        // Inbox timestamps are cleared only when a tracking module exists and reports that it
        // handles this session UUID.
        if (sdk.getTrackingModule() != null && sdk.getTrackingModule().shouldHandle(sessionUUID)){
            new SdkPreferences(this).clearInboxTimeStamps();
        }

        // A session UUID takes priority; without one, the sessionUrl extra set by createUrlIntent
        // is loaded.
        if (!TextUtils.isEmpty(sessionUUID)) {
            webView.loadSession(sessionUUID);
        } else {
            webView.loadSessionUrl(getIntent().getStringExtra("sessionUrl"));
        }
    }

    private void scheduleEventPush(String sessionUUID) {
        // The acknowledgement is recorded at once, while the worker runs only after the random
        // delay and once the device is connected.
        Analytics.trackPushAck(JsonUtils.buildKeyValue("session_uuid", sessionUUID));

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        OneTimeWorkRequest pushEventRequest = new OneTimeWorkRequest.Builder(PushEventsClickedWorkerService.class)
                .setConstraints(constraints)
                .setInitialDelay(randomDelayMinutes(), TimeUnit.MINUTES)
                .build();
        WorkManager.getInstance(this).enqueue(pushEventRequest);
    }

    /**
     * Both branches return a whole number of minutes from 20 to 60 inclusive: nextInt's upper
     * bound is exclusive, hence hi + 1, and the fallback adds 20 to a value from 0 to 40.
     */
    private int randomDelayMinutes() {
        int lo = 20;
        int hi = 60;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return ThreadLocalRandom.current().nextInt(lo, hi+1);
        } else {
            java.security.SecureRandom secureRandom = new SecureRandom();
            return lo + secureRandom.nextInt((hi - lo + 1));
        }
    }

    //region Activity lifecycle implementation
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityTracker.onActivityStarted(this);
        // The layout must exist before handleIntent runs, because it loads content into the web
        // view.
        buildLayout();
        SdkCore.init(this).start();
        handleIntent();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes handleIntent, which calls getIntent, see the new
        // extras.
        setIntent(intent);
        handleIntent();
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityTracker.onActivityResumed(this);
        // Registering here and unregistering in onStop means EventBus messages reach this activity
        // only between onStart and onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActivityTracker.onActivityStopped(this);
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        WarpUtils.setWebviewParams(this,new JSONObject());
    }
    //endregion

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        // Back steps through the web view's history first, and only when there is none left does
        // the activity handle it normally.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Callback for the coupon request sent from onMessageEvent; both of its results are ignored.
     */
    private final ResponseCallback<CouponList> webViewCallback = new ResponseCallback<CouponList>() {
        @Override
        public void onSuccess(CouponList couponList) {

        }

        @Override
        public void onError(int statusCode) {

        }
    };

    /**
     * Each non-null part of the message is handled in turn. A string callback enqueues the
     * questionnaire worker, reports RESULT_OK and finishes. A coupon event requests user coupons.
     * A disabled flag finishes the activity.
     */
    @Subscribe
    public void onMessageEvent(ModuleHolder moduleHolder) {
        if (moduleHolder.getStringCallback() != null) {
            OneTimeWorkRequest.Builder follUp = new OneTimeWorkRequest.Builder(EventQuestionnaireService.class);
            OneTimeWorkRequest request = follUp.build();
            WorkManager workManager = WorkManager.getInstance(WarpViewActivity.this);
            workManager.enqueue(request);
            setResult(RESULT_OK, new Intent());
            finish();
        }
        if (moduleHolder.getCouponRetrievedEvent() != null) {
            ApiClient.send(new UserCouponsRequest(), webViewCallback);
        }
        if (moduleHolder.getFlagHolder() != null && !moduleHolder.getFlagHolder().isEnabled()) {
            finish();
        }

    }
}
