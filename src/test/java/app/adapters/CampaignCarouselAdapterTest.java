package app.adapters;

import static org.junit.Assert.assertEquals;

import android.widget.FrameLayout;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.offers.CampaignList;
import ly.warp.sdk.R;
import ly.warp.sdk.io.models.Campaign;
import support.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class CampaignCarouselAdapterTest {
    @Test
    public void bindsACampaignIntoTheCarouselItemLayout() {
        TestSupport.resetSdk();
        Campaign campaign = new Campaign();
        campaign.setTitle("Welcome to your rewards");
        CampaignList campaigns = new CampaignList();
        campaigns.add(campaign);
        CampaignCarouselAdapter adapter = new CampaignCarouselAdapter(TestSupport.context(), campaigns);

        CampaignCarouselAdapter.CampaignCarouselViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(TestSupport.context()), 0);
        adapter.onBindViewHolder(holder, 0);

        TextView title = holder.itemView.findViewById(R.id.textView);
        assertEquals("Welcome to your rewards", title.getText().toString());
        assertEquals(R.id.imageView, holder.itemView.findViewById(R.id.imageView).getId());
    }
}
