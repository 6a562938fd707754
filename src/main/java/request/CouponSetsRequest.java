/*
 * Builds the retrieve_multilingual body for coupon sets and a hashed cache key. The body carries
 * the active and visible flags, the language read at construction and, only when the list is
 * non-empty, a uuids array. cacheKey joins params with the language and hashes the result.
 */
package request;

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

public class CouponSetsRequest {

	/**
	 * No setter changes these two flags, so the body always sends true for both.
	 */
	private boolean active = true;
	private boolean visible = true;
	private ArrayList<String> uuids = new ArrayList<String>();
	private String language = SdkConfig.getLanguage(SdkCore.getContext());

	private HashMap<String, String> params = new HashMap<String, String>();

	public CouponSetsRequest() {
	}

	@Override
	public boolean equals(Object o) {
		// Equality and hash use the body, language included.
		return o instanceof CouponSetsRequest && (o == this
				|| this.toJson().toString().equals(((CouponSetsRequest) o).toJson().toString()));
	}

	@Override
	public int hashCode() {
		return toJson().toString().hashCode();
	}

	public CouponSetsRequest setLanguage(String val) {
		language = val;
		return this;
	}

	public JSONObject toJson() {
		JSONObject data = new JSONObject();
		try {
			data.putOpt("action", "retrieve_multilingual");
			data.putOpt("active", active);
			data.putOpt("visible", visible);
			data.putOpt("language", language);
			// An empty list leaves the uuids key out entirely rather than sending [].
			if (uuids != null && uuids.size() > 0) {
				data.putOpt("uuids", new JSONArray(uuids));
			}
		} catch (JSONException ex) {
			if (ConfigKeys.DEBUG) {
				ex.printStackTrace();
			}
		}
		return data;
	}

	public String cacheKey() {
		String base64 = "default_get_couponsets_request";
		// The key is based on params and on language, so requests in different languages get
		// different cache keys.
		if (params != null && params.size() > 0) {
			base64 = String.valueOf(params.hashCode());
		}
		base64 += language;
		// Example: with empty params and language "en", the digest input is
		// "default_get_couponsets_requesten", which hashes to a 44-character Base64 string. If
		// hashing fails, that input is returned unchanged.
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
