/*
 * The runtime values the device and the app give, under the keys GluAnalytics reads; the caller's
 * runtime config is laid over them.
 */
package com.nordanix.plugins.gluanalytics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.nordanix.plugins.gluanalytics.util.CollectionUtil;

import java.util.Locale;
import java.util.Map;

/**
 * Holds only the one static builder; there is no instance state.
 */
public class AnalyticsData {
    /**
     * Builds a new mutable map, in insertion order, of device and locale values. The seven fixed
     * entries are always present, even when the platform answers null for one of them, because
     * createMap stores nulls as given. The version entries and carrierName are added only when
     * their lookups succeed.
     */
    public static Map<String, Object> buildDefault(final Context context) {
        final Map<String, Object> data = CollectionUtil.createMap(
            "sdkVersion", String.valueOf(Build.VERSION.SDK_INT),
            "osVersion", Build.VERSION.RELEASE,
            "deviceModel", Build.MODEL,
            "deviceManufacturer", Build.MANUFACTURER,
            "deviceName", Build.DEVICE,
            "androidIdentifier", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID),
            "localeLanguageCode", Locale.getDefault().getLanguage());
        try {
            // Looks up this app's own package by its own name; the flags value 0 asks for no extra
            // details.
            final PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // versionName can be null, so it is added only when set; versionCode is a plain int
            // and is always written as text, so 7 becomes "7".
            CollectionUtil.putIfNotNull(data, "applicationVersion", info.versionName);
            data.put("applicationVersionCode", String.valueOf(info.versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            // Left out; GluAnalytics then writes no version fields.
        }
        // The telephony service can come back null, so carrierName is skipped in that case; a null
        // operator name is also skipped.
        final TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            CollectionUtil.putIfNotNull(data, "carrierName", telephony.getNetworkOperatorName());
        }
        return data;
    }
}
