/*
 * Builds the home screen from data held in CampaignStore: three option tiles with fixed labels and
 * icons, an active-coupon count, a greeting with the consumer's name, and a horizontal carousel of
 * the campaigns stored under the "homescreen" key. onCreateView only inflates the layout, and
 * onViewCreated then finds and binds the views, so every lookup depends on that order. A carousel
 * click opens a web view built from what CampaignStore.sendQuestionnaire returns for that
 * campaign. A click on the coupon area opens ActiveCouponsActivity with the active coupons
 * attached. The bill payment and settings views share this click listener, but onClick acts only
 * on the coupon area.
 */
package ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ly.warp.sdk.R;
import ly.warp.sdk.activities.ActiveCouponsActivity;
import ly.warp.sdk.activities.WarpViewActivity;

import app.adapters.CampaignCarouselAdapter;
import app.config.CampaignStore;

public class HomeFragment extends Fragment implements View.OnClickListener {

    private RelativeLayout infoButton;
    private RelativeLayout infoButton2;
    private RelativeLayout infoButton3;

    private RecyclerView campaignsRecycler;
    private CampaignCarouselAdapter campaignAdapter;

    private LinearLayout billPaymentLayout;
    private ImageView settingsIcon;

    private TextView welcomeText;

    public static Fragment newInstance(){
        return new HomeFragment();
    }

    private TextView activeCouponsText;
    private ConstraintLayout couponLayout;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        infoButton = view.findViewById(R.id.info_button);
        // The three tiles reuse one sub-layout with the same child ids, so each lookup is scoped
        // to its own tile; searching from the root view would return the first tile's children
        // every time.
        TextView textView = infoButton.findViewById(R.id.option_text);
        ImageView icon = infoButton.findViewById(R.id.option_icon);
        textView.setText("2");
        icon.setImageResource(R.drawable.mobile_option);

        infoButton2 = view.findViewById(R.id.info_button2);
        TextView textView2 = infoButton2.findViewById(R.id.option_text);
        ImageView icon2 = infoButton2.findViewById(R.id.option_icon);
        textView2.setText("1");
        icon2.setImageResource(R.drawable.phone_option);


        infoButton3 = view.findViewById(R.id.info_button3);
        TextView textView3 = infoButton3.findViewById(R.id.option_text);
        ImageView icon3 = infoButton3.findViewById(R.id.option_icon);
        textView3.setText("1");
        icon3.setImageResource(R.drawable.tv_option);

        couponLayout = view.findViewById(R.id.cl_coupon);
        activeCouponsText = couponLayout.findViewById(R.id.tv_active_coupons);
        // The coupon count is passed to the format string as text, so with three active coupons
        // the placeholder becomes "3".
        activeCouponsText.setText(String.format(getResources().getString(R.string.cos_active_coupons),String.valueOf(CampaignStore.getActiveCoupons().size())));
        couponLayout.setOnClickListener(this);

        billPaymentLayout = view.findViewById(R.id.ll_bill_payment);
        billPaymentLayout.setOnClickListener(this);

        settingsIcon = view.findViewById(R.id.iv_settings);
        settingsIcon.setOnClickListener(this);

        welcomeText = view.findViewById(R.id.welcome_user_txt);
        // The greeting is filled in only when a consumer is stored; otherwise the layout's own
        // text stays. The name is the first name, a space, then the last name.
        if(CampaignStore.getConsumer() != null){
            welcomeText.setText(String.format(getResources().getString(R.string.welcome_user),CampaignStore.getConsumer().getFirstname()+" "+ CampaignStore.getConsumer().getLastname()));
        }


        campaignsRecycler = view.findViewById(R.id.rv_home_campaigns);
        campaignsRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        // The carousel shows the list mapped to "homescreen" in the store's keyed campaigns.
        campaignAdapter = new CampaignCarouselAdapter(getContext(),CampaignStore.getCampaignsByKey().get("homescreen"));
        campaignsRecycler.setAdapter(campaignAdapter);

        // Each click the adapter emits starts a web view activity for the value sendQuestionnaire
        // returns for the clicked campaign.
        campaignAdapter.observeClicks().doOnNext(campaign -> {
            startActivity(WarpViewActivity.createUrlIntent(getContext(), CampaignStore.sendQuestionnaire(campaign)));
        }).doOnError(throwable -> {

        }).subscribe();



    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
    }


    @Override
    public void onClick(View view) {
        // Bill payment and settings clicks also arrive here but match no branch; only the coupon
        // area opens an activity, passing the coupon list under the extra key "couponlist".
        if(view.getId() == R.id.cl_coupon){
            Intent intent = new Intent(getContext(), ActiveCouponsActivity.class);
            intent.putExtra("couponlist",CampaignStore.getActiveCoupons());
            startActivity(intent);
        }
    }
}
