/*
 * Holds one campaign entry parsed from a server JSON object, mostly as final fields fixed at
 * construction. It moves between components as an Android Parcel, by Java serialization, or back
 * out as JSON. Only isNew and the three JSON-object fields are non-final, and no method of this
 * class reassigns them. The Parcel constructor and writeToParcel share one field order, which
 * differs from the JSON key order and must be kept in step on both sides. The three nested JSON
 * objects travel only through the JSON path.
 */
package ly.warp.sdk.io.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import app.constants.ConfigKeys;

import org.json.JSONException;
import org.json.JSONObject;

public class NewCampaign implements Parcelable, Serializable {

    private final String indexUrl;
    private final String title;
    private final String subtitle;
    private final String message;
    private final String logoUrl;
    private final int sorting;
    private boolean isNew = false;
    private final String deliveryMethod;
    private final String displayType;
    private final String audience;
    private final String description;
    private final String startDate;
    private final String endDate;
    private final String communicationName;
    private final String communicationUuid;
    private final String communicationCategory;
    private final String category;
    private final String campaignType;
    // Transient, as a JSONObject cannot be serialized: like the Parcel, Java serialization leaves
    // them out.
    private transient JSONObject settings = new JSONObject();
    private transient JSONObject extraFields = new JSONObject();
    private transient JSONObject workflowSettings = new JSONObject();

    /**
     * jsonObject must not be null, since the first optString call would throw
     * NullPointerException. Missing string keys become empty strings, a missing sorting becomes 0
     * and a missing is_new becomes false. Missing settings, extra_fields or workflow_settings
     * become null.
     */
    public NewCampaign(JSONObject jsonObject) {
        indexUrl = jsonObject.optString("index_url");
        logoUrl = jsonObject.optString("logo_url");
        communicationUuid = jsonObject.optString("communication_uuid");
        subtitle = jsonObject.optString("subtitle");
        message = jsonObject.optString("message");
        category = jsonObject.optString("category");
        title = jsonObject.optString("title");
        sorting = jsonObject.optInt("sorting");
        extraFields = jsonObject.optJSONObject("extra_fields");
        campaignType = jsonObject.optString("campaign_type");
        deliveryMethod = jsonObject.optString("delivery_method");
        displayType = jsonObject.optString("display_type");
        settings = jsonObject.optJSONObject("settings");
        audience = jsonObject.optString("audience");
        workflowSettings = jsonObject.optJSONObject("workflow_settings");
        description = jsonObject.optString("description");
        startDate = jsonObject.optString("start_date");
        endDate = jsonObject.optString("end_date");
        communicationName = jsonObject.optString("communication_name");
        communicationCategory = jsonObject.optString("communication_category");
        isNew = jsonObject.optBoolean("is_new");
    }


    /**
     * Reads in the order writeToParcel writes, starting with index_url and message, not in
     * declaration order. The three JSON-object fields are not read and keep their empty initial
     * objects.
     */
    public NewCampaign(Parcel in) {
        indexUrl = in.readString();
        message = in.readString();
        subtitle = in.readString();
        title = in.readString();
        sorting = in.readInt();
        isNew = in.readByte() != 0;
        logoUrl = in.readString();
        deliveryMethod = in.readString();
        displayType = in.readString();
        audience = in.readString();
        description = in.readString();
        startDate = in.readString();
        endDate = in.readString();
        communicationName = in.readString();
        communicationCategory = in.readString();
        category = in.readString();
        campaignType = in.readString();
        communicationUuid = in.readString();
    }

    /**
     * Used by Android to rebuild instances from a Parcel; newArray only allocates an array of
     * nulls.
     */
    public static final Creator<NewCampaign> CREATOR = new Creator<NewCampaign>() {
        @Override
        public NewCampaign createFromParcel(Parcel in) {
            return new NewCampaign(in);
        }

        @Override
        public NewCampaign[] newArray(int size) {
            return new NewCampaign[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(indexUrl);
        parcel.writeString(message);
        parcel.writeString(subtitle);
        parcel.writeString(title);
        parcel.writeInt(sorting);
        parcel.writeInt(isNew ? 1 : 0);
        parcel.writeString(logoUrl);
        parcel.writeString(deliveryMethod);
        parcel.writeString(displayType);
        parcel.writeString(audience);
        parcel.writeString(description);
        parcel.writeString(startDate);
        parcel.writeString(endDate);
        parcel.writeString(communicationName);
        parcel.writeString(communicationCategory);
        parcel.writeString(category);
        parcel.writeString(campaignType);
        parcel.writeString(communicationUuid);
    }

    /**
     * Uses the same keys the JSON constructor reads, so feeding this output back into the
     * constructor reproduces the fields. Null JSON-object fields are skipped by putOpt and read
     * back as null again.
     */
    public JSONObject toJson() {
        JSONObject generatedJson = new JSONObject();
        try {
            generatedJson.putOpt("index_url", indexUrl);
            generatedJson.putOpt("logo_url", logoUrl);
            generatedJson.putOpt("message", message);
            generatedJson.putOpt("communication_uuid", communicationUuid);
            generatedJson.putOpt("subtitle", subtitle);
            generatedJson.putOpt("title", title);
            generatedJson.putOpt("sorting", sorting);
            generatedJson.putOpt("is_new", isNew);
            generatedJson.putOpt("extra_fields", extraFields);
            generatedJson.putOpt("delivery_method", deliveryMethod);
            generatedJson.putOpt("display_type", displayType);
            generatedJson.putOpt("settings", settings);
            generatedJson.putOpt("audience", audience);
            generatedJson.putOpt("workflow_settings", workflowSettings);
            generatedJson.putOpt("description", description);
            generatedJson.putOpt("start_date", startDate);
            generatedJson.putOpt("end_date", endDate);
            generatedJson.putOpt("communication_name", communicationName);
            generatedJson.putOpt("communication_category", communicationCategory);
            generatedJson.putOpt("category", category);
            generatedJson.putOpt("campaign_type", campaignType);
        } catch (JSONException e) {
            if (ConfigKeys.DEBUG)
                e.printStackTrace();
        }
        return generatedJson;
    }

    @Override
    public String toString() {
        if (toJson() != null) {
            return toJson().toString();
        }
        return null;
    }

    public String getMessage() {
        return message;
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

    public String getCampaignType() {
        return campaignType;
    }

    public String getCommunicationUuid() { return communicationUuid; }

    public String getCommunicationCategory() { return communicationCategory; }

    /**
     * Returns the stored object itself, so changes a caller makes to it show up in toJson. It is
     * null when the input had no settings object, and after Java deserialization.
     */
    public JSONObject getSettings() {
        return settings;
    }

    /**
     * Same sharing and null cases as getSettings, for the extra_fields object.
     */
    public JSONObject getExtraFields() {
        return extraFields;
    }
}
