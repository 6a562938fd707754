/*
 * Builds a shops request body in one of two shapes, chosen by the active flag, and a hashed cache
 * key. When active is false the body holds only the get_by_parent action. When it is true the body
 * becomes a retrieve_multilingual query with categories, language, an optional location, parent
 * uuids, tags and uuid. Optional fields left unset are written as JSON null rather than omitted,
 * except uuid.
 */
package request;

import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.config.SdkConfig;
import app.constants.ConfigKeys;
import ly.warp.sdk.SdkCore;

public class ShopsRequest {

	/**
	 * Defaults to false, so a freshly built request produces only the get_by_parent action.
	 */
	private boolean active = false;
	private ArrayList<String> categories = new ArrayList<String>();
	private boolean defaultShown = false;
	private ArrayList<String> tags = new ArrayList<String>();
	private String uuid = "";
	private int distance = 0;
	private ArrayList<Double> center = new ArrayList<Double>();
	private String language = SdkConfig.getLanguage(SdkCore.getContext());
	private ArrayList<String> parentUuids = new ArrayList<String>();

	private HashMap<String, String> params = new HashMap<String, String>();

	public ShopsRequest() {
	}

	@Override
	public boolean equals(Object o) {
		// Equality and hash use the body; the cache key uses only params, which is never filled, so
		// parent uuids and the active flag do not affect it.
		return o instanceof ShopsRequest && (o == this
				|| this.toJson().toString().equals(((ShopsRequest) o).toJson().toString()));
	}

	@Override
	public int hashCode() {
		return toJson().toString().hashCode();
	}

	public ShopsRequest setParentUuids(ArrayList<String> val) {
		parentUuids = val;
		return this;
	}

	public ShopsRequest setActive(boolean val) {
		active = val;
		return this;
	}

	public JSONObject toJson() {
		JSONObject data = new JSONObject();
		try {
			if (active) {
				data.putOpt("action", "retrieve_multilingual");
				data.putOpt("active", true);
				data.putOpt("categories", new JSONArray(categories));
				// A false value is written as JSON null rather than false, so the key holds a
				// boolean only when it is true.
				data.putOpt("default_shown", (defaultShown ? defaultShown : JSONObject.NULL));
				data.putOpt("language", language);
				// Needs both a non-zero distance and a non-empty center; the pair is then written
				// twice, once inside location and once at the top level. Example: distance 0 with
				// any center gives location null.
				if (distance != 0 && center != null && center.size() > 0) {
					JSONObject location = new JSONObject();
					location.putOpt("center", center);
					location.putOpt("distance", distance);
					data.putOpt("location", location);
					data.putOpt("center", center);
					data.putOpt("distance", distance);
				} else {
					data.putOpt("location", JSONObject.NULL);
				}
				// parentUuids is written only in this active branch; the get_by_parent body never
				// includes it, even after setParentUuids.
				if (parentUuids != null && parentUuids.size() != 0) {
					data.putOpt("parent_uuids", new JSONArray(parentUuids));
				} else {
					data.putOpt("parent_uuids", JSONObject.NULL);
				}
				data.putOpt("tags", (tags != null && tags.size() > 0 ? new JSONArray(tags) : JSONObject.NULL));
				// uuid is the one optional field that is left out, rather than sent as null, when
				// it is empty.
				if (!TextUtils.isEmpty(uuid)) {
					data.putOpt("uuid", uuid);
				}
			} else {
				data.putOpt("action", "get_by_parent");
			}
		} catch (JSONException ex) {
			if (ConfigKeys.DEBUG) {
				ex.printStackTrace();
			}
		}
		return data;
	}

	public String cacheKey() {
		String base64 = "default_shops_request";
		if (params != null && params.size() > 0) {
			base64 = String.valueOf(params.hashCode());
		}
		// Unlike the campaign and coupon-set keys, no language is appended here, so the digest
		// depends only on the base string.
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] hash = digest.digest(base64.getBytes("UTF-8"));
			base64 = Base64.encodeToString(hash, Base64.NO_WRAP);
		} catch (NullPointerException ex) {
			ex.printStackTrace();
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException ex) {
			ex.printStackTrace();
		}
		return base64;
	}
}
