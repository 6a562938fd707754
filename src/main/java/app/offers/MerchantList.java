/*
 * Extracts Merchant entries from the nested path context, MAPP_SHOPS, result of a JSON response
 * into an ArrayList. If any level is missing, parsing stops and the list stays empty.
 */
package app.offers;

import java.util.ArrayList;

import ly.warp.sdk.io.models.Merchant;

import org.json.JSONArray;
import org.json.JSONObject;

public class MerchantList extends ArrayList<Merchant> {

    private MerchantList(String tag) {
    }

    public MerchantList() { }

    public MerchantList(JSONObject json, String tag) {
        this(tag);
        // json is dereferenced before any null check, so a null argument throws
        // NullPointerException.
        JSONObject contextObject = json.optJSONObject("context");
        if (contextObject == null) return;
        JSONObject compositeObject = contextObject.optJSONObject("MAPP_SHOPS");
        if (compositeObject == null) return;
        JSONArray merchantArray = compositeObject.optJSONArray("result");
        if (merchantArray != null) {
            int merchantCount = merchantArray.length();
            for (int i = 0; i < merchantCount; i++) {
                // Non-object entries become null and are still wrapped, one list element per array
                // slot.
                JSONObject merchantObject = merchantArray.optJSONObject(i);
                Merchant merchant = new Merchant(merchantObject);
                add(merchant);
            }
        }
    }
}
