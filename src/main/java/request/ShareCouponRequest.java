/*
 * Builds a share body that nests the coupon and both msisdn values under a coupon key. The setters
 * chain, and equality compares the serialized body.
 */
package request;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.constants.ConfigKeys;

public class ShareCouponRequest {

	private String coupon = "";
	private String senderMsisdn = "";
	private String receiverMsisdn = "";

	private HashMap<String, String> params = new HashMap<String, String>();

	public ShareCouponRequest() {
	}

	@Override
	public boolean equals(Object o) {
		// Equality and hash use the body, so coupon and msisdn values take part.
		return o instanceof ShareCouponRequest && (o == this
				|| this.toJson().toString().equals(((ShareCouponRequest) o).toJson().toString()));
	}

	@Override
	public int hashCode() {
		return toJson().toString().hashCode();
	}

	public ShareCouponRequest setCoupon(String val) {
		coupon = val;
		return this;
	}

	public ShareCouponRequest setSenderMsisdn(String val) {
		senderMsisdn = val;
		return this;
	}

	public ShareCouponRequest setReceiverMsisdn(String val) {
		receiverMsisdn = val;
		return this;
	}

	public JSONObject toJson() {
		JSONObject data = new JSONObject();
		try {
			// This local variable shadows the coupon field, so the field is read below through
			// this.coupon.
			JSONObject coupon = new JSONObject();
			coupon.putOpt("action", "share");
			coupon.putOpt("coupon", this.coupon);
			coupon.putOpt("sender_msisdn", this.senderMsisdn);
			coupon.putOpt("receiver_msisdn", this.receiverMsisdn);
			// The coupon object is attached last, so a JSONException leaves the returned object
			// empty.
			data.putOpt("coupon", coupon);
		} catch (JSONException ex) {
			if (ConfigKeys.DEBUG) {
				ex.printStackTrace();
			}
		}
		return data;
	}
}
