/*
 * Unit conversions for revenue.
 */
package com.nordanix.plugins.gluanalytics.util;

public class Conversion {
    /**
     * Rounds to the nearest cent, so 0.99 gives 99.
     */
    public static long usdToCents(final double usd) {
        return Math.round(usd * 100);
    }
}
