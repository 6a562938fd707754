/*
 * Captures a detected beacon's identifiers and estimated distance, then turns them into either a
 * JSON message or a hash. toJson builds a JSON object with action "beacon" and a one-element data
 * array. hash returns a Base64 SHA-256 digest of the concatenated identifiers.
 */
package app.offers;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import app.constants.ConfigKeys;

import org.altbeacon.beacon.Beacon;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BeaconData {
    private String uuid;
    private String major;
    private String minor;
    private double distance;

    /**
     * A null beacon leaves the three ids null and distance 0.0. toJson then omits the ids, because
     * putOpt skips null values, and hash concatenates the text "nullnullnull".
     */
    public BeaconData(Beacon beacon) {
        if (beacon != null) {
            uuid = beacon.getId1().toUuid().toString();
            major = beacon.getId2().toString();
            minor = beacon.getId3().toString();
            distance = beacon.getDistance();
        }
    }

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONObject dataObject = new JSONObject();
            dataObject.putOpt("uuid", this.uuid);
            dataObject.putOpt("major", this.major);
            dataObject.putOpt("minor", this.minor);
            // A NaN or infinite distance makes putOpt throw JSONException before "data" and
            // "action" are added, so the returned object is empty.
            dataObject.putOpt("distance", this.distance);
            JSONArray dataArray = new JSONArray();
            dataArray.put(dataObject);
            jsonObject.putOpt("data", dataArray);
            jsonObject.putOpt("action", "beacon");
        } catch (JSONException e) {
            if (ConfigKeys.DEBUG) e.printStackTrace();
        }
        return jsonObject;
    }

    // SHA-256 of uuid + major + minor, Base64 encoded; falls back to the raw string on failure
    public String hash() {
        String accumulated = uuid + major + minor;
        try {
            byte[] result = MessageDigest
                    .getInstance("SHA-256")
                    .digest(accumulated.getBytes("UTF-8"));
            return Base64.encodeToString(result, Base64.NO_WRAP);
        } catch (NullPointerException | NoSuchAlgorithmException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return accumulated;
    }
}
