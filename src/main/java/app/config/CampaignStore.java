/*
 * Holds the SDK's in-memory offer state in static fields: the current and pending consumer, the
 * full and in-app campaign lists, active and expired coupons with their summary stats, couponsets,
 * merchants, banners, questionnaires and ccms offers. setCampaigns and updateCoupons clear and
 * refill the existing list objects, so a reference returned earlier by a getter sees the new
 * contents. setCouponsets, setMerchants and the consumer setters swap the reference instead. The
 * send methods mark a campaign as seen, store a JSON parameter bundle through
 * WarpUtils.setWebviewParams and return the campaign's index URL. The open methods find a matching
 * couponset or ccms offer and start an activity for it.
 */
package app.config;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import database.RequestDatabase;
import app.offers.CampaignList;
import app.offers.CcmsOffer;
import app.offers.CouponList;
import app.offers.CouponsetList;
import app.offers.LabelPair;
import app.offers.MerchantList;
import app.offers.NumericSettings;
import app.offers.StringTriple;

import java.util.ArrayList;
import java.util.HashMap;

import ly.warp.sdk.SdkCore;
import ly.warp.sdk.activities.CouponsetInfoActivity;
import ly.warp.sdk.activities.TelcoActivity;
import ly.warp.sdk.io.models.Campaign;
import ly.warp.sdk.io.models.Consumer;
import ly.warp.sdk.io.models.Coupon;
import ly.warp.sdk.io.models.Couponset;

import org.json.JSONException;
import org.json.JSONObject;

public class CampaignStore {
    /**
     * Starts as an empty Consumer, so getConsumer returns a non-null object until setConsumer
     * replaces it.
     */
    private static Consumer consumer = new Consumer();
    private static Consumer pendingConsumer = new Consumer();
    /**
     * No method in this class adds to this map; it is only handed out by getCampaignsByKey, and
     * callers read and change it directly.
     */
    private static HashMap<String, CampaignList> campaignsByKey = new HashMap<>();

    /**
     * Cleared and refilled by updateCoupons: coupons with status 1 go here and coupons with status
     * 0 go to expiredCoupons.
     */
    private static CouponList activeCoupons = new CouponList();
    private static CouponList expiredCoupons = new CouponList();

    private static CouponsetList couponsets = new CouponsetList();

    /**
     * The subset of campaigns kept by setCampaigns: those whose extra fields are empty,
     * unparsable, or have neither a ccms_offer key nor a type key.
     */
    private static CampaignList inAppCampaigns = new CampaignList();
    private static CampaignList campaigns = new CampaignList();

    private static ArrayList<LabelPair> banners = new ArrayList<>();

    private static ArrayList<StringTriple> questionnaires = new ArrayList<>();
    private static ArrayList<CcmsOffer> ccmsOffers = new ArrayList<>();

    /**
     * Each updateCoupons call replaces this object rather than changing it, so a NumericSettings
     * fetched earlier keeps the old figures.
     */
    private static NumericSettings couponStats = new NumericSettings();
    private static float distance = 0;

    private static MerchantList merchants = new MerchantList();

    /**
     * Marks the campaign as no longer new and stores the bundle of device, app and session
     * identifiers, stored auth tokens and client values. It then returns the campaign's index URL
     * for the caller to load. The URL is read before the bundle is built, so the return value does
     * not depend on whether building the JSON succeeds.
     */
    public static String sendQuestionnaire(Campaign campaign) {
        campaign.setNew(false);
        String url = campaign.getIndexUrl();

        JSONObject jsonParams = new JSONObject();
        // putOpt skips null values, so a missing token or id leaves its key out of the bundle
        // instead of storing null.
        try {
            jsonParams.putOpt("web_id", WarpUtils.getWebId(SdkCore.getContext()));
            jsonParams.putOpt("app_uuid", SdkConfig.getUuid(SdkCore.getContext()));
            jsonParams.putOpt("api_key", WarpUtils.getApiKey(SdkCore.getContext()));
            jsonParams.putOpt("session_uuid", campaign.getSessionUuid());
            jsonParams.putOpt("access_token", RequestDatabase.getInstance(SdkCore.getContext()).getAuthValue("access_token"));
            jsonParams.putOpt("refresh_token", RequestDatabase.getInstance(SdkCore.getContext()).getAuthValue("refresh_token"));
            jsonParams.putOpt("client_id", RequestDatabase.getInstance(SdkCore.getContext()).getClientValue("client_id"));
            jsonParams.putOpt("client_secret", RequestDatabase.getInstance(SdkCore.getContext()).getClientValue("client_secret"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The parameters go to WarpUtils and are not added to the URL; the returned URL is exactly
        // campaign.getIndexUrl().
        WarpUtils.setWebviewParams(SdkCore.getContext(), jsonParams);

        return url;
    }

    /**
     * Follows the same flow as sendQuestionnaire, then adds the ccms offer's fields to the same
     * bundle under the key names written below, casing included.
     */
    public static String sendCcmsOffer(Campaign campaign, CcmsOffer ccmsOffer) {
        Log.v("CCMS_PRESSED", ccmsOffer.getSessionUuid() + " " + ccmsOffer.getOfferName());
        campaign.setNew(false);
        // The assets are joined with commas. For example, ["a","b"] builds "a,b," and the trailing
        // comma is then cut, giving "a,b". With null or no assets the empty string is sent, so the
        // ASSETS key is still present.
        String assets = "";
        if (ccmsOffer.getAssets() != null && ccmsOffer.getAssets().size() > 0) {
            for (String asset : ccmsOffer.getAssets())
                assets += asset + ",";
            if (!TextUtils.isEmpty(assets))
                assets = assets.substring(0, assets.length() - 1);
        }

        String url = campaign.getIndexUrl();

        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.putOpt("web_id", WarpUtils.getWebId(SdkCore.getContext()));
            jsonParams.putOpt("app_uuid", SdkConfig.getUuid(SdkCore.getContext()));
            jsonParams.putOpt("api_key", WarpUtils.getApiKey(SdkCore.getContext()));
            jsonParams.putOpt("session_uuid", campaign.getSessionUuid());
            jsonParams.putOpt("access_token", RequestDatabase.getInstance(SdkCore.getContext()).getAuthValue("access_token"));
            jsonParams.putOpt("refresh_token", RequestDatabase.getInstance(SdkCore.getContext()).getAuthValue("refresh_token"));
            jsonParams.putOpt("client_id", RequestDatabase.getInstance(SdkCore.getContext()).getClientValue("client_id"));
            jsonParams.putOpt("client_secret", RequestDatabase.getInstance(SdkCore.getContext()).getClientValue("client_secret"));

            // Session_ID holds the offer's session UUID, while session_uuid above holds the
            // campaign's. openTelcoOffer pairs offers and campaigns by comparing these two values.
            jsonParams.putOpt("Session_ID", ccmsOffer.getSessionUuid());
            jsonParams.putOpt("businessService", ccmsOffer.getBusinessService());
            jsonParams.putOpt("offerName", ccmsOffer.getOfferName());
            jsonParams.putOpt("productType", ccmsOffer.getProductType());
            jsonParams.putOpt("provDuration", ccmsOffer.getProvDuration());
            jsonParams.putOpt("noOfRecurrance", ccmsOffer.getNoOfRecurrance());
            jsonParams.putOpt("price", ccmsOffer.getPrice());
            jsonParams.putOpt("discount", ccmsOffer.getDiscount());
            jsonParams.putOpt("voiceCategory", ccmsOffer.getVoiceCategory());
            jsonParams.putOpt("dataCategory", ccmsOffer.getDataCategory());
            jsonParams.putOpt("minsValue", ccmsOffer.getMinsValue());
            jsonParams.putOpt("dataValue", ccmsOffer.getDataValue());
            jsonParams.putOpt("provStepValueMins", ccmsOffer.getProvStepValueMins());
            jsonParams.putOpt("UACIOfferTrackingCode", ccmsOffer.getOfferTrackingCode());
            jsonParams.putOpt("OFFERCODE1", ccmsOffer.getOfferCode());
            jsonParams.putOpt("SCORE", ccmsOffer.getScore());
            jsonParams.putOpt("WAVE", ccmsOffer.getWave());
            jsonParams.putOpt("VALIDITY", ccmsOffer.getValidity());
            jsonParams.putOpt("TREATMENT_CODE", ccmsOffer.getTreatmentCode());
            jsonParams.putOpt("OfferAudienceLevel", ccmsOffer.getOfferAudienceLevel());
            jsonParams.putOpt("ASSETS", assets);
            jsonParams.putOpt("ZONE", ccmsOffer.getZone());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        WarpUtils.setWebviewParams(SdkCore.getContext(), jsonParams);

        return url;
    }

    public static ArrayList<CcmsOffer> getCcmsOffers() {
        return ccmsOffers;
    }

    public static ArrayList<StringTriple> getQuestionnaires() {
        return questionnaires;
    }

    /**
     * Walks campaigns in list order and sends the first one whose offer category is
     * "questionnaire". It returns the empty string when the list is empty or nothing matches, so
     * an empty result means nothing was sent.
     */
    public static String sendFirstQuestionnaire() {
        if (campaigns != null && campaigns.size() > 0) {
            for (Campaign campaign : campaigns) {
                if (campaign.getOfferCategory().equals("questionnaire")) {
                    return sendQuestionnaire(campaign);
                }
            }
        }
        return "";
    }

    /**
     * Reads a couponset UUID from the campaign's type-settings JSON and opens
     * CouponsetInfoActivity for the first loaded couponset with that UUID, passing both objects as
     * Parcelables. If the key is absent or no couponset matches, nothing happens. Any exception,
     * including a failed Parcelable cast, is only printed.
     */
    public static void openCouponset(Context context, Campaign campaign) {
        try {
            JSONObject options = JsonUtils.parseObject(campaign.getCampaignTypeSettings());
            // parseObject returns an empty object rather than null for bad text, so this has check
            // is what filters out settings without a couponset.
            if (options != null && options.has("couponset")) {
                String couponsetParam = options.optString("couponset");
                for (Couponset couponset : couponsets) {
                    if (couponset.getUuid().equals(couponsetParam)) {
                        Intent openIntent = new Intent(context, CouponsetInfoActivity.class);
                        openIntent.putExtra("couponset", (android.os.Parcelable) couponset);
                        openIntent.putExtra("loyalty", (android.os.Parcelable) campaign);
                        context.startActivity(openIntent);
                        break;
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Opens TelcoActivity for the first ccms offer whose session UUID equals the campaign's. When
     * no offer matches, it does nothing.
     */
    public static void openTelcoOffer(Context context, Campaign campaign) {
        for (CcmsOffer ccmsOffer : ccmsOffers) {
            if (ccmsOffer.getSessionUuid().equals(campaign.getSessionUuid())) {
                Intent openIntent = new Intent(context, TelcoActivity.class);
                openIntent.putExtra("ccms", ccmsOffer);
                openIntent.putExtra("loyalty", (android.os.Parcelable) campaign);
                context.startActivity(openIntent);
                break;
            }
        }
    }

    public static String getUserBadge() {
        return WarpUtils.getUserBadge(SdkCore.getContext());
    }

    public static ArrayList<LabelPair> getBanners() {
        return banners;
    }

    public static Consumer getPendingConsumer() {
        return pendingConsumer;
    }

    /**
     * Swaps the reference, so a Consumer obtained earlier from getPendingConsumer is not updated.
     */
    public static void setPendingConsumer(Consumer consumer) {
        CampaignStore.pendingConsumer = consumer;
    }

    public static Consumer getConsumer() {
        return consumer;
    }

    public static void setConsumer(Consumer consumer) {
        CampaignStore.consumer = consumer;
    }

    public static HashMap<String, CampaignList> getCampaignsByKey() {
        return campaignsByKey;
    }

    /**
     * Returns the same list object that updateCoupons refills; writing the debug log is the only
     * other effect.
     */
    public static CouponList getActiveCoupons() {
        if (activeCoupons != null && activeCoupons.size() > 0)
            WarpUtils.logDebug("GET_COUPON_LIST size: " + String.valueOf(activeCoupons.size()));
        else
            WarpUtils.logDebug("GET_COUPON_LIST size: 0");
        return activeCoupons;
    }

    public static CouponList getExpiredCoupons() {
        if (expiredCoupons != null && expiredCoupons.size() > 0)
            WarpUtils.logDebug("GET_COUPON_EXPIRED_LIST size: " + String.valueOf(expiredCoupons.size()));
        else
            WarpUtils.logDebug("GET_COUPON_EXPIRED_LIST size: 0");
        return expiredCoupons;
    }

    /**
     * Copies the argument into the existing lists rather than keeping it. Later changes to
     * campaignList therefore don't reach the store, and references from getCampaigns or
     * getInAppCampaigns see the new contents.
     */
    public static void setCampaigns(CampaignList campaignList) {
        campaigns.clear();
        campaigns.addAll(campaignList);
        inAppCampaigns.clear();

        for (Campaign campaign : campaignList) {
            try {
                JSONObject extraFields = JsonUtils.parseObject(campaign.getExtraFields());
                // For example, extra fields {"type":"x"} or {"ccms_offer":{}} leave a campaign
                // out, while {} or {"color":"red"} keep it.
                if (extraFields != null && (extraFields.length() == 0 || (!extraFields.has("ccms_offer") && !extraFields.has("type")))) {
                    inAppCampaigns.add(campaign);
                }
            } catch (Exception ignored) {
                // A campaign whose extra fields throw while being checked is still counted as
                // in-app.
                inAppCampaigns.add(campaign);
            }
        }
    }

    public static CampaignList getInAppCampaigns() {
        return inAppCampaigns;
    }

    public static CampaignList getCampaigns() {
        return campaigns;
    }

    /**
     * Sorts coupons by status: 1 goes to active, 0 goes to expired, and any other status is
     * dropped from both lists. For expired coupons it sums the discounts into threshold and counts
     * only those whose discount parses. For example, discounts "5", "2.5" and "abc" give count 2
     * and threshold 7.5, and all three coupons still appear as expired.
     */
    public static void updateCoupons(CouponList coupons) {
        NumericSettings stats = new NumericSettings();
        CouponList active = new CouponList();
        CouponList expired = new CouponList();
        float threshold = 0;
        int count = 0;

        for (Coupon coupon : coupons) {
            if (coupon.getStatus() == 1) {
                active.add(coupon);
            } else if (coupon.getStatus() == 0) {
                count++;

                try {
                    threshold += Float.parseFloat(coupon.getDiscount());
                } catch (NumberFormatException ignored) {
                    count--;
                }
                expired.add(coupon);
            }
        }
        stats.setCount(count);
        stats.setThreshold(threshold);

        // The stats and lists are built in locals first, so the stored stats change in a single
        // assignment at the end.
        couponStats = stats;

        activeCoupons.clear();
        activeCoupons.addAll(active);

        expiredCoupons.clear();
        expiredCoupons.addAll(expired);
    }

    public static NumericSettings getCouponStats() {
        return couponStats;
    }


    public static CouponsetList getCouponsets() {
        return couponsets;
    }

    /**
     * Replaces the reference, so a list obtained earlier from getCouponsets is no longer the one
     * openCouponset searches.
     */
    public static void setCouponsets(CouponsetList couponsets) {
        CampaignStore.couponsets = couponsets;
    }

    /**
     * Also replaces the reference rather than refilling the previous list.
     */
    public static void setMerchants(MerchantList merchantList) {
        merchants = merchantList;
    }

    public static MerchantList getMerchants() {
        return merchants;
    }

    public static float getDistance() {
        return distance;
    }

}
