/*
 * Reads values from nested config maps by dotted path, such as "gluAnalytics.applicationName".
 * A missing map, a missing key or a key whose value is null all count as absent and give the
 * default.
 */
package com.nordanix.plugins.gluanalytics.util;

import java.util.Map;

/**
 * Static readers; each one calls get and then converts the result.
 */
public class ConfigUtil {
    public static boolean getBoolean(final Map<String, ?> map, final String path) {
        return getBoolean(map, path, false);
    }

    public static boolean getBoolean(final Map<String, ?> map, final String path, final boolean defaultValue) {
        final Object value = get(map, path);
        // Any present value is read from its text with parseBoolean, so only "true", in any case,
        // gives true. "yes" or "1" give false, not the default.
        return value != null ? Boolean.parseBoolean(value.toString()) : defaultValue;
    }

    public static String getString(final Map<String, ?> map, final String path) {
        return getString(map, path, null);
    }

    public static String getString(final Map<String, ?> map, final String path, final String defaultValue) {
        final Object value = get(map, path);
        return value != null ? value.toString() : defaultValue;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> getMap(final Map<String, ?> map, final String path) {
        // A present value that is not a map throws ClassCastException here; an absent one gives
        // null.
        return (Map<String, Object>) get(map, path);
    }

    public static Long getNullableLong(final Map<String, ?> map, final String path, final Long defaultValue) {
        final Object value = get(map, path);
        // Numbers are truncated by longValue, so 3.7 gives 3. Text is parsed with Long.valueOf, so
        // "12" gives 12 and "abc" throws NumberFormatException.
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value != null ? Long.valueOf(value.toString()) : defaultValue;
    }

    private static Object get(final Map<String, ?> map, final String path) {
        // For "a.b", this reads a from the top map, then b from that result. Reaching a non-map
        // before the last key gives null. An empty path looks up the key "".
        Object current = map;
        for (String key : path.split("\\.")) {
            if (!(current instanceof Map)) {
                return null;
            }
            current = ((Map<?, ?>) current).get(key);
        }
        return current;
    }
}
