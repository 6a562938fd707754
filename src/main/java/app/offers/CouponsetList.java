/*
 * Collects Couponset entries from the "MAPP_COUPON" array of a JSON object into an ArrayList. A
 * null object or a missing array leaves the list empty.
 */
package app.offers;

import java.util.ArrayList;

import ly.warp.sdk.io.models.Couponset;

import org.json.JSONArray;
import org.json.JSONObject;

public class CouponsetList extends ArrayList<Couponset> {

    private CouponsetList(String tag) {
    }

    public CouponsetList() { }

    public CouponsetList(JSONObject json, String tag) {
        this(tag);
        if (json == null) return;
        JSONArray couponsArray = json.optJSONArray("MAPP_COUPON");
        if (couponsArray != null) {
            if (couponsArray.length() > 0) {
                int count = couponsArray.length();
                for (int i = 0; i < count; i++) {
                    // Non-object entries come back as null and are still wrapped, so the list
                    // length equals the array length.
                    JSONObject couponsetObject = couponsArray.optJSONObject(i);
                    Couponset couponset = new Couponset(couponsetObject);
                    add(couponset);
                }
            }
        }
    }
}
