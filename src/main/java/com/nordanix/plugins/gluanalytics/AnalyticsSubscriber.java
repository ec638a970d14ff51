/*
 * Lets the host game reach the analytics through the event bus: a LOG_EVENT broadcast becomes a
 * logEvent and a SET_USER_IDENTIFIER broadcast a setUserIdentifier. The receivers are subscribed
 * under the analytics as key, so unsubscribe(analytics) removes them.
 */
package com.nordanix.plugins.gluanalytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.nordanix.plugins.gluanalytics.util.EventBus;

import java.util.Map;

public class AnalyticsSubscriber {
    public static final String ACTION_LOG_EVENT = "com.nordanix.plugins.gluanalytics.LOG_EVENT";
    public static final String ACTION_SET_USER_IDENTIFIER = "com.nordanix.plugins.gluanalytics.SET_USER_IDENTIFIER";

    public static final String EXTRA_CATEGORY = "category";
    public static final String EXTRA_SUBCATEGORY = "subcategory";
    public static final String EXTRA_DETAIL = "detail";
    public static final String EXTRA_NAME = "name";
    /**
     * Long extras; an absent one is passed on as null.
     */
    public static final String EXTRA_VALUE1 = "value1";
    public static final String EXTRA_VALUE2 = "value2";
    /**
     * A Serializable map of String keys.
     */
    public static final String EXTRA_PARAMETERS = "parameters";
    public static final String EXTRA_USER_IDENTIFIER = "userIdentifier";

    public static void subscribe(final EventBus eventBus, final IAnalytics analytics,
        final IUserIdentifierSetter userIdentifierSetter) {
        eventBus.subscribe(analytics, new IntentFilter(ACTION_LOG_EVENT), new BroadcastReceiver() {
            @Override
            @SuppressWarnings("unchecked")
            public void onReceive(final Context context, final Intent intent) {
                analytics.logEvent(intent.getStringExtra(EXTRA_CATEGORY), intent.getStringExtra(EXTRA_SUBCATEGORY),
                    intent.getStringExtra(EXTRA_DETAIL), intent.getStringExtra(EXTRA_NAME),
                    getLong(intent, EXTRA_VALUE1), getLong(intent, EXTRA_VALUE2),
                    (Map<String, Object>) intent.getSerializableExtra(EXTRA_PARAMETERS));
            }
        });
        eventBus.subscribe(analytics, new IntentFilter(ACTION_SET_USER_IDENTIFIER), new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                userIdentifierSetter.setUserIdentifier(intent.getStringExtra(EXTRA_USER_IDENTIFIER));
            }
        });
    }

    private static Long getLong(final Intent intent, final String key) {
        return intent.hasExtra(key) ? intent.getLongExtra(key, 0L) : null;
    }
}
