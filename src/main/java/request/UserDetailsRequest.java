/*
 * Builds a fixed consumer_data body that asks for the user's details; nothing configures it, so
 * every instance serializes to the same JSON.
 */
package request;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.constants.ConfigKeys;

public class UserDetailsRequest {
	
	@Override
	public boolean equals(Object o)
	{
	    // Equality and hash come from params rather than from the body, so two freshly built
	    // requests are equal.
	    return o instanceof UserDetailsRequest && (o == this
	    	|| (this.params == ((UserDetailsRequest) o).params || (this.params != null && this.params.equals(((UserDetailsRequest) o).params))));
	}
	@Override
	public int hashCode() {
		return params.hashCode();
	}
	
	public JSONObject toJson() {
		JSONObject data = new JSONObject();
		try {
			JSONObject consumerData = new JSONObject();
			consumerData.putOpt("action", "handle_user_details");
			consumerData.putOpt("process", "get");
			data.putOpt("consumer_data", consumerData);
		}
		catch (JSONException ex) {
			if (ConfigKeys.DEBUG) ex.printStackTrace();
		}
		return data;
	}
	
	private HashMap<String,String> params = new HashMap<String,String>();
}
