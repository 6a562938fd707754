/*
 * Drives the web view screen as a campaign tap and a notification open it, and plays the page's
 * part by calling the WebViewClient, the WebChromeClient and the script bridge directly. setUp
 * starts the stub server, WorkManager and registration, and waits until campaigns and active
 * coupons are loaded. Each screen goes through started, which waits for the second round of
 * user-data requests that starting the SDK sends, so request counts in the tests start at two. The
 * helpers find views by position in the content layout, with the logo at 0, the web view at 1 and
 * the progress view at 2. The opened controllers are kept so that tearDown can end them.
 */
package ly.warp.sdk.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;


import java.util.ArrayList;
import java.util.List;

import app.config.CampaignStore;
import app.config.WarpUtils;
import database.RequestDatabase;
import ly.warp.sdk.io.models.Campaign;
import ly.warp.sdk.services.EventQuestionnaireService;
import ly.warp.sdk.services.PushEventsClickedWorkerService;
import ly.warp.sdk.services.WarplyHealthService;
import stubserver.StubServer;
import support.TestSupport;
import web.WarplyWebView;

/**
 * The web view screen as a campaign tap and a notification open it; the page's bridge messages
 * are sent as the page's script would send them.
 */
@RunWith(RobolectricTestRunner.class)
public class WarpViewActivityTest {
    /**
     * Its per-endpoint request lists are what the waits in this class count.
     */
    private StubServer server;
    /**
     * Filled by started, so tearDown ends every screen a test opened, however many that is.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSdk();
        server = TestSupport.startServer();
        TestSupport.initWorkManager();
        TestSupport.register();
        // Both stores must be filled before openCampaign picks a campaign by category.
        TestSupport.await(() -> CampaignStore.getCampaigns().size() > 0 && CampaignStore.getActiveCoupons().size() > 0);
    }

    @After
    public void tearDown() {
        // Screens left started would stay subscribed to the bus in the next test.
        opened.forEach(screen -> screen.pause().stop().destroy());
        TestSupport.stopServer();
    }

    private static ViewGroup screen(Activity activity) {
        // The first child of android.R.id.content is the screen's root layout, and the helpers
        // below depend on the order of its children.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static WarplyWebView webView(Activity activity) {
        // The web view must stay the root's second child; moving it in the layout breaks bridge
        // and every test that uses webView.
        return (WarplyWebView) screen(activity).getChildAt(1);
    }

    private static WarplyWebView.JsBridge bridge(Activity activity) {
        // Returns the object the web view registered as its script interface under this name,
        // which is the one page scripts call.
        return (WarplyWebView.JsBridge) shadowOf(webView(activity)).getJavascriptInterface("Cosmote");
    }

    private static WorkInfo.State state(Class<?> worker) {
        try {
            // get() blocks on the returned future, and only the first WorkInfo for the worker's
            // tag is read.
            return WorkManager.getInstance(TestSupport.context()).getWorkInfosByTag(worker.getName()).get().get(0).getState();
        } catch (Exception e) {
            // Failures of the future become an AssertionError, so a lookup error fails the test
            // instead of needing a throws clause.
            throw new AssertionError(e);
        }
    }

    private WarpViewActivity openCampaign(String category) {
        // The category must map to at least one campaign in the store, or this lookup throws.
        Campaign campaign = CampaignStore.getCampaignsByKey().get(category).get(0);
        // The URL from sendQuestionnaire becomes what the screen loads; the first test expects it
        // to be a session page on the stub server.
        Intent intent = WarpViewActivity.createUrlIntent(TestSupport.context(), CampaignStore.sendQuestionnaire(campaign));
        return started(intent);
    }

    /**
     * The screen starts the SDK, which loads the user's data once more.
     */
    private WarpViewActivity started(Intent intent) {
        // setup() brings the screen to resumed, and that is where the SDK starts.
        ActivityController<WarpViewActivity> screen = Robolectric.buildActivity(WarpViewActivity.class, intent).setup();
        opened.add(screen);
        // Each endpoint reaches two requests, one from register in setUp and one from this start,
        // and later waits count on from two.
        TestSupport.await(() -> server.requests("handle_user_details").size() == 2 && server.requests("retrieve").size() == 2
                && server.requests("get_user_coupons").size() == 2 && server.requests("couponsets").size() == 2
                && server.requests("shops").size() == 2);
        return screen.get();
    }

    @Test
    public void aCampaignPageGetsItsParamsAndItsBridgeMessagesReachTheScreen() throws Exception {
        WarpViewActivity activity = openCampaign("questionnaire");
        ShadowWebView page = shadowOf(webView(activity));
        String url = server.getBaseUrl() + "/api/session/5e550000000000000000000000000007";
        assertEquals(url, page.getLastLoadedUrl());
        // The header has to carry the web id stored for this activity.
        assertEquals(WarpUtils.getWebId(activity), page.getLastAdditionalHttpHeaders().get("loyalty-web-id"));

        // The shadow web view loads no page, so the page-finished callback that injects passParams
        // is called by hand.
        page.getWebViewClient().onPageFinished(webView(activity), url);
        String js = page.getLastEvaluatedJavascript();
        assertTrue(js.startsWith("passParams(") && js.endsWith(");"));
        // The JSON argument is cut out between "passParams(" and the closing ");", which are 11
        // and 2 characters long.
        JSONObject params = new JSONObject(js.substring("passParams(".length(), js.length() - 2));
        assertEquals("5e550000000000000000000000000007", params.getString("session_uuid"));
        assertEquals(WarpUtils.getApiKey(activity), params.getString("api_key"));

        View logo = screen(activity).getChildAt(0);
        View progress = screen(activity).getChildAt(2);
        // At 40 percent the logo still shows, and at 100 both the logo and the progress view
        // become INVISIBLE rather than GONE.
        page.getWebChromeClient().onProgressChanged(webView(activity), 40);
        assertEquals(View.VISIBLE, logo.getVisibility());
        page.getWebChromeClient().onProgressChanged(webView(activity), 100);
        assertEquals(View.INVISIBLE, logo.getVisibility());
        assertEquals(View.INVISIBLE, progress.getVisibility());

        // couponRetrieved makes the screen reload the user's coupons, which shows up as a third
        // get_user_coupons request.
        bridge(activity).sendMessage("event:couponRetrieved");
        TestSupport.await(() -> server.requests("get_user_coupons").size() == 3);

        bridge(activity).sendMessage("event:steps:shortcutEnabled");
        // shortcutEnabled starts the health service and leaves the screen open.
        assertEquals(WarplyHealthService.class.getName(), shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());
        assertFalse(activity.isFinishing());

        bridge(activity).sendMessage("event:closeArtwork");
        // closeArtwork finishes with RESULT_OK; the waits after it show that the questionnaire
        // worker runs and user details and campaigns load a third time.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        TestSupport.await(() -> state(EventQuestionnaireService.class) == WorkInfo.State.SUCCEEDED);
        TestSupport.await(() -> server.requests("handle_user_details").size() == 3 && server.requests("retrieve").size() == 3);
    }

    @Test
    public void turningTheStepsShortcutOffStopsTheServiceAndClosesTheScreen() {
        WarpViewActivity activity = openCampaign("more_for_you");
        // shortcutDisabled stops the health service and, unlike shortcutEnabled, also finishes the
        // screen.
        bridge(activity).sendMessage("event:steps:shortcutDisabled");
        assertEquals(WarplyHealthService.class.getName(), shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bridgeMessagesWithoutTheirPartsLeaveTheScreenOpen() {
        WarpViewActivity activity = openCampaign("more_for_you");
        // A message with no colon, or with only the event and steps parts, is ignored and the
        // screen stays open.
        bridge(activity).sendMessage("event");
        bridge(activity).sendMessage("event:steps");
        assertFalse(activity.isFinishing());
    }

    @Test
    public void smsAndMailtoLinksOpenTheirComposerWithNumberAddressAndText() {
        WarpViewActivity activity = openCampaign("gifts_for_you");
        WebViewClient client = shadowOf(webView(activity)).getWebViewClient();
        // True means the screen handled the link itself; the body is URL-decoded, so
        // "Get%2050%25%20off" becomes "Get 50% off", while the number stays in the data URI.
        assertTrue(client.shouldOverrideUrlLoading(webView(activity), "sms:+306900000000?body=Get%2050%25%20off"));
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals("sms:+306900000000", sms.getDataString());
        assertEquals("Get 50% off", sms.getStringExtra("sms_body"));

        assertTrue(client.shouldOverrideUrlLoading(webView(activity), "mailto:shop@example.com?subject=Gift&body=Hello"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        // Mail is sent as ACTION_SENDTO with a bare mailto: URI, and the address, subject and body
        // travel as extras.
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals(List.of("shop@example.com"), List.of(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        assertEquals("Gift", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aPageWithoutAValidCertificateIsNotLoadedAndOnlyTheCampaignsHostGetsLocationForTheVisit() {
        WarpViewActivity activity = openCampaign("gifts_for_you");
        List<String> answers = new ArrayList<>();
        // The handler only records the client's answer, and the SslError passed is null.
        shadowOf(webView(activity)).getWebViewClient().onReceivedSslError(webView(activity), new SslErrorHandler() {
            @Override
            public void proceed() {
                answers.add("proceed");
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        }, null);
        assertEquals(List.of("cancel"), answers);

        answers.clear();
        WebChromeClient chrome = shadowOf(webView(activity)).getWebChromeClient();
        // The callback records allow and retain, so the stub server's origin is allowed only for
        // this visit and another origin is refused.
        chrome.onGeolocationPermissionsShowPrompt(server.getBaseUrl() + "/", (origin, allow, retain) -> answers.add(allow + " " + retain));
        chrome.onGeolocationPermissionsShowPrompt("https://maps.example.com/", (origin, allow, retain) -> answers.add(allow + " " + retain));
        assertEquals(List.of("true false", "false false"), answers);
    }

    @Test
    public void aPageThatFailsToLoadIsReplacedByTheBlankPage() {
        WarpViewActivity activity = openCampaign("gifts_for_you");
        // With the server stopped, the error is reported by hand, with the last loaded URL as the
        // failing one.
        TestSupport.stopServer();
        WebViewClient client = shadowOf(webView(activity)).getWebViewClient();
        client.onReceivedError(webView(activity), WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED",
                shadowOf(webView(activity)).getLastLoadedUrl());
        // The screen loads about:blank in its place and shows the error description as a toast.
        assertEquals("about:blank", shadowOf(webView(activity)).getLastLoadedUrl());
        assertEquals("net::ERR_CONNECTION_REFUSED", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aNotificationOpensItsSessionAndTheDeferredPushAckIsSentLater() throws Exception {
        // The intent carries the session uuid and a source label, and the screen then loads that
        // session's page.
        Intent intent = WarpViewActivity.createSessionIntent(TestSupport.context(), "5e550000000000000000000000000001", "from_notification_status");
        WarpViewActivity activity = started(intent);
        assertEquals(server.getBaseUrl() + "/api/session/5e550000000000000000000000000001", shadowOf(webView(activity)).getLastLoadedUrl());
        // Opening from a notification stores one push-ack request locally and enqueues the delayed
        // worker.
        assertEquals(1, RequestDatabase.getInstance(activity).countPushAckRequests());
        assertEquals(WorkInfo.State.ENQUEUED, state(PushEventsClickedWorkerService.class));

        // WorkManager runs the worker once its 20 to 60 minute delay is over (on WorkManager's own
        // clock, which the test cannot move): the same worker is run here at once.
        WorkManager.getInstance(activity).enqueue(OneTimeWorkRequest.from(PushEventsClickedWorkerService.class));
        // The count of stored acks dropping to zero marks that the worker has run.
        TestSupport.await(() -> RequestDatabase.getInstance(activity).countPushAckRequests() == 0);
        boolean sent = false;
        for (JSONObject batch : server.requests("batch")) {
            // A batch counts only if it carries both the push-ack event and this session uuid; |=
            // keeps sent true once one is found.
            sent |= batch.toString().contains("\"event_id\":\"NB_PushAck\"") && batch.toString().contains("5e550000000000000000000000000001");
        }
        assertTrue(sent);
    }
}
