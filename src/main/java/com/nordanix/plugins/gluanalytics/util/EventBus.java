/*
 * Broadcast bus between the host game and the plug-in: receivers are subscribed under a key and
 * all of a key's receivers are unsubscribed together.
 */
package com.nordanix.plugins.gluanalytics.util;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

public interface EventBus {
    void subscribe(Object key, IntentFilter filter, BroadcastReceiver receiver);

    void unsubscribe(Object key);

    void publish(Intent intent);
}
