/*
 * Holds a consumer profile (names, contact details, point balances and consent flags) parsed from
 * a JSON object, and turns it back into JSON or into a Parcel. The JSON constructor reads each key
 * with opt getters, so a missing key gives an empty string, false or NaN instead of throwing. The
 * nested optin object is flattened into four booleans. Those booleans are the state that the
 * Parcel pair and toJson share, and toJson rebuilds optin from them. writeToParcel and the Parcel
 * constructor must list the fields in the same order and with the same types.
 */
package ly.warp.sdk.io.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import app.constants.ConfigKeys;

import org.json.JSONException;
import org.json.JSONObject;

public class Consumer implements Parcelable, Serializable {
    /**
     * The defaults are empty strings, zero and false, so a Consumer made with the no-argument
     * constructor produces JSON with every key present and no NaN points.
     */
    private String birthday = "";
    private double burntPoints = 0;
    private String companyName = "";
    private String displayName = "";
    private String email = "";
    private String firstname = "";
    private String gender = "";
    private String imageUrl = "";
    private String language = "";
    private String lastname = "";
    private String loyaltyId = "";
    private String msisdn = "";
    private String nameday = "";
    private String nickname = "";
    /**
     * The optin object is kept only as it arrived. The four opt-in flags below are what the Parcel
     * and Java serialization carry (a JSONObject cannot be serialized) and what toJson writes.
     */
    private transient JSONObject optin = new JSONObject();
    private boolean passwordSet = false;
    private String profileMetadata = "";
    private double redeemedPoints = 0;
    private double retrievedPoints = 0;
    private String salutation = "";
    private boolean subscribe = false;
    private String taxId = "";
    private double userPoints = 0;
    private String uuid = "";
    private boolean verified = false;
    private boolean newsletter = false;
    private boolean sms = false;
    private boolean segmentation = false;
    private boolean smsSegmentation = false;
    private boolean ackOptin = false;

    public Consumer() {

    }

    /**
     * A null argument leaves every default in place. Otherwise each field is overwritten, even
     * when its key is absent.
     */
    public Consumer(JSONObject jsonObject) {
        if (jsonObject != null) {
            ackOptin = jsonObject.optBoolean("ack_optin");
            birthday = jsonObject.optString("birthday");
            // optDouble returns NaN for a missing or non-numeric value and parses numeric strings.
            // For example, "12.5" gives 12.5 and a missing key gives NaN, which toJson then leaves
            // out.
            burntPoints = jsonObject.optDouble("burnt_points");
            companyName = jsonObject.optString("company_name");
            displayName = jsonObject.optString("display_name");
            email = jsonObject.optString("email");
            firstname = jsonObject.optString("firstname");
            gender = jsonObject.optString("gender");
            imageUrl = jsonObject.optString("image_url");
            language = jsonObject.optString("language");
            lastname = jsonObject.optString("lastname");
            loyaltyId = jsonObject.optString("loyalty_id");
            msisdn = jsonObject.optString("msisdn");
            nameday = jsonObject.optString("nameday");
            nickname = jsonObject.optString("nickname");
            // optJSONObject returns null when the key is missing or is not an object. In that case
            // the field holds null, and the guard keeps the four flags at false instead of
            // dereferencing it.
            optin = jsonObject.optJSONObject("optin");
            if (optin != null) {
                newsletter = optin.optBoolean("newsletter");
                sms = optin.optBoolean("sms");
                segmentation = optin.optBoolean("segmentation");
                smsSegmentation = optin.optBoolean("sms_segmentation");
            }
            passwordSet = jsonObject.optBoolean("password_set");
            // profileMetadata is read from JSON and parceled, but toJson does not write it back.
            profileMetadata = jsonObject.optString("profile_metadata");
            redeemedPoints = jsonObject.optDouble("redeemed_points");
            retrievedPoints = jsonObject.optDouble("retrieved_points");
            salutation = jsonObject.optString("salutation");
            subscribe = jsonObject.optBoolean("subscribe");
            taxId = jsonObject.optString("tax_id");
            userPoints = jsonObject.optDouble("user_points");
            uuid = jsonObject.optString("uuid");
            verified = jsonObject.optBoolean("verified");
        }
    }

    /**
     * The optin object is not in the parcel, so here it keeps its initial empty object while the
     * four flags hold the parceled values.
     */
    public Consumer(Parcel in) {
        // Booleans travel as single bytes, and any nonzero byte reads as true.
        ackOptin = in.readByte() != 0;
        birthday = in.readString();
        burntPoints = in.readDouble();
        companyName = in.readString();
        displayName = in.readString();
        email = in.readString();
        firstname = in.readString();
        gender = in.readString();
        imageUrl = in.readString();
        language = in.readString();
        lastname = in.readString();
        loyaltyId = in.readString();
        msisdn = in.readString();
        nameday = in.readString();
        nickname = in.readString();
        newsletter = in.readByte() != 0;
        sms = in.readByte() != 0;
        segmentation = in.readByte() != 0;
        smsSegmentation = in.readByte() != 0;
        passwordSet = in.readByte() != 0;
        redeemedPoints = in.readDouble();
        retrievedPoints = in.readDouble();
        salutation = in.readString();
        subscribe = in.readByte() != 0;
        taxId = in.readString();
        userPoints = in.readDouble();
        uuid = in.readString();
        verified = in.readByte() != 0;
        // profileMetadata is the last value in the parcel. writeToParcel also ends with it, so a
        // new field must be added at the same position on both sides.
        profileMetadata = in.readString();
    }

    public static final Creator<Consumer> CREATOR = new Creator<Consumer>() {
        @Override
        public Consumer createFromParcel(Parcel in) {
            return new Consumer(in);
        }

        @Override
        public Consumer[] newArray(int size) {
            return new Consumer[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the wire format that the Parcel constructor reads back field by
        // field.
        dest.writeByte((byte) (ackOptin ? 1 : 0));
        dest.writeString(birthday);
        dest.writeDouble(burntPoints);
        dest.writeString(companyName);
        dest.writeString(displayName);
        dest.writeString(email);
        dest.writeString(firstname);
        dest.writeString(gender);
        dest.writeString(imageUrl);
        dest.writeString(language);
        dest.writeString(lastname);
        dest.writeString(loyaltyId);
        dest.writeString(msisdn);
        dest.writeString(nameday);
        dest.writeString(nickname);
        dest.writeByte((byte) (newsletter ? 1 : 0));
        dest.writeByte((byte) (sms ? 1 : 0));
        dest.writeByte((byte) (segmentation ? 1 : 0));
        dest.writeByte((byte) (smsSegmentation ? 1 : 0));
        dest.writeByte((byte) (passwordSet ? 1 : 0));
        dest.writeDouble(redeemedPoints);
        dest.writeDouble(retrievedPoints);
        dest.writeString(salutation);
        dest.writeByte((byte) (subscribe ? 1 : 0));
        dest.writeString(taxId);
        dest.writeDouble(userPoints);
        dest.writeString(uuid);
        dest.writeByte((byte) (verified ? 1 : 0));
        dest.writeString(profileMetadata);
    }

    /**
     * This function transforms the object into a JSONObject
     *
     * @return A JSONObject that contains the values of the actual object.
     */
    public JSONObject toJson() {

        JSONObject jsonObject = new JSONObject();
        try {
            // Booleans and strings go in directly. Only the four points doubles need a NaN check,
            // because the JSON constructor can leave them as NaN.
            jsonObject.putOpt("ack_optin", ackOptin);
            jsonObject.putOpt("birthday", birthday);
            // A NaN points value from a missing JSON key would make putOpt throw, so it is left out.
            if (!Double.isNaN(burntPoints)) jsonObject.putOpt("burnt_points", burntPoints);
            jsonObject.putOpt("company_name", companyName);
            jsonObject.putOpt("display_name", displayName);
            jsonObject.putOpt("email", email);
            jsonObject.putOpt("firstname", firstname);
            jsonObject.putOpt("gender", gender);
            jsonObject.putOpt("image_url", imageUrl);
            jsonObject.putOpt("language", language);
            jsonObject.putOpt("lastname", lastname);
            jsonObject.putOpt("loyalty_id", loyaltyId);
            jsonObject.putOpt("msisdn", msisdn);
            jsonObject.putOpt("nameday", nameday);
            jsonObject.putOpt("nickname", nickname);
            // The optin object is rebuilt from the individual flags
            JSONObject newOptin = new JSONObject();
            newOptin.putOpt("newsletter", newsletter);
            newOptin.putOpt("sms", sms);
            newOptin.putOpt("segmentation", segmentation);
            newOptin.putOpt("sms_segmentation", smsSegmentation);
            // optin is always written. For example, parsing JSON with no optin and then calling
            // toJson yields optin with all four flags false.
            jsonObject.putOpt("optin",  newOptin);
            jsonObject.putOpt("password_set", passwordSet);
            if (!Double.isNaN(redeemedPoints)) jsonObject.putOpt("redeemed_points", redeemedPoints);
            if (!Double.isNaN(retrievedPoints)) jsonObject.putOpt("retrieved_points", retrievedPoints);
            jsonObject.putOpt("salutation", salutation);
            jsonObject.putOpt("subscribe", subscribe);
            jsonObject.putOpt("tax_id", taxId);
            if (!Double.isNaN(userPoints)) jsonObject.putOpt("user_points", userPoints);
            jsonObject.putOpt("uuid", uuid);
            jsonObject.putOpt("verified", verified);
        } catch (JSONException e) {
            if (ConfigKeys.DEBUG) {
                e.printStackTrace();
            }
        }
        return jsonObject;
    }

    @Override
    public String toString() {
        // Each call builds fresh JSON from the current fields, so the text reflects any changes
        // made since parsing.
        if (toJson() != null) {
            return toJson().toString();
        }
        return null;
    }


    public String getFirstname() {
        return firstname;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLastname() {
        return lastname;
    }

    public String getMsisdn() {
        return msisdn;
    }

    /**
     * Returns the value as read by optString. If the JSON held a nested object under
     * profile_metadata, this is that object's JSON text.
     */
    public String getProfileMetadata() {
        return profileMetadata;
    }
}
