/*
 * Produces the campaigns retrieve body and a cache key. Both are derived from the filters object
 * and from the language, which is read at construction and can be replaced by setLanguage.
 */
package request;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

import app.config.SdkConfig;
import app.constants.ConfigKeys;
import ly.warp.sdk.SdkCore;

/**
 * Builds the campaign retrieve body and a cache key derived from its filters and language.
 */
public class CampaignsRequest {

	private JSONObject filters = new JSONObject();
	/**
	 * Read from SdkConfig when the request is constructed, so SdkCore must already hold a context;
	 * setLanguage replaces the value afterwards.
	 */
	private String language = SdkConfig.getLanguage(SdkCore.getContext());

	public CampaignsRequest() {
		this.filters = new JSONObject();
	}

	@Override
	public boolean equals(Object o) {
		// Only filters are compared and hashed; language plays no part in equals or hashCode,
		// although it does change cacheKey.
		return o instanceof CampaignsRequest && (o == this
				|| (this.filters == ((CampaignsRequest) o).filters || (this.filters != null && this.filters.equals(((CampaignsRequest) o).filters))));
	}

	@Override
	public int hashCode() {
		return filters.hashCode();
	}

	public CampaignsRequest setLanguage(String val) {
		language = val;
		return this;
	}

	public JSONObject toJson() {
		JSONObject data = new JSONObject();
		try {
			data.putOpt("action", "retrieve");
			data.putOpt("language", language);
			// Both branches write a filters key, so the body always has one; a null or empty
			// filters becomes a fresh {}.
			if (filters != null && filters.length() > 0) {
				data.putOpt("filters", filters);
			} else {
				data.putOpt("filters", new JSONObject());
			}
		} catch (JSONException ex) {
			if (ConfigKeys.DEBUG) {
				ex.printStackTrace();
			}
		}
		return data;
	}

	public String cacheKey() {
		String base64 = "default_get_campaigns_request";
		if (filters != null && filters.length() > 0) {
			base64 = String.valueOf(filters.hashCode());
		}
		// The language takes part, so requests in different languages get different keys.
		base64 += language;
		try {
			// SHA-256 gives 32 bytes, which NO_WRAP Base64 turns into a 44-character key. If
			// hashing throws, the unhashed base string with the language appended is returned
			// instead.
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
