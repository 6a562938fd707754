package request;

import android.content.Context;
import android.text.format.DateFormat;

import app.config.WarpUtils;
import ly.warp.sdk.SdkCore;
import ly.warp.sdk.utils.DeviceInfo;
import com.android.volley.AuthFailureError;
import com.android.volley.ParseError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request that sends a JSON array body and parses the response as a single JSON object, adding the
 * loyalty headers.
 */
public class LoyaltyArrayRequest extends JsonRequest<JSONObject> {

	public LoyaltyArrayRequest(int method, String url, JSONArray jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		// A null array is passed on as a null body rather than the text "null".
		super(method, url, jsonRequest == null ? null : jsonRequest.toString(), listener, errorListener);
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		Map<String, String> headers = new HashMap<>();
		Context context = SdkCore.getContext();
		// "HH" is the 24-hour clock, so morning and evening times differ. The signature below is
		// computed from this same string.
		String timestamp = DateFormat.format("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis()).toString();
		headers.put("loyalty-bundle-id", "android:" + context.getPackageName());
		headers.put("loyalty-date", timestamp);
		headers.put("unique-device-id", new DeviceInfo(context).getUniqueDeviceId());
		// A new DeviceInfo is created for each header.
		headers.put("advertising-id", new DeviceInfo(context).getAdvertisingId());
		headers.put("channel", "mobile");
		// Signed headers are only sent once a web id is stored
		if (WarpUtils.hasWebId(context)) {
			String apiKey = WarpUtils.getApiKey(context);
			String webId = WarpUtils.getWebId(context);
			headers.put("loyalty-web-id", webId);
			// The signature is the SHA-256 of the api key followed by the exact timestamp sent in
			// loyalty-date, so both must come from the same value.
			headers.put("loyalty-signature", WarpUtils.hashSha256(apiKey + timestamp));
		}
		return headers;
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		try {
			// The charset comes from the response headers. Decoding or JSON parse failures become
			// ParseError responses instead of exceptions.
			String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		} catch (JSONException je) {
			return Response.error(new ParseError(je));
		}
	}
}
