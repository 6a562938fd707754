/*
 * Runs the example host app, whose application class starts the SDK, and checks that its entry
 * activity greets the consumer and shows campaign titles in a gifts list and a more list. It also
 * checks that a tapped campaign opens in WarpViewActivity. The server starts once for the class,
 * before Robolectric creates the application, and the single test waits for the store to load
 * before building the activity.
 */
package ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import app.config.CampaignStore;
import example.HostActivity;
import example.HostApplication;
import ly.warp.sdk.R;
import ly.warp.sdk.activities.WarpViewActivity;
import support.TestSupport;

/**
 * The entry screen as the example host app shows it, once the SDK it started has loaded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class LoyaltyFragmentTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Before the host app is created, which starts the SDK
        TestSupport.resetSdk();
        TestSupport.startServer();
    }

    @AfterClass
    public static void stopServer() {
        TestSupport.stopServer();
    }

    @Test
    public void listsTheServersCampaignsAndTheConsumerAndOpensACampaign() {
        // The host application starts the SDK's loading when it is created, so the test only waits
        // here instead of registering itself.
        TestSupport.await(() -> CampaignStore.getInAppCampaigns().size() > 0
                && !CampaignStore.getConsumer().getFirstname().isEmpty());
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        // Idles the main looper once so the activity's posted work finishes before its views are
        // read.
        TestSupport.await(() -> true);

        assertEquals("Hello Maria Papadopoulou", ((TextView) activity.findViewById(R.id.tv_name)).getText().toString());
        RecyclerView gifts = activity.findViewById(R.id.rv_gifts);
        RecyclerView more = activity.findViewById(R.id.rv_more);
        assertEquals(List.of("A free coffee for you", "Birthday surprise"), titles(gifts));
        assertEquals(List.of("Bakery week", "Walk and win"), titles(more));

        gifts.getChildAt(1).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(WarpViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(CampaignStore.getInAppCampaigns().get(1).getIndexUrl(), opened.getStringExtra("sessionUrl"));
        // The server builds each index URL as its base plus /api/session/ plus the campaign's
        // session UUID, so the URL must end that way.
        assertTrue(opened.getStringExtra("sessionUrl").endsWith("/api/session/" + CampaignStore.getInAppCampaigns().get(1).getSessionUuid()));
    }

    /**
     * Reads only the rows the RecyclerView has laid out as child views, not every item in its
     * adapter.
     */
    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            titles.add(((TextView) item.findViewById(R.id.tv_campaign_title)).getText().toString());
        }
        return titles;
    }
}
