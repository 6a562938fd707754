/*
 * Builds a list of Campaign objects from a reply's context.MAPP_CAMPAIGNING.campaigns array. A
 * missing context, MAPP_CAMPAIGNING object or campaigns array leaves the list empty rather than
 * failing. The no-argument constructor gives an empty list for callers to fill themselves.
 */
package app.offers;

import java.util.ArrayList;

import ly.warp.sdk.io.models.Campaign;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads context.MAPP_CAMPAIGNING.campaigns into Campaigns, with the keys Campaign.toJson writes;
 * missing levels give an empty list.
 */
public class CampaignList extends ArrayList<Campaign> {

    public CampaignList() {
    }

    public CampaignList(JSONObject json, String tag) {
        JSONObject contextObject = json.optJSONObject("context");
        if (contextObject == null) return;
        JSONObject campaignObject = contextObject.optJSONObject("MAPP_CAMPAIGNING");
        if (campaignObject == null) return;
        JSONArray campaignArray = campaignObject.optJSONArray("campaigns");
        if (campaignArray != null) {
            for (int i = 0; i < campaignArray.length(); i++) {
                JSONObject object = campaignArray.optJSONObject(i);
                // Entries that are not objects are skipped, so the list can be shorter than the
                // array.
                if (object == null) continue;
                Campaign campaign = new Campaign();
                campaign.setIndexUrl(object.optString("index_url"));
                campaign.setLogoUrl(object.optString("logo_url"));
                campaign.setMessage(object.optString("message"));
                campaign.setOfferCategory(object.optString("offer_category"));
                campaign.setSessionUuid(object.optString("session_uuid"));
                campaign.setSubtitle(object.optString("subtitle"));
                campaign.setTitle(object.optString("title"));
                // Missing strings read as empty and a missing sorting reads as 0, while a missing
                // is_new reads as true, so an entry without that key counts as new.
                campaign.setSorting(object.optInt("sorting"));
                campaign.setNew(object.optBoolean("is_new", true));
                campaign.setExtraFields(object.optString("extra_fields"));
                campaign.setCampaignType(object.optString("campaign_type"));
                campaign.setCampaignTypeSettings(object.optString("campaign_type_settings"));
                add(campaign);
            }
        }
    }
}
