/*
 * An EventBus that drops everything; used by the inert Analytics.
 */
package com.nordanix.plugins.gluanalytics.util;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Stateless, so one shared INSTANCE serves every caller.
 */
public class DummyEventBus implements EventBus {
    public static final DummyEventBus INSTANCE = new DummyEventBus();

    @Override
    public void subscribe(final Object key, final IntentFilter filter, final BroadcastReceiver receiver) {
    }

    @Override
    public void unsubscribe(final Object key) {
    }

    @Override
    public void publish(final Intent intent) {
    }
}
