/*
 * Builds the loyalty screen: a greeting with the consumer's name, links to the wallet, gifts and
 * more-for-you activities, and two horizontal lists of in-app campaigns from CampaignStore. One
 * list keeps campaigns whose offer category is "gifts_for_you" and the other keeps "more_for_you".
 * Each list's section is hidden only when the store holds no in-app campaigns. Clicks in both
 * lists follow the same routing: a telco type in the campaign's extra fields opens a telco offer,
 * a "coupon" campaign type opens its coupon set, and anything else, including extra fields that
 * fail to parse, opens a web view built from sendQuestionnaire. onClick maps the wallet area and
 * the three more icons to their activities.
 */
package ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ly.warp.sdk.R;
import ly.warp.sdk.activities.GiftsForYouActivity;
import ly.warp.sdk.activities.LoyaltyWallet;
import ly.warp.sdk.activities.MoreForYouActivity;
import ly.warp.sdk.activities.WarpViewActivity;
import ly.warp.sdk.io.models.Campaign;

import app.adapters.CampaignAdapter;
import app.config.CampaignStore;
import app.config.JsonUtils;
import app.offers.CampaignList;

import org.json.JSONObject;

public class LoyaltyFragment extends Fragment implements View.OnClickListener {

    private ConstraintLayout rewardsWalletLayout;
    private TextView nameText;

    private ConstraintLayout giftsLayout;
    private RecyclerView giftsRecycler;
    private ConstraintLayout moreLayout;
    private RecyclerView moreRecycler;
    /**
     * Both lists use the same adapter type and differ only in the campaigns they receive.
     */
    private CampaignAdapter giftsAdapter;
    private CampaignAdapter moreAdapter;

    private ImageView moreIconOne;
    private ImageView moreIconTwo;
    private ImageView moreIconThree;

    public static Fragment newInstance(){
        return new LoyaltyFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_loyalty, container, false);
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rewardsWalletLayout = view.findViewById(R.id.cl_rewards_wallet);
        rewardsWalletLayout.setOnClickListener(this);

        nameText = view.findViewById(R.id.tv_name);
        // The name line is set only when a consumer is stored, as first name, a space, then last
        // name; otherwise the layout's own text stays.
        if(CampaignStore.getConsumer() != null){
            nameText.setText(String.format(getResources().getString(R.string.cos_profile_name),CampaignStore.getConsumer().getFirstname()+" "+CampaignStore.getConsumer().getLastname()));
        }

        moreIconOne = view.findViewById(R.id.iv_more);
        // The first more icon sits in the rewards wallet section, and opens the wallet as it does.
        moreIconOne.setOnClickListener(this);

        moreIconTwo = view.findViewById(R.id.iv_more2);
        moreIconTwo.setOnClickListener(this);

        moreIconThree = view.findViewById(R.id.iv_more3);
        moreIconThree.setOnClickListener(this);

        giftsLayout = view.findViewById(R.id.cl_recycler_inner2);
        giftsRecycler = view.findViewById(R.id.rv_gifts);

        // The section is hidden only when there are no in-app campaigns at all; if campaigns exist
        // but none is "gifts_for_you", the list is bound with an empty set and the section stays
        // visible.
        if (CampaignStore.getInAppCampaigns() != null && CampaignStore.getInAppCampaigns().size() > 0) {
            CampaignList filteredGiftCampaigns = new CampaignList();
            for (Campaign campaign: CampaignStore.getInAppCampaigns()
                 ) {
                if(campaign.getOfferCategory().equals("gifts_for_you")){
                    filteredGiftCampaigns.add(campaign);
                }
            }
            giftsRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
            giftsAdapter = new CampaignAdapter(getContext(),filteredGiftCampaigns);
            giftsRecycler.setAdapter(giftsAdapter);

            // Routing runs in three steps. The extra fields are parsed as JSON, and if "type"
            // equals "telco" the telco offer opens and the handler stops. If neither that check
            // nor parsing applies, a campaign type of "coupon" opens its coupon set, and any other
            // type opens the web view. For example, extras {"type":"telco"} open a telco offer,
            // while extras without "type" on a "coupon" campaign open the coupon set.
            giftsAdapter.clicks().doOnNext(campaign -> {
                try {
                    JSONObject tempExtras = JsonUtils.parseObject(campaign.getExtraFields());
                    if(tempExtras != null && tempExtras.has("type") && tempExtras.optString("type").equals("telco")){
                        CampaignStore.openTelcoOffer(getContext(),campaign);
                        return;
                    }
                } catch (Exception e) {
                    // An exception while parsing the extras or opening the telco offer skips the
                    // campaign type check and goes straight to the web view.
                    startActivity(WarpViewActivity.createUrlIntent(getContext(), CampaignStore.sendQuestionnaire(campaign)));
                    return;
                }
                // This point is reached when the extras parse to null, have no "type", or have a
                // type other than "telco".
                if(campaign.getCampaignType().equals("coupon")){
                    CampaignStore.openCouponset(getContext(),campaign);
                }else {
                    startActivity(WarpViewActivity.createUrlIntent(getContext(), CampaignStore.sendQuestionnaire(campaign)));
                }
            }).doOnError(throwable -> {

            }).subscribe();
        }else{
            giftsLayout.setVisibility(View.GONE);
        }

        moreLayout = view.findViewById(R.id.cl_recycler_inner3);
        moreRecycler = view.findViewById(R.id.rv_more);

        // The same in-app list is filtered a second time, this time keeping the "more_for_you"
        // category; the same empty-list rule as the gifts section applies.
        if (CampaignStore.getInAppCampaigns() != null && CampaignStore.getInAppCampaigns().size() > 0) {
            CampaignList filteredMoreCampaigns = new CampaignList();
            for (Campaign campaign: CampaignStore.getInAppCampaigns()
            ) {
                if(campaign.getOfferCategory().equals("more_for_you")){
                    filteredMoreCampaigns.add(campaign);
                }
            }
            moreRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
            moreAdapter = new CampaignAdapter(getContext(),filteredMoreCampaigns);
            moreRecycler.setAdapter(moreAdapter);

            // This list uses the same routing as the gifts list: telco extras first, a parse
            // failure to the web view, then coupon or web view by campaign type.
            moreAdapter.clicks().doOnNext(campaign -> {
                try {
                    JSONObject tempExtras = JsonUtils.parseObject(campaign.getExtraFields());
                    if(tempExtras != null && tempExtras.has("type") && tempExtras.optString("type").equals("telco")){
                        CampaignStore.openTelcoOffer(getContext(),campaign);
                        return;
                    }
                } catch (Exception e) {
                    startActivity(WarpViewActivity.createUrlIntent(getContext(), CampaignStore.sendQuestionnaire(campaign)));
                    return;
                }
                if(campaign.getCampaignType().equals("coupon")){
                    CampaignStore.openCouponset(getContext(),campaign);
                }else {
                    startActivity(WarpViewActivity.createUrlIntent(getContext(), CampaignStore.sendQuestionnaire(campaign)));
                }
            }).doOnError(throwable -> {

            }).subscribe();
        }else{
            // Hiding the whole section container also hides its heading and its more icon.
            moreLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        // Each registered view maps to an activity; any id not listed here is ignored.
        if(view.getId() == R.id.cl_rewards_wallet || view.getId() == R.id.iv_more){
            startActivity(new Intent(getContext(), LoyaltyWallet.class));
        }else if(view.getId() == R.id.iv_more2){
            // The second and third more icons open the full gifts list and the full more-for-you
            // list.
            startActivity(new Intent(getContext(),GiftsForYouActivity.class));
        }else if (view.getId() == R.id.iv_more3){
            startActivity(new Intent(getContext(), MoreForYouActivity.class));
        }

    }
}
