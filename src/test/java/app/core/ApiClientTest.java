/*
 * Robolectric tests of ApiClient against a local test server, with the SDK reset and the device
 * registered before each test. Each test fires a request whose callback fills an AtomicReference,
 * and polls until it is set. It then checks the result together with what CampaignStore holds.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.volley.Request;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import app.config.CampaignStore;
import app.config.WarpUtils;
import app.offers.CampaignList;
import app.offers.CouponList;
import callbacks.ResponseCallback;
import ly.warp.sdk.io.models.Campaign;
import ly.warp.sdk.io.models.Coupon;
import request.CampaignsRequest;
import request.LoyaltyArrayRequest;
import request.LoyaltyJsonRequest;
import request.UserCouponsRequest;
import support.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSdk();
        TestSupport.startServer();
        TestSupport.register();
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    /**
     * Success stores the value and failure stores the Integer code, so a test tells the outcome by
     * type; either one makes the reference non-null and ends the wait.
     */
    private static <T> ResponseCallback<T> into(AtomicReference<Object> result) {
        return new ResponseCallback<T>() {
            @Override
            public void onSuccess(T value) {
                result.set(value);
            }

            @Override
            public void onError(int errorCode) {
                result.set(errorCode);
            }
        };
    }

    @Test
    public void campaignsLoadFillsTheStoreAndKeepsOfferCampaignsOutOfInApp() {
        AtomicReference<Object> result = new AtomicReference<>();
        ApiClient.getCampaigns(new CampaignsRequest(), into(result));
        TestSupport.await(() -> result.get() != null);

        CampaignList campaigns = (CampaignList) result.get();
        // The list handed to the callback must equal the one kept in the store.
        assertEquals(campaigns, CampaignStore.getCampaigns());
        // Strictly more campaigns than in-app ones shows at least one was filtered out; the loop
        // then checks that no in-app campaign carries ccms_offer or type in its extra fields.
        assertTrue(campaigns.size() > CampaignStore.getInAppCampaigns().size());
        for (Campaign campaign : CampaignStore.getInAppCampaigns()) {
            JSONObject extras = app.config.JsonUtils.parseObject(campaign.getExtraFields());
            assertTrue(!extras.has("ccms_offer") && !extras.has("type"));
        }
        assertEquals("homescreen", CampaignStore.getCampaignsByKey().get("homescreen").get(0).getOfferCategory());
    }

    @Test
    public void userCouponsAreSplitIntoActiveAndExpiredWithTheirStats() {
        AtomicReference<Object> result = new AtomicReference<>();
        ApiClient.getUserCoupons(new UserCouponsRequest(), into(result));
        TestSupport.await(() -> result.get() != null);

        CouponList coupons = (CouponList) result.get();
        float redeemed = 0;
        int expired = 0;
        for (Coupon coupon : coupons) {
            // Status 0 counts as expired and its discount is summed. For example, three coupons
            // with one at status 0 and discount "5" give 2 active, 1 expired, a stats count of 1
            // and a threshold of 5.0.
            if (coupon.getStatus() == 0) {
                expired++;
                redeemed += Float.parseFloat(coupon.getDiscount());
            }
        }
        assertEquals(coupons.size() - expired, CampaignStore.getActiveCoupons().size());
        assertEquals(expired, CampaignStore.getExpiredCoupons().size());
        assertEquals(expired, CampaignStore.getCouponStats().getCount());
        assertEquals(redeemed, CampaignStore.getCouponStats().getThreshold(), 0.001);
    }

    @Test
    public void anAfternoonRequestIsDatedAndSignedWithThe24HourTime() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // A zone where it is now 15 o'clock
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // The offset (15 - utcHour) hours makes the local hour 15. For instance, at 09 UTC the
        // zone is UTC+6, and at 20 UTC it is UTC-5.
        TimeZone.setDefault(new SimpleTimeZone((15 - utcHour) * 3600000, "afternoon"));
        try {
            for (Request<?> request : List.of(new LoyaltyJsonRequest(Request.Method.POST, "", new JSONObject(), null, null),
                    new LoyaltyArrayRequest(Request.Method.POST, "", new JSONArray(), null, null))) {
                // Characters 11 to 13 are taken as the hour of the loyalty-date header. The check
                // is ">= 15" rather than "== 15" so a clock ticking into the next hour still
                // passes, while a 12-hour clock showing 03 fails.
                assertTrue(Integer.parseInt(request.getHeaders().get("loyalty-date").substring(11, 13)) >= 15);
            }
        } finally {
            // The default zone is JVM-wide, so it is restored even when an assertion throws.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void aRejectedCallReachesOnErrorWithItsCodeAndKeepsTheStore() {
        AtomicReference<Object> result = new AtomicReference<>();
        ApiClient.getUserCoupons(new UserCouponsRequest(), into(result));
        TestSupport.await(() -> result.get() != null);
        int active = CampaignStore.getActiveCoupons().size();

        // A wrong api key makes the server reject the next call.
        WarpUtils.setApiKey(TestSupport.context(), "not-the-issued-key");
        // Cleared so the wait below ends only on the new outcome.
        result.set(null);
        ApiClient.getUserCoupons(new UserCouponsRequest(), into(result));
        TestSupport.await(() -> result.get() != null);

        assertEquals(401, result.get());
        // The rejected call must leave the active coupons loaded by the first call untouched.
        assertEquals(active, CampaignStore.getActiveCoupons().size());
    }
}
