/*
 * An IAnalytics back-end that keeps counts of what it is told in shared preferences: session
 * starts and stops, events per category, and the revenue total in cents.
 */
package com.nordanix.plugins.gluanalytics;

import android.content.Context;
import android.content.SharedPreferences;

import com.nordanix.plugins.gluanalytics.util.Conversion;

import java.util.Map;

/**
 * Each call turns into a read-add-write of one long counter, through add.
 */
public class SharedPreferencesAnalytics implements IAnalytics {
    private final SharedPreferences mPrefs;

    public SharedPreferencesAnalytics(final Context context, final SharedPreferences prefs) {
        mPrefs = prefs;
    }

    @Override
    public void startSession(final boolean firstStart) {
        add("sessionStarts", 1);
    }

    @Override
    public void stopSession() {
        add("sessionStops", 1);
    }

    @Override
    public void logEvent(final String category, final String subcategory, final String detail, final String name,
        final Long value1, final Long value2, final Map<String, ? extends Object> parameters) {
        // One counter per category, so "AD_SHOWN" counts under "event.AD_SHOWN"; a null category
        // counts under "event.null". All the other arguments are ignored.
        add("event." + category, 1);
    }

    @Override
    public void trackRevenueInUsd(final double amount, final String productId, final String paymentType,
        final String currency, final Map<String, ? extends Object> parameters) {
        // The amount is rounded to whole cents before it is added, so 4.99 adds 499.
        add("revenueInCents", Conversion.usdToCents(amount));
    }

    /**
     * synchronized keeps the read and the write of one key together, across the calls made on this
     * instance. apply updates the in-memory values at once and writes to disk later, so the next
     * getLong already sees the new total.
     */
    private synchronized void add(final String key, final long amount) {
        mPrefs.edit().putLong(key, mPrefs.getLong(key, 0L) + amount).apply();
    }
}
