/*
 * Builds Analytics instances either from a JSON configuration string or from a string variable map
 * plus numbered data values. On the map path, buildConfig turns the variables into a nested config
 * tree and buildRuntimeConfig turns the numbered values into a flat, typed runtime map. Both paths
 * meet in the private createAnalytics. When disabled is set, it returns an inert Analytics.
 * Otherwise it builds the GluAnalytics back-end, optionally adds a SharedPreferencesAnalytics,
 * attaches the local broadcast event bus and starts the first session. Every GluAnalytics back-end
 * and record stream created here shares one background Looper, made when the class loads.
 */
package com.nordanix.plugins.gluanalytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import com.nordanix.plugins.gluanalytics.util.Common;
import com.nordanix.plugins.gluanalytics.util.ConfigUtil;
import com.nordanix.plugins.gluanalytics.util.DummyEventBus;
import com.nordanix.plugins.gluanalytics.util.EventBus;
import com.nordanix.plugins.gluanalytics.util.LocalBroadcastManagerEventBus;
import com.nordanix.plugins.gluanalytics.util.log.YLogger;
import com.nordanix.plugins.gluanalytics.util.log.YLoggerFactory;
import com.nordanix.plugins.gluanalytics.util.log.YLoggers;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;

public class AnalyticsFactory {
    private final YLogger mLog = YLoggerFactory.getLogger(getClass());
    /**
     * Application context taken from the caller's context; used for shared preferences, default
     * data and back-end construction.
     */
    private final Context mApplicationContext;
    /**
     * One row of the table that maps a numbered data value to a runtime config key and the type
     * its string is converted to.
     */
    private static class DataConversionMap {
        public final int dataId;
        public final String runtimePath;
        public final Class type;

        public DataConversionMap(final int dataId, final String runtimePath, final Class type) {
            this.dataId = dataId;
            this.runtimePath = runtimePath;
            this.type = type;
        }
    }
    /**
     * Created once per class load, with a random UUID in its name, and passed to every record
     * stream and GluAnalytics built by any factory instance.
     */
    private final static Looper sSharedLooper = Common.createLooper("glu-analytics-" + UUID.randomUUID());

    /**
     * Answers null for every parameter; Analytics then reports each one as an empty string.
     */
    private static class DummyAnalyticsParametersGetters implements IAnalyticsParametersGetter {
        @Override
        public String getAnalyticsDeviceIdentifier() { return null; }

        @Override
        public String getAnalyticsApplicationName() { return null; }

        @Override
        public String getAnalyticsEnvironment() { return null; }
    }

    public AnalyticsFactory(final Context context) {
        Common.require(context != null, "context == null");
        mApplicationContext = context.getApplicationContext();

        final String pluginName = "GluAnalytics";
        // Only used for the version line written to the log at construction.
        final String pluginVersion = "3.4.0";
        YLoggers.pluginVersion(mLog, pluginName, pluginVersion);
    }

    /**
     * Parse failures are rethrown through Common.propagate; runtimeConfig may be null.
     */
    public Analytics createAnalytics(@NonNull final String jsonConfig, @Nullable final Map<String, Object> runtimeConfig) {
        Common.require(jsonConfig != null, "jsonConfig can't be null.");
        try {
            final Map<String, Object> config = CollectionUtil.parseJsonObject(jsonConfig);
            return createAnalytics(config, runtimeConfig);
        } catch (JSONException e) {
            throw Common.propagate(e);
        }
    }

    /**
     * Entry for the variable-map form; dataValues feeds both the config tree (build tag) and the
     * runtime map.
     */
    public Analytics createAnalytics(final Map<String, String> variableMap, final boolean development,
        final Map<Integer, String> dataValues) {
        final Map<String, Object> config = buildConfig(variableMap, development, dataValues);
        return createAnalytics(config, buildRuntimeConfig(dataValues));
    }

    private static String getProperty(final Map<String, String> props, final String key) {
        final String val = props.get(key);
        // Values are trimmed and blank values become null, so "  " gives null and " x " gives "x".
        return val != null ? Common.emptyToNull(val.trim()) : null;
    }

    private static boolean getBooleanProperty(final Map<String, String> props, final String key) {
        return getBooleanProperty(props, key, false);
    }

    private static boolean getBooleanProperty(final Map<String, String> props, final String key, final boolean defaultValue) {
        final String val = getProperty(props, key);
        // Boolean.parseBoolean matches "true" ignoring case, so "TRUE" gives true and "yes" gives
        // false; a missing or blank value gives the default.
        return val != null ? Boolean.parseBoolean(val) : defaultValue;
    }

    private static Map<String, Object> buildConfig(@NonNull final Map<String, String> variables,
        boolean development, @NonNull final Map<Integer, String> dataValues) {
        // Nested maps are later read through dotted paths, for example csdk.gluAnalytics followed
        // by gluAnalytics.applicationName; data value 150 becomes build.buildTag, and
        // GLUANALYTICS_ENABLED defaults to true, so disabled is false unless the variable says
        // otherwise.
        return CollectionUtil.createMap(
            "build", CollectionUtil.createMap(
                "development", development,
                "buildTag", dataValues.get(150)
            ),
            "csdk", CollectionUtil.createMap(
                "gluAnalytics", CollectionUtil.createMap(
                    "debug", CollectionUtil.createMap(
                        "all", development
                    ),
                    "gluAnalytics", CollectionUtil.createMap(
                        "applicationName", getProperty(variables, "GLUANALYTICS_APP_NAME"),
                        "environment", getProperty(variables, "GLUANALYTICS_ENVIRONMENT"),
                        "cleanJsonData", getBooleanProperty(variables, "GLUANALYTICS_CLEAN_JSON_DATA"),
                        "sharedPreferencesName", getProperty(variables, "GLUANALYTICS_SHAREDPREFS_NAME")
                    ),
                    "amazonAws", CollectionUtil.createMap(
                        "cognito", CollectionUtil.createMap(
                            "accountId", getProperty(variables, "AWS_ACCOUNT_ID"),
                            "identityPoolId", getProperty(variables, "AWS_IDENTITY_POOL_ID"),
                            "unauthRoleArn", getProperty(variables, "AWS_UNAUTH_ROLE_ARN"),
                            "authRoleArn", getProperty(variables, "AWS_AUTH_ROLE_ARN"),
                            "region", getProperty(variables, "AWS_REGION")
                        ),
                        "kinesis", CollectionUtil.createMap(
                            "streamName", getProperty(variables, "GLUANALYTICS_STREAM_NAME"),
                            "directory", getProperty(variables, "GLUANALYTICS_KINESIS_DIR")
                        )
                    ),
                    "geolocation", CollectionUtil.createMap(
                        "lookupUrl", getProperty(variables, "GEOLOCATION_LOOKUP_URL")
                    ),
                    "sharedPreferencesAnalytics", CollectionUtil.createMap(
                        "enabled", getBooleanProperty(variables, "SHARED_PREFERENCES_ANALYTICS_ENABLED")
                    )
                )
            ),
            "disabled", CollectionUtil.createMap(
                "gluAnalytics", !getBooleanProperty(variables, "GLUANALYTICS_ENABLED", true)
            )
        );
    }

    private static Map<String, Object> buildRuntimeConfig(@NonNull final Map<Integer, String> dataValues) {
        // Only ids present in dataValues produce keys, so missing data leaves the key absent; for
        // example {160:"3", 170:"1"} yields deviceTier 3L and deviceTierFallback true.
        Map<String, Object> config = CollectionUtil.createMap();

        final Collection<DataConversionMap> conversionMapping = dataConversionMapping();
        for (final DataConversionMap m : conversionMapping) {
            final String value = dataValues.get(m.dataId);
            if (value != null) {
                Object pathValue = value;
                if (m.type != String.class) {
                    if (m.type == Boolean.class) {
                        pathValue = booleanData(value);
                    } else if (m.type == Long.class) {
                        // Non-numeric text makes Long.parseLong throw NumberFormatException, which
                        // aborts the whole build.
                        pathValue = Long.parseLong(value);
                    } else {
                        // The table below uses only String, Boolean and Long, so this branch is
                        // reached only if a row with another type is added.
                        throw new Error("Unsupported DataConversionMap type: " + m.type + ".");
                    }
                }

                config.put(m.runtimePath, pathValue);
            }
        }

        return config;
    }

    /**
     * Maps each numbered data id to its runtime key and type; the list is rebuilt on every call.
     */
    private static Collection<DataConversionMap> dataConversionMapping() {
        return Arrays.asList(
            new DataConversionMap(90, "googleAdvertisingIdentifier", String.class),
            new DataConversionMap(92, "googleAdvertisingTrackingLimited", Boolean.class),
            new DataConversionMap(160, "deviceTier", Long.class),
            new DataConversionMap(170, "deviceTierFallback", Boolean.class),
            new DataConversionMap(180, "userIdentifier", String.class),
            new DataConversionMap(190, "gpuDeviceVendor", String.class),
            new DataConversionMap(200, "gpuDeviceName", String.class),
            new DataConversionMap(210, "cpuCoreCount", Long.class)
        );
    }

    private static boolean booleanData(final String value) {
        // Case-sensitive and strict: only "1", "true", "0" and "false" are accepted, so "TRUE" or
        // "yes" throws IllegalArgumentException.
        if (TextUtils.equals(value, "1") || TextUtils.equals(value, "true")) {
            return true;
        } else if (TextUtils.equals(value, "0") || TextUtils.equals(value, "false")) {
            return false;
        } else {
            throw new IllegalArgumentException("Unsupported boolean: " + value + ".");
        }
    }

    private Analytics createAnalytics(@NonNull final Map<String, Object> config, @Nullable final Map<String, Object> runtimeConfig) {
        // The inert instance has no back-ends, a null-answering getter and a dummy bus, and no
        // session is started on it.
        if (ConfigUtil.getBoolean(config, "disabled.gluAnalytics")) {
            return new Analytics(Collections.<IAnalytics>emptyList(), new DummyAnalyticsParametersGetters(),
                DummyEventBus.INSTANCE, null);
        }
        // Defaults from AnalyticsData are combined with the caller's runtime values, and the
        // result becomes the runtime config for both GluAnalytics and Analytics.
        Map<String, Object> defaultConfig = AnalyticsData.buildDefault(mApplicationContext);
        CollectionUtil.putAll(defaultConfig, runtimeConfig);

        List<IAnalytics> analytics = new ArrayList<IAnalytics>();

        // The GluAnalytics back-end is always first in the list, ahead of any optional back-end.
        final IAnalytics impl = createGluAnalyticsImpl(config, defaultConfig);
        analytics.add(impl);

        // Adds a second back-end, backed by the "glushared" preferences file, only when the flag
        // is set in the config.
        if (ConfigUtil.getBoolean(config, "csdk.gluAnalytics.sharedPreferencesAnalytics.enabled")) {
            final SharedPreferences prefs = mApplicationContext.getSharedPreferences("glushared",
                Context.MODE_PRIVATE);
            analytics.add(new SharedPreferencesAnalytics(mApplicationContext, prefs));
        }

        final IAnalyticsParametersGetter getter;
        // Device, application and environment values come from the main back-end when it can
        // supply them; otherwise every getter answers empty.
        if (impl instanceof IAnalyticsParametersGetter) {
            getter = (IAnalyticsParametersGetter) impl;
        } else {
            getter = new DummyAnalyticsParametersGetters();
        }

        EventBus eventBus = LocalBroadcastManagerEventBus.getInstance(mApplicationContext);
        Analytics a = new Analytics(analytics, getter, eventBus, defaultConfig);
        // This is the instance's first startSession, so firstStart is true and the device tier is
        // logged and the bus subscription made here.
        a.startSession();
        return a;
    }

    private IAnalytics createGluAnalyticsImpl(final Map<String, Object> config,
            final Map<String, Object> runtimeConfig) {
        // Chooses QA or production defaults for the stream name and the environment below.
        final boolean developer = ConfigUtil.getBoolean(config, "build.development");
        final Map<String, Object> ga = ConfigUtil.getMap(config, "csdk.gluAnalytics");

        final String applicationName = ConfigUtil.getString(ga, "gluAnalytics.applicationName");
        // Both checks go through Common.require, so creation fails fast when required values are
        // absent.
        Common.require(!TextUtils.isEmpty(applicationName), "GluAnalytics applicationName can't be empty.");

        final AwsProperties awsProps = new AwsProperties(
            ConfigUtil.getString(ga, "amazonAws.cognito.accountId"),
            ConfigUtil.getString(ga, "amazonAws.cognito.identityPoolId"),
            ConfigUtil.getString(ga, "amazonAws.cognito.unauthRoleArn"),
            ConfigUtil.getString(ga, "amazonAws.cognito.authRoleArn"),
            ConfigUtil.getString(ga, "amazonAws.cognito.region"));
        // authRoleArn is read but not required; the other four Cognito values must be non-empty.
        Common.require( !TextUtils.isEmpty(awsProps.accountId)
            && !TextUtils.isEmpty(awsProps.identityPoolId) && !TextUtils.isEmpty(awsProps.unauthenticatedRoleArn)
            && !TextUtils.isEmpty(awsProps.region), "Some AWS properties are missing");

        // Each setting below uses its fallback only when the key is absent from the gluAnalytics
        // config section.
        final String geoUrlString = ConfigUtil.getString(ga, "geolocation.lookupUrl", "https://geo.analytics.example/geoservice/v1/location");
        final String streamName = ConfigUtil.getString(ga, "amazonAws.kinesis.streamName",
            (developer ? "glu_mobile_kinesis_qa" : "glu_mobile_kinesis_prod"));
        final boolean cleanJsonData = ConfigUtil.getBoolean(ga, "gluAnalytics.cleanJsonData", true);
        final String sharedPreferencesName = ConfigUtil.getString(ga, "gluAnalytics.sharedPreferencesName", "glu-analytics");
        final String dir = ConfigUtil.getString(ga, "amazonAws.kinesis.directory", "glukinesis");
        final String environment = ConfigUtil.getString(ga, "gluAnalytics.environment", developer ? "QA" : "PROD");

        // Read from the top-level build section rather than the gluAnalytics section.
        final String buildTag = ConfigUtil.getString(config, "build.buildTag");

        URL url;
        // A malformed lookup URL is rethrown as IllegalArgumentException, keeping the original
        // exception as its cause.
        try {
            url = new URL(geoUrlString);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Failed to parse geo url", e);
        }

        // The record stream runs on the shared looper and writes under the configured directory,
        // using the same AWS properties.
        final IRecordStream recordStream = KinesisRecorderStream.create(mApplicationContext,
            sSharedLooper, streamName, awsProps, dir);
        // The GluAnalytics back-end shares the looper with its record stream and gets the merged
        // runtime config and its own preferences file.
        return new GluAnalytics(mApplicationContext,
            sSharedLooper, applicationName, environment, buildTag, runtimeConfig, url,
            cleanJsonData,
            mApplicationContext.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE),
            recordStream);
    }
}
