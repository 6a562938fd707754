/*
 * Sends a JSON object through Volley with loyalty headers attached. Body encoding and response
 * parsing come from JsonObjectRequest. getHeaders rebuilds the header map on every call: it stamps
 * the current time and, when a web id is stored, adds a signature computed from the API key and
 * that same timestamp.
 */
package request;

import android.content.Context;
import android.text.format.DateFormat;

import app.config.WarpUtils;
import ly.warp.sdk.SdkCore;
import ly.warp.sdk.utils.DeviceInfo;
import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoyaltyJsonRequest extends JsonObjectRequest {

	public LoyaltyJsonRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		super(method, url, jsonRequest, listener, errorListener);
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		Map<String, String> headers = new HashMap<>();
		// The package name and the device ids are read from the SDK context, so SdkCore must be
		// initialised before Volley asks for headers.
		Context context = SdkCore.getContext();
		// The 24-hour "HH" format. This string is used both for loyalty-date and inside the
		// signature.
		String timestamp = DateFormat.format("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis()).toString();
		headers.put("loyalty-bundle-id", "android:" + context.getPackageName());
		headers.put("loyalty-date", timestamp);
		headers.put("unique-device-id", new DeviceInfo(context).getUniqueDeviceId());
		headers.put("advertising-id", new DeviceInfo(context).getAdvertisingId());
		headers.put("channel", "mobile");
		// Signed headers are only sent once a web id is stored
		if (WarpUtils.hasWebId(context)) {
			String apiKey = WarpUtils.getApiKey(context);
			String webId = WarpUtils.getWebId(context);
			headers.put("loyalty-web-id", webId);
			// The signature input is apiKey followed directly by the timestamp, with no separator,
			// and uses the same value as the loyalty-date header sent with it.
			headers.put("loyalty-signature", WarpUtils.hashSha256(apiKey + timestamp));
		}
		return headers;
	}
}
