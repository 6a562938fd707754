/*
 * Builds one scrolling list of gift entries from three CampaignStore sources: loyalty campaigns in
 * the "gifts_for_you" category, de-duplicated questionnaire triples, and CCMS offers that have no
 * usable session uuid and belong to one app name. onCreate loads each source into its own field,
 * buildItems merges them into mergedItems with status 1, 2 or 3, and setupList attaches a
 * GiftFeedAdapter whose click stream sends each status to a different screen or EventBus post.
 * Between onStart and onStop the activity is registered on EventBus, and a ModuleHolder carrying
 * an offer event or an offer list event repeats the load and merge and swaps in a new adapter.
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

import app.adapters.GiftFeedAdapter;
import app.config.CampaignStore;
import app.config.JsonUtils;
import app.config.WarpUtils;
import app.core.ModuleHolder;
import app.offers.CampaignRecord;
import app.offers.CcmsOffer;
import app.offers.MessageSink;
import app.offers.StringTriple;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.HashSet;

import ly.warp.sdk.R;
import ly.warp.sdk.io.models.Campaign;
import ly.warp.sdk.io.models.Couponset;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class GiftsForYouActivity extends Activity implements View.OnClickListener {
    /**
     * The only list the adapters hold. buildItems clears and refills this same instance rather
     * than replacing it, so an adapter built from an earlier fill sees the new rows and only needs
     * notifyDataSetChanged.
     */
    private ArrayList<CampaignRecord> mergedItems = new ArrayList<>();
    private RecyclerView recyclerView;
    private GiftFeedAdapter adapter;
    private ImageView closeButton;
    private ImageView popupCloseButton;
    private LinearLayout popupLayout;
    /**
     * Filled by loadLoyaltyCampaigns; becomes the status 1 rows.
     */
    private ArrayList<Campaign> loyaltyCampaigns = new ArrayList<>();
    /**
     * List copy of seasonalSet, handed to buildItems as the status 2 rows.
     */
    private ArrayList<StringTriple> seasonalCampaigns = new ArrayList<>();
    private HashSet<StringTriple> seasonalSet = new HashSet<>();
    /**
     * Holds only offers whose session uuid is empty or "NA" and whose app name matches; they
     * become the status 3 rows.
     */
    private ArrayList<CcmsOffer> ccmsOffers =  new ArrayList<>();

     /**
      * Wires the close buttons, then attaches the adapter and click routing only when mergedItems
      * has rows. On an empty list the RecyclerView gets no adapter until a refresh brings rows.
      */
     private void setupList(){
        closeButton.setOnClickListener(this);
        popupCloseButton.setOnClickListener(this);

        if(mergedItems!=null){
            // The layout manager is set even for an empty list, so rows a refresh brings are laid out.
            recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            if(mergedItems.size()>0){
                adapter = new GiftFeedAdapter(this, mergedItems);
                recyclerView.setAdapter(adapter);

                // Each clicked record is routed by its status. The error callback does nothing.
                adapter.observeClicks().doOnNext(item -> {
                    if(item.getStatus()==1) {
                        WarpUtils.logDebug("GFY_CLICK " + item.getCampaign().toString());
                        // Posted before any routing, so subscribers hear of every status 1 click
                        // even when no screen opens below.
                        EventBus.getDefault().post(new ModuleHolder(new MessageSink()));
                        // Coupon campaigns first try to pair with a CCMS offer that has the same
                        // session uuid. A paired offer travels as the "ccms" extra; without a
                        // pair, the block below opens the same screens without that extra.
                        if (item.getCampaign().getCampaignType().equals("coupon")) {
                            if(CampaignStore.getCcmsOffers()!=null){
                                if(CampaignStore.getCcmsOffers().size()>0){
                                    CcmsOffer ccmsFound = null;
                                    for (CcmsOffer co : CampaignStore.getCcmsOffers()) {
                                        if (co.getSessionUuid().equals(item.getCampaign().getSessionUuid())) {
                                            ccmsFound = co;
                                            break;
                                        }
                                    }
                                    if(ccmsFound !=null) {
                                        try {
                                            JSONObject cObj = JsonUtils.parseObject(item.getCampaign().getCampaignTypeSettings());
                                            if (cObj != null) {
                                                if (cObj.has("couponset")) {
                                                    String csUuid = cObj.optString("couponset");
                                                    // The first couponset whose uuid equals the
                                                    // settings' "couponset" value opens; if none
                                                    // matches, nothing opens, yet the return below still
                                                    // skips the fallback.
                                                    for (Couponset cs : CampaignStore.getCouponsets()) {
                                                        if (cs.getUuid().equals(csUuid)) {
                                                            Intent cpIntent = new Intent(this, CouponsetInfoActivity.class);
                                                            cpIntent.putExtra("couponset", (android.os.Parcelable) cs);
                                                            cpIntent.putExtra("loyalty", (android.os.Parcelable) item.getCampaign());
                                                            cpIntent.putExtra("ccms", ccmsFound);
                                                            startActivity(cpIntent);
                                                            break;
                                                        }
                                                    }
                                                }else{
                                                    // Settings with no "couponset" key open the
                                                    // questionnaire URL built by CampaignStore in a
                                                    // WarpViewActivity.
                                                    Intent questIntent = WarpViewActivity.createUrlIntent(this, CampaignStore.sendQuestionnaire(item.getCampaign()));
                                                    startActivity(questIntent);
                                                }
                                            }
                                        } catch (Exception jsonE) {
                                            jsonE.printStackTrace();
                                        }
                                        // Reached whenever an offer was paired, whether or not a
                                        // screen opened, so the block below runs only when the
                                        // store has no offers or none shares this session uuid.
                                        return;
                                    }
                                }
                            }
                            // Same couponset lookup as above, minus the "ccms" extra. A failure
                            // here is only printed, so the click opens nothing.
                            try {
                                JSONObject cObj = JsonUtils.parseObject(item.getCampaign().getCampaignTypeSettings());
                                if(cObj!=null){
                                    if(cObj.has("couponset")){
                                        String csUuid = cObj.optString("couponset");
                                        for(Couponset cs : CampaignStore.getCouponsets()){
                                            if(cs.getUuid().equals(csUuid)){
                                                Intent cpIntent = new Intent(this, CouponsetInfoActivity.class);
                                                cpIntent.putExtra("couponset", (android.os.Parcelable) cs);
                                                cpIntent.putExtra("loyalty", (android.os.Parcelable) item.getCampaign());
                                                startActivity(cpIntent);
                                                break;
                                            }
                                        }
                                    }else{
                                        Intent questIntent = WarpViewActivity.createUrlIntent(this, CampaignStore.sendQuestionnaire(item.getCampaign()));
                                        startActivity(questIntent);
                                    }
                                }
                            }catch (Exception jsonE){
                                jsonE.printStackTrace();
                            }
                        } else {
                            try {
                                // For other campaign types the extra fields JSON picks the target;
                                // if it parses to null, nothing opens.
                                JSONObject eObj = JsonUtils.parseObject(item.getCampaign().getExtraFields());
                                if(eObj!=null) {
                                    // A "telco" campaign opens TelcoActivity only when an offer
                                    // with its session uuid exists; otherwise the click ends with
                                    // no screen.
                                    if (eObj.has("type") && eObj.optString("type").equals("telco")) {
                                        CcmsOffer ccmsFound = null;
                                        for (CcmsOffer co : CampaignStore.getCcmsOffers()) {
                                            if (co.getSessionUuid().equals(item.getCampaign().getSessionUuid())) {
                                                ccmsFound = co;
                                                break;
                                            }
                                        }
                                        if (ccmsFound != null) {
                                            Intent tIntent = new Intent(this, TelcoActivity.class);
                                            tIntent.putExtra("ccms", ccmsFound);
                                            tIntent.putExtra("loyalty", (android.os.Parcelable) item.getCampaign());
                                            startActivity(tIntent);
                                        }
                                        return;
                                    } else {
                                        // optString also turns a JSON boolean true into "true", so
                                        // both forms match. The URL comes from sendCcmsOffer with
                                        // the paired offer, and an unpaired click opens nothing.
                                        if (eObj.has("ccms_offer") && eObj.optString("ccms_offer").equals("true")) {
                                            CcmsOffer ccmsFound = null;
                                            for (CcmsOffer co : CampaignStore.getCcmsOffers()) {
                                                if (co.getSessionUuid().equals(item.getCampaign().getSessionUuid())) {
                                                    ccmsFound = co;
                                                    break;
                                                }
                                            }
                                            if (ccmsFound != null) {
                                                Intent questIntent = WarpViewActivity.createUrlIntent(this, CampaignStore.sendCcmsOffer(item.getCampaign(), ccmsFound));
                                                startActivity(questIntent);
                                            }
                                            return;
                                        } else {
                                            // Campaigns with extra fields but neither telco type
                                            // nor a CCMS flag fall back to the questionnaire URL.
                                            Intent questIntent = WarpViewActivity.createUrlIntent(this, CampaignStore.sendQuestionnaire(item.getCampaign()));
                                            startActivity(questIntent);
                                        }
                                    }
                                }
                            }catch (Exception jsonE){
                                // Any exception in the block, not only a parse failure, lands here
                                // and opens the questionnaire URL. This differs from the coupon
                                // branch, which only prints.
                                Intent questIntent = WarpViewActivity.createUrlIntent(this, CampaignStore.sendQuestionnaire(item.getCampaign()));
                                startActivity(questIntent);
                            }
                        }
                    } else if(item.getStatus()==2){
                        // The triple's third, second and first values go to handleStop,
                        // handleStart and handleError in that order, and the filled sink is then
                        // posted on EventBus.
                        MessageSink sink = new MessageSink();
                        sink.handleStop(item.getDetails().getThird());
                        sink.handleStart(item.getDetails().getSecond());
                        sink.handleError(item.getDetails().getFirst());
                        EventBus.getDefault().post(new ModuleHolder(sink));
                    } else if(item.getStatus()==3){
                        Intent ctIntent = new Intent(this,ContextualActivity.class);
                        // Status 3 rows carry the offer, and it is passed under the
                        // "ccms" key.
                        ctIntent.putExtra("ccms",item.getOffer());
                        startActivity(ctIntent);
                    }
                }).doOnError(err ->{

                }).subscribe();
            }
        }
    }

    /**
     * Clears mergedItems, then appends loyalty rows, then questionnaire rows, then CCMS rows, so
     * the groups always appear in that order. Example: 2 campaigns, 1 triple and 3 offers give 6
     * rows with statuses 1, 1, 2, 3, 3, 3. A null or empty argument adds no rows.
     */
    private void buildItems(ArrayList<Campaign> loyalty,ArrayList<StringTriple> questionnaire,ArrayList<CcmsOffer> ccms){
        mergedItems.clear();
        if(loyalty!=null){
            if(loyalty.size()>0){
                Log.v("GIFTS_FOR_YOU",String.valueOf(loyalty.size()));
                for(Campaign cc : loyalty){
                    CampaignRecord rc = new CampaignRecord();
                    rc.setCampaign(cc);
                    // Status 1 rows carry only a campaign; details and offer stay unset.
                    rc.setDetails(null);
                    rc.setStatus(1);
                    mergedItems.add(rc);
                }
            }
        }

        if(questionnaire!=null){
            if(questionnaire.size()>0){
                Log.v("SEASONAL",String.valueOf(questionnaire.size()));
                for(StringTriple cc : questionnaire){
                    // Status 2 rows carry only the triple; the click handler reads getDetails()
                    // and nothing else for them.
                    CampaignRecord rc = new CampaignRecord();
                    rc.setCampaign(null);
                    rc.setDetails(cc);
                    rc.setStatus(2);
                    mergedItems.add(rc);
                }
            }
        }

        if(ccms!=null){
            if(ccms.size()>0){
                Log.v("CCMS",String.valueOf(ccms.size()));
                for(CcmsOffer cc : ccms){
                    CampaignRecord rc = new CampaignRecord();
                    rc.setCampaign(null);
                    // Status 3 rows carry only an offer, so the click handler must not read
                    // getCampaign() or getDetails() for them.
                    rc.setDetails(null);
                    rc.setOffer(cc);
                    rc.setStatus(3);
                    mergedItems.add(rc);
                }
            }
        }
    }

    /**
     * Keeps "gifts_for_you" campaigns, and the rule depends on whether the store holds CCMS
     * offers. Example: extra fields {"type":"telco"} are kept when offers exist, since they lack a
     * true "ccms_offer", but dropped when none exist, because the "type" key is present.
     */
    private void loadLoyaltyCampaigns(){
        // Cleared first, so an empty or null store leaves no campaigns from an earlier load.
        loyaltyCampaigns.clear();
        // Matches are gathered here and copied over in one step once the branch below has
        // finished.
        ArrayList<Campaign> mapCamps = new ArrayList<>();
        if(CampaignStore.getCampaigns()!=null){
            if(CampaignStore.getCampaigns().size()>0) {
                Log.v("Got L:{"+String.valueOf(CampaignStore.getCampaigns().size())+"}", " LOYALTY campaigns");
                int matchedCcms = 0;
                if (CampaignStore.getCcmsOffers() != null && CampaignStore.getCcmsOffers().size() != 0) {
                    Log.v("Got C:{" + String.valueOf(CampaignStore.getCcmsOffers().size()) + "}", " CCMS campaigns");
                    for (Campaign campaign : CampaignStore.getCampaigns()) {
                        if (campaign.getOfferCategory().equals("gifts_for_you")) {
                            try {
                                // If the extra fields parse to null, the campaign is dropped; if
                                // parsing throws, it is kept.
                                JSONObject aObj = JsonUtils.parseObject(campaign.getExtraFields());
                                if(aObj!=null) {
                                    // A campaign flagged as a CCMS offer is kept only when some
                                    // offer shares its session uuid. The break stops one campaign
                                    // from being added twice when several offers match.
                                    if (aObj.has("ccms_offer") && aObj.optString("ccms_offer").equals("true")) {
                                        for (CcmsOffer cc : CampaignStore.getCcmsOffers()) {
                                            if (cc.getSessionUuid().equals(campaign.getSessionUuid())) {
                                                mapCamps.add(campaign);
                                                // Counts paired campaigns only for the log line
                                                // after the loop.
                                                matchedCcms++;
                                                break;
                                            }
                                        }
                                    } else {
                                        mapCamps.add(campaign);
                                    }
                                }
                            }catch (Exception jsonE){
                                mapCamps.add(campaign);
                            }
                        }
                    }
                    Log.v("Got M:{" + String.valueOf(matchedCcms) + "}", " Matched campaigns");
                }else{
                    Log.v("Got C:{0}", " CCMS campaigns");
                    for(Campaign c : CampaignStore.getCampaigns()) {
                        if (c.getOfferCategory().equals("gifts_for_you")) {
                            try {
                                JSONObject aObj = JsonUtils.parseObject(c.getExtraFields());
                                if(aObj!=null) {
                                    // With no offers, an empty extra fields object or one with
                                    // neither "ccms_offer" nor "type" keeps the campaign, so
                                    // flagged and typed campaigns stay hidden.
                                    if (aObj.length() == 0) {
                                        mapCamps.add(c);
                                    } else {
                                        if (!aObj.has("ccms_offer") && !aObj.has("type")) {
                                            mapCamps.add(c);
                                        }
                                    }
                                }
                            }catch (Exception jsonE) {
                                mapCamps.add(c);
                            }
                        }
                    }
                }
                loyaltyCampaigns.addAll(mapCamps);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Data is loaded and merged first. The views are found afterward but before setupList,
        // which dereferences them.
        setContentView(R.layout.activity_gifts_for_you);

        loadLoyaltyCampaigns();

        if(CampaignStore.getQuestionnaires()!=null){
            if(CampaignStore.getQuestionnaires().size()>0){
                // De-duplication relies on StringTriple equality, and the list order is HashSet
                // order, not store order.
                seasonalSet.addAll(CampaignStore.getQuestionnaires());
                seasonalCampaigns.clear();
                seasonalCampaigns.addAll(seasonalSet);
            }
        }
        if(CampaignStore.getCcmsOffers()!=null){
            if(CampaignStore.getCcmsOffers().size()>0){
                ccmsOffers.clear();
                for(CcmsOffer cc : CampaignStore.getCcmsOffers()) {
                    // Offers with a real session uuid are left out here. They show up only through
                    // the campaigns paired with them by session uuid, which keeps one offer from
                    // appearing as two rows.
                    if (TextUtils.isEmpty(cc.getSessionUuid()) || cc.getSessionUuid().equals("NA")) {
                        // The app name is the receiver of equals, so an offer with a null app name
                        // throws.
                        if (cc.getAppName().equals("COSMOTE_APP_GIFTS4U")) {
                            ccmsOffers.add(cc);
                        }
                    }
                }
            }
        }
        buildItems(loyaltyCampaigns,seasonalCampaigns,ccmsOffers);

        closeButton = findViewById(R.id.iv_list_close);
        popupCloseButton = findViewById(R.id.iv_popup_gifts_close);
        popupLayout = findViewById(R.id.ll_gifts_popup);
        recyclerView = findViewById(R.id.rv_merged_gifts);
        setupList();
    }

    @Override
    public void onResume() {
        // Nothing reloads on resume; the list changes only through onMessageEvent.
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregister in onStop. Events posted while the activity is stopped do not
        // reach it, so the list can be stale when it comes back until the next offer event.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View view) {
        // The list close button goes back. The popup close button hides the popup and passes false
        // to WarpUtils.setGiftsPopup.
        if(view.getId()==R.id.iv_list_close){
            onBackPressed();
        }else if(view.getId()==R.id.iv_popup_gifts_close){
            popupLayout.setVisibility(View.GONE);
            WarpUtils.setGiftsPopup(this,false);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context sends view inflation in this activity through ViewPump's
        // interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Runs on the UI thread whatever thread posts, so the list the adapter reads is rebuilt there
     * too.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ModuleHolder holder) {
        // Only holders with an offer event or an offer list event trigger a rebuild; any other
        // holder is ignored.
        if(holder.getOfferEvent()!=null || holder.getOfferListEvent()!=null) {
            // Repeats onCreate's load steps with the same filters, then merges again into the same
            // mergedItems instance.
            loadLoyaltyCampaigns();

            // The lists are rebuilt from the store as it is now, so triples and offers it no
            // longer holds leave the list.
            seasonalSet.clear();
            seasonalCampaigns.clear();
            ccmsOffers.clear();
            if (CampaignStore.getQuestionnaires() != null) {
                if (CampaignStore.getQuestionnaires().size() > 0) {
                    seasonalSet.addAll(CampaignStore.getQuestionnaires());
                    seasonalCampaigns.addAll(seasonalSet);
                }
            }
            if (CampaignStore.getCcmsOffers() != null) {
                if (CampaignStore.getCcmsOffers().size() > 0) {
                    for (CcmsOffer cc : CampaignStore.getCcmsOffers()) {
                        if (TextUtils.isEmpty(cc.getSessionUuid()) || cc.getSessionUuid().equals("NA"))
                            if (cc.getAppName().equals("COSMOTE_APP_GIFTS4U"))
                                ccmsOffers.add(cc);
                    }
                }
            }

            buildItems(loyaltyCampaigns, seasonalCampaigns, ccmsOffers);

            // The subscriber already runs on the main thread, and runOnUiThread then runs the
            // block at once rather than queuing it.
            runOnUiThread(()->{
                // When the rebuilt list is empty, the old adapter stays attached to the now empty
                // list and is told so.
                if(mergedItems!=null){
                    if(mergedItems.size()>0){
                        // Each refresh builds a new adapter and a new click subscription on the
                        // refilled list.
                        adapter = new GiftFeedAdapter(this, mergedItems);
                        recyclerView.setAdapter(adapter);
                        // redoing the click subscription
                        adapter.observeClicks().doOnNext(item -> {
                            if(item.getStatus()==1) {
                                WarpUtils.logDebug("GFY_CLICK " + item.getCampaign().toString());
                                EventBus.getDefault().post(new ModuleHolder(new MessageSink()));
                                if (item.getCampaign().getCampaignType().equals("coupon")) {
                                    if (CampaignStore.getCcmsOffers() != null) {
                                        if (CampaignStore.getCcmsOffers().size() > 0) {
                                            CcmsOffer ccmsFound = null;
                                            for (CcmsOffer co : CampaignStore.getCcmsOffers()) {
                                                if (co.getSessionUuid().equals(item.getCampaign().getSessionUuid())) {
                                                    ccmsFound = co;
                                                    break;
                                                }
                                            }
                                            if (ccmsFound != null) {
                                                try {
                                                    JSONObject cObj = JsonUtils.parseObject(item.getCampaign().getCampaignTypeSettings());
                                                    if (cObj != null) {
                                                        if (cObj.has("couponset")) {
                                                            String csUuid = cObj.optString("couponset");
                                                            for (Couponset cs : CampaignStore.getCouponsets()) {
                                                                if (cs.getUuid().equals(csUuid)) {
                                                                    Intent cpIntent = new Intent(this, CouponsetInfoActivity.class);
                                                                    cpIntent.putExtra("couponset", (android.os.Parcelable) cs);
                                                                    cpIntent.putExtra("loyalty", (android.os.Parcelable) item.getCampaign());
                                                                    cpIntent.putExtra("ccms", ccmsFound);
                                                                    startActivity(cpIntent);
                                                                    break;
                                                                }
                                                            }
                                                        } else {
                                                            Intent questIntent = WarpViewActivity.createUrlIntent(this, CampaignStore.sendQuestionnaire(item.getCampaign()));
                                                            startActivity(questIntent);
                                                        }
                                                    }
                                                } catch (Exception jsonE) {
                                                    jsonE.printStackTrace();
                                                }
                                                // As in setupList, a paired coupon click stops here
                                                // even if no couponset matched.
                                                return;
                                            }
                                        }
                                    }
                                    try {
                                        JSONObject cObj = JsonUtils.parseObject(item.getCampaign().getCampaignTypeSettings());
                                        if (cObj != null) {
                                            if (cObj.has("couponset")) {
                                                String csUuid = cObj.optString("couponset");
                                                for (Couponset cs : CampaignStore.getCouponsets()) {
                                                    if (cs.getUuid().equals(csUuid)) {
                                                        Intent cpIntent = new Intent(this, CouponsetInfoActivity.class);
                                                        cpIntent.putExtra("couponset", (android.os.Parcelable) cs);
                                                        cpIntent.putExtra("loyalty", (android.os.Parcelable) item.getCampaign());
                                                        startActivity(cpIntent);
                                                        break;
                                                    }
                                                }
                                            } else {
                                                Intent questIntent = WarpViewActivity.createUrlIntent(this, CampaignStore.sendQuestionnaire(item.getCampaign()));
                                                startActivity(questIntent);
                                            }
                                        }
                                    } catch (Exception jsonE) {
                                        jsonE.printStackTrace();
                                    }
                                } else {
                                    try {
                                        JSONObject eObj = JsonUtils.parseObject(item.getCampaign().getExtraFields());
                                        if (eObj != null) {
                                            if (eObj.has("type") && eObj.optString("type").equals("telco")) {
                                                CcmsOffer ccmsFound = null;
                                                for (CcmsOffer co : CampaignStore.getCcmsOffers()) {
                                                    if (co.getSessionUuid().equals(item.getCampaign().getSessionUuid())) {
                                                        ccmsFound = co;
                                                        break;
                                                    }
                                                }
                                                if (ccmsFound != null) {
                                                    Intent tIntent = new Intent(this, TelcoActivity.class);
                                                    tIntent.putExtra("ccms", ccmsFound);
                                                    tIntent.putExtra("loyalty", (android.os.Parcelable) item.getCampaign());
                                                    startActivity(tIntent);
                                                }
                                                // Ends the click whether or not TelcoActivity was
                                                // opened.
                                                return;
                                            } else {
                                                if (eObj.has("ccms_offer") && eObj.optString("ccms_offer").equals("true")) {
                                                    CcmsOffer ccmsFound = null;
                                                    for (CcmsOffer co : CampaignStore.getCcmsOffers()) {
                                                        if (co.getSessionUuid().equals(item.getCampaign().getSessionUuid())) {
                                                            ccmsFound = co;
                                                            break;
                                                        }
                                                    }
                                                    if (ccmsFound != null) {
                                                        WarpUtils.logDebug("CCMS_CLICK " + ccmsFound.toString());
                                                        Intent questIntent = WarpViewActivity.createUrlIntent(this, CampaignStore.sendCcmsOffer(item.getCampaign(), ccmsFound));
                                                        startActivity(questIntent);
                                                    }
                                                    return;
                                                } else {
                                                    Intent questIntent = WarpViewActivity.createUrlIntent(this, CampaignStore.sendQuestionnaire(item.getCampaign()));
                                                    startActivity(questIntent);
                                                }
                                            }
                                        }
                                    } catch (Exception jsonE) {
                                        // As in setupList, any exception in the block opens the
                                        // questionnaire URL.
                                        Intent questIntent = WarpViewActivity.createUrlIntent(this, CampaignStore.sendQuestionnaire(item.getCampaign()));
                                        startActivity(questIntent);
                                    }
                                }
                            }else if(item.getStatus()==2){
                                // Same order as in setupList: third to handleStop, second to
                                // handleStart, first to handleError.
                                MessageSink sink = new MessageSink();
                                sink.handleStop(item.getDetails().getThird());
                                sink.handleStart(item.getDetails().getSecond());
                                sink.handleError(item.getDetails().getFirst());
                                EventBus.getDefault().post(new ModuleHolder(sink));
                            }else if(item.getStatus()==3){
                                // Status 3 rows open ContextualActivity with the row's offer under
                                // the "ccms" key.
                                Intent ctIntent = new Intent(this,ContextualActivity.class);
                                ctIntent.putExtra("ccms",item.getOffer());
                                startActivity(ctIntent);
                            }
                        }).doOnError(err ->{

                        }).subscribe();
                        // Tells the newly attached adapter to draw the refilled rows.
                        adapter.notifyDataSetChanged();
                    } else if (adapter != null) {
                        // Runs only when an earlier fill had rows; if no adapter was ever built,
                        // an empty list leaves the RecyclerView without one.
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }
}
