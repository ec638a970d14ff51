/*
 * The application-wide EventBus over LocalBroadcastManager; receivers are kept per key so that
 * unsubscribe(key) unregisters all of them.
 */
package com.nordanix.plugins.gluanalytics.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds a single LocalBroadcastManager plus the receivers subscribed under each key; the subscribe
 * and unsubscribe calls are synchronized on this instance.
 */
public class LocalBroadcastManagerEventBus implements EventBus {
    private static LocalBroadcastManagerEventBus sInstance;

    private final LocalBroadcastManager mManager;
    /**
     * Keys are compared with equals and hashCode; AnalyticsSubscriber uses the analytics object
     * itself as its key.
     */
    private final Map<Object, List<BroadcastReceiver>> mReceivers = new HashMap<Object, List<BroadcastReceiver>>();

    private LocalBroadcastManagerEventBus(final Context context) {
        mManager = LocalBroadcastManager.getInstance(context);
    }

    /**
     * Lazily creates one process-wide instance from the application context, so no Activity is
     * held. The context of any later call is ignored.
     */
    public static synchronized LocalBroadcastManagerEventBus getInstance(final Context context) {
        if (sInstance == null) {
            sInstance = new LocalBroadcastManagerEventBus(context.getApplicationContext());
        }
        return sInstance;
    }

    @Override
    public synchronized void subscribe(final Object key, final IntentFilter filter, final BroadcastReceiver receiver) {
        // Subscribing the same receiver twice under one key stores it twice in the list.
        List<BroadcastReceiver> receivers = mReceivers.get(key);
        if (receivers == null) {
            receivers = new ArrayList<BroadcastReceiver>();
            mReceivers.put(key, receivers);
        }
        receivers.add(receiver);
        mManager.registerReceiver(receiver, filter);
    }

    @Override
    public synchronized void unsubscribe(final Object key) {
        // Removes the key first, then unregisters each receiver under it; an unknown key does
        // nothing.
        final List<BroadcastReceiver> receivers = mReceivers.remove(key);
        if (receivers != null) {
            for (BroadcastReceiver r : receivers) {
                mManager.unregisterReceiver(r);
            }
        }
    }

    @Override
    public void publish(final Intent intent) {
        // Not synchronized: LocalBroadcastManager queues the intent and delivers it later on the
        // main looper. This is why the host test idles the main looper before checking the
        // results.
        mManager.sendBroadcast(intent);
    }
}
