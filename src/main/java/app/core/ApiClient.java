/*
 * Each public method takes one request type, serialises it with toJson and hands it, with a parser
 * for the reply, to the private generic post. That post sends every body to one URL, made of the
 * base URL, /api/mobile/, the uuid from SdkConfig and /context, through a single Volley queue
 * created on first use. On success, deliver runs the parser first, which for coupons, consumer,
 * campaigns, couponsets and merchant loads also writes the shared CampaignStore, and then the
 * callback. On failure, fail logs the error and reports the status code. The names send,
 * enqueueRequest, sendRequest and execute lead to the same work as the matching get methods.
 */
package app.core;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import org.json.JSONArray;
import org.json.JSONObject;

import app.config.CampaignStore;
import app.config.JsonUtils;
import app.config.SdkConfig;
import app.config.WarpUtils;
import app.offers.CampaignList;
import app.offers.CcmsOffer;
import app.offers.CouponList;
import app.offers.CouponsetList;
import app.offers.MerchantList;
import app.offers.SharingCouponList;
import callbacks.ResponseCallback;
import ly.warp.sdk.SdkCore;
import ly.warp.sdk.io.models.Campaign;
import ly.warp.sdk.io.models.Consumer;
import request.AddProductRequest;
import request.CampaignsRequest;
import request.CouponRetrieveRequest;
import request.CouponSetsRequest;
import request.LoyaltyArrayRequest;
import request.LoyaltyJsonRequest;
import request.ShareCouponRequest;
import request.SharingHistoryRequest;
import request.ShopsRequest;
import request.StepsCounterRequest;
import request.UserCouponsRequest;
import request.UserDetailsRequest;

/**
 * Sends the SDK's requests to the server named by warply.properties' BaseURL and delivers the
 * parsed replies on the main thread. Replies that fill the {@link CampaignStore} are stored before
 * the callback runs. Transport and HTTP errors reach onError with the HTTP status (-1 without one).
 */
public class ApiClient {
    /**
     * This one queue is shared by all requests; getQueue makes it lazily, under the class lock,
     * from the application context.
     */
    private static RequestQueue queue;

    /**
     * Turns the reply object into the value the callback receives. It runs on the main thread
     * before the callback, so a parser that fills the store has done so before the caller sees the
     * result.
     */
    private interface Parser<T> {
        T parse(JSONObject json);
    }

    public static void send(UserCouponsRequest request, ResponseCallback<CouponList> callback) {
        getUserCoupons(request, callback);
    }

    public static void enqueueRequest(UserCouponsRequest request, ResponseCallback<CouponList> callback) {
        getUserCoupons(request, callback);
    }

    public static void getUserCoupons(UserCouponsRequest request, ResponseCallback<CouponList> callback) {
        post(request.toJson(), json -> {
            CouponList coupons = new CouponList(json, "");
            CampaignStore.updateCoupons(coupons);
            return coupons;
        }, callback);
    }

    public static void sendRequest(ShareCouponRequest request, ResponseCallback<JSONObject> callback) {
        post(request.toJson(), json -> json, callback);
    }

    public static void sendRequest(UserDetailsRequest request, ResponseCallback<Consumer> callback) {
        getUserDetails(request, callback);
    }

    public static void sendRequest(SharingHistoryRequest request, ResponseCallback<SharingCouponList> callback) {
        post(request.toJson(), json -> new SharingCouponList(json, ""), callback);
    }

    public static void execute(UserDetailsRequest request, ResponseCallback<Consumer> callback) {
        getUserDetails(request, callback);
    }

    public static void execute(CampaignsRequest request, ResponseCallback<CampaignList> callback) {
        getCampaigns(request, callback);
    }

    public static void execute(AddProductRequest request, ResponseCallback<JSONObject> callback) {
        post(request.toJson(), json -> json, callback);
    }

    public static void getUserDetails(UserDetailsRequest request, ResponseCallback<Consumer> callback) {
        post(request.toJson(), json -> {
            // The consumer is read from the reply's result object and stored before the callback
            // runs.
            Consumer consumer = new Consumer(json.optJSONObject("result"));
            CampaignStore.setConsumer(consumer);
            return consumer;
        }, callback);
    }

    /**
     * Stores the campaigns and the CCMS offers that come with them, and groups the campaigns by offer
     * category under {@link CampaignStore#getCampaignsByKey()}.
     */
    public static void getCampaigns(CampaignsRequest request, ResponseCallback<CampaignList> callback) {
        post(request.toJson(), json -> {
            CampaignList campaigns = new CampaignList(json, "");
            CampaignStore.setCampaigns(campaigns);
            JSONObject context = json.optJSONObject("context");
            // The offers and the grouping are cleared and rebuilt from this reply alone, so
            // nothing from an earlier load remains.
            CampaignStore.getCcmsOffers().clear();
            CampaignStore.getCcmsOffers().addAll(JsonUtils.parseList(context != null ? context.optJSONObject("MAPP_CAMPAIGNING") : null, "ccms_offers", CcmsOffer.class));
            CampaignStore.getCampaignsByKey().clear();
            // Campaigns are grouped by their offer category string, keeping reply order within
            // each group. For example, categories a, b, a give group a with the first and third
            // campaigns and group b with the second. A missing category groups under the empty
            // string.
            for (Campaign campaign : campaigns) {
                CampaignList group = CampaignStore.getCampaignsByKey().get(campaign.getOfferCategory());
                if (group == null) {
                    group = new CampaignList();
                    CampaignStore.getCampaignsByKey().put(campaign.getOfferCategory(), group);
                }
                group.add(campaign);
            }
            return campaigns;
        }, callback);
    }

    public static void getCouponsets(CouponSetsRequest request, ResponseCallback<CouponsetList> callback) {
        post(request.toJson(), json -> {
            CouponsetList couponsets = new CouponsetList(json.optJSONObject("context"), "");
            CampaignStore.setCouponsets(couponsets);
            return couponsets;
        }, callback);
    }

    public static void retrieveCoupon(CouponRetrieveRequest request, ResponseCallback<JSONObject> callback) {
        post(request.toJson(), json -> json, callback);
    }

    /**
     * The merchants load (a request without parents) is kept as the store's merchants; the shops
     * of a merchant are only handed to the callback.
     */
    public static void getShops(ShopsRequest request, ResponseCallback<MerchantList> callback) {
        JSONObject body = request.toJson();
        // Only a body whose action is get_by_parent replaces the store's merchants; the flag is
        // read from the body before sending and is captured by the parser.
        final boolean merchants = "get_by_parent".equals(body.optString("action"));
        post(body, json -> {
            MerchantList list = new MerchantList(json, "");
            if (merchants) {
                CampaignStore.setMerchants(list);
            }
            return list;
        }, callback);
    }

    public static void post(StepsCounterRequest request, ResponseCallback<JSONObject> callback) {
        post(request.toJson(), json -> json, callback);
    }

    /**
     * Posts a raw body (an object, or an array of queued events) and hands the reply on whole.
     */
    public static void post(Object body, ResponseCallback<JSONObject> callback) {
        post(body, json -> json, callback);
    }

    private static <T> void post(Object body, final Parser<T> parser, final ResponseCallback<T> callback) {
        Context context = SdkCore.getContext();
        String url = SdkConfig.getBaseUrl(context) + "/api/mobile/" + SdkConfig.getUuid(context) + "/context";
        Request<JSONObject> request;
        // A JSONArray body goes as an array request; any other body is cast to JSONObject, so it
        // must be one.
        if (body instanceof JSONArray) {
            request = new LoyaltyArrayRequest(Request.Method.POST, url, (JSONArray) body,
                    json -> deliver(json, parser, callback), error -> fail(error, callback));
        } else {
            request = new LoyaltyJsonRequest(Request.Method.POST, url, (JSONObject) body,
                    json -> deliver(json, parser, callback), error -> fail(error, callback));
        }
        // A POST is not repeated: a retried share or retrieval would act twice.
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 1f));
        // Replies are never taken from Volley's cache, so each call reaches the server.
        request.setShouldCache(false);
        getQueue(context).add(request);
    }

    private static <T> void deliver(JSONObject json, Parser<T> parser, ResponseCallback<T> callback) {
        // Parsing comes before the null check, so the store is updated even when no callback was
        // given.
        T result = parser.parse(json);
        if (callback != null) {
            callback.onSuccess(result);
        }
    }

    private static void fail(VolleyError error, ResponseCallback<?> callback) {
        // Without a network response, as on a timeout or with no connection, the code is -1; a 404
        // reply gives 404.
        int code = error.networkResponse != null ? error.networkResponse.statusCode : -1;
        WarpUtils.logDebug("Request failed with code " + code, error);
        if (callback != null) {
            callback.onError(code);
        }
    }

    private static synchronized RequestQueue getQueue(Context context) {
        if (queue == null) {
            // The application context is kept rather than the caller's, so the queue does not hold
            // on to an activity.
            queue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return queue;
    }
}
