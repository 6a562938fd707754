/*
 * toJson returns a body that holds only the action. getRequestId turns the params map into a
 * fixed-length id: it hashes the map's hash text with SHA-256 and Base64-encodes the digest, or
 * uses a default string when the map is empty. Equality and hashing both go through the same
 * params map.
 */
package request;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.constants.ConfigKeys;

public class SharingHistoryRequest
{
	private HashMap<String, String> params;

	public SharingHistoryRequest()
	{
		params = new HashMap<String, String>();
	}

	@Override
	public boolean equals(Object object)
	{
		boolean sameSame = false;

		if(object instanceof SharingHistoryRequest)
		{
			SharingHistoryRequest input = (SharingHistoryRequest) object;
			// Two requests are equal when they are the same object, share one map, or hold maps
			// with equal entries. hashCode below uses that same map, so the two agree.
			sameSame = this == input || this.params == input.params || (this.params != null && this.params.equals(input.params));
		}

		return sameSame;
	}

	@Override
	public int hashCode()
	{
		return params.hashCode();
	}

	public JSONObject toJson()
	{
		JSONObject jsonObject = new JSONObject();

		try
		{
			jsonObject.putOpt("action", "sharing_history");
		}
		catch(JSONException e)
		{
			if(ConfigKeys.DEBUG)
			{
				e.printStackTrace();
			}
		}

		return jsonObject;
	}

	public String getRequestId()
	{
		String sharingHistoryRequestId = "default_sharing_history_request";

		// With an empty map, the fixed default string is what gets hashed, so every request
		// without params gets the same id.
		if(params != null && params.size() > 0)
		{
			sharingHistoryRequestId = String.valueOf(params.hashCode());
		}

		try
		{
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] hash = digest.digest(sharingHistoryRequestId.getBytes("UTF-8"));

			// A SHA-256 digest is 32 bytes, which Base64 without line breaks turns into 44
			// characters ending in one '='.
			return Base64.encodeToString(hash, Base64.NO_WRAP);

		}
		catch(NullPointerException | NoSuchAlgorithmException | UnsupportedEncodingException e)
		{
			// Printed regardless of ConfigKeys.DEBUG, unlike the toJson handlers.
			e.printStackTrace();
		}

		// This line is reached only after one of the caught exceptions and returns the id
		// unhashed.
		return sharingHistoryRequestId;
	}
}
