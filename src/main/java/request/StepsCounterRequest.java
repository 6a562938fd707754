/*
 * Builds the body that adds a step count for a date. The counter and date sit in a data object
 * nested under consumer_data, next to a fixed integration action. Equality compares the serialized
 * body.
 */
package request;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.constants.ConfigKeys;

public class StepsCounterRequest {

	private String date = "";
	/**
	 * Sent as a JSON number; the date is sent as the string given, with no format check.
	 */
	private int counter = 0;

	private HashMap<String, String> params = new HashMap<String, String>();

	public StepsCounterRequest() {
	}

	@Override
	public boolean equals(Object o) {
		// Equality and hash use the body, so date and counter take part.
		return o instanceof StepsCounterRequest && (o == this
				|| this.toJson().toString().equals(((StepsCounterRequest) o).toJson().toString()));
	}

	@Override
	public int hashCode() {
		return toJson().toString().hashCode();
	}

	public StepsCounterRequest setDate(String val) {
		date = val;
		return this;
	}

	public StepsCounterRequest setCounter(int val) {
		counter = val;
		return this;
	}

	public JSONObject toJson() {
		JSONObject data = new JSONObject();
		try {
			JSONObject consumerData = new JSONObject();
			consumerData.putOpt("action", "integration");
			consumerData.putOpt("method", "steps");
			consumerData.putOpt("operation", "add");

			JSONObject cData = new JSONObject();
			cData.putOpt("event", "steps");
			cData.putOpt("type", "counter");
			cData.putOpt("counter", counter);
			cData.putOpt("date", date);
			consumerData.putOpt("data", cData);

			// consumer_data is attached last, so a JSONException yields an empty object.
			data.putOpt("consumer_data", consumerData);
		} catch (JSONException ex) {
			if (ConfigKeys.DEBUG) {
				ex.printStackTrace();
			}
		}
		return data;
	}
}
