/*
 * One state of a BehaviorContext: handles each message the context receives while it is current.
 */
package com.nordanix.plugins.gluanalytics.util;

import android.os.Message;

public interface IBehavior {
    void handleMessage(Message message, BehaviorContext context);
}
