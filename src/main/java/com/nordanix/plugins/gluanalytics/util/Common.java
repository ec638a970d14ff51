/*
 * Small shared helpers: background loopers, argument checks, exception wrapping and string
 * normalisation.
 */
package com.nordanix.plugins.gluanalytics.util;

import android.os.HandlerThread;
import android.os.Looper;

public class Common {
    /**
     * Starts a HandlerThread with the given name and answers its looper.
     */
    public static Looper createLooper(final String name) {
        final HandlerThread thread = new HandlerThread(name);
        thread.start();
        return thread.getLooper();
    }

    public static void require(final boolean condition, final String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Answers the throwable unchecked, so callers can write throw Common.propagate(e).
     */
    public static RuntimeException propagate(final Throwable t) {
        if (t instanceof RuntimeException) {
            return (RuntimeException) t;
        }
        if (t instanceof Error) {
            throw (Error) t;
        }
        return new RuntimeException(t);
    }

    public static String emptyToNull(final String s) {
        return (s == null || s.isEmpty()) ? null : s;
    }
}
