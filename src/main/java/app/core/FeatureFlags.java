/*
 * Keeps one static map of feature on/off flags, read from SdkPreferences on first use and replaced
 * when fetchConfig handles an app status response. On success, fetchConfig parses the flags,
 * stores them in memory and in preferences, copies application_data settings into
 * SdkCore.appSettings and preferences, then makes device-status follow-up calls. isEnabled reads
 * only the in-memory map.
 */
package app.core;

import callbacks.ResponseCallback;
import app.config.JsonUtils;
import app.config.WarpUtils;
import app.config.SdkPreferences;
import app.constants.ConfigKeys;
import app.constants.ConfigKeys.Feature;
import ly.warp.sdk.SdkCore;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeatureFlags
{

	/**
	 * Null until initFeatureStates or applyFeatures runs; it is replaced as a whole rather than
	 * edited in place.
	 */
	private static Map<Feature, Boolean> featureStates;

	/**
	 * Loads the feature states from the stored {@link SdkPreferences}.
	 */
	public static void initFeatureStates()
	{
		// The map is filled locally and assigned only at the end, so featureStates never points at
		// a half-filled map.
		Map<Feature, Boolean> features = new HashMap<>();
		SdkPreferences prefs = new SdkPreferences(SdkCore.getContext());

		features.put(Feature.CONSUMER, prefs.isConsumerApp());
		features.put(Feature.APPLICATION_DATA, prefs.isAppData());
		features.put(Feature.OFFERS, prefs.isOffers());
		features.put(Feature.LIFECYCLE_ANALYTICS, prefs.isLifeCycleAnalytics());
		features.put(Feature.CUSTOM_ANALYTICS, prefs.isCustomAnalytics());
		features.put(Feature.USER_TAGGING, prefs.isUserTagging());
		features.put(Feature.DEVICE_INFO, prefs.isDeviceInfo());
		features.put(Feature.USER_SESSION, prefs.isUserSession());
		features.put(Feature.BEACONS, prefs.isBeacons());
		features.put(Feature.RADIO_SILENT, prefs.isRadioSilent());

		featureStates = features;
	}

	/**
	 * Verifies if the given feature is enabled or disabled.
	 *
	 * @param feature The feature to be verified.
	 * @return true if the given feature is enabled.
	 */
	public static boolean isEnabled(Feature feature)
	{
		// Lazy load: the first query reads the flags from preferences.
		if (featureStates == null)
		{
			initFeatureStates();
		}
		// The stored Boolean is unboxed, so the queried feature must have an entry in the map.
		return featureStates.get(feature);
	}

	/**
	 * Fetches the application status and stores the received feature states and application data in the local
	 * {@link SdkPreferences}.
	 *
	 * @param callback The callback to notify when a response has been handled.
	 */
	public static void fetchConfig(final FetchCallback callback)
	{
		SdkCore.fetchAppStatus(null, new ResponseCallback<JSONObject>()
		{
			@Override
			public void onSuccess(JSONObject json)
			{
				if (json != null)
				{
					JSONObject context = json.optJSONObject("context");
					if (context != null)
					{
						// parseFeatures takes the whole json because it looks up context itself.
						Map<Feature, Boolean> featureStates = parseFeatures(json);
						applyFeatures(featureStates);

						JSONObject applicationData = context.optJSONObject("application_data");
						if (applicationData != null)
						{
							// A new map replaces SdkCore.appSettings each time, so a key missing
							// from the response gets the default given here (for example
							// FOREGROUND_MIN_TIME 60, FEATURES_CHECK_INTERVAL 86400) instead of
							// keeping an earlier value.
							SdkCore.appSettings = new HashMap<>();
							SdkCore.appSettings.put(ConfigKeys.ConfigKey.LOCATION_FOREGROUND_MODE,
									JsonUtils.optInt(applicationData,
											ConfigKeys.ConfigKey.LOCATION_FOREGROUND_MODE.getKey(), 0));
							SdkCore.appSettings.put(ConfigKeys.ConfigKey.FOREGROUND_MIN_TIME,
									JsonUtils.optInt(applicationData,
											ConfigKeys.ConfigKey.FOREGROUND_MIN_TIME.getKey(), 60));
							SdkCore.appSettings.put(ConfigKeys.ConfigKey.FOREGROUND_MIN_DISTANCE,
									JsonUtils.optInt(applicationData,
											ConfigKeys.ConfigKey.FOREGROUND_MIN_DISTANCE.getKey(), 100));
							SdkCore.appSettings.put(ConfigKeys.ConfigKey.LOCATION_BACKGROUND_MODE,
									JsonUtils.optInt(applicationData,
											ConfigKeys.ConfigKey.LOCATION_BACKGROUND_MODE.getKey(), 0));
							SdkCore.appSettings.put(ConfigKeys.ConfigKey.BACKGROUND_MIN_TIME,
									JsonUtils.optInt(applicationData,
											ConfigKeys.ConfigKey.BACKGROUND_MIN_TIME.getKey(), 60));
							SdkCore.appSettings.put(ConfigKeys.ConfigKey.BACKGROUND_MIN_DISTANCE,
									JsonUtils.optInt(applicationData,
											ConfigKeys.ConfigKey.BACKGROUND_MIN_DISTANCE.getKey(), 100));
							SdkCore.appSettings.put(ConfigKeys.ConfigKey.FEATURES_CHECK_INTERVAL,
									JsonUtils
											.optInt(applicationData, ConfigKeys.ConfigKey.FEATURES_CHECK_INTERVAL.getKey(), 86400));

							SdkPreferences prefs = new SdkPreferences(SdkCore.getContext());
							prefs.setInt("BEACON_MAX_DISTANCE",
									JsonUtils.optInt(applicationData,
											"BEACON_MAX_DISTANCE", 20));

							// The default 5000 is stored unchanged; any other value is multiplied
							// by 1000. For example, a received 10 becomes 10000, and a received
							// 5000 stays 5000.
							long timeInterval =
									JsonUtils.optLong(applicationData, "BEACON_TIME_INTERVAL", 5000L);
							prefs.setLong("BEACON_TIME_INTERVAL",
									(timeInterval == 5000 ? timeInterval : (timeInterval * 1000)));

							// Same rule with a default of 30000: a received 30 is stored as 30000.
							long timeIntervalToResend =
									JsonUtils.optLong(applicationData, "BEACON_TIME_INTERVAL_TO_RESEND", 30000L);
							prefs.setLong("BEACON_TIME_INTERVAL_TO_RESEND",
									(timeIntervalToResend == 30000 ? timeIntervalToResend : (timeIntervalToResend * 1000)));

							// beacons stays null when the array is missing or empty, so null is
							// what gets stored in that case.
							JSONArray beaconLayouts = applicationData.optJSONArray("BEACON_LAYOUTS");
							String[] beacons = null;
							if (beaconLayouts != null && beaconLayouts.length() > 0)
							{
								beacons = new String[beaconLayouts.length()];
								for (int i = 0; i < beaconLayouts.length(); i++)
								{
									beacons[i] = beaconLayouts.optString(i);
								}
							}

							prefs.setStringArray("BEACON_LAYOUTS", beacons);

							prefs.setInt("ANDROID_NEW_VERSION",
									JsonUtils.optInt(applicationData, "ANDROID_NEW_VERSION", 0));
							prefs.setBoolean("ANDROID_HAS_UPDATE",
									JsonUtils.optBoolean(applicationData, "ANDROID_HAS_UPDATE", false));
							prefs.setBoolean("ANDROID_FORCE_UPDATE",
									JsonUtils.optBoolean(applicationData, "ANDROID_FORCE_UPDATE", false));
						}

						// has_device_info calls updateDeviceInfo when true, while the other two
						// flags make their calls when false or missing, since optBoolean returns
						// false for a missing key.
						JSONObject deviceStatus = context.optJSONObject("device_status");
						if (deviceStatus != null)
						{
							if (!deviceStatus.optBoolean("has_application_info"))
							{
								SdkCore.sendApplicationInfo();
							}

							if (deviceStatus.optBoolean("has_device_info"))
							{
								SdkCore.updateDeviceInfo();
							}

							if (!deviceStatus.optBoolean("is_warped"))
							{
								SdkCore.registerDevice();
							}
						}
					}

				}
				// The callback runs on every success, including a null body or missing context. It
				// is not called from onError.
				callback.onDone();
			}

			@Override
			public void onError(int statusCode)
			{
				// Only a debug line is logged, and featureStates and preferences keep their
				// previous values.
				WarpUtils.logDebug("Error with code " + statusCode + " while checking app statuses");
			}
		});

	}

	private static Map<Feature, Boolean> parseFeatures(JSONObject json)
	{
		// Every feature starts enabled, so the result is all true when there is no context or no
		// WARPLY_ENABLED key.
		Map<Feature, Boolean> features = new HashMap<>(Feature.values().length);
		for (int i = 0; i < Feature.values().length; i++)
		{
			features.put(Feature.values()[i], true);
		}

		JSONObject context = json.optJSONObject("context");
		if (context == null)
		{
			return features;
		}

		JSONObject applicationData = context.optJSONObject("application_data");
		// WARPLY_ENABLED is a master switch. When true, each feature reads its own key and
		// defaults to true. When false, every feature is off whatever its own key says. For
		// example, WARPLY_ENABLED true with OFFERS false gives OFFERS false, and features without
		// a key stay true.
		if (applicationData != null && applicationData.has("WARPLY_ENABLED"))
		{
			if (applicationData.optBoolean("WARPLY_ENABLED"))
			{
				for (int i = 0; i < Feature.values().length; i++)
				{
					features.put(Feature.values()[i],
							JsonUtils.optBoolean(applicationData, Feature.values()[i].getKey(), true));
				}
			}
			else
			{
				for (int i = 0; i < Feature.values().length; i++)
				{
					features.put(Feature.values()[i], false);
				}
			}
		}
		return features;
	}

	private static void applyFeatures(Map<Feature, Boolean> featureStates)
	{
		// The memory map is set before preferences, so isEnabled sees the new flags before the
		// writes below finish. parseFeatures puts an entry for every feature, so none of these
		// lookups returns null.
		FeatureFlags.featureStates = featureStates;
		SdkPreferences prefs = new SdkPreferences(SdkCore.getContext());
		prefs.setConsumerApp(featureStates.get(Feature.CONSUMER));
		prefs.setAppData(featureStates.get(Feature.APPLICATION_DATA));
		prefs.setOffers(featureStates.get(Feature.OFFERS));
		prefs.setLifeCycleAnalytics(featureStates.get(Feature.LIFECYCLE_ANALYTICS));
		prefs.setCustomAnalytics(featureStates.get(Feature.CUSTOM_ANALYTICS));
		prefs.setUserTagging(featureStates.get(Feature.USER_TAGGING));
		prefs.setDeviceInfo(featureStates.get(Feature.DEVICE_INFO));
		prefs.setUserSession(featureStates.get(Feature.USER_SESSION));
		prefs.setBeacons(featureStates.get(Feature.BEACONS));
		prefs.setRadioSilent(featureStates.get(Feature.RADIO_SILENT));
	}

	/**
	 * Called after a successful response has been handled.
	 */
	public interface FetchCallback
	{
		void onDone();
	}

}
