/*
 * When user tagging is enabled, reads the stored tags from the request database and posts them all
 * in one rewrite_tags action to the tags micro-app. When it is disabled, nothing is sent and only
 * a debug line is logged.
 */
package app.core;

import app.config.WarpUtils;
import app.constants.ConfigKeys.Feature;
import database.RequestDatabase;
import ly.warp.sdk.SdkCore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserTagSync
{

	public static void syncUserTags()
	{
		if (FeatureFlags.isEnabled(Feature.USER_TAGGING))
		{
			RequestDatabase db = RequestDatabase.getInstance(SdkCore.getContext());
			final String[] tags = db.getTags();
			// No request is sent when the tag array is null or empty.
			if (tags != null && tags.length > 0)
			{
				try
				{
					JSONObject body = new JSONObject();
					body.putOpt("action", "rewrite_tags");
					JSONArray array = new JSONArray();
					for (int i = 0; i < tags.length; i++)
						array.put(tags[i]);
					body.putOpt("tags", array);

					SdkCore.postMicroAppData("tags", body, true);

				}
				catch (JSONException e)
				{
					WarpUtils.logDebug("JSON Exception thrown while creating the object for rewriteTags at WarplyUserManager", e);
				}
			}
		}
		else
		{
			WarpUtils.logDebug("user tagging micro-app is not active");
		}

	}

}
