/*
 * toJson returns the action plus a fetch_data array. getRequestId hashes the params contents, or a
 * fixed default when the map is empty, into a Base64-encoded SHA-256 id. Equality and hashing both
 * use the params map, so requests with equal maps count as equal.
 */
package request;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.constants.ConfigKeys;

public class UserCouponsRequest
{
	private HashMap<String, String> params;

	public UserCouponsRequest()
	{
		params = new HashMap<String, String>();
	}

	@Override
	public boolean equals(Object object)
	{
		boolean sameSame = false;

		if(object instanceof UserCouponsRequest)
		{
			UserCouponsRequest input = (UserCouponsRequest) object;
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
		JSONObject userCouponsJsonObject = new JSONObject();

		try
		{
			userCouponsJsonObject.putOpt("action", "get_user_coupons");

			JSONArray fetchDataJsonArray = new JSONArray();
			// JSONArray keeps insertion order, so fetch_data is serialized as
			// ["transaction","communication"].
			fetchDataJsonArray.put("transaction");
			fetchDataJsonArray.put("communication");

			userCouponsJsonObject.putOpt("fetch_data", fetchDataJsonArray);
		}
		catch(JSONException e)
		{
			if(ConfigKeys.DEBUG)
			{
				e.printStackTrace();
			}
		}

		return userCouponsJsonObject;
	}

	public String getRequestId()
	{
		String userCouponsRequestId = "default_user_coupon_request";

		// An empty map leaves the default string in place, so every such request gets the same
		// digest. A non-empty map instead hashes the decimal text of params.hashCode().
		if(params != null && params.size() > 0)
		{
			userCouponsRequestId = String.valueOf(params.hashCode());
		}

		try
		{
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] hash = digest.digest(userCouponsRequestId.getBytes("UTF-8"));

			return Base64.encodeToString(hash, Base64.NO_WRAP);

		}
		catch(NullPointerException | NoSuchAlgorithmException | UnsupportedEncodingException e)
		{
			// This handler prints without checking ConfigKeys.DEBUG, and the method then falls
			// back to returning the unhashed id.
			e.printStackTrace();
		}

		return userCouponsRequestId;
	}
}
