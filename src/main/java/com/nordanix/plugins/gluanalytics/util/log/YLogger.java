/*
 * Writes one log line per call to android.util.Log under a fixed tag: the tag words and key/value
 * pairs the caller passes are joined with spaces, and null entries are left out.
 */
package com.nordanix.plugins.gluanalytics.util.log;

import android.util.Log;

public class YLogger {
    private final String mTag;

    public YLogger(final String tag) {
        mTag = tag;
    }

    public void d(final Object... args) {
        Log.d(mTag, join(args));
    }

    public void w(final Object... args) {
        Log.w(mTag, join(args));
    }

    private static String join(final Object[] args) {
        final StringBuilder sb = new StringBuilder();
        for (Object arg : args) {
            if (arg != null) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(arg);
            }
        }
        return sb.toString();
    }
}
