/*
 * Fixed-shape log lines shared by the plug-in: the plug-in version, method and constructor calls,
 * errors, and the begin, end and failure of asynchronous work.
 */
package com.nordanix.plugins.gluanalytics.util.log;

import java.util.Arrays;

public class YLoggers {
    public static void pluginVersion(final YLogger log, final String name, final String version) {
        log.d("PLUGIN", "VERSION", "n", name, "v", version);
    }

    public static void method(final YLogger log, final Object... args) {
        log.d("METHOD", callerName(), Arrays.toString(args));
    }

    public static void ctor(final YLogger log, final Object... args) {
        log.d("CTOR", Arrays.toString(args));
    }

    public static void error(final YLogger log, final Throwable t, final Object... args) {
        log.w(concat(args, "ERROR", "e", t));
    }

    public static void beginAsync(final YLogger log, final Object... args) {
        log.d(concat(args, "BEGIN"));
    }

    public static void endAsync(final YLogger log, final Object... args) {
        log.d(concat(args, "END"));
    }

    public static void failAsync(final YLogger log, final Throwable t, final Object... args) {
        log.w(concat(args, "FAIL", "e", t));
    }

    private static Object[] concat(final Object[] args, final Object... more) {
        final Object[] result = Arrays.copyOf(args, args.length + more.length);
        System.arraycopy(more, 0, result, args.length, more.length);
        return result;
    }

    private static String callerName() {
        // [0] is callerName, [1] is method, [2] the logged method.
        return new Throwable().getStackTrace()[2].getMethodName();
    }
}
