/*
 * Represents a merchant or store location built from a server JSON object, carried between
 * components as an Android Parcel or by Java serialization, and written back out as JSON. It also
 * serves as a map cluster item. The map position is a LatLng derived from latitude and longitude
 * and set by the constructors and by readObject, because neither serial form stores it. The Parcel
 * constructor and writeToParcel must list fields in the same order. The JSON-valued fields survive
 * only the JSON path; the parcel and serialized forms carry just the strings, numbers and flags.
 */
package ly.warp.sdk.io.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import app.constants.ConfigKeys;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class Merchant implements Parcelable, Serializable, ClusterItem {

    private String address = "";
    private String merchantId = "";
    private String storeId = "";
    private String name = "";
    private String logo = "";
    private String website = "";
    private String email = "";
    private String telephone = "";
    private String category = "";
    private String description = "";
    private String shortDescription = "";
    private String region = "";
    /**
     * optDouble yields NaN for a missing or non-numeric value, and that NaN is what the LatLng is
     * then built from.
     */
    private double latitude = 0.0;
    private double longitude = 0.0;
    private String image = "";
    private transient JSONObject extraFields = new JSONObject();
    /**
     * No initializer: false unless the no-arg constructor or the input sets it.
     */
    private boolean active;
    private String city = "";
    private String country = "";
    private String postalCode = "";
    private String vat = "";
    private String uuid = "";
    private String categoryUuid = "";
    private String created = "";
    private String parent = "";
    private transient JSONArray images = new JSONArray();
    private String imagePreview = "";
    private String adminName = "";
    private int sorting = 0;
    private String body = "";
    private String ownerName = "";
    private String preview = "";
    private transient JSONObject merchantMetadata = new JSONObject();
    private boolean promoted = false;
    /**
     * optInt truncates a fractional number, so a distance of 12.7 is stored as 12.
     */
    private int distance = 0;
    private boolean defaultShown = false;
    private boolean hidden = false;
    private transient JSONObject workingHours = new JSONObject();
    private transient JSONArray tags = new JSONArray();
    private transient JSONObject product = new JSONObject();
    /**
     * The org.json and LatLng fields cannot be serialized: like the Parcel, Java serialization
     * leaves the JSON fields out and rebuilds the position from latitude and longitude.
     */
    private transient LatLng mPosition;

    /**
     * Starts as an active, default-shown merchant at position (0, 0), since latitude and longitude
     * still hold 0.0 here.
     */
    public Merchant() {
        active = true;
        defaultShown = true;
        mPosition = new LatLng(latitude, longitude);
    }

    /**
     * A null object leaves every field at its initializer, with active false and mPosition null,
     * so getPosition then returns null. Missing string keys become empty strings, and missing
     * JSON-valued keys become null, replacing the empty defaults.
     */
    public Merchant(JSONObject jsonObject) {
        if (jsonObject != null) {
            address = jsonObject.optString("address");
            merchantId = jsonObject.optString("id");
            storeId = jsonObject.optString("store_id");
            name = jsonObject.optString("name");
            logo = jsonObject.optString("logo");
            website = jsonObject.optString("website");
            email = jsonObject.optString("email");
            telephone = jsonObject.optString("telephone");
            category = jsonObject.optString("category");
            description = jsonObject.optString("description");
            shortDescription = jsonObject.optString("short_description");
            region = jsonObject.optString("region");
            latitude = jsonObject.optDouble("latitude");
            longitude = jsonObject.optDouble("longitude");
            image = jsonObject.optString("image");
            extraFields = jsonObject.optJSONObject("extra_fields");
            active = jsonObject.optBoolean("active");
            city = jsonObject.optString("city");
            country = jsonObject.optString("country");
            postalCode = jsonObject.optString("postal_code");
            vat = jsonObject.optString("vat");
            uuid = jsonObject.optString("uuid");
            categoryUuid = jsonObject.optString("category_uuid");
            created = jsonObject.optString("created");
            parent = jsonObject.optString("parent");
            images = jsonObject.optJSONArray("img");
            imagePreview = jsonObject.optString("img_preview");
            adminName = jsonObject.optString("admin_name");
            sorting = jsonObject.optInt("sorting");
            body = jsonObject.optString("body");
            ownerName = jsonObject.optString("owner_name");
            preview = jsonObject.optString("preview");
            merchantMetadata = jsonObject.optJSONObject("merchant_metadata");
            promoted = jsonObject.optBoolean("promoted");
            distance = jsonObject.optInt("distance");
            defaultShown = jsonObject.optBoolean("default_shown");
            hidden = jsonObject.optBoolean("hidden");
            workingHours = jsonObject.optJSONObject("working_hours");
            tags = jsonObject.optJSONArray("tags");
            product = jsonObject.optJSONObject("product");
            // Built last, after both coordinates are read, because a LatLng keeps the values it
            // was created with and does not follow later changes to the fields.
            mPosition = new LatLng(latitude, longitude);
        }
    }

    /**
     * Reads in the exact order writeToParcel writes. The JSON-valued fields are not read and keep
     * their empty initial objects and arrays.
     */
    public Merchant(Parcel in) {
        this.address = in.readString();
        this.merchantId = in.readString();
        this.storeId = in.readString();
        this.name = in.readString();
        this.logo = in.readString();
        this.website = in.readString();
        this.email = in.readString();
        this.telephone = in.readString();
        this.category = in.readString();
        this.description = in.readString();
        this.shortDescription = in.readString();
        this.region = in.readString();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.image = in.readString();
        this.active = in.readByte() != 0;
        this.city = in.readString();
        this.country = in.readString();
        this.postalCode = in.readString();
        this.vat = in.readString();
        this.uuid = in.readString();
        this.categoryUuid = in.readString();
        this.created = in.readString();
        this.parent = in.readString();
        this.imagePreview = in.readString();
        this.adminName = in.readString();
        this.sorting = in.readInt();
        this.body = in.readString();
        this.ownerName = in.readString();
        this.preview = in.readString();
        this.promoted = in.readByte() != 0;
        this.distance = in.readInt();
        this.defaultShown = in.readByte() != 0;
        this.hidden = in.readByte() != 0;
        mPosition = new LatLng(latitude, longitude);
    }

    /**
     * Java serialization hook. defaultReadObject restores the non-transient fields first, and only
     * then can the transient position be rebuilt from the restored coordinates. The transient JSON
     * fields are not restored and are null afterwards, because field initializers do not run
     * during deserialization.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        mPosition = new LatLng(latitude, longitude);
    }

    /**
     * Used by Android to rebuild instances from a Parcel; newArray only allocates an array of
     * nulls.
     */
    public static final Creator<Merchant> CREATOR = new Creator<Merchant>() {
        @Override
        public Merchant createFromParcel(Parcel in) {
            return new Merchant(in);
        }

        @Override
        public Merchant[] newArray(int size) {
            return new Merchant[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.address);
        parcel.writeString(this.merchantId);
        parcel.writeString(this.storeId);
        parcel.writeString(this.name);
        parcel.writeString(this.logo);
        parcel.writeString(this.website);
        parcel.writeString(this.email);
        parcel.writeString(this.telephone);
        parcel.writeString(this.category);
        parcel.writeString(this.description);
        parcel.writeString(this.shortDescription);
        parcel.writeString(this.region);
        parcel.writeDouble(this.latitude);
        parcel.writeDouble(this.longitude);
        parcel.writeString(this.image);
        parcel.writeByte((byte) (this.active ? 1 : 0));
        parcel.writeString(this.city);
        parcel.writeString(this.country);
        parcel.writeString(this.postalCode);
        parcel.writeString(this.vat);
        parcel.writeString(this.uuid);
        parcel.writeString(this.categoryUuid);
        parcel.writeString(this.created);
        parcel.writeString(this.parent);
        parcel.writeString(this.imagePreview);
        parcel.writeString(this.adminName);
        parcel.writeInt(this.sorting);
        parcel.writeString(this.body);
        parcel.writeString(this.ownerName);
        parcel.writeString(this.preview);
        parcel.writeByte((byte) (promoted ? 1 : 0));
        parcel.writeInt(this.distance);
        parcel.writeByte((byte) (this.defaultShown ? 1 : 0));
        parcel.writeByte((byte) (this.hidden ? 1 : 0));
        // the position is rebuilt from latitude/longitude when read back
    }

    /**
     * putOpt drops null values, so JSON fields that were absent on input are absent on output. A
     * NaN latitude or longitude, from a missing key, would make put throw, so it is left out too.
     */
    public JSONObject toJson() {
        JSONObject generatedJson = new JSONObject();
        try {
            generatedJson.putOpt("address", address);
            generatedJson.putOpt("id", merchantId);
            generatedJson.putOpt("store_id", storeId);
            generatedJson.putOpt("name", name);
            generatedJson.putOpt("logo", logo);
            generatedJson.putOpt("website", website);
            generatedJson.putOpt("email", email);
            generatedJson.putOpt("telephone", telephone);
            generatedJson.putOpt("category", category);
            generatedJson.putOpt("description", description);
            generatedJson.putOpt("short_description", shortDescription);
            generatedJson.putOpt("region", region);
            if (!Double.isNaN(latitude)) generatedJson.putOpt("latitude", latitude);
            if (!Double.isNaN(longitude)) generatedJson.putOpt("longitude", longitude);
            generatedJson.putOpt("image", image);
            generatedJson.putOpt("extra_fields", extraFields);
            generatedJson.putOpt("active", active);
            generatedJson.putOpt("city", city);
            generatedJson.putOpt("country", country);
            generatedJson.putOpt("postal_code", postalCode);
            generatedJson.putOpt("vat", vat);
            generatedJson.putOpt("uuid", uuid);
            generatedJson.putOpt("category_uuid", categoryUuid);
            generatedJson.putOpt("created", created);
            generatedJson.putOpt("parent", parent);
            generatedJson.putOpt("img", images);
            generatedJson.putOpt("img_preview", imagePreview);
            generatedJson.putOpt("admin_name", adminName);
            generatedJson.putOpt("sorting", sorting);
            generatedJson.putOpt("body", body);
            generatedJson.putOpt("owner_name", ownerName);
            generatedJson.putOpt("preview", preview);
            generatedJson.putOpt("merchant_metadata", merchantMetadata);
            generatedJson.putOpt("promoted", promoted);
            generatedJson.putOpt("distance", distance);
            generatedJson.putOpt("default_shown", defaultShown);
            generatedJson.putOpt("hidden", hidden);
            generatedJson.putOpt("working_hours", workingHours);
            generatedJson.putOpt("tags", tags);
            generatedJson.putOpt("product", product);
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

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public String getTelephone() {
        return telephone;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getUuid() {
        return uuid;
    }

    public String getImagePreview() {
        return imagePreview;
    }

    public String getAdminName() {
        return adminName;
    }

    /**
     * Read by the clustering library to place this item; null only when the object was built from
     * a null JSON object.
     */
    @Override
    public LatLng getPosition() {
        return mPosition;
    }

    /**
     * No title or snippet is supplied for this cluster item.
     */
    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getSnippet() {
        return null;
    }
}
