/*
 * Answers the device identifier, application name and environment that the analytics report.
 */
package com.nordanix.plugins.gluanalytics;

public interface IAnalyticsParametersGetter {
    String getAnalyticsDeviceIdentifier();

    String getAnalyticsApplicationName();

    String getAnalyticsEnvironment();
}
