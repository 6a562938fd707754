package ly.warp.sdk.io.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import app.constants.ConfigKeys;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A coupon model that can be built from server JSON, carried as a Parcel and rendered back to
 * JSON.
 */
public class Coupon implements Parcelable, Serializable {

    private String barcode = "";
    private String category = "";
    private String coupon = "";
    private String created = "";
    private String description = "";
    private String discount = "";
    private String expiration = "";
    private String image = "";
    private String name = "";
    private int status = 0;
    private String transactionDate = "";
    private String transactionUuid = "";
    /**
     * Transient, as a JSONObject cannot be serialized: like the Parcel, Java serialization leaves the
     * dates out.
     */
    private transient JSONObject changesDates = new JSONObject();
    private String couponsetUuid = "";
    private String merchantUuid = "";
    private String innerText = "";


    public static final Creator<Coupon> CREATOR = new Creator<Coupon>() {

        public Coupon createFromParcel(Parcel in) {
            return new Coupon(in);
        }

        public Coupon[] newArray(int size) {
            return new Coupon[size];
        }
    };

    /**
     * A null argument keeps all defaults. Missing string keys become "" and a missing status
     * becomes 0.
     */
    public Coupon(JSONObject coupon) {
        if (coupon != null) {
            barcode = coupon.optString("barcode");
            category = coupon.optString("category");
            // The field shares its name with the parameter, so this prefix is needed to assign the
            // field rather than the argument.
            this.coupon = coupon.optString("coupon");
            created = coupon.optString("created");
            description = coupon.optString("description");
            discount = coupon.optString("discount");
            expiration = coupon.optString("expiration");
            image = coupon.optString("image");
            name = coupon.optString("name");
            status = coupon.optInt("status");
            transactionDate = coupon.optString("transaction_date");
            transactionUuid = coupon.optString("transaction_uuid");
            // Becomes null when "changes_dates" is absent or is not an object. toJson then simply
            // omits that key.
            changesDates = coupon.optJSONObject("changes_dates");
            couponsetUuid = coupon.optString("couponset_uuid");
            merchantUuid = coupon.optString("merchant_uuid");
            innerText = coupon.optString("inner_text");
        }
    }

    /**
     * The read order mirrors writeToParcel. changesDates is not carried, so after unparceling it
     * stays an empty object rather than the original dates.
     */
    public Coupon(Parcel in) {
        barcode = in.readString();
        category = in.readString();
        coupon = in.readString();
        created = in.readString();
        description = in.readString();
        discount = in.readString();
        expiration = in.readString();
        image = in.readString();
        name = in.readString();
        status = in.readInt();
        transactionDate = in.readString();
        transactionUuid = in.readString();
        couponsetUuid = in.readString();
        merchantUuid = in.readString();
        innerText = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Any field added here must also be read at the same position in the Parcel constructor.
     * Otherwise every later field is read from the wrong spot.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(barcode);
        dest.writeString(category);
        dest.writeString(coupon);
        dest.writeString(created);
        dest.writeString(description);
        dest.writeString(discount);
        dest.writeString(expiration);
        dest.writeString(image);
        dest.writeString(name);
        dest.writeInt(status);
        dest.writeString(transactionDate);
        dest.writeString(transactionUuid);
        dest.writeString(couponsetUuid);
        dest.writeString(merchantUuid);
        dest.writeString(innerText);
    }

    /**
     * This function transforms the object into a JSONObject
     *
     * @return A JSONObject that contains the values of the actual object.
     */
    public JSONObject toJson() {
        // A null field, such as changesDates after JSON without that key, is left out because
        // putOpt skips null values.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("barcode", barcode);
            jsonObject.putOpt("category", category);
            jsonObject.putOpt("coupon", coupon);
            jsonObject.putOpt("created", created);
            jsonObject.putOpt("description", description);
            jsonObject.putOpt("discount", discount);
            jsonObject.putOpt("expiration", expiration);
            jsonObject.putOpt("image", image);
            jsonObject.putOpt("name", name);
            jsonObject.putOpt("status", status);
            jsonObject.putOpt("transaction_date", transactionDate);
            jsonObject.putOpt("transaction_uuid", transactionUuid);
            jsonObject.putOpt("changes_dates", changesDates);
            jsonObject.putOpt("couponset_uuid", couponsetUuid);
            jsonObject.putOpt("merchant_uuid", merchantUuid);
            jsonObject.putOpt("inner_text", innerText);
        } catch (JSONException e) {
            // The exception is printed only in debug builds. Any keys already added are still
            // returned.
            if (ConfigKeys.DEBUG) {
                e.printStackTrace();
            }
        }
        return jsonObject;
    }

    @Override
    public String toString() {
        if (toJson() != null) {
            return toJson().toString();
        }
        return null;
    }

    /**
     * Gets the coupon code.
     *
     * @return The coupon's code.
     */
    public String getCoupon() {
        return coupon;
    }

    /**
     * Gets the date of creation of the coupon.
     *
     * @return The date of creation of the coupon
     */
    public String getCreated() {
        return created;
    }

    /**
     * Gets the coupon's description.
     *
     * @return The coupon's description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Gets the contents of the discount field within this coupon's object.
     *
     * @return The contents of the discount field.
     */
    public String getDiscount() {
        return discount;
    }

    /**
     * Gets the expiration date of the coupon
     *
     * @return The coupon's expiration date
     */
    public String getExpiration() {
        return expiration;
    }

    /**
     * Gets the coupon's image.
     *
     * @return A {@link String} with the coupon's image.
     */
    public String getImage() {
        return image;
    }

    /**
     * Gets the name of the coupon.
     *
     * @return The coupon's name.
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the status the coupon.
     *
     * @return The coupon's status.
     */
    public int getStatus() {
        return status;
    }

    /**
     * Gets the UUID of the coupon set.
     *
     * @return A {@link String} with the coupon set's id.
     */
    public String getCouponsetUuid() {
        return couponsetUuid;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMerchantUuid() {
        return merchantUuid;
    }

    public void setMerchantUuid(String merchantUuid) {
        this.merchantUuid = merchantUuid;
    }

    public String getInnerText() {
        return innerText;
    }

    public void setInnerText(String innerText) {
        this.innerText = innerText;
    }
}
