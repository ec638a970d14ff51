/*
 * An analytics back-end: session lifecycle, events and revenue.
 */
package com.nordanix.plugins.gluanalytics;

import java.util.Map;

/**
 * The four calls that each analytics back-end, such as SharedPreferencesAnalytics, must implement.
 */
public interface IAnalytics {
    void startSession(boolean firstStart);

    void stopSession();

    /**
     * The values are boxed Long so that null can mean absent. parameters may also be null, since
     * AnalyticsHelper passes null for ad and device-tier events.
     */
    void logEvent(String category, String subcategory, String detail, String name, Long value1, Long value2,
        Map<String, ? extends Object> parameters);

    void trackRevenueInUsd(double amount, String productId, String paymentType, String currency,
        Map<String, ? extends Object> parameters);
}
