/*
 * Builds a list of NewCampaign objects from the nested path context, MAPP_CAMPAIGNING, campaigns
 * of a JSON response. If any level is missing, parsing returns early and the list stays empty.
 */
package app.offers;

import java.util.ArrayList;

import ly.warp.sdk.io.models.NewCampaign;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewCampaignList extends ArrayList<NewCampaign> {

    private NewCampaignList(String tag) {
    }

    public NewCampaignList(JSONObject json, String tag) {
        this(tag);
        // json is read before any check, so a null argument throws NullPointerException.
        JSONObject contextObject = json.optJSONObject("context");
        if (contextObject == null) return;
        JSONObject campaignObject = contextObject.optJSONObject("MAPP_CAMPAIGNING");
        if (campaignObject == null) return;
        JSONArray campaignArray = campaignObject.optJSONArray("campaigns");
        if (campaignArray != null) {
            int count = campaignArray.length();
            for (int i = 0; i < count; i++) {
                // Non-object entries yield null and are still wrapped, so each array slot adds one
                // list element.
                JSONObject object = campaignArray.optJSONObject(i);
                NewCampaign campaign = new NewCampaign(object);
                add(campaign);
            }
        }
    }
}
