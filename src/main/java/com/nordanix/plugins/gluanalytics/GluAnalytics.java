/*
 * Builds analytics events as JSON strings and hands them to an IRecordStream, driving heartbeats
 * and flushes through a Handler on the supplied timer looper. The constructor precomputes the flat
 * key/value pairs that toJson appends for each event type, plus device and session-start payloads
 * taken from the runtime config. startSession logs the install, start and session events and arms
 * the heartbeat, and each heartbeat logs a "pgr" event and requests a flush. doLogEvent is the one
 * path every event takes: toJson, then saveRecord, then a delayed flush. stopSession cancels all
 * timer messages tagged with mTimerToken and flushes the stream directly.
 */
package com.nordanix.plugins.gluanalytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.amazonaws.util.IOUtils;
import com.nordanix.plugins.gluanalytics.util.BehaviorContext;
import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import com.nordanix.plugins.gluanalytics.util.Common;
import com.nordanix.plugins.gluanalytics.util.ConfigUtil;
import com.nordanix.plugins.gluanalytics.util.Conversion;
import com.nordanix.plugins.gluanalytics.util.IBehavior;
import com.nordanix.plugins.gluanalytics.util.log.YLogger;
import com.nordanix.plugins.gluanalytics.util.log.YLoggerFactory;
import com.nordanix.plugins.gluanalytics.util.log.YLoggers;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONStringer;

public class GluAnalytics implements IAnalytics, IUserIdentifierSetter,
		IAnalyticsParametersGetter {

	//
	// STATIC
	//
	private static final long HEARTBEAT_PERIOD_MS = 30 * 1000L;
	/**
	 * Delay before a flush queued by doLogEvent runs; the heartbeat period above has the same
	 * value.
	 */
	private static final long SUBMIT_RECORDS_PERIOD_MS = 30 * 1000L;

	/**
	 * SharedPreferences flag set once the "apa" event has been saved, so that event is logged only
	 * while the flag is absent or unreadable.
	 */
	private static final String APP_INSTALLED_KEY = "appinstalled";

	/**
	 * Message codes handled by EventBehavior; each one is sent with mTimerToken as its obj, so
	 * stopSession can drop them all in one call.
	 */
	private static final int MESSAGE_HEARTBEAT = 1;
	private static final int MESSAGE_FLUSH = 2;

	//
	// VARIABLES
	//
	private final YLogger mLog = YLoggerFactory.getLogger(getClass());
	/**
	 * Used only to reach the Wi-Fi service when toJson adds client_ip.
	 */
	private final Context mApplicationContext;

	private final URL mGeoLookUpUrl;

	private final SharedPreferences mSharedPrefs;
	private final IRecordStream mRecordStream;

	private final String mAppName;
	private final String mEnvironment;
	private final String mBuildTag;

	/**
	 * json_data of the "cpu" event, built once in the constructor and reused on every app start.
	 */
	private final Map<String, Object> mDeviceData;
	private final Map<String, String> mSessionStartData;
	/**
	 * Identity token matched by removeCallbacksAndMessages in stopSession.
	 */
	private final Object mTimerToken = new Object();

	private final Map<String, Object> mRuntimeConfig;
	/**
	 * Maps each of the six event types to an alternating key/value array; not final because
	 * setUserIdentifier swaps in a whole new map.
	 */
	private Map<String, String[]> mExtraFields;

	/**
	 * Event types whose records also carry the device's Wi-Fi IPv4 address.
	 */
	private final Collection<String> mSendClientIp;

	private String mDeviceId;

	/**
	 * Handler on timerLooper; EventBehavior handles its messages.
	 */
	private final BehaviorContext mTimers;

	//
	// CONSTRUCTORS
	//
	public GluAnalytics(Context applicationContext,
						Looper timerLooper,
						String appName,
						String environment,
						String buildTag,
						Map<String, Object> runtimeConfig,
						URL geoLookUpUrl,
						boolean cleanJsonData,
						SharedPreferences sharedPreferences,
						IRecordStream recordStream) {

		YLoggers.ctor(mLog, applicationContext, timerLooper, appName,
				environment, buildTag, runtimeConfig, geoLookUpUrl, cleanJsonData,
				sharedPreferences, recordStream);

		// Initialize
		mApplicationContext = applicationContext.getApplicationContext();
		mGeoLookUpUrl = geoLookUpUrl;
		// Must be set before buildExtraFields, because getAnalyticsDeviceIdentifier reads
		// mDeviceId and its value becomes the "s" field.
		mDeviceId = getDeviceId(runtimeConfig);

		mExtraFields = buildExtraFields(appName, environment, buildTag, getAnalyticsDeviceIdentifier(), runtimeConfig,
				ConfigUtil.getString(runtimeConfig, "userIdentifier"));
		mDeviceData = buildDeviceData(runtimeConfig);
		mSessionStartData = buildSessionStartData(runtimeConfig);
		mSharedPrefs = sharedPreferences;
		mRecordStream = recordStream;
		mAppName = appName;
		mEnvironment = environment;
		mBuildTag = buildTag;
		// Kept so setUserIdentifier can rebuild the extra fields from the same config later.
		mRuntimeConfig = CollectionUtil.shallowClone(runtimeConfig);
		mSendClientIp = new HashSet<>();
		mSendClientIp.add("apa");
		mSendClientIp.add("mtu");
		mSendClientIp.add("pgr");

		// Nothing is queued here; heartbeats only begin with startSession.
		mTimers = new BehaviorContext(timerLooper, new EventBehavior());
	}

	//
	// PUBLIC INSTANCE METHODS
	//
	public void startSession(boolean firstStart) {
		YLoggers.method(mLog, firstStart);
		// Only this branch checks the install flag, logs the app-start events and starts the geo
		// lookup; the other branch logs just SESSION_START.
		if (firstStart) {
			boolean appInstalled;
			try {
				appInstalled = mSharedPrefs.getBoolean(APP_INSTALLED_KEY,
						false);
			} catch (RuntimeException e) {
				YLoggers.error(mLog, e, "LIFECYCLE", "INIT", "m",
						"bad-boolean-property", "k", APP_INSTALLED_KEY);
				appInstalled = false;
			}
			if (!appInstalled) {
				doLogEvent("apa", null, null, null, null, null, null, null);
				mSharedPrefs.edit().putBoolean(APP_INSTALLED_KEY, true).apply();
			}
			startSessionImpl(true);
			// Runs on its own thread, so the "geo" event is saved whenever the response arrives,
			// possibly after later events.
			logGeoInfo(mGeoLookUpUrl);
		} else {
			startSessionImpl(false);
		}
		// Starts the heartbeat chain at once; handling a heartbeat removes any other pending
		// heartbeat before queuing the next, so repeated startSession calls don't multiply
		// heartbeats.
		mTimers.sendMessage(Message.obtain(mTimers, MESSAGE_HEARTBEAT, mTimerToken));
	}

	public void stopSession() {
		YLoggers.method(mLog);
		doLogEvent("evt", "SESSION_STOP", "APP", "SESSION_STOP", null, null, null, null);
		// This also removes the delayed flush just queued by SESSION_STOP, which is why the stream
		// is flushed directly afterwards.
		mTimers.removeCallbacksAndMessages(mTimerToken);
		mRecordStream.flush();
	}

	public void logEvent(String n, String st1, String st2, String st3,
						 Long v, Long l, Map<String, ? extends Object> jsonData) {
		doLogEvent("evt", n, st1, st2, st3, v, l, jsonData);
	}

	public void trackRevenueInUsd(double amountUsd, String st1, String st2,
						  String st3, Map<String, ? extends Object> jsonData) {
		// Revenue goes out in cents as "v" with no "n", and is flushed at once instead of waiting
		// for the delayed flush.
		doLogEvent("mtu", null, st1, st2, st3, Conversion.usdToCents(amountUsd), null,
				jsonData);
		flushNow(mTimers);
	}

	public void setUserIdentifier(String userIdentifier) {
		YLoggers.method(mLog, userIdentifier);
		// Only the "uid" value differs from the previous map; records already saved keep the old
		// value.
		mExtraFields = buildExtraFields(mAppName, mEnvironment, mBuildTag,
				getAnalyticsDeviceIdentifier(), mRuntimeConfig,
				userIdentifier);
	}

	public String getAnalyticsDeviceIdentifier() {
		return mDeviceId;
	}

	public String getAnalyticsApplicationName() {
		return mAppName;
	}

	public String getAnalyticsEnvironment() {
		return mEnvironment;
	}

	//
	// PRIVATE STATIC METHODS
	//
	private static String[] flattenWithEventType(Map<String, String> fields,
												 String eventType) {
		// Example: two fields with eventType "evt" give length 6,
		// ["event_type","evt",k1,v1,k2,v2], which toJson reads two entries at a time.
		String[] result = new String[2 + fields.size() * 2];
		int index = 0;
		result[index++] = "event_type";
		result[index++] = eventType;
		for (Map.Entry<String, String> field : fields.entrySet()) {
			result[index++] = field.getKey();
			result[index++] = field.getValue();
		}
		return result;
	}

	private static void putUpperCasedIfNotEmpty(Map<String, ? super String> map,
												String k, String v) {
		if (!TextUtils.isEmpty(v)) {
			// Locale.ENGLISH keeps upper-casing independent of the device locale, such as Turkish
			// dotted and dotless i.
			map.put(k, v.toUpperCase(Locale.ENGLISH));
		}
	}

	private static String getDeviceId(Map<String, Object> runtimeConfig) {
		String deviceId = ConfigUtil.getString(runtimeConfig,
				"googleAdvertisingIdentifier");
		// The advertising id wins; the Android id is used when it is null or empty. The result is
		// upper-cased, or null when the Android id is null too.
		if (TextUtils.isEmpty(deviceId)) {
			deviceId = ConfigUtil.getString(runtimeConfig, "androidIdentifier");
		}
		return ((deviceId != null) ? deviceId.toUpperCase(Locale.ENGLISH)
				: null);
	}

	private static Map<String, String[]> buildExtraFields(String appName,
														  String environment,
														  String buildTag, String deviceId,
														  Map<String, Object> runtimeConfig, String userIdentifier) {

		// Common map
		Map<String, String> fields = CollectionUtil.createMap();
		// Fields shared by all event types; empty or null values are left out rather than written
		// as blanks.
		CollectionUtil.putIfNotEmpty(fields, "kt_v", ConfigUtil.getString(runtimeConfig,
				"sdkVersion"));
		CollectionUtil.putIfNotEmpty(fields, "v_maj", ConfigUtil.getString(runtimeConfig,
				"applicationVersion"));
		CollectionUtil.putIfNotEmpty(fields, "v_min", buildTag);
		CollectionUtil.putIfNotEmpty(fields, "v_rev", ConfigUtil.getString(runtimeConfig,
				"applicationVersionCode"));
		CollectionUtil.putIfNotEmpty(fields, "game_name", appName);
		CollectionUtil.putIfNotEmpty(fields, "env", environment);
		CollectionUtil.putIfNotEmpty(fields, "uid", userIdentifier);
		CollectionUtil.putIfNotEmpty(fields, "s", deviceId);

		// CPU message map
		Map<String, String> cpuFields = CollectionUtil.shallowClone(fields);
		// "cpu" records carry the shared fields plus OS version, model, manufacturer and carrier.
		CollectionUtil.putIfNotEmpty(cpuFields, "os",
				ConfigUtil.getString(runtimeConfig, "osVersion"));
		CollectionUtil.putIfNotEmpty(cpuFields, "d",
				ConfigUtil.getString(runtimeConfig, "deviceModel"));
		CollectionUtil.putIfNotEmpty(cpuFields, "m",
				ConfigUtil.getString(runtimeConfig, "deviceManufacturer"));
		CollectionUtil.putIfNotEmpty(cpuFields, "c",
				ConfigUtil.getString(runtimeConfig, "carrierName"));

		// Result
		Map<String, String[]> result = CollectionUtil.createMap();
		// These five plus "cpu" are the only event types toJson can serialize, since it looks up
		// the pairs here by event type.
		for (String et : new String[] { "apa", "evt", "geo", "mtu", "pgr" }) {
			result.put(et, flattenWithEventType(fields, et));
		}
		result.put("cpu", flattenWithEventType(cpuFields, "cpu"));
		return result;
	}

	private static Map<String, Object> buildDeviceData(Map<String, Object> runtimeConfig) {
		Map<String, Object> dm = CollectionUtil.createMap();
		putUpperCasedIfNotEmpty(dm, "idfa",
				ConfigUtil.getString(runtimeConfig, "googleAdvertisingIdentifier"));
		putUpperCasedIfNotEmpty(dm, "android_id",
				ConfigUtil.getString(runtimeConfig, "androidIdentifier"));
		CollectionUtil.putIfNotEmpty(dm, "m",
				ConfigUtil.getString(runtimeConfig, "deviceManufacturer"));
		CollectionUtil.putIfNotEmpty(dm, "d",
				ConfigUtil.getString(runtimeConfig, "deviceModel"));
		CollectionUtil.putIfNotEmpty(dm, "p",
				ConfigUtil.getString(runtimeConfig, "deviceName"));
		CollectionUtil.putIfNotEmpty(dm, "os",
				ConfigUtil.getString(runtimeConfig, "osVersion"));
		Long tier = ConfigUtil.getNullableLong(runtimeConfig,
				"deviceTier", null);
		// tier is added only when configured; tierfb=1 with GPU vendor, GPU name and core count
		// appear only if deviceTierFallback is also true.
		if (tier != null) {
			dm.put("tier", tier);
			if (ConfigUtil.getBoolean(runtimeConfig,
					"deviceTierFallback")) {
				dm.put("tierfb", 1);
				CollectionUtil.putIfNotEmpty(dm, "gpuv",
						ConfigUtil.getString(runtimeConfig, "gpuDeviceVendor"));
				CollectionUtil.putIfNotEmpty(dm, "gpur",
						ConfigUtil.getString(runtimeConfig, "gpuDeviceName"));
				CollectionUtil.putIfNotNull(dm, "cores",
						ConfigUtil.getNullableLong(runtimeConfig, "cpuCoreCount", null));
			}
		}
		CollectionUtil.putIfNotEmpty(dm, "ln",
				ConfigUtil.getString(runtimeConfig, "localeLanguageCode"));
		return dm;
	}

	private static Map<String, String> buildSessionStartData(Map<String, Object> runtimeConfig) {
		Map<String, String> dm = CollectionUtil.createMap();
		putUpperCasedIfNotEmpty(dm, "idfa",
				ConfigUtil.getString(runtimeConfig, "googleAdvertisingIdentifier"));
		putUpperCasedIfNotEmpty(dm, "android_id",
				ConfigUtil.getString(runtimeConfig, "androidIdentifier"));
		if (ConfigUtil.getBoolean(runtimeConfig,
				"googleAdvertisingTrackingLimited")) {
			// opt_out is present only when ad tracking is limited; otherwise the key is absent
			// rather than "0".
			dm.put("opt_out", "1");
		}
		return dm;
	}

	//
	// PRIVATE INSTANCE METHODS
	//
	private void doLogEvent(String eventType, String n, String st1, String st2,
							String st3, Long v, Long l, Map<String, ? extends Object> jsonData) {
		String json = toJson(eventType, n, st1, st2, st3, v, l, jsonData);
		mRecordStream.saveRecord(json);
		// Every event queues its own delayed flush; the flush handler removes all pending flushes,
		// so a burst submits once. Example: three events within a second queue three flushes 30 s
		// out, and the first to run cancels the other two.
		scheduleFlush(mTimers);
	}

	private void startSessionImpl(boolean appStart) {
		if (appStart) {
			doLogEvent("cpu", null, null, null, null, null, null, mDeviceData);
			doLogEvent("evt", "APP_START", "APP", "APP_START", null, null, null, null);
		}
		doLogEvent("evt", "SESSION_START", "APP", "SESSION_START", null, null,
				null, mSessionStartData);
		// Start events are submitted right away rather than after the delay.
		flushNow(mTimers);
	}

	private class EventBehavior implements IBehavior {

		/**
		 * Runs on the timerLooper thread, so heartbeats and flush requests are handled in queue
		 * order.
		 */
		public void handleMessage(Message message, BehaviorContext context) {
			if (message.what == MESSAGE_HEARTBEAT) {
				// Log a heartbeat, then schedule the next one
				doLogEvent("pgr", null, null, null, null, null, null, null);
				// Clears any duplicate heartbeat before queuing the next one 30 s ahead, keeping
				// at most one pending.
				context.removeMessages(MESSAGE_HEARTBEAT);
				scheduleHeartbeat(context);
				flushNow(context);
			} else if (message.what == MESSAGE_FLUSH) {
				// Pending delayed flushes are cancelled because this submit already covers their
				// records.
				context.removeMessages(MESSAGE_FLUSH);
				mRecordStream.flush();
			}
		}
	}

	private String toJson(String eventType, String n, String st1, String st2,
						  String st3, Long v, Long l, Map<String, ? extends Object> jsonData) {

		// Build JSON
		long now = System.currentTimeMillis() / 1000L;
		try {
			JSONStringer stringer = new JSONStringer();
			stringer.object();
			CollectionUtil.putIfNotEmpty(stringer, "n", n);
			CollectionUtil.putIfNotEmpty(stringer, "st1", st1);
			CollectionUtil.putIfNotEmpty(stringer, "st2", st2);
			CollectionUtil.putIfNotEmpty(stringer, "st3", st3);
			CollectionUtil.putIfNotNull(stringer, "v", v);
			CollectionUtil.putIfNotNull(stringer, "l", l);
			stringer.key("ts").value(String.valueOf(now));
			// client_ip is written only for event types in mSendClientIp, and only if a Wi-Fi
			// address is known.
			if (mSendClientIp.contains(eventType)) {
				CollectionUtil.putIfNotEmpty(stringer, "client_ip",
						getClientIPAddress());
			}
			// eventType must be a key built by buildExtraFields; these pairs come after the
			// event's own fields.
			String[] keyValues = mExtraFields.get(eventType);
			for (int i = 0, length = keyValues.length; i < length; i += 2) {
				stringer.key(keyValues[i]).value(keyValues[i + 1]);
			}
			// json_data is nested only when the map has entries.
			if (jsonData != null && !CollectionUtil.isEmpty(jsonData)) {
				stringer.key("json_data");
				CollectionUtil.cleanMapValue(stringer, jsonData);
			}
			stringer.endObject();
			return stringer.toString();
		} catch (JSONException e) {
			throw Common.propagate(e);
		}
	}

	private String getClientIPAddress() {
		WifiManager wifiManager = (WifiManager) mApplicationContext
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int ipAddress = ((wifiInfo != null) ? wifiInfo.getIpAddress() : 0);
		return ((ipAddress != 0) ? String.format(Locale.ENGLISH, "%d.%d.%d.%d",
				(ipAddress & 0xFF), (ipAddress >> 8 & 0xFF),
				(ipAddress >> 16 & 0xFF), (ipAddress >> 24 & 0xFF)) : null);
	}

	private void logGeoInfo(final URL url) {
		// The network request runs off the caller's thread so startSession returns at once.
		new Thread() {
			@Override
			public void run() {
				YLoggers.beginAsync(mLog, "GEO_LOOKUP", "url", url);

				try {
					// req_ts is taken before the connection opens and resp_ts after the body is
					// read, both in milliseconds.
					long requestTime = System.currentTimeMillis();
					HttpURLConnection connection = (HttpURLConnection) url
							.openConnection();
					String result;
					long responseTime;
					try {
						InputStream inputStream = new BufferedInputStream(
								connection.getInputStream());
						try {
							result = IOUtils.toString(inputStream);
							responseTime = System.currentTimeMillis();
						} finally {
							inputStream.close();
						}
					} finally {
						connection.disconnect();
					}
					YLoggers.endAsync(mLog, "GEO_LOOKUP", "url", url);

					// Install the geoinfo properties
					Map<String, Object> geoMessage = CollectionUtil
							.parseJsonObject(result);
					geoMessage.put("req_ts", Long.valueOf(requestTime));
					geoMessage.put("resp_ts", Long.valueOf(responseTime));
					// The response's "country" becomes "n" and the whole parsed response becomes
					// json_data; a non-string country throws ClassCastException, caught below.
					doLogEvent("geo", (String) geoMessage.get("country"),
							"IP_LOOKUP", null, null, null, null, geoMessage);
					flushNow(mTimers);
				} catch (JSONException e) {
					YLoggers.failAsync(mLog, e, "GEO_LOOKUP", "url", url);
				} catch (IOException e) {
					YLoggers.failAsync(mLog, e, "GEO_LOOKUP", "url", url);
				} catch (RuntimeException e) {
					YLoggers.failAsync(mLog, e, "GEO_LOOKUP", "url", url);
				}
			}
		}.start();
	}

	private void scheduleHeartbeat(Handler handler) {
		// Tagged with mTimerToken like every timer message, so stopSession can cancel it.
		handler.sendMessageDelayed(Message.obtain(handler, MESSAGE_HEARTBEAT, mTimerToken),
				HEARTBEAT_PERIOD_MS);
	}

	private void scheduleFlush(Handler handler) {
		handler.sendMessageDelayed(Message.obtain(handler, MESSAGE_FLUSH, mTimerToken),
				SUBMIT_RECORDS_PERIOD_MS);
	}

	private void flushNow(Handler handler) {
		handler.sendMessage(Message.obtain(handler, MESSAGE_FLUSH, mTimerToken));
	}
}
