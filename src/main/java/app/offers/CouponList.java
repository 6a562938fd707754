/*
 * Builds an ArrayList of Coupon objects from server JSON, either from a raw JSON array string or
 * from an object whose "result" array holds the coupons. Missing or malformed input yields an
 * empty list rather than an exception.
 */
package app.offers;

import android.text.TextUtils;

import java.util.ArrayList;

import ly.warp.sdk.io.models.Coupon;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponList extends ArrayList<Coupon> {

    /**
     * Private no-op constructor; the tag argument is ignored.
     */
    private CouponList(String tag) {
    }

    public CouponList() { }

    public CouponList(String str, boolean isPaginated) {
        this();
        if (str == null || TextUtils.isEmpty(str)) return;
        JSONArray arr = null;
        try {
            // A parse failure only prints the trace; arr stays null, so the list is left empty.
            arr = new JSONArray(str);
        } catch (JSONException e) { e.printStackTrace(); }

        if (arr != null) {
            int count = arr.length();
            for (int i = 0; i < count; i++) {
                // optJSONObject returns null for non-object entries, and that null is still passed
                // to Coupon, so each array slot adds one list element.
                JSONObject json = arr.optJSONObject(i);
                Coupon coupon = new Coupon(json);
                add(coupon);
            }
        }
    }

    public CouponList(JSONObject json, String tag) {
        this(tag);
        if (json == null) return;
        JSONArray couponArray = json.optJSONArray("result");
        if (couponArray != null) {
            int couponCount = couponArray.length();
            for (int i = 0; i < couponCount; i++) {
                JSONObject couponObject = couponArray.optJSONObject(i);
                Coupon coupon = new Coupon(couponObject);
                add(coupon);
            }
        }
    }
}
