/*
 * Drives the SDK's offer screens under Robolectric (the gifts and more-for-you lists, couponset
 * details and the telco offer) on the data the SDK loads from the test server after registering.
 * Screens are either reached as the host app reaches them, by tapping an icon on HostActivity and
 * starting the intent it fired, or opened directly. Every started controller goes into a static
 * list so that tearDown can destroy it. RecyclerViews are measured and laid out by hand so their
 * rows can be read and tapped, and refreshes come from posting an OfferListEvent on the EventBus
 * or from running EventCampaignService. The tests also check the bodies and counts of the requests
 * the server received.
 */
package ly.warp.sdk.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.config.CampaignStore;
import app.config.SdkPreferences;
import app.config.WarpUtils;
import app.core.ModuleHolder;
import app.offers.CampaignList;
import app.offers.CcmsOffer;
import app.offers.OfferListEvent;
import example.HostActivity;
import ly.warp.sdk.R;
import ly.warp.sdk.io.models.Campaign;
import ly.warp.sdk.io.models.Couponset;
import ly.warp.sdk.services.EventCampaignService;
import stubserver.StubServer;
import support.TestSupport;

/**
 * The offer screens, opened from the loyalty screen as the host app shows it, on the data the SDK
 * loaded from the stand-in server after registering.
 */
@RunWith(RobolectricTestRunner.class)
public class OfferScreensTest {
    private StubServer server;
    /**
     * Static so the static start helper can record each controller, and emptied after every test.
     */
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSdk();
        server = TestSupport.startServer();
        // WorkManager is initialised before registration and before any test enqueues work on it.
        TestSupport.initWorkManager();
        TestSupport.register();
        // Waits until offers, couponsets, active coupons and the consumer's number are all in the
        // store; the number is checked against null only.
        TestSupport.await(() -> CampaignStore.getCcmsOffers().size() > 0 && CampaignStore.getCouponsets().size() > 0
                && CampaignStore.getActiveCoupons().size() > 0 && CampaignStore.getConsumer().getMsisdn() != null);
    }

    @After
    public void tearDown() {
        // Screens left started would stay subscribed to the bus in the next test.
        opened.forEach(screen -> screen.pause().stop().destroy());
        // The list is static, so it must be cleared or the next test would tear these controllers
        // down again.
        opened.clear();
        TestSupport.stopServer();
    }

    private static <T extends Activity> T fromLoyaltyScreen(int icon, Class<T> screen) {
        // The host's loyalty screen holds the offer icons, and tapping one only records the
        // intent, which start then runs.
        HostActivity host = start(new Intent(TestSupport.context(), HostActivity.class), HostActivity.class);
        host.findViewById(icon).performClick();
        // The intent is taken from the host's shadow, so the screen starts with exactly the extras
        // the host put in it.
        return start(shadowOf(host).getNextStartedActivity(), screen);
    }

    private static <T extends Activity> T start(Intent intent, Class<T> screen) {
        // Fails at once if the intent targets a different screen from the one the test expects.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    private static <T extends Activity> T open(Class<T> screen) {
        return start(new Intent(TestSupport.context(), screen), screen);
    }

    /**
     * Lays the list out at 1080 by 20000 pixels, tall enough for every row to be bound, and then
     * reads each row's title in adapter order; a row left unbound would have no holder and this
     * would throw.
     */
    private static List<String> titles(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.tv_campaign_title)).getText().toString());
        }
        return titles;
    }

    private static Intent tap(Activity screen, RecyclerView list, int row) {
        // Lays the list out first, so the tapped row has a bound holder.
        titles(list);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        // Returns the intent the tap started, or null when it started nothing.
        return shadowOf(screen).getNextStartedActivity();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void giftsForYouMergesCampaignsAndStandaloneOffersAndRoutesEachTap() throws Exception {
        GiftsForYouActivity gifts = fromLoyaltyScreen(R.id.iv_more2, GiftsForYouActivity.class);
        RecyclerView list = gifts.findViewById(R.id.rv_merged_gifts);
        // Campaigns and standalone offers are merged into one list, in this order.
        assertEquals(Arrays.asList("A free coffee for you", "Birthday surprise", "Personal offer: 2GB extra",
                "Double data weekend"), titles(list));

        Intent couponset = tap(gifts, list, 0);
        assertEquals(CouponsetInfoActivity.class.getName(), couponset.getComponent().getClassName());
        assertEquals("c5000000000000000000000000000001", ((Couponset) couponset.getSerializableExtra("couponset")).getUuid());
        // A couponset campaign row carries both the couponset and its matching ccms offer.
        assertEquals("COFFEE_GIFT", ((CcmsOffer) couponset.getSerializableExtra("ccms")).getOfferName());

        Intent page = tap(gifts, list, 1);
        // A campaign row without a couponset opens its web session, and the session uuid is also
        // saved in the webview params.
        assertEquals(server.getBaseUrl() + "/api/session/5e550000000000000000000000000002", page.getStringExtra("sessionUrl"));
        assertEquals("5e550000000000000000000000000002", new JSONObject(WarpUtils.getWebviewParams(gifts)).getString("session_uuid"));

        Intent offerPage = tap(gifts, list, 2);
        assertEquals(server.getBaseUrl() + "/api/session/5e550000000000000000000000000003", offerPage.getStringExtra("sessionUrl"));
        // For an offer row, the saved params carry the offer name, its assets joined by commas,
        // and the user's web id.
        JSONObject params = new JSONObject(WarpUtils.getWebviewParams(gifts));
        assertEquals("DATA_2GB_30D", params.getString("offerName"));
        assertEquals("banner_data,icon_data", params.getString("ASSETS"));
        assertEquals(WarpUtils.getWebId(gifts), params.getString("web_id"));

        // A standalone offer row opens ContextualActivity, which is started here so its header and
        // value can be read.
        ContextualActivity standalone = start(tap(gifts, list, 3), ContextualActivity.class);
        assertEquals("Double data", text(standalone, R.id.tv_telco_header_title));
        assertEquals("x2", text(standalone, R.id.tv_telco_gift_value));

        // Closing the popup hides it and stores gifts_popup as false, so reading it with true as
        // the default gives false.
        gifts.findViewById(R.id.iv_popup_gifts_close).performClick();
        assertEquals(View.GONE, gifts.findViewById(R.id.ll_gifts_popup).getVisibility());
        assertEquals(false, new SdkPreferences(gifts).getBoolean("gifts_popup", true));
    }

    @Test
    public void moreForYouListsItsCampaignsAndStandaloneOffersAndOpensTheTelcoOffer() throws Exception {
        MoreForYouActivity more = fromLoyaltyScreen(R.id.iv_more3, MoreForYouActivity.class);
        RecyclerView list = more.findViewById(R.id.rv_more_items);
        assertEquals(Arrays.asList("Bakery week", "Walk and win", "Unlimited calls weekend", "500 minutes to landlines"), titles(list));

        // Row 0 is a web-session campaign, and row 2 is a telco offer that opens in TelcoActivity
        // with its ccms offer.
        assertEquals(server.getBaseUrl() + "/api/session/5e550000000000000000000000000004", tap(more, list, 0).getStringExtra("sessionUrl"));
        Intent telco = tap(more, list, 2);
        assertEquals(TelcoActivity.class.getName(), telco.getComponent().getClassName());
        assertEquals("VOICE_UNLIM_WKND", ((CcmsOffer) telco.getSerializableExtra("ccms")).getOfferName());
        // Row 3 is a standalone offer, shown by ContextualActivity.
        assertEquals("500 minutes", text(start(tap(more, list, 3), ContextualActivity.class), R.id.tv_telco_header_title));

        // The same popup rule as on the gifts screen, under the more_popup key.
        more.findViewById(R.id.iv_popup_more_close).performClick();
        assertEquals(View.GONE, more.findViewById(R.id.ll_more_popup).getVisibility());
        assertEquals(false, new SdkPreferences(more).getBoolean("more_popup", true));
    }

    /**
     * Taking the gift refreshes the store, and EventCampaignService tells the gifts screen to
     * rebuild its list.
     */
    @Test
    public void gettingTheGiftRetrievesTheCouponRefreshesTheStoreAndRebuildsTheGiftsList() throws Exception {
        GiftsForYouActivity gifts = fromLoyaltyScreen(R.id.iv_more2, GiftsForYouActivity.class);
        RecyclerView list = gifts.findViewById(R.id.rv_merged_gifts);
        // Kept so the rebuild can be detected: the screen sets a new adapter rather than changing
        // this one.
        RecyclerView.Adapter<?> shown = list.getAdapter();
        // The active-coupon count before the gift, which must rise by exactly one.
        int active = CampaignStore.getActiveCoupons().size();

        CouponsetInfoActivity screen = start(tap(gifts, list, 0), CouponsetInfoActivity.class);
        assertEquals("Free coffee", text(screen, R.id.textView13));
        // A second tap before the reply sends nothing more.
        screen.findViewById(R.id.ll_get_gift).performClick();
        screen.findViewById(R.id.ll_get_gift).performClick();
        // Waits for the outcome dialog of the single request that was sent.
        TestSupport.await(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(screen.getString(R.string.cos_dlg_success_couponset_subtitle), message(ShadowDialog.getLatestDialog()));
        // The retrieve_coupon body names the couponset and the campaign's communication uuid, and
        // its extra_data carries the offer name and the user's number twice, under user_msisdn and
        // MSISDN.
        JSONObject sent = server.requests("retrieve_coupon").get(0).getJSONObject("body");
        assertEquals("c5000000000000000000000000000001", sent.getString("coupon_set"));
        assertEquals("5e550000000000000000000000000001", sent.getString("communication_uuid"));
        JSONObject offer = sent.getJSONObject("extra_data");
        assertEquals("6912345678", offer.getString("user_msisdn"));
        assertEquals("COFFEE_GIFT", offer.getString("offerName"));
        assertEquals("6912345678", offer.getString("MSISDN"));

        // Waits for the rebuild, which follows the refresh, and by then the work tagged with the
        // service's class name has succeeded.
        TestSupport.await(() -> list.getAdapter() != shown);
        assertEquals(active + 1, CampaignStore.getActiveCoupons().size());
        assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance(screen)
                .getWorkInfosByTag(EventCampaignService.class.getName()).get().get(0).getState());
        // The rebuilt list keeps the same four rows.
        assertEquals(Arrays.asList("A free coffee for you", "Birthday surprise", "Personal offer: 2GB extra",
                "Double data weekend"), titles(list));
        // There is still one request, so the second tap sent nothing.
        assertEquals(1, server.requests("retrieve_coupon").size());
    }

    @Test
    public void leavingTheGiftScreenBeforeTheReplyShowsNoDialog() {
        CouponsetInfoActivity screen = start(new Intent(TestSupport.context(), CouponsetInfoActivity.class)
                .putExtra("couponset", (android.os.Parcelable) CampaignStore.getCouponsets().get(0))
                .putExtra("loyalty", (android.os.Parcelable) CampaignStore.getCampaigns().get(0)), CouponsetInfoActivity.class);
        screen.findViewById(R.id.ll_get_gift).performClick();
        // Back is pressed while the gift request is still out.
        screen.findViewById(R.id.iv_couponset_info_back).performClick();
        // Once the reply is handled, the loading bar hides, and still no dialog has been shown.
        TestSupport.await(() -> screen.findViewById(R.id.pb_loading).getVisibility() == View.GONE);
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    /** Lays the list out one row high, so that scrolling it binds the rows below. */
    private static void layoutOneRow(RecyclerView list) {
        // One pixel high with exact specs, so the layout binds only the first row.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1);
    }

    @Test
    public void aRefreshThatEmptiesTheGiftsLeavesNoRowsToScroll() {
        RecyclerView list = open(GiftsForYouActivity.class).findViewById(R.id.rv_merged_gifts);
        layoutOneRow(list);
        // Empties both sources before the refresh, so the rebuilt list has no rows.
        CampaignStore.setCampaigns(new CampaignList());
        CampaignStore.getCcmsOffers().clear();
        EventBus.getDefault().post(new ModuleHolder(new OfferListEvent()));
        // Scrolling after the refresh must bind nothing from the old rows, so no child views
        // remain.
        list.scrollBy(0, 1000);
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void aRefreshPostedFromAnotherThreadChangesNoRowsUnderAScroll() throws Exception {
        RecyclerView list = open(MoreForYouActivity.class).findViewById(R.id.rv_more_items);
        layoutOneRow(list);
        // Removes one campaign in place, so the refresh should show three rows.
        CampaignStore.getCampaigns().removeIf(c -> c.getTitle().equals("Walk and win"));
        Thread poster = new Thread(() -> EventBus.getDefault().post(new ModuleHolder(new OfferListEvent())));
        poster.start();
        // join makes sure the post has been made before the scroll.
        poster.join();
        list.scrollBy(0, 1000);
        // The change reaches the adapter later than the post, so the wait ends when the adapter
        // holds three items.
        TestSupport.await(() -> list.getAdapter().getItemCount() == 3);
        assertEquals(Arrays.asList("Bakery week", "Unlimited calls weekend", "500 minutes to landlines"), titles(list));
    }

    @Test
    public void offerScreensOpenedEmptyShowTheRowsALaterRefreshBrings() {
        // Both screens open with no campaigns and no offers.
        CampaignStore.setCampaigns(new CampaignList());
        CampaignStore.getCcmsOffers().clear();
        RecyclerView gifts = open(GiftsForYouActivity.class).findViewById(R.id.rv_merged_gifts);
        RecyclerView more = open(MoreForYouActivity.class).findViewById(R.id.rv_more_items);
        // A run of the service brings the rows: once both lists have adapters, the gifts list
        // holds four rows and the more list is shown.
        WorkManager.getInstance(TestSupport.context()).enqueue(OneTimeWorkRequest.from(EventCampaignService.class));
        TestSupport.await(() -> gifts.getAdapter() != null && more.getAdapter() != null);
        assertEquals(4, titles(gifts).size());
        assertEquals(View.VISIBLE, more.getVisibility());
        assertEquals("Bakery week", titles(more).get(0));
    }

    @Test
    public void aTelcoGiftWithoutItsOfferKeepsNothingOfTheRowItsHolderShowed() {
        for (Campaign campaign : CampaignStore.getCampaigns()) {
            if (campaign.getTitle().equals("Birthday surprise")) {
                // Marks the campaign as a telco gift that has no telco offer to go with it.
                campaign.setExtraFields("{\"type\":\"telco\"}");
            }
        }
        GiftsForYouActivity gifts = open(GiftsForYouActivity.class);
        RecyclerView list = gifts.findViewById(R.id.rv_merged_gifts);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        // One holder is created and bound first to row 0, then reused for row 1, as a recycled
        // holder would be.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, 0);
        adapter.bindViewHolder(holder, 1);
        // After rebinding to the telco row without an offer, the title from row 0 is gone, and a
        // tap starts no screen.
        assertEquals("", ((TextView) holder.itemView.findViewById(R.id.tv_campaign_title)).getText().toString());
        holder.itemView.performClick();
        assertEquals(null, shadowOf(gifts).getNextStartedActivity());
    }

    @Test
    public void aCouponsetThatCannotBeBoughtOrCostsTooMuchShowsItsOwnError() {
        // Each pair is a couponset uuid and the name of the string resource its refusal should
        // show: one couponset cannot be bought, and the other costs more points than the user has.
        for (String[] c : new String[][]{{"c5000000000000000000000000000003", "cos_dlg_error_subtitle_non_buyable"},
                {"c5000000000000000000000000000002", "cos_dlg_error_subtitle_no_points"}}) {
            Couponset couponset = null;
            for (Couponset s : CampaignStore.getCouponsets()) {
                // Keeps the last couponset with the matching uuid, or null if none matches.
                couponset = s.getUuid().equals(c[0]) ? s : couponset;
            }
            Intent intent = new Intent(TestSupport.context(), CouponsetInfoActivity.class)
                    .putExtra("couponset", (android.os.Parcelable) couponset)
                    .putExtra("loyalty", (android.os.Parcelable) CampaignStore.getCampaigns().get(0));
            CouponsetInfoActivity screen = start(intent, CouponsetInfoActivity.class);
            // Clears earlier dialogs, so the wait below ends only on this couponset's dialog.
            ShadowDialog.reset();
            screen.findViewById(R.id.ll_get_gift).performClick();
            TestSupport.await(() -> ShadowDialog.getLatestDialog() != null);
            // Looks the string up by name, because the pair holds resource names.
            int id = screen.getResources().getIdentifier(c[1], "string", screen.getPackageName());
            assertEquals(screen.getString(id), message(ShadowDialog.getLatestDialog()));
            assertEquals(View.GONE, screen.findViewById(R.id.pb_loading).getVisibility());
        }
        // Across both refusals, the server has seen a single get_user_coupons request.
        assertEquals(1, server.requests("get_user_coupons").size());
    }

    @Test
    public void aTelcoOfferIsActivatedOnTheChosenNumberOnceOnly() throws Exception {
        MoreForYouActivity more = fromLoyaltyScreen(R.id.iv_more3, MoreForYouActivity.class);
        // Row 2 of the more list is the telco offer.
        TelcoActivity telco = start(tap(more, more.findViewById(R.id.rv_more_items), 2), TelcoActivity.class);
        assertEquals("Unlimited calls", text(telco, R.id.tv_telco_header_title));
        assertEquals("2 days", text(telco, R.id.tv_telco_gift_duration));

        // The first activation succeeds and the second, on the same number, gets the generic
        // error, so the offer is activated only once.
        for (String expected : new String[]{telco.getString(R.string.cos_dlg_activate_success_subtitle),
                telco.getString(R.string.cos_dlg_error_subtitle)}) {
            // The numbers come with the screen's own load of the user's details.
            TestSupport.await(() -> {
                // Reopens the number sheet until the screen's own load has filled it with two
                // numbers, dismissing each empty sheet along the way.
                telco.findViewById(R.id.ll_activate_button).performClick();
                ViewGroup numbers = ShadowDialog.getLatestDialog().findViewById(R.id.ll_share_dialog_view_inner);
                if (numbers.getChildCount() == 0) {
                    ShadowDialog.getLatestDialog().dismiss();
                }
                return numbers.getChildCount() == 2;
            });
            ViewGroup numbers = ShadowDialog.getLatestDialog().findViewById(R.id.ll_share_dialog_view_inner);
            // The child at index 1 holds the user's number, which is checked below.
            TextView first = numbers.getChildAt(1).findViewById(R.id.tv_phone_share);
            assertEquals("6912345678", first.getText().toString());
            first.performClick();
            AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
            // Picking a number asks for confirmation before anything is sent.
            assertEquals(telco.getString(R.string.cos_dlg_activate_telco_subtitle), message(confirm));
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The outcome dialog replaces the confirm dialog as the latest one.
            TestSupport.await(() -> ShadowDialog.getLatestDialog() != confirm);
            assertEquals(expected, message(ShadowDialog.getLatestDialog()));
        }
        List<JSONObject> sent = server.requests("add_product");
        // Both attempts reached the server, and the first request's wallet body names the offer's
        // communication uuid, the user's number and the offer name.
        assertEquals(2, sent.size());
        JSONObject wallet = sent.get(0).getJSONObject("body").getJSONObject("wallet");
        assertEquals("5e550000000000000000000000000006", wallet.getString("communication_uuid"));
        assertEquals("6912345678", wallet.getJSONObject("extra_data").getString("user_msisdn"));
        assertEquals("VOICE_UNLIM_WKND", wallet.getJSONObject("extra_data").getString("offerName"));
    }
}
