/*
 * The typed log calls of Analytics, each turned into one logEvent or trackRevenueInUsd on the
 * analytics it is handed; values without a place of their own go into the parameters, ahead of
 * the caller's parameters.
 */
package com.nordanix.plugins.gluanalytics;

import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import com.nordanix.plugins.gluanalytics.util.ConfigUtil;

import java.util.Map;

/**
 * Stateless static adapters from the typed log calls onto the two IAnalytics entry points.
 */
public class AnalyticsHelper {
    /**
     * Passes amount through unchanged, with item as productId and itemType as paymentType.
     * eventId, transactionId, level and abTest go into the parameters, the numbers boxed as Long.
     */
    public static void logInAppPurchaseInUsd(final IAnalytics a, final double amount, final String currency,
        final String item, final String itemType, final String eventId, final long transactionId, final long level,
        final long abTest, final Map<String, ? extends Object> parameters) {
        a.trackRevenueInUsd(amount, item, itemType, currency, merge(parameters, "eventId", eventId,
            "transactionId", transactionId, "level", level, "abTest", abTest));
    }

    public static void logInAppPurchaseInCents(final IAnalytics a, final long amount, final String currency,
        final String item, final String itemType, final String targetItem, final long targetLevel,
        final long transactionId, final long level, final Map<String, ? extends Object> parameters) {
        // Divides by 100.0, a double, so 499 cents gives 4.99; integer division would give 4 and
        // drop the cents.
        a.trackRevenueInUsd(amount / 100.0, item, itemType, currency, merge(parameters, "targetItem", targetItem,
            "targetLevel", targetLevel, "transactionId", transactionId, "level", level));
    }

    public static void logTutorialStepCompleted(final IAnalytics a, final String eventId, final long level,
        final String step, final long bigStep, final Map<String, ? extends Object> parameters) {
        // Maps step to subcategory, eventId to detail, level to value1 and bigStep to value2, with
        // name null. The caller's parameters are passed on as they are, without merge, so they may
        // be null.
        a.logEvent("TUTORIAL_STEP_COMPLETED", step, eventId, null, level, bigStep, parameters);
    }

    public static void logMissionStarted(final IAnalytics a, final String mission, final String currencyType,
        final String missionType, final long customNumber0, final long customNumber1, final long customNumber2,
        final Map<String, ? extends Object> parameters) {
        // Start and completion carry no result, so their name slot is null; only logMissionFailed
        // fills it.
        logMission(a, "MISSION_STARTED", mission, currencyType, missionType, null, customNumber0, customNumber1,
            customNumber2, parameters);
    }

    public static void logMissionFailed(final IAnalytics a, final String mission, final String currencyType,
        final String missionType, final String missionResult, final long customNumber0, final long customNumber1,
        final long customNumber2, final Map<String, ? extends Object> parameters) {
        logMission(a, "MISSION_FAILED", mission, currencyType, missionType, missionResult, customNumber0,
            customNumber1, customNumber2, parameters);
    }

    public static void logMissionCompleted(final IAnalytics a, final String mission, final String currencyType,
        final String missionType, final long customNumber0, final long customNumber1, final long customNumber2,
        final Map<String, ? extends Object> parameters) {
        logMission(a, "MISSION_COMPLETED", mission, currencyType, missionType, null, customNumber0, customNumber1,
            customNumber2, parameters);
    }

    public static void logCurrencySink(final IAnalytics a, final long amount, final String sinkValueType,
        final String itemId, final String sinkFlow, final String sinkModule, final String eventId,
        final String currencyType, final long balanceBefore, final long balanceAfter, final long customNumber,
        final Map<String, ? extends Object> parameters) {
        // Sink and source differ only in the category string; the value type, flow and module
        // arguments land in the same slots.
        logCurrency(a, "CURRENCY_SINK", amount, sinkValueType, itemId, sinkFlow, sinkModule, eventId, currencyType,
            balanceBefore, balanceAfter, customNumber, parameters);
    }

    public static void logCurrencySource(final IAnalytics a, final long amount, final String sourceValueType,
        final String itemId, final String sourceFlow, final String sourceModule, final String eventId,
        final String currencyType, final long balanceBefore, final long balanceAfter, final long customNumber,
        final Map<String, ? extends Object> parameters) {
        logCurrency(a, "CURRENCY_SOURCE", amount, sourceValueType, itemId, sourceFlow, sourceModule, eventId,
            currencyType, balanceBefore, balanceAfter, customNumber, parameters);
    }

    public static void logAdvertisementLoaded(final IAnalytics a, final String id, final String type,
        final boolean autoplay, final String zone, final Map<String, ? extends Object> parameters) {
        // Maps type to subcategory, zone to detail and id to name, with both values null. Only
        // AD_LOADED adds a parameter, autoplay, as a Boolean.
        a.logEvent("AD_LOADED", type, zone, id, null, null, merge(parameters, "autoplay", autoplay));
    }

    public static void logAdvertisementShown(final IAnalytics a, final String id, final String type,
        final String zone, final Map<String, ? extends Object> parameters) {
        a.logEvent("AD_SHOWN", type, zone, id, null, null, parameters);
    }

    public static void logAdvertisementClicked(final IAnalytics a, final String id, final String type,
        final String zone, final Map<String, ? extends Object> parameters) {
        a.logEvent("AD_CLICKED", type, zone, id, null, null, parameters);
    }

    public static void logAdvertisementDismissed(final IAnalytics a, final String id, final String type,
        final String zone, final Map<String, ? extends Object> parameters) {
        a.logEvent("AD_DISMISSED", type, zone, id, null, null, parameters);
    }

    /**
     * Logs the tier as value1 and the fallback flag as value2; on a fallback the GPU and core
     * count that the tier was guessed from go into the parameters.
     */
    public static void logDeviceTier(final IAnalytics a, final Map<String, Object> runtimeConfig,
        final long deviceTier, final boolean deviceTierFallback) {
        // Parameters stay null unless this is a fallback. A missing config key gives null for gpuv
        // or gpur, and null for cores. A cpuCoreCount that is text but not a number makes
        // getNullableLong throw NumberFormatException.
        final Map<String, Object> parameters = deviceTierFallback ? CollectionUtil.<String, Object>createMap(
            "gpuv", ConfigUtil.getString(runtimeConfig, "gpuDeviceVendor"),
            "gpur", ConfigUtil.getString(runtimeConfig, "gpuDeviceName"),
            "cores", ConfigUtil.getNullableLong(runtimeConfig, "cpuCoreCount", null)) : null;
        // The flag is sent as a number in value2: 1 for a fallback, 0 otherwise.
        a.logEvent("DEVICE_TIER", null, null, null, deviceTier, deviceTierFallback ? 1L : 0L, parameters);
    }

    private static void logMission(final IAnalytics a, final String category, final String mission,
        final String currencyType, final String missionType, final String missionResult, final long customNumber0,
        final long customNumber1, final long customNumber2, final Map<String, ? extends Object> parameters) {
        // Maps mission to subcategory, missionType to detail and missionResult to name; both
        // values are null. The currency type and the three custom numbers travel only in the
        // parameters.
        a.logEvent(category, mission, missionType, missionResult, null, null, merge(parameters,
            "currencyType", currencyType, "customNumber0", customNumber0, "customNumber1", customNumber1,
            "customNumber2", customNumber2));
    }

    private static void logCurrency(final IAnalytics a, final String category, final long amount,
        final String valueType, final String itemId, final String flow, final String module, final String eventId,
        final String currencyType, final long balanceBefore, final long balanceAfter, final long customNumber,
        final Map<String, ? extends Object> parameters) {
        // Maps currencyType to subcategory, valueType to detail and itemId to name, with amount as
        // value1 and balanceAfter as value2. balanceBefore exists only in the parameters, so for a
        // sink of 50 from 120 the event carries 50 and 70, and 120 sits under "balanceBefore".
        a.logEvent(category, currencyType, valueType, itemId, amount, balanceAfter, merge(parameters,
            "flow", flow, "module", module, "eventId", eventId, "balanceBefore", balanceBefore,
            "customNumber", customNumber));
    }

    /**
     * Returns a new map, leaving the caller's map untouched. The fixed pairs go in first, then the
     * caller's entries are laid over them. A caller key with the same name wins, yet it keeps the
     * fixed key's position: merge({level=9}, "eventId", "e", "level", 3L) gives {eventId=e,
     * level=9}. Fixed values that are null stay in the map as null entries.
     */
    private static Map<String, Object> merge(final Map<String, ? extends Object> parameters, final Object... keyValues) {
        final Map<String, Object> result = CollectionUtil.createMap(keyValues);
        CollectionUtil.putAll(result, parameters);
        return result;
    }
}
