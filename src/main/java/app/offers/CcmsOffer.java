/*
 * A serializable holder for one telco offer's fields. The JSON constructor reads them from a JSON
 * object and toJson writes them back under the same key names, so passing an offer's toJson to the
 * constructor gives the same values. Every string field starts as an empty string, and optString
 * yields an empty string for a missing key, so no field is null after either constructor. toString
 * returns the JSON text, which gives logs and string joins the full set of fields.
 */
package app.offers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

import app.constants.ConfigKeys;

/**
 * A telco (CCMS) offer. Its keys are the names the web view receives it under (see
 * CampaignStore.sendCcmsOffer). The session id ties it to a campaign's session_uuid; an empty id
 * or "NA" marks a standalone offer. Serializable only, so that putExtra("ccms", ...) is not
 * ambiguous.
 */
public class CcmsOffer implements Serializable {
    /**
     * With every field defaulting to an empty string, a default-built offer writes each key with
     * an empty value in toJson.
     */
    private String sessionId = "";
    private String appName = "";
    private String logoUrl = "";
    private String title = "";
    private String subtitle = "";
    private String message = "";
    private String headerTitle = "";
    private String headerText = "";
    private String giftValue = "";
    private String giftType = "";
    private String giftDuration = "";
    private String seeMoreValue = "";
    private String imageKey = "";
    private String imageUrl = "";
    private String businessService = "";
    private String offerName = "";
    private String productType = "";
    private String provDuration = "";
    private String noOfRecurrance = "";
    private String price = "";
    private String discount = "";
    private String voiceCategory = "";
    private String dataCategory = "";
    private String minsValue = "";
    private String dataValue = "";
    private String provStepValueMins = "";
    private String offerTrackingCode = "";
    private String offerCode = "";
    private String score = "";
    private String wave = "";
    private String validity = "";
    private String treatmentCode = "";
    private String offerAudienceLevel = "";
    private String zone = "";
    /**
     * Asset strings are kept in the order of the ASSETS array. The getter hands out this list
     * itself, so changes to it change the offer and its later JSON.
     */
    private ArrayList<String> assets = new ArrayList<>();

    /**
     * Gives an offer with all fields empty and no assets.
     */
    public CcmsOffer() {
    }

    public CcmsOffer(JSONObject json) {
        // optString turns a non-string value into its text and a missing key into an empty string,
        // so a numeric Session_ID of 42 is stored as "42".
        sessionId = json.optString("Session_ID");
        appName = json.optString("appName");
        logoUrl = json.optString("logoUrl");
        title = json.optString("title");
        subtitle = json.optString("subtitle");
        message = json.optString("message");
        headerTitle = json.optString("headerTitle");
        headerText = json.optString("headerText");
        giftValue = json.optString("giftValue");
        giftType = json.optString("giftType");
        giftDuration = json.optString("giftDuration");
        seeMoreValue = json.optString("seeMoreValue");
        imageKey = json.optString("imageKey");
        imageUrl = json.optString("imageUrl");
        businessService = json.optString("businessService");
        offerName = json.optString("offerName");
        productType = json.optString("productType");
        provDuration = json.optString("provDuration");
        noOfRecurrance = json.optString("noOfRecurrance");
        price = json.optString("price");
        discount = json.optString("discount");
        voiceCategory = json.optString("voiceCategory");
        dataCategory = json.optString("dataCategory");
        minsValue = json.optString("minsValue");
        dataValue = json.optString("dataValue");
        provStepValueMins = json.optString("provStepValueMins");
        // These keys keep the server's own spelling and case, which differ from the field names;
        // toJson must write the same keys for the round trip to hold.
        offerTrackingCode = json.optString("UACIOfferTrackingCode");
        offerCode = json.optString("OFFERCODE1");
        score = json.optString("SCORE");
        wave = json.optString("WAVE");
        validity = json.optString("VALIDITY");
        treatmentCode = json.optString("TREATMENT_CODE");
        offerAudienceLevel = json.optString("OfferAudienceLevel");
        zone = json.optString("ZONE");
        // A missing or non-array ASSETS leaves the list empty. Each element is read with
        // optString, so a number element such as 7 is stored as "7".
        JSONArray assetsArray = json.optJSONArray("ASSETS");
        if (assetsArray != null) {
            for (int i = 0; i < assetsArray.length(); i++) {
                assets.add(assetsArray.optString(i));
            }
        }
    }

    public JSONObject toJson() {
        // putOpt skips null values, but no field is null here, so every key is written, even when
        // its value is empty.
        JSONObject json = new JSONObject();
        try {
            json.putOpt("Session_ID", sessionId);
            json.putOpt("appName", appName);
            json.putOpt("logoUrl", logoUrl);
            json.putOpt("title", title);
            json.putOpt("subtitle", subtitle);
            json.putOpt("message", message);
            json.putOpt("headerTitle", headerTitle);
            json.putOpt("headerText", headerText);
            json.putOpt("giftValue", giftValue);
            json.putOpt("giftType", giftType);
            json.putOpt("giftDuration", giftDuration);
            json.putOpt("seeMoreValue", seeMoreValue);
            json.putOpt("imageKey", imageKey);
            json.putOpt("imageUrl", imageUrl);
            json.putOpt("businessService", businessService);
            json.putOpt("offerName", offerName);
            json.putOpt("productType", productType);
            json.putOpt("provDuration", provDuration);
            json.putOpt("noOfRecurrance", noOfRecurrance);
            json.putOpt("price", price);
            json.putOpt("discount", discount);
            json.putOpt("voiceCategory", voiceCategory);
            json.putOpt("dataCategory", dataCategory);
            json.putOpt("minsValue", minsValue);
            json.putOpt("dataValue", dataValue);
            json.putOpt("provStepValueMins", provStepValueMins);
            json.putOpt("UACIOfferTrackingCode", offerTrackingCode);
            json.putOpt("OFFERCODE1", offerCode);
            json.putOpt("SCORE", score);
            json.putOpt("WAVE", wave);
            json.putOpt("VALIDITY", validity);
            json.putOpt("TREATMENT_CODE", treatmentCode);
            json.putOpt("OfferAudienceLevel", offerAudienceLevel);
            json.putOpt("ZONE", zone);
            // The assets are copied into a new JSONArray, so the returned object holds a snapshot
            // of the list.
            json.putOpt("ASSETS", new JSONArray(assets));
        } catch (JSONException e) {
            if (ConfigKeys.DEBUG) {
                e.printStackTrace();
            }
        }
        return json;
    }

    @Override
    public String toString() {
        // Each call rebuilds the JSON, so every string use serialises all 35 keys.
        return toJson().toString();
    }

    public ArrayList<String> getAssets() {
        return assets;
    }

    public String getSessionUuid() {
        // Returns the value read from Session_ID, which links the offer to a campaign's
        // session_uuid.
        return sessionId;
    }

    public String getAppName() {
        return appName;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getMessage() {
        return message;
    }

    public String getHeaderTitle() {
        return headerTitle;
    }

    public String getHeaderText() {
        return headerText;
    }

    public String getGiftValue() {
        return giftValue;
    }

    public String getGiftType() {
        return giftType;
    }

    public String getGiftDuration() {
        return giftDuration;
    }

    public String getSeeMoreValue() {
        return seeMoreValue;
    }

    public String getImageKey() {
        return imageKey;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getBusinessService() {
        return businessService;
    }

    public String getOfferName() {
        return offerName;
    }

    public String getProductType() {
        return productType;
    }

    public String getProvDuration() {
        return provDuration;
    }

    public String getNoOfRecurrance() {
        return noOfRecurrance;
    }

    public String getPrice() {
        return price;
    }

    public String getDiscount() {
        return discount;
    }

    public String getVoiceCategory() {
        return voiceCategory;
    }

    public String getDataCategory() {
        return dataCategory;
    }

    public String getMinsValue() {
        return minsValue;
    }

    public String getDataValue() {
        return dataValue;
    }

    public String getProvStepValueMins() {
        return provStepValueMins;
    }

    public String getOfferTrackingCode() {
        // The value read from UACIOfferTrackingCode.
        return offerTrackingCode;
    }

    public String getOfferCode() {
        // The value read from OFFERCODE1.
        return offerCode;
    }

    public String getScore() {
        return score;
    }

    public String getWave() {
        return wave;
    }

    public String getValidity() {
        return validity;
    }

    public String getTreatmentCode() {
        return treatmentCode;
    }

    public String getOfferAudienceLevel() {
        return offerAudienceLevel;
    }

    public String getZone() {
        // The value read from ZONE, as text.
        return zone;
    }
}
