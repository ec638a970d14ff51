/*
 * Fans out session lifecycle, event and revenue calls to a fixed list of IAnalytics back-ends, in
 * the order they were given. Nested session starts and stops are counted so the back-ends see only
 * the outermost start and the matching stop. The counter is guarded by synchronized(this), while
 * the loops over back-ends run outside the lock. The first start also logs the device tier from
 * the runtime config and subscribes this instance to the event bus. destroy unsubscribes, stops
 * any still-open session and empties the list. The typed log methods hand this instance to
 * AnalyticsHelper, and the parameter getters turn null answers from the wrapped getter into empty
 * strings.
 */
package com.nordanix.plugins.gluanalytics;

import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import com.nordanix.plugins.gluanalytics.util.Common;
import com.nordanix.plugins.gluanalytics.util.ConfigUtil;
import com.nordanix.plugins.gluanalytics.util.EventBus;
import com.nordanix.plugins.gluanalytics.util.log.YLogger;
import com.nordanix.plugins.gluanalytics.util.log.YLoggerFactory;
import com.nordanix.plugins.gluanalytics.util.log.YLoggers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class Analytics implements IAnalytics, IAnalyticsParametersGetter, IUserIdentifierSetter {
    private final YLogger mLog = YLoggerFactory.getLogger(getClass());
    private final EventBus mEventBus;
    /**
     * Runtime configuration taken from the constructor through CollectionUtil.shallowClone; it is
     * read for the device tier on the first start and passed on to AnalyticsHelper.logDeviceTier.
     */
    private Map<String, Object> mRuntimeConfig;

    /**
     * Receives every forwarded call, in insertion order; after destroy clears it, later calls
     * reach no back-end.
     */
    private final Collection<IAnalytics> mAnalytics;
    private final IAnalyticsParametersGetter mGetter;

    /**
     * Flips from false to true once, so only the first no-argument startSession reports firstStart
     * as true.
     */
    private final AtomicBoolean mAppStarted;
    /**
     * Session nesting depth, read and written only under synchronized(this); an unmatched
     * stopSession can push it below zero.
     */
    private long mSessionStarts;

    public Analytics(final Iterable<IAnalytics> analytics, IAnalyticsParametersGetter getter, final EventBus eventBus,
        final Map<String, Object> runtimeConfig) {
        mEventBus = eventBus;
        mRuntimeConfig = CollectionUtil.shallowClone(runtimeConfig);
        // Copies the iterable into a list so it can be walked on every call and cleared by
        // destroy.
        mAnalytics = new ArrayList<IAnalytics>();
        for (IAnalytics a : analytics) {
            mAnalytics.add(a);
        }
        mGetter = getter;
        mAppStarted = new AtomicBoolean();
    }

    /**
     * Tears down in a fixed order: unsubscribe from the bus, close any open session on the
     * back-ends, then drop the back-ends.
     */
    public void destroy() {
        YLoggers.method(mLog);

        mEventBus.unsubscribe(this);

        final long starts;
        // Reads and zeroes the depth in one locked step, so a stopSession racing with destroy
        // cannot also see the count reach zero and stop the back-ends a second time.
        synchronized (this) {
            starts = mSessionStarts;
            mSessionStarts = 0;
        }

        // After two starts and no stops, starts is 2: a warning is logged and the back-ends are
        // still stopped exactly once.
        if (starts > 0) {
            if (starts > 1) {
                mLog.w("LIFECYCLE", "DESTROY", "ERROR", "m", "stop-session-early", "v", starts);
            }
            doStopSession(mAnalytics);
        }

        mAnalytics.clear();
    }

    public void startSession() {
        // getAndSet returns the old value, so the first call passes true and every later call
        // passes false; the factory's own startSession call is therefore this instance's first
        // start.
        startSession(!mAppStarted.getAndSet(true));
    }

    @Override
    public void startSession(final boolean firstStart) {
        YLoggers.method(mLog, firstStart);

        final long starts;
        synchronized (this) {
            // Negative counts left by extra stops are clamped to zero before incrementing, so a
            // depth of -1 becomes 1 and this start still reaches the back-ends.
            mSessionStarts = Math.max(0, mSessionStarts) + 1;
            starts = mSessionStarts;
        }

        // Only the 0-to-1 transition is forwarded; nested starts only deepen the count.
        if (starts == 1) {
            for (IAnalytics aa : mAnalytics) {
                aa.startSession(firstStart);
            }
        }

        // Depends only on the flag, not on the depth, so it runs whenever a caller passes true.
        if (firstStart) {
            // With no deviceTier key the value is null and nothing is logged; deviceTierFallback
            // is read either way.
            final Long deviceTier = ConfigUtil.getNullableLong(mRuntimeConfig, "deviceTier", null);
            final boolean deviceTierFallback = ConfigUtil.getBoolean(mRuntimeConfig, "deviceTierFallback");
            if (deviceTier != null) {
                logDeviceTier(deviceTier, deviceTierFallback);
            }

            // Listen for messages after the first session started.
            AnalyticsSubscriber.subscribe(mEventBus, this, this);
        }
    }

    @Override
    public void stopSession() {
        YLoggers.method(mLog);

        final long starts;
        synchronized (this) {
            // From depth 1 the count drops to 0 and the back-ends are stopped; from 0 it drops to
            // -1, a warning is logged and nothing is forwarded.
            mSessionStarts -= 1;
            starts = mSessionStarts;
        }
        if (starts == 0) {
            doStopSession(mAnalytics);
        } else if (starts < 0) {
            mLog.w("LIFECYCLE", "STOP", "ERROR", "m", "no-matching-start-for-stop", "v", starts);
        }
    }

    @Override
    public void logEvent(final String category, final String subcategory, final String detail, final String name,
        final Long value1, final Long value2, final Map<String, ? extends Object> parameters) {
        // Forwards through doLogEvent, which normalises empty strings for each back-end.
        doLogEvent(category, subcategory, detail, name, value1, value2, parameters);
    }

    @Override
    public void trackRevenueInUsd(final double amount, final String productId, final String paymentType,
        final String currency, final Map<String, ? extends Object> parameters) {
        doTrackRevenueInUsd(amount, productId, paymentType, currency, parameters);
    }

    public void logInAppPurchaseInUsd(double amount, String currency, String item, String itemType, String eventId,
        long transactionId, long level, long abTest, final Map<String, ? extends Object> parameters) {
        // The typed log methods below all pass this instance to AnalyticsHelper together with
        // their arguments.
        AnalyticsHelper.logInAppPurchaseInUsd(this, amount, currency, item, itemType, eventId, transactionId, level,
            abTest, parameters);
    }

    public void logInAppPurchaseInCents(long amount, String currency, String item, String itemType, String targetItem,
        long targetLevel, long transactionId, long level, final Map<String, ? extends Object> parameters) {
        AnalyticsHelper.logInAppPurchaseInCents(this, amount, currency, item, itemType, targetItem, targetLevel,
            transactionId, level, parameters);
    }

    public void logTutorialStepCompleted(String eventId, long level, String step, long bigStep, final Map<String, ? extends Object> parameters) {
        AnalyticsHelper.logTutorialStepCompleted(this, eventId, level, step, bigStep, parameters);
    }

    public void logMissionStarted(String mission, String currencyType, String missionType,
        long customNumber0, long customNumber1, long customNumber2, final Map<String, ? extends Object> parameters) {
        AnalyticsHelper.logMissionStarted(this, mission, currencyType, missionType, customNumber0,
            customNumber1, customNumber2, parameters);
    }

    public void logMissionFailed(String mission, String currencyType, String missionType,
        String missionResult, long customNumber0, long customNumber1, long customNumber2, final Map<String, ? extends Object> parameters) {
        AnalyticsHelper.logMissionFailed(this, mission, currencyType, missionType, missionResult,
            customNumber0, customNumber1, customNumber2, parameters);
    }

    public void logMissionCompleted(String mission, String currencyType, String missionType,
        long customNumber0, long customNumber1, long customNumber2, final Map<String, ? extends Object> parameters) {
        AnalyticsHelper.logMissionCompleted(this, mission, currencyType, missionType, customNumber0,
            customNumber1, customNumber2, parameters);
    }

    public void logCurrencySink(long amount, String sinkValueType, String itemId, String sinkFlow, String sinkModule,
        String eventId, String currencyType, long balanceBefore, long balanceAfter, long customNumber,
        final Map<String, ? extends Object> parameters) {
        AnalyticsHelper.logCurrencySink(this, amount, sinkValueType, itemId, sinkFlow, sinkModule,
            eventId, currencyType, balanceBefore, balanceAfter, customNumber, parameters);
    }

    public void logCurrencySource(long amount, String sourceValueType, String itemId, String sourceFlow, String sourceModule,
        String eventId, String currencyType, long balanceBefore, long balanceAfter, long customNumber,
        final Map<String, ? extends Object> parameters) {
        AnalyticsHelper.logCurrencySource(this, amount, sourceValueType, itemId, sourceFlow, sourceModule,
            eventId, currencyType, balanceBefore, balanceAfter, customNumber, parameters);
    }

    public void logAdvertisementLoaded(String id, String type, boolean autoplay, String zone,
        final Map<String, ? extends Object> parameters) {
        AnalyticsHelper.logAdvertisementLoaded(this, id, type, autoplay, zone, parameters);
    }

    public void logAdvertisementShown(String id, String type, String zone, final Map<String, ? extends Object> parameters) {
        AnalyticsHelper.logAdvertisementShown(this, id, type, zone, parameters);
    }

    public void logAdvertisementClicked(String id, String type, String zone, final Map<String, ? extends Object> parameters) {
        AnalyticsHelper.logAdvertisementClicked(this, id, type, zone, parameters);
    }

    public void logAdvertisementDismissed(String id, String type, String zone, final Map<String, ? extends Object> parameters) {
        AnalyticsHelper.logAdvertisementDismissed(this, id, type, zone, parameters);
    }

    @Override
    public void setUserIdentifier(final String userIdentifier) {
        // Back-ends that do not implement IUserIdentifierSetter are skipped without notice.
        for (IAnalytics a : mAnalytics) {
            if (a instanceof IUserIdentifierSetter) {
                ((IUserIdentifierSetter)a).setUserIdentifier(userIdentifier);
            }
        }
    }

    // IAnalyticsParametersGetter
    @Override
    public String getAnalyticsDeviceIdentifier() {
        // Null from the wrapped getter becomes "", so callers never receive null; the next two
        // getters follow the same rule.
        final String deviceIdentifier = mGetter.getAnalyticsDeviceIdentifier();
        return (deviceIdentifier == null) ? "" : deviceIdentifier;
    }

    @Override
    public String getAnalyticsApplicationName() {
        final String applicationName = mGetter.getAnalyticsApplicationName();
        return (applicationName == null) ? "" : applicationName;
    }

    @Override
    public String getAnalyticsEnvironment() {
        final String environment = mGetter.getAnalyticsEnvironment();
        return (environment == null) ? "" : environment;
    }

    // private
    private void logDeviceTier(final long deviceTier, final boolean deviceTierFallback) {
        AnalyticsHelper.logDeviceTier(this, mRuntimeConfig, deviceTier, deviceTierFallback);
    }

    /**
     * Takes the collection as a parameter; both callers pass mAnalytics.
     */
    private void doStopSession(final Iterable<IAnalytics> analytics) {
        for (IAnalytics aa : analytics) {
            aa.stopSession();
        }
    }

    private void doLogEvent(final String category, final String subcategory, final String detail, final String name,
        final Long value1, final Long value2, final Map<String, ? extends Object> parameters) {
        for (IAnalytics aa : mAnalytics) {
            // Empty subcategory, detail and name become null before forwarding, while category,
            // both values and the parameters pass through unchanged.
            aa.logEvent(category, Common.emptyToNull(subcategory), Common.emptyToNull(detail),
                Common.emptyToNull(name), value1, value2, parameters);
        }
    }

    private void doTrackRevenueInUsd(final double amount, final String productId, final String paymentType,
        final String currency, final Map<String, ? extends Object> parameters) {
        for (IAnalytics aa : mAnalytics) {
            // Empty productId, paymentType and currency become null; amount and parameters are
            // forwarded as given.
            aa.trackRevenueInUsd(amount, Common.emptyToNull(productId), Common.emptyToNull(paymentType),
                Common.emptyToNull(currency), parameters);
        }
    }
}
