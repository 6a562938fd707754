/*
 * Builds the body of a refresh_token grant. The client id, client secret and stored refresh token
 * are read from RequestDatabase at the moment toJson runs, so a request built earlier still sends
 * the latest stored values. Equality and hashing compare only the params map, not these values.
 */
package request;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import database.RequestDatabase;
import ly.warp.sdk.SdkCore;
import app.constants.ConfigKeys;

public class TokenRefreshRequest 
{

	private HashMap<String, String> params;

	public TokenRefreshRequest()
	{
		params = new HashMap<String, String>();
	}
	
	@Override
	public boolean equals(Object object) 
	{
		boolean sameSame = false;

		if(object instanceof TokenRefreshRequest)
		{
			TokenRefreshRequest input = (TokenRefreshRequest) object;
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
			jsonObject.putOpt("grant_type", "refresh_token");
			// Each value is looked up separately through the SdkCore context. A lookup that yields
			// null leaves its key out, because putOpt skips null values.
			jsonObject.putOpt("client_id", RequestDatabase.getInstance(SdkCore.getContext()).getClientValue("client_id"));
			jsonObject.putOpt("client_secret", RequestDatabase.getInstance(SdkCore.getContext()).getClientValue("client_secret"));
			jsonObject.putOpt("refresh_token", RequestDatabase.getInstance(SdkCore.getContext()).getAuthValue("refresh_token"));
		} 
		catch (JSONException e) 
		{
			if(ConfigKeys.DEBUG)
			{
				e.printStackTrace();
			}
		}
		
		return jsonObject;
	}
}
