/*
 * A Handler on a given Looper that hands each message to its current IBehavior; a behavior
 * switches the state with become.
 */
package com.nordanix.plugins.gluanalytics.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class BehaviorContext extends Handler {
    private IBehavior mBehavior;

    public BehaviorContext(final Looper looper, final IBehavior behavior) {
        super(looper);
        mBehavior = behavior;
    }

    public void become(final IBehavior behavior) {
        mBehavior = behavior;
    }

    @Override
    public void handleMessage(final Message msg) {
        mBehavior.handleMessage(msg, this);
    }
}
