package ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.config.CampaignStore;
import ly.warp.sdk.R;
import ly.warp.sdk.activities.ActiveCouponsActivity;
import ly.warp.sdk.activities.WarpViewActivity;
import ly.warp.sdk.io.models.Coupon;
import support.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    @Before
    public void setUp() throws Exception {
        // This must come before registering, because SDK statics survive between Robolectric tests
        // and a new core would otherwise find an earlier test's context and store.
        TestSupport.resetSdk();
        TestSupport.startServer();
        // Registering loads the consumer, campaigns and coupons into the store
        TestSupport.register();
        // Waits for homescreen campaigns, at least one active coupon and a consumer first name,
        // since the assertions below read all three.
        TestSupport.await(() -> CampaignStore.getCampaignsByKey().containsKey("homescreen")
                && CampaignStore.getActiveCoupons().size() > 0 && !CampaignStore.getConsumer().getFirstname().isEmpty());
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    @Test
    public void showsTheConsumerCouponsAndHomeCampaignsAndOpensThem() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, HomeFragment.newInstance()).commitNow();
        // The condition already holds, so this only idles the main looper once, letting work
        // posted while the fragment was added finish before views are read.
        TestSupport.await(() -> true);

        assertEquals("Welcome, Maria Papadopoulou", ((TextView) activity.findViewById(R.id.welcome_user_txt)).getText().toString());
        // The expected count comes from the store, not a fixed number, so it follows whatever the
        // server was seeded with.
        assertEquals(CampaignStore.getActiveCoupons().size() + " active coupons",
                ((TextView) activity.findViewById(R.id.tv_active_coupons)).getText().toString());

        activity.findViewById(R.id.cl_coupon).performClick();
        Intent coupons = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActiveCouponsActivity.class.getName(), coupons.getComponent().getClassName());
        List<String> handedOn = new ArrayList<>();
        for (Coupon coupon : (List<Coupon>) coupons.getSerializableExtra("couponlist")) {
            handedOn.add(coupon.getCoupon());
        }
        assertEquals(List.of("5200001000015", "5200001000022"), handedOn);

        RecyclerView campaigns = activity.findViewById(R.id.rv_home_campaigns);
        assertEquals("Welcome to your rewards", ((TextView) campaigns.getChildAt(0).findViewById(R.id.textView)).getText().toString());
        campaigns.getChildAt(0).performClick();
        Intent campaign = shadowOf(activity).getNextStartedActivity();
        assertEquals(WarpViewActivity.class.getName(), campaign.getComponent().getClassName());
        // The first homescreen campaign's index URL is handed on unchanged as the sessionUrl
        // extra.
        assertEquals(CampaignStore.getCampaignsByKey().get("homescreen").get(0).getIndexUrl(), campaign.getStringExtra("sessionUrl"));
    }
}
