/*
 * Holds one couponset record taken from a server JSON object and carries it between components
 * either as an Android Parcel or by Java serialization, and back out as JSON. Every key the JSON
 * constructor reads is written again by toJson under the same snake_case name. The exceptions are
 * expiration, which is flattened to its inner value, and a missing img or limits, which is left
 * out. The Parcel constructor and writeToParcel form a pair whose read order must match the write
 * order field for field. Only a few fields have getters; the rest are reachable only through
 * toJson or toString.
 */
package ly.warp.sdk.io.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import app.constants.ConfigKeys;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model of a couponset read from a JSON object; it can also be passed as a Parcel, but the parcel
 * form drops the image array and the limits object, so those come back as their defaults after
 * unparcelling. Both are transient (org.json types cannot be serialized), so Java serialization
 * drops them too.
 */
public class Couponset implements Parcelable, Serializable {

    private String uuid = "";
    private String adminName = "";
    private String created = "";
    private String updated = "";
    private String appUuid = "";
    /**
     * Null after the JSON constructor when "img" is missing or not an array, since optJSONArray
     * returns null then. It is also null after Java deserialization, because field initializers
     * are not rerun for a Serializable class.
     */
    private transient JSONArray images = new JSONArray();
    private String imagePreview = "";
    private int sorting = 0;
    private boolean active = false;
    private boolean visible = false;
    private boolean buyable = false;
    private boolean userGenerated = false;
    /**
     * Same null cases as images: a missing or non-object "limits", or Java deserialization.
     */
    private transient JSONObject limits = new JSONObject();
    private int points = 0;
    private String pointsCause = "";
    /**
     * Holds only the inner "value" of the expiration entry, never the whole entry, and is empty
     * when that entry cannot be parsed.
     */
    private String expiration = "";
    private boolean thirdPartyService = false;
    private String name = "";
    private String description = "";
    private String shortDescription = "";
    private String discount = "";
    private String category = "";
    private String terms = "";
    private int availability = 0;
    private String merchantUuid = "";
    private String innerText = "";

    /**
     * Each missing key falls back to the org.json default for its type: empty string, 0 or false.
     * A null argument leaves every field at its initializer value.
     */
    public Couponset(JSONObject jsonObject) {
        if (jsonObject != null) {
            uuid = jsonObject.optString("uuid");
            adminName = jsonObject.optString("admin_name");
            created = jsonObject.optString("created");
            updated = jsonObject.optString("updated");
            appUuid = jsonObject.optString("app_uuid");
            images = jsonObject.optJSONArray("img");
            imagePreview = jsonObject.optString("img_preview");
            sorting = jsonObject.optInt("sorting");
            active = jsonObject.optBoolean("active");
            visible = jsonObject.optBoolean("visible");
            buyable = jsonObject.optBoolean("buyable");
            userGenerated = jsonObject.optBoolean("user_generated");
            limits = jsonObject.optJSONObject("limits");
            points = jsonObject.optInt("points");
            pointsCause = jsonObject.optString("points_cause");
            // The expiration entry is expected to be either an object or a string holding JSON
            // text, with a "value" key. optString turns either form into JSON text, which is
            // parsed again, so {"value":"X"} gives "X". A missing key gives "", which new
            // JSONObject rejects, so the catch sets expiration to empty.
            try {
                expiration = new JSONObject(jsonObject.optString("expiration")).optString("value");
            } catch (JSONException e) {
                // Printed unconditionally, unlike the DEBUG-guarded trace in toJson.
                e.printStackTrace();
                expiration = "";
            }
            thirdPartyService = jsonObject.optBoolean("third_party_service");
            name = jsonObject.optString("name");
            description = jsonObject.optString("description");
            shortDescription = jsonObject.optString("short_description");
            discount = jsonObject.optString("discount");
            category = jsonObject.optString("category");
            terms = jsonObject.optString("terms");
            availability = jsonObject.optInt("availability");
            merchantUuid = jsonObject.optString("merchant_uuid");
            innerText = jsonObject.optString("inner_text");
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them. A field added to one side must
     * be added at the same place in the other, or every later read is shifted.
     */
    public Couponset(Parcel in) {
        this.uuid = in.readString();
        this.adminName = in.readString();
        this.created = in.readString();
        this.updated = in.readString();
        this.appUuid = in.readString();
        this.imagePreview = in.readString();
        this.sorting = in.readInt();
        // Booleans travel as one byte, 1 for true and 0 for false, so any nonzero byte reads as
        // true.
        this.active = in.readByte() != 0;
        this.visible = in.readByte() != 0;
        this.buyable = in.readByte() != 0;
        this.userGenerated = in.readByte() != 0;
        this.points = in.readInt();
        this.pointsCause = in.readString();
        this.expiration = in.readString();
        this.thirdPartyService = in.readByte() != 0;
        this.name = in.readString();
        this.description = in.readString();
        this.shortDescription = in.readString();
        this.discount = in.readString();
        this.category = in.readString();
        this.terms = in.readString();
        this.availability = in.readInt();
        this.merchantUuid = in.readString();
        this.innerText = in.readString();
    }

    /**
     * Used by Android to rebuild instances from a Parcel; newArray only allocates an array of
     * nulls.
     */
    public static final Creator<Couponset> CREATOR = new Creator<Couponset>() {
        @Override
        public Couponset createFromParcel(Parcel in) {
            return new Couponset(in);
        }

        @Override
        public Couponset[] newArray(int size) {
            return new Couponset[size];
        }
    };

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.uuid);
        parcel.writeString(this.adminName);
        parcel.writeString(this.created);
        parcel.writeString(this.updated);
        parcel.writeString(this.appUuid);
        parcel.writeString(this.imagePreview);
        parcel.writeInt(this.sorting);
        parcel.writeByte((byte) (this.active ? 1 : 0));
        parcel.writeByte((byte) (this.visible ? 1 : 0));
        parcel.writeByte((byte) (this.buyable ? 1 : 0));
        parcel.writeByte((byte) (this.userGenerated ? 1 : 0));
        parcel.writeInt(this.points);
        parcel.writeString(this.pointsCause);
        parcel.writeString(this.expiration);
        parcel.writeByte((byte) (this.thirdPartyService ? 1 : 0));
        parcel.writeString(this.name);
        parcel.writeString(this.description);
        parcel.writeString(this.shortDescription);
        parcel.writeString(this.discount);
        parcel.writeString(this.category);
        parcel.writeString(this.terms);
        parcel.writeInt(this.availability);
        parcel.writeString(this.merchantUuid);
        parcel.writeString(this.innerText);
    }

    /**
     * Builds a fresh object on every call. Null values, such as images or limits after a missing
     * key or deserialization, are skipped by putOpt rather than written. Any JSONException is
     * swallowed and the partly filled object is returned, with the trace printed only when
     * ConfigKeys.DEBUG is set.
     */
    public JSONObject toJson() {
        JSONObject generatedJson = new JSONObject();
        try {
            generatedJson.putOpt("uuid", uuid);
            generatedJson.putOpt("admin_name", adminName);
            generatedJson.putOpt("created", created);
            generatedJson.putOpt("updated", updated);
            generatedJson.putOpt("app_uuid", appUuid);
            generatedJson.putOpt("img", images);
            generatedJson.putOpt("img_preview", imagePreview);
            generatedJson.putOpt("sorting", sorting);
            generatedJson.putOpt("active", active);
            generatedJson.putOpt("visible", visible);
            generatedJson.putOpt("buyable", buyable);
            generatedJson.putOpt("user_generated", userGenerated);
            generatedJson.putOpt("limits", limits);
            generatedJson.putOpt("points", points);
            generatedJson.putOpt("points_cause", pointsCause);
            // Writes the flattened string, not the nested object the constructor parsed. Feeding
            // this output back into the constructor turns "X" into an attempt to parse X as JSON,
            // which fails and gives an empty expiration.
            generatedJson.putOpt("expiration", expiration);
            generatedJson.putOpt("third_party_service", thirdPartyService);
            generatedJson.putOpt("name", name);
            generatedJson.putOpt("description", description);
            generatedJson.putOpt("short_description", shortDescription);
            generatedJson.putOpt("discount", discount);
            generatedJson.putOpt("category", category);
            generatedJson.putOpt("terms", terms);
            generatedJson.putOpt("availability", availability);
            generatedJson.putOpt("merchant_uuid", merchantUuid);
            generatedJson.putOpt("inner_text", innerText);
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

    public String getUuid() {
        return uuid;
    }

    public String getImagePreview() {
        return imagePreview;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public String getTerms() {
        return terms;
    }

    public String getMerchantUuid() {
        return merchantUuid;
    }

    public String getInnerText() {
        return innerText;
    }
}
