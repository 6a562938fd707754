/*
 * Builds the JSON body for an add_product wallet action from offer and subscriber values. Each
 * setter stores one string and returns the same request, and toJson reads every field each time it
 * runs, so setters can be called in any order before it. The body nests a wallet object that holds
 * extra_data, and extra_data holds a parameters array of Name/Value/Type entries. equals and
 * hashCode both call toJson, so every comparison rebuilds and serializes the whole body.
 */
package request;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.constants.ConfigKeys;

public class AddProductRequest {

	/**
	 * Every field starts as an empty string, so putOpt writes each key even when its setter is
	 * never called; a null passed to a setter instead makes putOpt leave that key out.
	 */
	private String communicationUuid = "";
	private String msisdn = "";
	private String businessService = "";
	private String offerName = "";
	private String productType = "";
	private String provDuration = "";
	private String noOfRecurrance = "";
	private String price = "";
	private String discount = "";
	private String voiceCategory = "";
	private String dataCategory = "";
	private String minsValue = "";
	private String dataValue = "";
	private String provStepValueMins = "";
	/**
	 * toJson compares this value with "msisdn" by calling equals on it, so it must not be set to
	 * null; the comparison is case-sensitive.
	 */
	private String offerAudienceLevel = "";

	/**
	 * Apart from zone, these values appear only in the parameters array, not among the top-level
	 * extra_data keys.
	 */
	private String offerTrackingCode = "";
	private String offerCode = "";
	private String score = "";
	private String zone = "";
	private String wave = "";
	private String validity = "";
	private String treatmentCode = "";


	private HashMap<String, String> params = new HashMap<String, String>();

	public AddProductRequest() {
	}

	@Override
	public boolean equals(Object o) {
		// Equality and hash use the body, so requests with different offer fields differ.
		return o instanceof AddProductRequest && (o == this
				|| this.toJson().toString().equals(((AddProductRequest) o).toJson().toString()));
	}

	@Override
	public int hashCode() {
		// Hashes the same serialized body that equals compares, so equal requests always get equal
		// hashes.
		return toJson().toString().hashCode();
	}

	/**
	 * Each setter stores the value as given, with no check, and returns this so calls can be
	 * chained.
	 */
	public AddProductRequest setCommunicationUuid(String val) {
		communicationUuid = val;
		return this;
	}

	public AddProductRequest setMsisdn(String val) {
		msisdn = val;
		return this;
	}

	public AddProductRequest setBusinessService(String val) {
		businessService = val;
		return this;
	}

	public AddProductRequest setOfferName(String val) {
		offerName = val;
		return this;
	}

	public AddProductRequest setProductType(String val) {
		productType = val;
		return this;
	}

	public AddProductRequest setProvDuration(String val) {
		provDuration = val;
		return this;
	}

	public AddProductRequest setNoOfRecurrance(String val) {
		noOfRecurrance = val;
		return this;
	}

	public AddProductRequest setPrice(String val) {
		price = val;
		return this;
	}

	public AddProductRequest setDiscount(String val) {
		discount = val;
		return this;
	}

	public AddProductRequest setVoiceCategory(String val) {
		voiceCategory = val;
		return this;
	}

	public AddProductRequest setDataCategory(String val) {
		dataCategory = val;
		return this;
	}

	public AddProductRequest setMinsValue(String val) {
		minsValue = val;
		return this;
	}

	public AddProductRequest setDataValue(String val) {
		dataValue = val;
		return this;
	}

	public AddProductRequest setProvStepValueMins(String val) {
		provStepValueMins = val;
		return this;
	}

	public AddProductRequest setOfferAudienceLevel(String val) {
		offerAudienceLevel = val;
		return this;
	}

	public AddProductRequest setOfferTrackingCode(String val) {
		offerTrackingCode = val;
		return this;
	}

	public AddProductRequest setOfferCode(String val) {
		offerCode = val;
		return this;
	}

	public AddProductRequest setScore(String val) {
		score = val;
		return this;
	}

	public AddProductRequest setZone(String val) {
		zone = val;
		return this;
	}

	public AddProductRequest setWave(String val) {
		wave = val;
		return this;
	}

	public AddProductRequest setValidity(String val) {
		validity = val;
		return this;
	}

	public AddProductRequest setTreatmentCode(String val) {
		treatmentCode = val;
		return this;
	}


	public JSONObject toJson() {
		// Stays empty unless every step below succeeds, because wallet is attached to it as the
		// last step; after a JSONException the caller gets {}.
		JSONObject data = new JSONObject();
		try {
			JSONObject wallet = new JSONObject();

			wallet.putOpt("action", "add_product");
			// The product uuid is a fixed literal, so at this level only communicationUuid varies
			// between requests.
			wallet.putOpt("product_uuid", "011d21908d984e3cbecbdfd2920a5d3b");
			wallet.putOpt("communication_uuid", this.communicationUuid);


			JSONObject extraData = new JSONObject();
			extraData.putOpt("user_msisdn", this.msisdn);
			extraData.putOpt("businessService", this.businessService);
			extraData.putOpt("offerName", this.offerName);
			extraData.putOpt("productType", this.productType);
			extraData.putOpt("provDuration", this.provDuration);
			extraData.putOpt("noOfRecurrance", this.noOfRecurrance);
			extraData.putOpt("price", this.price);
			extraData.putOpt("discount", this.discount);
			extraData.putOpt("voiceCategory", this.voiceCategory);
			extraData.putOpt("dataCategory", this.dataCategory);
			extraData.putOpt("minsValue", this.minsValue);
			extraData.putOpt("dataValue", this.dataValue);
			extraData.putOpt("provStepValueMins", this.provStepValueMins);
			extraData.putOpt("InteractiveChannel", "ACME_OMNI");
			// zone drives three keys: InteractionPoint here, and ZONE and APPLICATIONNAME in the
			// parameters array.
			extraData.putOpt("InteractionPoint", this.zone);
			// communicationUuid is reused as the session id here and again in the parameters
			// array, so one setter fills three keys.
			extraData.putOpt("Session_ID", this.communicationUuid);
			extraData.putOpt("OfferAudienceLevel", offerAudienceLevel);
			// Example: with offerAudienceLevel "msisdn" this key carries the stored msisdn; with
			// "MSISDN" or any other level it is "". The MSISDN parameter below carries the msisdn
			// in either case.
			extraData.putOpt("MSISDN", this.offerAudienceLevel.equals("msisdn")? this.msisdn: "");
			extraData.putOpt("GUID", "");

			// JSONArray keeps insertion order, so the entries appear in the body in the order they
			// are put below.
			JSONArray parameters = new JSONArray();

			JSONObject UACIOfferTrackingCode = new JSONObject();
			UACIOfferTrackingCode.putOpt("Name", "UACIOfferTrackingCode");
			UACIOfferTrackingCode.putOpt("Value", this.offerTrackingCode);
			UACIOfferTrackingCode.putOpt("Type", "string");
			parameters.put(UACIOfferTrackingCode);


			JSONObject UACICustomLoggerTableName = new JSONObject();
			UACICustomLoggerTableName.putOpt("Name", "UACICustomLoggerTableName");
			UACICustomLoggerTableName.putOpt("Value", "VW_WHITELIST");
			UACICustomLoggerTableName.putOpt("Type", "string");
			parameters.put(UACICustomLoggerTableName);


			JSONObject MSISDN = new JSONObject();
			MSISDN.putOpt("Name", "MSISDN");
			MSISDN.putOpt("Value", this.msisdn);
			MSISDN.putOpt("Type", "string");
			parameters.put(MSISDN);


			JSONObject OFFERCODE1 = new JSONObject();
			OFFERCODE1.putOpt("Name", "OFFERCODE1");
			OFFERCODE1.putOpt("Value", this.offerCode);
			OFFERCODE1.putOpt("Type", "string");
			parameters.put(OFFERCODE1);


			JSONObject SCORE = new JSONObject();
			SCORE.putOpt("Name", "SCORE");
			SCORE.putOpt("Value", this.score);
			// SCORE and VALIDITY are tagged "INT", but their values are still the stored strings;
			// nothing here checks that they hold digits.
			SCORE.putOpt("Type", "INT");
			parameters.put(SCORE);

			JSONObject PREDICATE = new JSONObject();
			PREDICATE.putOpt("Name", "PREDICATE");
			PREDICATE.putOpt("Value", "0");
			PREDICATE.putOpt("Type", "string");
			parameters.put(PREDICATE);


			JSONObject Zone = new JSONObject();
			Zone.putOpt("Name", "ZONE");
			Zone.putOpt("Value", this.zone);
			Zone.putOpt("Type", "string");
			parameters.put(Zone);


			JSONObject APPLICATIONNAME = new JSONObject();
			APPLICATIONNAME.putOpt("Name", "APPLICATIONNAME");
			APPLICATIONNAME.putOpt("Value", this.zone);
			APPLICATIONNAME.putOpt("Type", "string");
			parameters.put(APPLICATIONNAME);

			JSONObject Session_ID = new JSONObject();
			Session_ID.putOpt("Name", "Session_ID");
			Session_ID.putOpt("Value", this.communicationUuid);
			Session_ID.putOpt("Type", "string");
			parameters.put(Session_ID);


			// From here on, most entries carry fixed literals; only WAVE, VALIDITY and
			// TREATMENT_CODE take caller values.
			JSONObject CAMPAIGN_CODE  = new JSONObject();
			CAMPAIGN_CODE.putOpt("Name", "CAMPAIGN_CODE");
			CAMPAIGN_CODE.putOpt("Value", "MCC_00006");
			CAMPAIGN_CODE.putOpt("Type", "string");
			parameters.put(CAMPAIGN_CODE);


			JSONObject CAMPAIGN_TYPE = new JSONObject();
			CAMPAIGN_TYPE.putOpt("Name", "CAMPAIGN_TYPE");
			CAMPAIGN_TYPE.putOpt("Value", "Inbound");
			CAMPAIGN_TYPE.putOpt("Type", "string");
			parameters.put(CAMPAIGN_TYPE);

			JSONObject UACIResponseTypeCode = new JSONObject();
			UACIResponseTypeCode.putOpt("Name", "UACIResponseTypeCode");
			UACIResponseTypeCode.putOpt("Value", "CON");
			UACIResponseTypeCode.putOpt("Type", "string");
			parameters.put(UACIResponseTypeCode);

			JSONObject CHANNEL = new JSONObject();
			CHANNEL.putOpt("Name", "CHANNEL");
			CHANNEL.putOpt("Value", "ONE_APP");
			CHANNEL.putOpt("Type", "string");
			parameters.put(CHANNEL);


			JSONObject WAVE = new JSONObject();
			WAVE.putOpt("Name", "WAVE");
			WAVE.putOpt("Value", this.wave);
			WAVE.putOpt("Type", "string");
			parameters.put(WAVE);


			JSONObject RESPONSECHANNEL = new JSONObject();
			RESPONSECHANNEL.putOpt("Name", "RESPONSECHANNEL");
			RESPONSECHANNEL.putOpt("Value", "ONE_APP");
			RESPONSECHANNEL.putOpt("Type", "string");
			parameters.put(RESPONSECHANNEL);


			JSONObject VALIDITY  = new JSONObject();
			VALIDITY.putOpt("Name", "VALIDITY");
			VALIDITY.putOpt("Value", this.validity);
			VALIDITY.putOpt("Type", "INT");
			parameters.put(VALIDITY);


			JSONObject TREATMENT_CODE  = new JSONObject();
			TREATMENT_CODE.putOpt("Name", "TREATMENT_CODE");
			TREATMENT_CODE.putOpt("Value", this.treatmentCode);
			TREATMENT_CODE.putOpt("Type", "string");
			parameters.put(TREATMENT_CODE);


			JSONObject eventName  = new JSONObject();
			eventName.putOpt("Name", "EventName");
			eventName.putOpt("Value", "INTEREST_P");
			eventName.putOpt("Type", "string");
			parameters.put(eventName);

			extraData.putOpt("parameters", parameters);

			wallet.putOpt("extra_data", extraData);

			data.putOpt("wallet", wallet);
		} catch (JSONException ex) {
			// The stack trace is printed only when ConfigKeys.DEBUG is set; otherwise the
			// exception is dropped and the empty object is returned.
			if (ConfigKeys.DEBUG) {
				ex.printStackTrace();
			}
		}
		return data;
	}
}
