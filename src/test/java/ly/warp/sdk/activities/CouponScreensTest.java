/*
 * Drives the coupon screens (wallet, active coupons, coupon details, sharing and history) under
 * Robolectric, on the data the SDK loads after registering with the test server. Each test resets
 * the SDK, starts the server and registers, waits for the store to fill, and then starts a screen
 * with an intent passed through a Parcel, as the system would hand it over. Helpers read text by
 * view id, bound RecyclerView rows, the centre colour of images that Glide loads, and the message
 * of the latest dialog. Sharing goes through the bottom sheet of numbers and then a confirm
 * dialog.
 */
package ly.warp.sdk.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.oned.EAN13Reader;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.config.CampaignStore;
import app.config.WarpUtils;
import app.offers.CouponList;
import app.offers.CouponsetList;
import ly.warp.sdk.R;
import ly.warp.sdk.io.models.Consumer;
import ly.warp.sdk.io.models.Coupon;
import ly.warp.sdk.io.models.Couponset;
import stubserver.StubServer;
import support.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class CouponScreensTest {
    /**
     * Started before each test and stopped after it, and the share tests read the requests it
     * received.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSdk();
        server = TestSupport.startServer();
        // Registration starts the SDK's own load of the store, which loadStore then waits for.
        TestSupport.register();
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    /** Waits for the store to be filled by the SDK's own load, which registration starts. */
    private static void loadStore() {
        // All five parts of the store must be non-empty, including the consumer's number, so
        // screens are started on a filled store.
        TestSupport.await(() -> !CampaignStore.getConsumer().getMsisdn().isEmpty()
                && !CampaignStore.getActiveCoupons().isEmpty() && !CampaignStore.getCouponsets().isEmpty()
                && !CampaignStore.getMerchants().isEmpty() && !CampaignStore.getCampaigns().isEmpty());
    }

    /** Starts the screen with the intent as the system hands it over, marshalled through a Parcel. */
    private static <T extends Activity> T start(Class<T> screen, Intent sent) {
        Parcel parcel = Parcel.obtain();
        // Writes the whole intent, extras included, so an extra that cannot be marshalled fails
        // here.
        sent.writeToParcel(parcel, 0);
        // Rewinds to the start of the parcel; without it, createFromParcel would read past what
        // was written.
        parcel.setDataPosition(0);
        Intent intent = Intent.CREATOR.createFromParcel(parcel);
        // The copy has been read, so the parcel goes back to the pool.
        parcel.recycle();
        // setup runs create, start and resume, so the views are laid out by the time the test
        // reads them.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        // Delegates to the view overload, which dialogMessage also uses for a dialog's decor view.
        return text(screen.getWindow().getDecorView(), id);
    }

    private static View row(Activity screen, int list, int position) {
        // A row that the last layout did not bind has no holder, and this line then throws.
        return ((RecyclerView) screen.findViewById(list)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** The centre colour of what Glide put into the view, once it is there. */
    private static int shownColour(ImageView view) {
        // Glide loads asynchronously, so the wait ends only once a bitmap drawable has been set.
        TestSupport.await(() -> view.getDrawable() instanceof BitmapDrawable);
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Samples the centre pixel and masks off alpha, so colours are compared as 0xRRGGBB; for
        // example, an opaque 0xFF5B8DEF compares as 0x5B8DEF.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) & 0xFFFFFF;
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog must still be showing; a dismissed one fails here.
        assertTrue(dialog.isShowing());
        return text(dialog.getWindow().getDecorView(), android.R.id.message);
    }

    @Test
    public void walletShowsProfileStatsAndCouponsAndOpensThem() {
        loadStore();
        // The wallet takes no extras, so what it shows comes from the state loaded above.
        LoyaltyWallet wallet = start(LoyaltyWallet.class, new Intent(TestSupport.context(), LoyaltyWallet.class));

        assertEquals("Maria Papadopoulou", text(wallet, R.id.tv_profile_name));
        assertEquals(0x5B8DEF, shownColour(wallet.findViewById(R.id.iv_profile_photo)));
        assertEquals(View.VISIBLE, wallet.findViewById(R.id.ll_user_questionnaire).getVisibility());
        assertEquals(View.GONE, wallet.findViewById(R.id.ll_user_badge).getVisibility());
        // The value is 7.5€ over 2 redeemed coupons, and the history test shows one of those rows
        // at 5.5€.
        assertEquals("7.5€", text(wallet, R.id.tv_gifts_value));
        assertEquals("You have earned 7.5€ from coupons: 2 redeemed", text(wallet, R.id.tv_gifts_value_all));
        // isShown also needs every parent to be visible, not just the view itself.
        assertTrue(wallet.findViewById(R.id.tv_gifts_value_all).isShown());
        assertEquals(View.GONE, wallet.findViewById(R.id.ll_empty_wallet).getVisibility());
        assertEquals(2, ((RecyclerView) wallet.findViewById(R.id.rv_active_coupons)).getAdapter().getItemCount());
        View first = row(wallet, R.id.rv_active_coupons, 0);
        assertEquals("kafeneio", text(first, R.id.tv_active_coupons_title));
        assertEquals("2€", text(first, R.id.tv_active_coupons_value));
        assertEquals("Valid until 30/06/2030", text(first, R.id.tv_active_coupons_date));
        assertEquals("fournos", text(row(wallet, R.id.rv_active_coupons, 1), R.id.tv_active_coupons_title));
        assertEquals(0x795548, shownColour(first.findViewById(R.id.iv_active_coupon)));

        ShadowActivity shadow = shadowOf(wallet);
        // Tapping a coupon row opens its details, with the coupon as an extra.
        first.performClick();
        Intent info = shadow.getNextStartedActivity();
        assertEquals(CouponInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("5200001000015", ((Coupon) info.getSerializableExtra("coupon")).getCoupon());
        wallet.findViewById(R.id.cl_deals_win).performClick();
        assertEquals(LoyaltyAnalysisActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        wallet.findViewById(R.id.ll_user_questionnaire).performClick();
        // The questionnaire is started for a result, so the wallet can react when it returns.
        ShadowActivity.IntentForResult questionnaire = shadow.getNextStartedActivityForResult();
        assertEquals(1000, questionnaire.requestCode);
        assertEquals(WarpViewActivity.class.getName(), questionnaire.intent.getComponent().getClassName());
        assertTrue(questionnaire.intent.getStringExtra("sessionUrl").endsWith("/api/session/5e550000000000000000000000000007"));
        // The questionnaire page sets the badge through the web view's bridge, then returns OK.
        WarpUtils.setUserBadge(TestSupport.context(), "Coffee lover");
        // On RESULT_OK the wallet shows the stored badge and hides the questionnaire entry.
        shadow.receiveResult(questionnaire.intent, Activity.RESULT_OK, null);
        assertEquals("Coffee lover", text(wallet, R.id.tv_type));
        assertEquals(View.VISIBLE, wallet.findViewById(R.id.ll_user_badge).getVisibility());
        assertEquals(View.GONE, wallet.findViewById(R.id.ll_user_questionnaire).getVisibility());
    }

    @Test
    public void aWalletWithoutCouponsIsEmptyWithThePlaceholderPhotoAndANonTelcoUserIsTurnedBack() {
        loadStore();
        // A member without coupons, photo or telco line.
        CampaignStore.updateCoupons(new CouponList());
        // A fresh Consumer has no photo, so the placeholder is drawn instead, and its colour reads
        // here as 0x78909C.
        CampaignStore.setConsumer(new Consumer());
        // The non-telco flag raises a dialog as the wallet opens, and that dialog's positive
        // button finishes the screen.
        WarpUtils.setUserNonTelco(TestSupport.context(), true);
        LoyaltyWallet wallet = start(LoyaltyWallet.class, new Intent(TestSupport.context(), LoyaltyWallet.class));

        assertEquals(View.VISIBLE, wallet.findViewById(R.id.ll_empty_wallet).getVisibility());
        assertEquals(View.GONE, wallet.findViewById(R.id.rv_active_coupons).getVisibility());
        assertEquals(View.GONE, wallet.findViewById(R.id.cl_deals_win).getVisibility());
        assertEquals(0x78909C, shownColour(wallet.findViewById(R.id.iv_profile_photo)));
        assertEquals(wallet.getString(R.string.cos_dlg_non_telco), dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.await(wallet::isFinishing);
    }

    @Test
    public void activeCouponsListTheHandedCouponsAndOpenOne() {
        loadStore();
        // The list comes in the intent and goes through the Parcel round trip in start.
        ActiveCouponsActivity screen = start(ActiveCouponsActivity.class, new Intent(TestSupport.context(), ActiveCouponsActivity.class)
                .putExtra("couponlist", CampaignStore.getActiveCoupons()));

        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.rv_active_coupons)).getAdapter().getItemCount());
        View second = row(screen, R.id.rv_active_coupons, 1);
        assertEquals("fournos", text(second, R.id.tv_active_coupons_title));
        second.performClick();
        Intent info = shadowOf(screen).getNextStartedActivity();
        assertEquals(CouponInfoActivity.class.getName(), info.getComponent().getClassName());
        // The coupon handed on is the second row's, not the first's.
        assertEquals("5200001000022", ((Coupon) info.getSerializableExtra("coupon")).getCoupon());
    }

    @Test
    public void couponDetailsShowTheCouponItsTermsAndBarcodeAndLeadOn() throws Exception {
        loadStore();
        Coupon coupon = CampaignStore.getActiveCoupons().get(0);
        CouponInfoActivity screen = start(CouponInfoActivity.class, new Intent(TestSupport.context(), CouponInfoActivity.class)
                .putExtra("coupon", (android.os.Parcelable) coupon));

        assertEquals("5200001000015", text(screen, R.id.textView16));
        assertEquals("Free coffee", text(screen, R.id.textView13));
        assertEquals("Free freddo espresso", text(screen, R.id.textView14));
        assertEquals("Valid until 30/06/2030", text(screen, R.id.textView17));
        assertEquals(0x8D6E63, shownColour(screen.findViewById(R.id.imageView6)));

        TextView terms = screen.findViewById(R.id.tv_terms_value);
        // The terms start collapsed, and a tap on their header expands them.
        assertEquals(View.GONE, terms.getVisibility());
        screen.findViewById(R.id.ll_terms_inner).performClick();
        assertEquals(View.VISIBLE, terms.getVisibility());
        assertEquals("One coupon per visit. Not combinable with other offers.", terms.getText().toString().trim());

        View barcode = screen.findViewById(R.id.ll_barcode_container_items);
        assertEquals("Show barcode", text(screen, R.id.tv_barcode));
        // The same row toggles the barcode: the first tap shows it and relabels the row to Hide,
        // and the second tap hides it again.
        screen.findViewById(R.id.ll_show_barcode).performClick();
        assertEquals(View.VISIBLE, barcode.getVisibility());
        assertEquals("Hide barcode", text(screen, R.id.tv_barcode));
        assertEquals("5200001000015", text(screen, R.id.tv_full_barcode));
        // The drawn barcode is read back with ZXing's EAN-13 reader, which checks that the bitmap
        // really encodes the coupon code, not just that some image is present.
        Bitmap drawn = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.iv_barcode)).getDrawable()).getBitmap();
        int[] pixels = new int[drawn.getWidth() * drawn.getHeight()];
        // Copies every pixel as ARGB in row order, the layout that RGBLuminanceSource expects.
        drawn.getPixels(pixels, 0, drawn.getWidth(), 0, 0, drawn.getWidth(), drawn.getHeight());
        assertEquals("5200001000015", new EAN13Reader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(drawn.getWidth(), drawn.getHeight(), pixels)))).getText());
        screen.findViewById(R.id.ll_show_barcode).performClick();
        assertEquals(View.GONE, barcode.getVisibility());

        // Gift it leads to the share screen with the coupon, and shops leads to the shop list with
        // the coupon's couponset.
        screen.findViewById(R.id.ll_gift_it).performClick();
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(CouponShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals("5200001000015", ((Coupon) share.getSerializableExtra("coupon")).getCoupon());
        screen.findViewById(R.id.ll_shops).performClick();
        Intent shops = shadowOf(screen).getNextStartedActivity();
        assertEquals(ShopsActivity.class.getName(), shops.getComponent().getClassName());
        assertEquals("c5000000000000000000000000000001", ((Couponset) shops.getSerializableExtra("couponset")).getUuid());
    }

    /**
     * Opens the share screen for the first active coupon and returns once the consumer that the
     * screen loads has landed in the store.
     */
    private static CouponShareActivity startShare() {
        loadStore();
        // The screen loads the consumer itself; the store's copy is cleared to see its reply land.
        CampaignStore.setConsumer(new Consumer());
        CouponShareActivity screen = start(CouponShareActivity.class, new Intent(TestSupport.context(), CouponShareActivity.class)
                .putExtra("coupon", (android.os.Parcelable) CampaignStore.getActiveCoupons().get(0)));
        // Ends only when the consumer has a number again, which the cleared copy lacked.
        TestSupport.await(() -> !CampaignStore.getConsumer().getMsisdn().isEmpty());
        return screen;
    }

    /** Picks the sender in the bottom sheet, types the receiver, shares, confirms, and waits for the outcome. */
    private static void share(CouponShareActivity screen, String sender, String receiver) {
        Dialog confirm = confirmShare(screen, sender, receiver);
        // The outcome dialog replaces the confirm dialog as the latest one, and waiting for that
        // change is how the test sees the reply arrive.
        TestSupport.await(() -> ShadowDialog.getLatestDialog() != confirm);
    }

    private static Dialog confirmShare(CouponShareActivity screen, String sender, String receiver) {
        // Opens the sheet of the user's numbers, which must hold exactly two.
        screen.findViewById(R.id.ll_share_view).performClick();
        ViewGroup numbers = ShadowDialog.getLatestDialog().findViewById(R.id.ll_share_dialog_view_inner);
        assertEquals(2, numbers.getChildCount());
        for (int i = 0; i < numbers.getChildCount(); i++) {
            TextView number = numbers.getChildAt(i).findViewById(R.id.tv_phone_share);
            // Only the row matching the sender is tapped; if none matches, the check on tv_phone
            // below fails.
            if (number.getText().toString().equals(sender)) {
                number.performClick();
            }
        }
        assertEquals(sender, text(screen, R.id.tv_phone));
        ((EditText) screen.findViewById(R.id.et_phone)).setText(receiver);
        screen.findViewById(R.id.ll_share_button).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((AlertDialog) confirm).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return confirm;
    }

    @Test
    public void sharingACouponSendsItFromTheChosenNumberAndRefreshesTheWallet() throws Exception {
        CouponShareActivity screen = startShare();
        assertEquals("Free coffee", text(screen, R.id.textView13));

        share(screen, "6912345678", "6944111222");
        // A successful share shows the positive dialog and takes the wallet from two active
        // coupons down to one.
        assertEquals(screen.getString(R.string.cos_dlg_positive_coupon_text), dialogMessage());
        TestSupport.await(() -> CampaignStore.getActiveCoupons().size() == 1);
        // The first recorded share request carries the coupon code and both numbers under
        // body.coupon.
        JSONObject sent = server.requests("share").get(0).getJSONObject("body").getJSONObject("coupon");
        assertEquals("5200001000015", sent.getString("coupon"));
        assertEquals("6912345678", sent.getString("sender_msisdn"));
        assertEquals("6944111222", sent.getString("receiver_msisdn"));
        // The coupon that remains is the one that was not shared.
        assertEquals("5200001000022", CampaignStore.getActiveCoupons().get(0).getCoupon());

        // The coupon is no longer the user's: the server refuses, and the generic error shows.
        share(screen, "6912345678", "6944111222");
        assertEquals(screen.getString(R.string.cos_dlg_error_subtitle), dialogMessage());
    }

    @Test
    public void leavingTheShareScreenBeforeTheReplyShowsNoDialog() {
        CouponShareActivity screen = startShare();
        Dialog confirm = confirmShare(screen, "6912345678", "6944111222");
        // Back leaves the screen while the reply to the share is still due.
        screen.findViewById(R.id.iv_coupon_share_back).performClick();
        // The wallet is refreshed once the share's reply is in.
        TestSupport.await(() -> CampaignStore.getActiveCoupons().size() == 1);
        // The confirm dialog is still the latest, so no outcome dialog was shown after the screen
        // was left.
        assertEquals(confirm, ShadowDialog.getLatestDialog());
    }

    @Test
    public void sharingWithoutASenderOrToANonMemberIsRefused() {
        CouponShareActivity screen = startShare();
        // No sender has been picked, so the screen refuses locally and no request goes out.
        screen.findViewById(R.id.ll_share_button).performClick();
        assertEquals(screen.getString(R.string.cos_dlg_error_subtitle2), dialogMessage());
        assertTrue(server.requests("share").isEmpty());

        share(screen, "6987654321", "6900000000");
        // A receiver who is not a member is refused with a message naming that number, and both
        // coupons stay active.
        assertEquals("The number 6900000000 does not belong to a member, so the coupon cannot be shared with it.", dialogMessage());
        assertEquals(2, CampaignStore.getActiveCoupons().size());
    }

    @Test
    public void historyShowsRedeemedCouponsAndSharedGifts() {
        loadStore();
        // The history screen opens on the redeemed tab.
        LoyaltyAnalysisActivity screen = start(LoyaltyAnalysisActivity.class, new Intent(TestSupport.context(), LoyaltyAnalysisActivity.class));

        assertEquals("You have earned 7.5€ from coupons: 2 redeemed", text(screen, R.id.tv_expired_coupons_title));
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.rv_expired_coupons)).getAdapter().getItemCount());
        View redeemed = row(screen, R.id.rv_expired_coupons, 0);
        assertEquals("kafeneio", text(redeemed, R.id.tv_expired_coupons_title));
        assertEquals("5.5€", text(redeemed, R.id.tv_expired_coupons_value));
        assertEquals("01/12/2024", text(redeemed, R.id.tv_expired_coupons_date));
        assertEquals(View.GONE, screen.findViewById(R.id.tv_expired_empty).getVisibility());

        screen.findViewById(R.id.ll_tab_shared).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rl_shared_view).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.rl_expired_view).getVisibility());
        RecyclerView shared = screen.findViewById(R.id.rv_shared_coupons);
        // The shared list fills later than the screen does, so the test waits for an adapter and a
        // bound first row.
        TestSupport.await(() -> shared.getAdapter() != null && shared.findViewHolderForAdapterPosition(0) != null);
        assertEquals(1, shared.getAdapter().getItemCount());
        View gift = row(screen, R.id.rv_shared_coupons, 0);
        assertEquals("kafeneio", text(gift, R.id.tv_shared_coupons_title));
        assertEquals("2€", text(gift, R.id.tv_shared_coupons_value));
        assertEquals("12/09/2026", text(gift, R.id.tv_shared_coupons_date));
        // The row shows the label for a received gift, with the other party's number beside it.
        assertEquals("Received from", text(gift, R.id.tv_shared_coupons_label));
        assertEquals("6944111222", text(gift, R.id.tv_shared_coupons_phone));
        assertEquals(View.GONE, screen.findViewById(R.id.tv_shared_empty).getVisibility());
    }

    @Test
    public void anEmptyHistoryShowsBothEmptyTexts() {
        loadStore();
        // No redeemed coupons, and no couponset to join the shared gifts to.
        CampaignStore.updateCoupons(new CouponList());
        CampaignStore.setCouponsets(new CouponsetList());
        LoyaltyAnalysisActivity screen = start(LoyaltyAnalysisActivity.class, new Intent(TestSupport.context(), LoyaltyAnalysisActivity.class));

        // With no redeemed coupons, the total formats as 0.0€ and the count as 0.
        assertEquals("You have earned 0.0€ from coupons: 0 redeemed", text(screen, R.id.tv_expired_coupons_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_expired_empty).getVisibility());
        // The shared side settles later, and it ends with the empty text shown and no adapter set
        // at all.
        TestSupport.await(() -> screen.findViewById(R.id.tv_shared_empty).getVisibility() == View.VISIBLE);
        assertEquals(null, ((RecyclerView) screen.findViewById(R.id.rv_shared_coupons)).getAdapter());
    }
}
