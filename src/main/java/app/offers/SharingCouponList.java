/*
 * Builds a list of SharingCoupon objects from the "result" array of a JSON object. A null object
 * or a missing array gives an empty list.
 */
package app.offers;

import java.util.ArrayList;

import ly.warp.sdk.io.models.SharingCoupon;

import org.json.JSONArray;
import org.json.JSONObject;

public class SharingCouponList extends ArrayList<SharingCoupon> {

    private SharingCouponList(String tag) {
    }

    public SharingCouponList() { }

    public SharingCouponList(JSONObject json, String tag) {
        this(tag);
        if (json == null) return;
        JSONArray couponArray = json.optJSONArray("result");
        if (couponArray != null) {
            int couponCount = couponArray.length();
            for (int i = 0; i < couponCount; i++) {
                // Non-object entries become null and are still wrapped, so each array slot adds
                // one element.
                JSONObject couponObject = couponArray.optJSONObject(i);
                SharingCoupon coupon = new SharingCoupon(couponObject);
                add(coupon);
            }
        }
    }
}
