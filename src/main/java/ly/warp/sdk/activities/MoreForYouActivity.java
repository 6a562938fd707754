/*
 * Shows a list that merges filtered loyalty campaigns from CampaignStore with standalone CCMS
 * offers, and opens a different screen depending on which kind of row is tapped. onCreate reads
 * the store through loadCampaigns, filters the offers, then buildItems turns both lists into
 * CampaignSnapshot rows and setupList binds them to a ProfileFeedAdapter. While the activity is
 * started it listens on the EventBus, and a ModuleHolder carrying an offer or offer-list event
 * repeats the same load, filter and build steps and installs a fresh adapter. The fields
 * campaigns, ccmsOffers and items are shared state refilled in place on each pass, so buildItems
 * has to run after both source lists are filled.
 */
package ly.warp.sdk.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.ProfileFeedAdapter;
import app.config.CampaignStore;
import app.config.JsonUtils;
import app.config.WarpUtils;
import app.core.ModuleHolder;
import app.offers.CampaignSnapshot;
import app.offers.CcmsOffer;
import app.offers.MapHolder;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;

import ly.warp.sdk.R;
import ly.warp.sdk.io.models.Campaign;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class MoreForYouActivity extends Activity implements View.OnClickListener {

    /**
     * Campaigns from the store whose offer category is "more_for_you" and that pass loadCampaigns'
     * extraFields rules; cleared and refilled on each load.
     */
    private ArrayList<Campaign> campaigns = new ArrayList<>();

    /**
     * Offers with no usable session uuid that get rows of their own; cleared and refilled in
     * onCreate and on each offer event.
     */
    private ArrayList<CcmsOffer> ccmsOffers = new ArrayList<>();

    /**
     * Rows handed to the adapter, campaigns first and offers after; buildItems clears and refills
     * this same list instance rather than replacing it.
     */
    private ArrayList<CampaignSnapshot> items = new ArrayList<>();

    private RecyclerView recyclerView;

    private ImageView listCloseButton;

    private ImageView popupCloseButton;

    /**
     * Popup panel that its close button hides, with that choice saved through
     * WarpUtils.setMorePopup.
     */
    private LinearLayout popupLayout;

    private ProfileFeedAdapter adapter;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context routes this activity's layout inflation through ViewPump
        // before any view is created.
        super.attachBaseContext(
                ViewPumpContextWrapper.wrap(newBase)
        );
    }

    /**
     * Needs the views found in onCreate and the rows from buildItems, so it runs last; each tap on
     * a row is routed by the row's status to one of several screens.
     */
    private void setupList() {

        listCloseButton.setOnClickListener(this);
        popupCloseButton.setOnClickListener(this);

        // An empty list hides the RecyclerView, and no adapter or click subscription is created.
        // The layout manager is set either way, so rows a refresh brings are laid out.
        recyclerView.setLayoutManager(new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false));
        if ((items != null) && items.size() > 0) {

            adapter = new ProfileFeedAdapter(this, items);
            recyclerView.setAdapter(adapter);

            // Each emitted row is dispatched by its status; a status other than 1 or 2 does
            // nothing.
            adapter.observeClicks()
                    .doOnNext(item -> {

                        // Status 1 rows always hold a campaign, so getCampaign() is only
                        // dereferenced here; status 2 rows hold a null campaign and carry the
                        // offer.
                        if (item.getStatus() == 1) {

                            WarpUtils.logDebug("MFY_CLICK " + item.getCampaign().toString());
                            // Posts a ModuleHolder wrapping a new MapHolder on the bus before any
                            // navigation starts.
                            EventBus.getDefault().post(new ModuleHolder(new MapHolder()));

                            try {
                                // The parsed extraFields choose the target: "type" equal to
                                // "telco" opens TelcoActivity, "ccms_offer" equal to "true" opens
                                // the offer URL, anything else opens the questionnaire URL; a null
                                // parse result opens nothing.
                                JSONObject res = JsonUtils.parseObject(item.getCampaign().getExtraFields());
                                if (res != null) {
                                    if (res.has("type") && res.optString("type").equals("telco")) {
                                        // Finds the store offer sharing this campaign's session
                                        // uuid; only the first match is used, and with no match
                                        // the tap opens nothing.
                                        for (CcmsOffer o : CampaignStore.getCcmsOffers()) {
                                            if (o.getSessionUuid() != null && o.getSessionUuid().equals(item.getCampaign().getSessionUuid())) {
                                                Intent telco = new Intent(MoreForYouActivity.this, TelcoActivity.class);
                                                telco.putExtra("ccms", o);
                                                // The campaign is passed as a Parcelable next to the
                                                // matched offer, so TelcoActivity gets both halves
                                                // of the pairing.
                                                telco.putExtra("loyalty", (android.os.Parcelable) item.getCampaign());
                                                startActivity(telco);
                                                break;
                                            }
                                        }
                                    } else if (res.has("ccms_offer") && res.optString("ccms_offer").equals("true")) {
                                        for (CcmsOffer o : CampaignStore.getCcmsOffers()) {
                                            if (o.getSessionUuid() != null && o.getSessionUuid().equals(item.getCampaign().getSessionUuid())) {
                                                WarpUtils.logDebug("CCMS_CLICK " + o.toString());
                                                // sendCcmsOffer builds the URL from the campaign and
                                                // its matched offer, and WarpViewActivity shows that
                                                // URL.
                                                startActivity(WarpViewActivity.createUrlIntent(MoreForYouActivity.this,
                                                        CampaignStore.sendCcmsOffer(item.getCampaign(), o)));
                                                break;
                                            }
                                        }
                                    } else {
                                        startActivity(WarpViewActivity.createUrlIntent(MoreForYouActivity.this,
                                                CampaignStore.sendQuestionnaire(item.getCampaign())));
                                    }
                                }
                            } catch (Exception e) {
                                // Any exception while parsing or routing, including a null offer
                                // list in the loops above, falls back to the questionnaire for the
                                // same campaign.
                                startActivity(WarpViewActivity.createUrlIntent(MoreForYouActivity.this,
                                        CampaignStore.sendQuestionnaire(item.getCampaign())));
                            }

                        } else if (item.getStatus() == 2) {
                            // Offer rows open ContextualActivity with the offer itself as the
                            // "ccms" extra.
                            Intent intent = new Intent(this, ContextualActivity.class);
                            intent.putExtra("ccms", item.getOffer());
                            startActivity(intent);
                        }

                    })
                    .doOnError(error -> {
                    }).subscribe();

            // Signals the adapter to redraw from the current rows.
            adapter.notifyDataSetChanged();

        } else {
            recyclerView.setVisibility(View.GONE);
        }

    }

    // Status 1 marks a loyalty campaign, status 2 a CCMS offer
    private void buildItems(ArrayList<Campaign> campaignList, ArrayList<CcmsOffer> offerList) {

        // Clearing first makes a refresh replace the rows instead of appending duplicates.
        items.clear();

        if ((campaignList != null) && campaignList.size() > 0) {
            Log.v("MORE_FOR_YOU", String.valueOf(campaignList.size()));
            for (Campaign campaign : campaignList) {
                CampaignSnapshot item = new CampaignSnapshot();
                item.setCampaign(campaign);
                item.setStatus(1);
                items.add(item);
            }
        }

        if ((offerList != null) && offerList.size() > 0) {
            Log.v("CCMS", String.valueOf(offerList.size()));
            for (CcmsOffer offer : offerList) {
                CampaignSnapshot item = new CampaignSnapshot();
                // The campaign is set to null explicitly, so the click handler reads only the
                // offer for these rows.
                item.setCampaign(null);
                item.setOffer(offer);
                item.setStatus(2);
                items.add(item);
            }
        }


    }

    /**
     * Keeps only "more_for_you" campaigns, with rules that depend on whether the store holds any
     * offers; a null parse of extraFields drops the campaign in both branches, and an empty store
     * leaves campaigns empty.
     */
    private void loadCampaigns() {

        campaigns.clear();
        // Matches gather in temp and are copied into campaigns at the end, which was already
        // cleared above.
        ArrayList<Campaign> temp = new ArrayList<>();

        if ((CampaignStore.getCampaigns() != null) && (CampaignStore.getCampaigns().size() > 0)) {

            Log.v("Got L:{" + String.valueOf(CampaignStore.getCampaigns().size()) + "}", " LOYALTY campaigns");

            // With no offers in the store, campaigns marked as ccms_offer or carrying a type are
            // left out, because none of them could be paired with an offer.
            if ((CampaignStore.getCcmsOffers() == null) || (CampaignStore.getCcmsOffers().size() == 0)) {

                Log.v("Got C:{" + String.valueOf(0) + "}", " CCMS campaigns");
                for (Campaign c : CampaignStore.getCampaigns()) {
                    if (c.getOfferCategory().equals("more_for_you")) {
                        try {
                            JSONObject res = JsonUtils.parseObject(c.getExtraFields());
                            if (res != null) {
                                // Example: "{}" has length 0 and is kept, {"ccms_offer":"true"} or
                                // {"type":"telco"} is dropped, and {"title":"x"} is kept.
                                if (res.length() != 0) {
                                    if (!res.has("ccms_offer")
                                            && !res.has("type")) {
                                        temp.add(c);
                                    }

                                } else {
                                    temp.add(c);
                                }
                            }
                        } catch (Exception e) {
                            // Extras that fail to parse keep the campaign, here and in the branch
                            // below.
                            temp.add(c);
                        }
                    }
                }

            } else {

                int matched = 0;

                Log.v("Got C:{" + String.valueOf(CampaignStore.getCcmsOffers().size()) + "}", " CCMS campaigns");
                for (Campaign c : CampaignStore.getCampaigns()) {
                    if (c.getOfferCategory().equals("more_for_you")) {
                        try {
                            JSONObject res = JsonUtils.parseObject(c.getExtraFields());
                            if (res != null) {

                                // Example: {"ccms_offer":"true"} with session uuid "a" is kept
                                // only if some store offer reports "a"; {"ccms_offer":"false"}
                                // falls to the else branch and is kept.
                                if (res.has("ccms_offer") && res.optString("ccms_offer").equals("true")) {

                                    for (CcmsOffer o : CampaignStore.getCcmsOffers()) {
                                        if (o.getSessionUuid() != null && o.getSessionUuid().equals(c.getSessionUuid())) {
                                            temp.add(c);
                                            // Counts kept CCMS campaigns for the log line below
                                            // only.
                                            matched++;
                                            break;
                                        }
                                    }
                                } else {
                                    temp.add(c);
                                }
                            }
                        } catch (Exception e) {
                            temp.add(c);
                        }
                    }
                }

                Log.v("Got M:{" + String.valueOf(matched) + "}", " Matched campaigns");

            }

            campaigns.addAll(temp);

        }


    }

    /**
     * Views are looked up first so setupList can bind them; then campaigns are loaded, offers
     * filtered, rows built and the list set up, in that order.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_for_you);

        listCloseButton = findViewById(R.id.iv_list_close);

        popupCloseButton = findViewById(R.id.iv_popup_more_close);
        popupLayout = findViewById(R.id.ll_more_popup);
        recyclerView = findViewById(R.id.rv_more_items);

        loadCampaigns();

        // Offers with an empty or "NA" id cannot be tied to a campaign's session uuid, so they
        // become standalone status 2 rows.
        if ((CampaignStore.getCcmsOffers() != null) && (CampaignStore.getCcmsOffers().size() > 0)) {
            // Cleared only when the store has offers; on a first create the list is empty anyway.
            ccmsOffers.clear();
            for (CcmsOffer offer : CampaignStore.getCcmsOffers()) {
                // Only MORE4U offers with an empty or "NA" offer id
                if (TextUtils.isEmpty(offer.getSessionUuid()) || offer.getSessionUuid().equals("NA")) {
                    // Of the offers without a session uuid, only those whose app name equals this
                    // fixed string are listed.
                    if (offer.getAppName().equals("COSMOTE_APP_MORE4U")) {
                        ccmsOffers.add(offer);
                    }
                }
            }
        }

        // Both source lists are complete here, so the rows reflect the store as it is at creation.
        buildItems(campaigns, ccmsOffers);
        setupList();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so offer events that arrive while the
        // activity is stopped are not delivered and the list catches up only on a later event.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View view) {

        // The list close button acts as back.
        if (view.getId() == R.id.iv_list_close) {
            onBackPressed();
        } else if (view.getId() == R.id.iv_popup_more_close) {
            popupLayout.setVisibility(View.GONE);
            // Hiding the popup also stores false through WarpUtils.setMorePopup.
            WarpUtils.setMorePopup(MoreForYouActivity.this, false);
        }

    }

    /**
     * ThreadMode.MAIN delivers this on the main thread; only events carrying an offer or
     * offer-list payload trigger a rebuild, and any other ModuleHolder is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ModuleHolder data) {

        if ((data.getOfferEvent() != null) || (data.getOfferListEvent() != null)) {

            // Reloads campaigns from the store's current contents before the offers are
            // refiltered.
            loadCampaigns();

            // Cleared whatever the store holds, so offers it no longer has leave the list.
            ccmsOffers.clear();
            if ((CampaignStore.getCcmsOffers() != null) && (CampaignStore.getCcmsOffers().size() > 0)) {
                for (CcmsOffer offer : CampaignStore.getCcmsOffers()) {
                    // Only MORE4U offers with an empty or "NA" offer id
                    if (TextUtils.isEmpty(offer.getSessionUuid()) || offer.getSessionUuid().equals("NA")) {
                        if (offer.getAppName().equals("COSMOTE_APP_MORE4U")) {
                            ccmsOffers.add(offer);
                        }
                    }
                }
            }

            // Rows are rebuilt from the refreshed lists before the adapter is replaced.
            buildItems(campaigns, ccmsOffers);

            // The subscriber runs on the UI thread, where items was rebuilt too.
            MoreForYouActivity.this.runOnUiThread(() -> {

                if ((items != null) && items.size() > 0) {

                    // Each refresh creates a new adapter and a new click subscription with the
                    // same routing as setupList.
                    adapter = new ProfileFeedAdapter(this, items);
                    recyclerView.setAdapter(adapter);
                    // Shown again in case an earlier empty list hid it.
                    recyclerView.setVisibility(View.VISIBLE);

                    adapter.observeClicks()
                            .doOnNext(item -> {

                                if (item.getStatus() == 1) {

                                    WarpUtils.logDebug("MFY_CLICK " + item.getCampaign().toString());
                                    EventBus.getDefault().post(new ModuleHolder(new MapHolder()));

                                    try {
                                        JSONObject res = JsonUtils.parseObject(item.getCampaign().getExtraFields());
                                        if (res != null) {
                                            if (res.has("type") && res.optString("type").equals("telco")) {
                                                for (CcmsOffer o : CampaignStore.getCcmsOffers()) {
                                                    if (o.getSessionUuid() != null && o.getSessionUuid().equals(item.getCampaign().getSessionUuid())) {
                                                        Intent telco = new Intent(MoreForYouActivity.this, TelcoActivity.class);
                                                        telco.putExtra("ccms", o);
                                                        telco.putExtra("loyalty", (android.os.Parcelable) item.getCampaign());
                                                        startActivity(telco);
                                                        break;
                                                    }
                                                }
                                            } else if (res.has("ccms_offer") && res.optString("ccms_offer").equals("true")) {
                                                for (CcmsOffer o : CampaignStore.getCcmsOffers()) {
                                                    if (o.getSessionUuid() != null && o.getSessionUuid().equals(item.getCampaign().getSessionUuid())) {
                                                        WarpUtils.logDebug("CCMS_CLICK " + o.toString());
                                                        startActivity(WarpViewActivity.createUrlIntent(MoreForYouActivity.this,
                                                                CampaignStore.sendCcmsOffer(item.getCampaign(), o)));
                                                        break;
                                                    }
                                                }
                                            } else {
                                                startActivity(WarpViewActivity.createUrlIntent(MoreForYouActivity.this,
                                                        CampaignStore.sendQuestionnaire(item.getCampaign())));
                                            }
                                        }
                                    } catch (Exception e) {
                                        startActivity(WarpViewActivity.createUrlIntent(MoreForYouActivity.this,
                                                CampaignStore.sendQuestionnaire(item.getCampaign())));
                                    }

                                } else if (item.getStatus() == 2) {
                                    Intent intent = new Intent(this, ContextualActivity.class);
                                    intent.putExtra("ccms", item.getOffer());
                                    startActivity(intent);
                                }

                            })
                            .doOnError(error -> {
                            }).subscribe();

                    // Signals the new adapter to draw the rebuilt rows.
                    adapter.notifyDataSetChanged();

                } else {
                    // When the rebuilt list is empty the view is hidden until items return.
                    recyclerView.setVisibility(View.GONE);
                }
            });

        }

    }

}
