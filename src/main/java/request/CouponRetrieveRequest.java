/*
 * Builds the JSON body for a coupon retrieval call. Chained setters fill string fields that start
 * as empty strings, and toJson reads those fields when it is called. With includeExtra off, the
 * body holds only the action, the coupon set and the communication id. With it on, an extra_data
 * object adds subscriber and offer details plus an eighteen-entry parameters array of Name, Value
 * and Type objects. Equality and hashing both go through toJson, so two requests are equal exactly
 * when their serialized bodies are the same text, and setters may be called in any order before
 * toJson.
 */
package request;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.constants.ConfigKeys;

public class CouponRetrieveRequest {

	/**
	 * Never written after construction; equals and hashCode compare the bodies instead.
	 */
	private HashMap<String, String> params;
	/**
	 * Both values appear in every body. communicationUuid is also reused inside extra_data as
	 * Session_ID, once as a key of extra and once as an entry of the parameters array.
	 */
	private String couponSet = "", communicationUuid = "";
	/**
	 * This is the only switch for extra_data: while it is false, none of the fields declared after
	 * it reach the JSON.
	 */
	private boolean includeExtra = false;
	/**
	 * Each field starts as an empty string, so unless a setter passes null, every key it feeds
	 * appears in extra_data with at least an empty value. zone is sent three times
	 * (InteractionPoint, ZONE, APPLICATIONNAME) and msisdn up to three times.
	 */
	private String msisdn = "", businessService = "", offerName = "", productType = "", provDuration = "", noOfRecurrance = "", price = "", discount = "", voiceCategory = "", dataCategory = "", minsValue = "", dataValue = "", provStepValueMins = "", offerAudienceLevel = "", offerTrackingCode = "", offerCode = "", score = "", zone = "", wave = "", validity = "", treatmentCode = "";

	public CouponRetrieveRequest()
	{
		params = new HashMap<String, String>();
	}

	@Override
	public boolean equals(Object object) 
	{
		boolean sameSame = false;

		if(object instanceof CouponRetrieveRequest)
		{
			CouponRetrieveRequest input = (CouponRetrieveRequest) object;
			// Compares the bodies, so two requests for different coupon sets differ.
			sameSame = this == input || this.toJson().toString().equals(input.toJson().toString());
		}

		return sameSame;
	}

	@Override
	public int hashCode()
	{
		// Hashes the same serialized text that equals compares, which keeps the two consistent.
		// Each call rebuilds the whole body, so every hashCode call costs a full toJson.
		return toJson().toString().hashCode();
	}

	/**
	 * Each setter stores its argument unchanged and returns this, so calls chain. If a setter is
	 * given null, toJson leaves that key out, because putOpt skips null values.
	 */
	public CouponRetrieveRequest setCouponSet(String couponSet)
	{
		this.couponSet = couponSet;
		return this;
	}

	public CouponRetrieveRequest setCommunicationUuid(String communicationUuid)
	{
		this.communicationUuid = communicationUuid;
		return this;
	}

	public CouponRetrieveRequest setIncludeExtra(boolean includeExtra)
	{
		this.includeExtra = includeExtra;
		return this;
	}

	public CouponRetrieveRequest setMsisdn(String msisdn)
	{
		this.msisdn = msisdn;
		return this;
	}
	
	public CouponRetrieveRequest setBusinessService(String businessService)
	{
		this.businessService = businessService;
		return this;
	}

	public CouponRetrieveRequest setOfferName(String offerName)
	{
		this.offerName = offerName;
		return this;
	}
	
	public CouponRetrieveRequest setProductType(String productType)
	{
		this.productType = productType;
		return this;
	}
	
	public CouponRetrieveRequest setProvDuration(String provDuration)
	{
		this.provDuration = provDuration;
		return this;
	}

	public CouponRetrieveRequest setNoOfRecurrance(String noOfRecurrance)
	{
		this.noOfRecurrance = noOfRecurrance;
		return this;
	}
	
	public CouponRetrieveRequest setOfferCode(String offerCode)
	{
		this.offerCode = offerCode;
		return this;
	}
	
	public CouponRetrieveRequest setOfferAudienceLevel(String offerAudienceLevel)
	{
		this.offerAudienceLevel = offerAudienceLevel;
		return this;
	}

	public CouponRetrieveRequest setOfferTrackingCode(String offerTrackingCode)
	{
		this.offerTrackingCode = offerTrackingCode;
		return this;
	}
	
	public CouponRetrieveRequest setPrice(String price)
	{
		this.price = price;
		return this;
	}
	
	public CouponRetrieveRequest setDiscount(String discount)
	{
		this.discount = discount;
		return this;
	}

	public CouponRetrieveRequest setVoiceCategory(String voiceCategory)
	{
		this.voiceCategory = voiceCategory;
		return this;
	}
	
	public CouponRetrieveRequest setDataCategory(String dataCategory)
	{
		this.dataCategory = dataCategory;
		return this;
	}

	public CouponRetrieveRequest setMinsValue(String minsValue)
	{
		this.minsValue = minsValue;
		return this;
	}

	public CouponRetrieveRequest setDataValue(String dataValue)
	{
		this.dataValue = dataValue;
		return this;
	}
	
	public CouponRetrieveRequest setProvStepValueMins(String provStepValueMins)
	{
		this.provStepValueMins = provStepValueMins;
		return this;
	}

	public CouponRetrieveRequest setScore(String score)
	{
		this.score = score;
		return this;
	}

	public CouponRetrieveRequest setTreatmentCode(String treatmentCode)
	{
		this.treatmentCode = treatmentCode;
		return this;
	}

	public CouponRetrieveRequest setWave(String wave)
	{
		this.wave = wave;
		return this;
	}
	
	public CouponRetrieveRequest setZone(String zone)
	{
		this.zone = zone;
		return this;
	}

	public CouponRetrieveRequest setValidity(String validity)
	{
		this.validity = validity;
		return this;
	}
	
	/**
	 * Builds a new JSONObject from the current field values on each call, so later setter calls
	 * appear in the next result and do not alter bodies already returned.
	 */
	public JSONObject toJson()
	{
		JSONObject body = new JSONObject();
		
		try 
		{
			body.putOpt("action", "retrieve_coupon");
			body.putOpt("coupon_set", couponSet);
			body.putOpt("communication_uuid", communicationUuid);

			// With includeExtra false the result is just action, coupon_set and
			// communication_uuid, with no extra_data key at all.
			if(includeExtra)
			{
				JSONObject extra = new JSONObject();
				extra.putOpt("user_msisdn", msisdn);
				extra.putOpt("businessService", businessService);
				extra.putOpt("offerName", offerName);
				extra.putOpt("productType", productType);
				extra.putOpt("provDuration", provDuration);
				extra.putOpt("noOfRecurrance", noOfRecurrance);
				extra.putOpt("price", price);
				extra.putOpt("discount", discount);
				extra.putOpt("voiceCategory", voiceCategory);
				extra.putOpt("dataCategory", dataCategory);
				extra.putOpt("minsValue", minsValue);
				extra.putOpt("dataValue", dataValue);
				extra.putOpt("provStepValueMins", provStepValueMins);
				// InteractiveChannel and GUID are fixed literals. InteractionPoint repeats zone,
				// and Session_ID repeats communicationUuid.
				extra.putOpt("InteractiveChannel", "CARRIER_OMNI");
				extra.putOpt("InteractionPoint", zone);
				extra.putOpt("Session_ID", communicationUuid);
				extra.putOpt("OfferAudienceLevel", offerAudienceLevel);
				// The test is case-sensitive: only an audience level of exactly "msisdn" copies
				// the subscriber number here. Any other value, including "MSISDN", sends an empty
				// string, while user_msisdn and the MSISDN parameter below still carry the number.
				extra.putOpt("MSISDN", offerAudienceLevel.equals("msisdn") ? msisdn : "");
				extra.putOpt("GUID", "");

				// Entries are appended in a fixed order, eighteen in all: ten take their Value
				// from fields and eight use fixed literals.
				JSONArray jsonArray = new JSONArray();

				JSONObject paramsOne = new JSONObject();
				paramsOne.putOpt("Name", "UACIOfferTrackingCode");
				// If offerTrackingCode was set to null, this entry keeps its Name and Type but has
				// no Value, because putOpt skips the null.
				paramsOne.putOpt("Value", offerTrackingCode);
				paramsOne.putOpt("Type", "string");
				jsonArray.put(paramsOne);

				JSONObject paramsTwo = new JSONObject();
				paramsTwo.putOpt("Name", "UACICustomLoggerTableName");
				paramsTwo.putOpt("Value", "VW_WHITELIST");
				paramsTwo.putOpt("Type", "string");
				jsonArray.put(paramsTwo);

				JSONObject paramsThree = new JSONObject();
				paramsThree.putOpt("Name", "MSISDN");
				paramsThree.putOpt("Value", msisdn);
				paramsThree.putOpt("Type", "string");
				jsonArray.put(paramsThree);

				JSONObject paramsFour = new JSONObject();
				paramsFour.putOpt("Name", "OFFERCODE1");
				paramsFour.putOpt("Value", offerCode);
				paramsFour.putOpt("Type", "string");
				jsonArray.put(paramsFour);

				JSONObject paramsFive = new JSONObject();
				paramsFive.putOpt("Name", "SCORE");
				// The Type says INT, but the Value is the score string as given, so "75" is sent
				// as the JSON string "75", not as a number.
				paramsFive.putOpt("Value", score);
				paramsFive.putOpt("Type", "INT");
				jsonArray.put(paramsFive);

				JSONObject paramsSix = new JSONObject();
				paramsSix.putOpt("Name", "PREDICATE");
				paramsSix.putOpt("Value", "0");
				paramsSix.putOpt("Type", "string");
				jsonArray.put(paramsSix);

				JSONObject paramsSeven = new JSONObject();
				paramsSeven.putOpt("Name", "ZONE");
				paramsSeven.putOpt("Value", zone);
				paramsSeven.putOpt("Type", "string");
				jsonArray.put(paramsSeven);

				JSONObject paramsEight = new JSONObject();
				paramsEight.putOpt("Name", "APPLICATIONNAME");
				// Carries the same zone value as the ZONE entry above.
				paramsEight.putOpt("Value", zone);
				paramsEight.putOpt("Type", "string");
				jsonArray.put(paramsEight);

				JSONObject paramsNine = new JSONObject();
				paramsNine.putOpt("Name", "Session_ID");
				paramsNine.putOpt("Value", communicationUuid);
				paramsNine.putOpt("Type", "string");
				jsonArray.put(paramsNine);

				JSONObject paramsTen = new JSONObject();
				paramsTen.putOpt("Name", "CAMPAIGN_CODE");
				paramsTen.putOpt("Value", "MCC_00006");
				paramsTen.putOpt("Type", "string");
				jsonArray.put(paramsTen);

				JSONObject paramsEleven = new JSONObject();
				paramsEleven.putOpt("Name", "CAMPAIGN_TYPE");
				paramsEleven.putOpt("Value", "Inbound");
				paramsEleven.putOpt("Type", "string");
				jsonArray.put(paramsEleven);

				JSONObject paramsTwelve = new JSONObject();
				paramsTwelve.putOpt("Name", "UACIResponseTypeCode");
				paramsTwelve.putOpt("Value", "CON");
				paramsTwelve.putOpt("Type", "string");
				jsonArray.put(paramsTwelve);

				JSONObject paramsThirteen = new JSONObject();
				paramsThirteen.putOpt("Name", "CHANNEL");
				paramsThirteen.putOpt("Value", "ONE_APP");
				paramsThirteen.putOpt("Type", "string");
				jsonArray.put(paramsThirteen);

				JSONObject paramsFourteen = new JSONObject();
				paramsFourteen.putOpt("Name", "WAVE");
				paramsFourteen.putOpt("Value", wave);
				paramsFourteen.putOpt("Type", "string");
				jsonArray.put(paramsFourteen);

				JSONObject paramsFifteen = new JSONObject();
				paramsFifteen.putOpt("Name", "RESPONSECHANNEL");
				paramsFifteen.putOpt("Value", "ONE_APP");
				paramsFifteen.putOpt("Type", "string");
				jsonArray.put(paramsFifteen);

				JSONObject paramsSixteen = new JSONObject();
				paramsSixteen.putOpt("Name", "VALIDITY");
				paramsSixteen.putOpt("Value", validity);
				// Like SCORE, this entry is typed INT while carrying the validity string
				// unchanged.
				paramsSixteen.putOpt("Type", "INT");
				jsonArray.put(paramsSixteen);

				JSONObject paramsSeventeen = new JSONObject();
				paramsSeventeen.putOpt("Name", "TREATMENT_CODE");
				paramsSeventeen.putOpt("Value", treatmentCode);
				paramsSeventeen.putOpt("Type", "string");
				jsonArray.put(paramsSeventeen);

				JSONObject paramsEighteen = new JSONObject();
				paramsEighteen.putOpt("Name", "EventName");
				paramsEighteen.putOpt("Value", "INTEREST_P");
				paramsEighteen.putOpt("Type", "string");
				jsonArray.put(paramsEighteen);

				// The array is attached only after all eighteen entries are added, and extra_data
				// is attached to body only once extra is complete.
				extra.putOpt("parameters", jsonArray);
				body.putOpt("extra_data", extra);
			}
		}
		catch(JSONException e) 
		{
			// On a JSONException the partly filled body is returned rather than null, and the
			// stack trace is printed only when ConfigKeys.DEBUG is set.
			if(ConfigKeys.DEBUG)
			{
				e.printStackTrace();
			}
		}

		return body;
	}
}
