/*
 * Holds a record of seven string fields read from a server JSON object, which can be converted to
 * and from an Android Parcel and written back out as JSON under the same keys.
 */
package ly.warp.sdk.io.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import app.constants.ConfigKeys;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class SharingCoupon implements Parcelable, Serializable {

    private String transactionMetadata = "";
    private String sharingType = "";
    private String discount = "";
    private String date = "";
    private String couponsetUuid = "";
    private String name = "";
    private String merchantUuid = "";

    /**
     * Sets six fields to the same empty values their initializers already gave. merchantUuid keeps
     * its empty initializer, so every field starts as an empty string.
     */
    public SharingCoupon() {
        transactionMetadata = "";
        sharingType = "";
        discount = "";
        date = "";
        couponsetUuid = "";
        name = "";
    }

    /**
     * A null object leaves every field empty. Each missing key also yields an empty string through
     * optString, so no field is null after this constructor.
     */
    public SharingCoupon(JSONObject jsonObject) {
        if (jsonObject != null) {
            discount = jsonObject.optString("discount");
            couponsetUuid = jsonObject.optString("couponset_uuid");
            date = jsonObject.optString("date");
            sharingType = jsonObject.optString("sharing_type");
            transactionMetadata = jsonObject.optString("transaction_metadata");
            name = jsonObject.optString("name");
            merchantUuid = jsonObject.optString("merchant_uuid");
        }
    }

    /**
     * Reads in writeToParcel's order, which starts with discount and couponsetUuid rather than
     * following the declaration order.
     */
    public SharingCoupon(Parcel in) {
        this.discount = in.readString();
        this.couponsetUuid = in.readString();
        this.date = in.readString();
        this.sharingType = in.readString();
        this.transactionMetadata = in.readString();
        this.name = in.readString();
        this.merchantUuid = in.readString();
    }

    public static final Creator<SharingCoupon> CREATOR = new Creator<SharingCoupon>() {
        @Override
        public SharingCoupon createFromParcel(Parcel in) {
            return new SharingCoupon(in);
        }

        @Override
        public SharingCoupon[] newArray(int size) {
            return new SharingCoupon[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * flags is ignored. Any change to this order must be mirrored in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.discount);
        parcel.writeString(this.couponsetUuid);
        parcel.writeString(this.date);
        parcel.writeString(this.sharingType);
        parcel.writeString(this.transactionMetadata);
        parcel.writeString(this.name);
        parcel.writeString(this.merchantUuid);
    }

    /**
     * Every field is a string and none is null unless set by setName(null) or read as null from a
     * parcel. So putOpt normally writes all seven keys, skipping only null ones.
     */
    public JSONObject toJson() {
        JSONObject generatedJson = new JSONObject();
        try {
            generatedJson.putOpt("discount", discount);
            generatedJson.putOpt("couponset_uuid", couponsetUuid);
            generatedJson.putOpt("date", date);
            generatedJson.putOpt("sharing_type", sharingType);
            generatedJson.putOpt("transaction_metadata", transactionMetadata);
            generatedJson.putOpt("name", name);
            generatedJson.putOpt("merchant_uuid", merchantUuid);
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

    public String getTransactionMetadata() {
        return transactionMetadata;
    }

    public String getSharingType() {
        return sharingType;
    }

    public String getDiscount() {
        return discount;
    }

    public String getDate() {
        return date;
    }

    public String getCouponsetUuid() {
        return couponsetUuid;
    }

    /**
     * The only setter. A null name is left out of toJson because putOpt skips null values.
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getMerchantUuid() {
        return merchantUuid;
    }
}
