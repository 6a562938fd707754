/*
 * Holds one campaign's display and delivery data as plain fields, and copies it between processes
 * through an Android Parcel and into an org.json object. A Campaign is either built empty and
 * filled through setters, or rebuilt from a Parcel through CREATOR. In that case the constructor
 * reads fields in exactly the order writeToParcel writes them. Nested CampaignAction items travel
 * inside the parcel as a list, but toJson does not write them, so only the Parcel and Java
 * serialization carry the actions.
 */
package ly.warp.sdk.io.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

import app.constants.ConfigKeys;

import org.json.JSONException;
import org.json.JSONObject;

public class Campaign implements Parcelable, Serializable {
    /**
     * Every field starts at an empty string, zero or a fixed flag, so a Campaign made with the
     * no-argument constructor still writes every key in toJson, because putOpt would leave out a
     * null value.
     */
    private String indexUrl = "";
    private int action = 0;
    private double delivered = 0;
    private double expires = 0;
    private String message = "";
    private String offerCategory = "";
    private String offerMessage = "";
    private String sessionUuid = "";
    private double starts = 0;
    private String subtitle = "";
    private String title = "";
    private int sorting = 0;
    private int opened = 0;
    /**
     * New campaigns start marked as new and shown; setNew is the only setter for either flag.
     */
    private boolean isNew = true;
    private String logoUrl = "";
    private String extraFields = "";
    private String campaignType = "";
    private boolean expired = false;
    private boolean show = true;
    private String deliveryMethod = "";
    private String displayType = "";
    private String busId = "";
    /**
     * Starts as an empty list with no setter, so only the Parcel constructor replaces it.
     */
    private ArrayList<CampaignAction> actions = new ArrayList<>();
    private String campaignTypeSettings = "";

    public Campaign() {

    }

    /**
     * A Parcel stores values without names, so each read must match writeToParcel in position and
     * type. Swapping two string reads silently swaps the values, and a type mismatch shifts every
     * later field.
     */
    public Campaign(Parcel in) {

        indexUrl = in.readString();
        action = in.readInt();
        delivered = in.readDouble();
        expires = in.readDouble();
        message = in.readString();
        offerCategory = in.readString();
        offerMessage = in.readString();
        sessionUuid = in.readString();
        starts = in.readDouble();
        subtitle = in.readString();
        title = in.readString();
        sorting = in.readInt();
        opened = in.readInt();
        // Booleans travel as ints (1 or 0), and any positive int reads back as true.
        isNew = in.readInt() > 0;
        logoUrl = in.readString();
        extraFields = in.readString();
        campaignType = in.readString();
        expired = in.readInt() > 0;
        show = in.readInt() > 0;
        deliveryMethod = in.readString();
        displayType = in.readString();
        // The class loader lets the Parcel find CampaignAction's CREATOR for each element. The
        // list sits before busId here, unlike the declaration order, and writeToParcel uses the
        // same order.
        actions = in.readArrayList(CampaignAction.class.getClassLoader());
        busId = in.readString();
        campaignTypeSettings = in.readString();
    }

    /**
     * Android uses this static CREATOR to rebuild a Campaign from a Parcel, and newArray to
     * allocate typed arrays of them.
     */
    public static final Creator<Campaign> CREATOR = new Creator<Campaign>() {
        @Override
        public Campaign createFromParcel(Parcel in) {
            return new Campaign(in);
        }

        @Override
        public Campaign[] newArray(int size) {
            return new Campaign[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(indexUrl);
        dest.writeInt(action);
        dest.writeDouble(delivered);
        dest.writeDouble(expires);
        dest.writeString(message);
        dest.writeString(offerCategory);
        dest.writeString(offerMessage);
        dest.writeString(sessionUuid);
        dest.writeDouble(starts);
        dest.writeString(subtitle);
        dest.writeString(title);
        dest.writeInt(sorting);
        dest.writeInt(opened);
        dest.writeInt(isNew ? 1 : 0);
        dest.writeString(logoUrl);
        dest.writeString(extraFields);
        dest.writeString(campaignType);
        dest.writeInt(expired ? 1 : 0);
        dest.writeInt(show ? 1 : 0);
        dest.writeString(deliveryMethod);
        dest.writeString(displayType);
        // writeList writes each action together with its class name, which is why the read side
        // needs a class loader.
        dest.writeList(actions);
        dest.writeString(busId);
        dest.writeString(campaignTypeSettings);
    }

    /**
     * This function transforms the object into a JSONObject
     *
     * @return A JSONObject that contains the values of the actual object.
     */
    public JSONObject toJson() {

        // putOpt skips null values, so a field set to null through a setter is left out instead of
        // written as JSON null. putOpt also throws on a NaN or infinite double. The catch then
        // returns whatever keys were added before the failing one.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("index_url", indexUrl);
            jsonObject.putOpt("logo_url", logoUrl);
            jsonObject.putOpt("action", action);
            jsonObject.putOpt("delivered", delivered);
            jsonObject.putOpt("expires", expires);
            jsonObject.putOpt("message", message);
            jsonObject.putOpt("offer_category", offerCategory);
            jsonObject.putOpt("offer_message", offerMessage);
            jsonObject.putOpt("session_uuid", sessionUuid);
            jsonObject.putOpt("starts", starts);
            jsonObject.putOpt("subtitle", subtitle);
            jsonObject.putOpt("title", title);
            jsonObject.putOpt("sorting", sorting);
            jsonObject.putOpt("opened", opened);
            jsonObject.putOpt("is_new", isNew);
            jsonObject.putOpt("sorting", sorting);
            jsonObject.putOpt("extra_fields", extraFields);
            jsonObject.putOpt("campaign_type", campaignType);
            jsonObject.putOpt("expired", expired);
            jsonObject.putOpt("show", show);
            jsonObject.putOpt("delivery_method", deliveryMethod);
            jsonObject.putOpt("display_type", displayType);
            // This key is camelCase, unlike the snake_case keys around it, so readers of this JSON
            // must use this exact spelling.
            jsonObject.put("busId", busId);
            jsonObject.put("campaign_type_settings", campaignTypeSettings);
        } catch (JSONException e) {
            if (ConfigKeys.DEBUG) {
                e.printStackTrace();
            }
        }
        return jsonObject;
    }

    @Override
    public String toString() {
        // The JSON is rebuilt on each call, so the text always reflects the current field values.
        if (toJson() != null) {
            return toJson().toString();
        }
        return null;
    }

    /**
     * Gets the contents of the message field within this campaign's object.
     *
     * @return The contents of the message field.
     */
    public String getMessage() {
        return message;
    }

    public String getOfferCategory() {
        return offerCategory;
    }

    public String getSessionUuid() {
        return sessionUuid;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }

    public int getSorting() {
        return sorting;
    }

    public boolean isNew() {
        return isNew;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getIndexUrl() {
        return indexUrl;
    }

    public String getExtraFields() {
        return extraFields;
    }

    public String getCampaignType() {
        return campaignType;
    }

    /**
     * This flag reaches the parcel as 1 or 0 and the JSON as is_new.
     */
    public void setNew(boolean aNew) {
        isNew = aNew;
    }

    public String getCampaignTypeSettings() {
        return campaignTypeSettings;
    }

    public void setOfferCategory(String offerCategory) {
        this.offerCategory = offerCategory;
    }

    public void setIndexUrl(String indexUrl) {
        this.indexUrl = indexUrl;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setSessionUuid(String sessionUuid) {
        this.sessionUuid = sessionUuid;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSorting(int sorting) {
        this.sorting = sorting;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public void setExtraFields(String extraFields) {
        this.extraFields = extraFields;
    }

    public void setCampaignType(String campaignType) {
        this.campaignType = campaignType;
    }

    public void setCampaignTypeSettings(String campaignTypeSettings) {
        this.campaignTypeSettings = campaignTypeSettings;
    }
}
