/*
 * Map helpers: JSON parsing into plain maps and lists, building maps from key/value pairs, and
 * writing only non-empty values into maps and JSON.
 */
package com.nordanix.plugins.gluanalytics.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Static helpers only. Maps built here are LinkedHashMaps, so the order of their keys is the order
 * of insertion.
 */
public class CollectionUtil {
    /**
     * Parses a JSON object into nested mutable maps and lists; JSON null becomes null.
     */
    public static Map<String, Object> parseJsonObject(final String json) throws JSONException {
        // Throws JSONException when the text is not one JSON object, for example a bare array.
        return toMap(new JSONObject(json));
    }

    /**
     * Builds a mutable map, in insertion order, from alternating keys and values.
     */
    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> createMap(final Object... keyValues) {
        // Expects an even number of arguments: an odd count throws ArrayIndexOutOfBoundsException
        // on the last key. A repeated key keeps its first position but takes the later value. The
        // casts are unchecked, so a wrong type surfaces later as a ClassCastException where the
        // value is used.
        final Map<K, V> map = new LinkedHashMap<K, V>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((K) keyValues[i], (V) keyValues[i + 1]);
        }
        return map;
    }

    public static <K, V> void putAll(final Map<K, V> dst, final Map<? extends K, ? extends V> src) {
        // A null source is treated as empty.
        if (src != null) {
            dst.putAll(src);
        }
    }

    public static <K, V> Map<K, V> shallowClone(final Map<K, V> map) {
        // Copies only the top level, so nested maps and lists are shared with the original; null
        // gives null.
        return map != null ? new LinkedHashMap<K, V>(map) : null;
    }

    public static <K> void putIfNotEmpty(final Map<K, ? super String> map, final K key, final String value) {
        // TextUtils.isEmpty is true for both null and "", so neither is stored.
        if (!TextUtils.isEmpty(value)) {
            map.put(key, value);
        }
    }

    public static <K, V> void putIfNotNull(final Map<K, ? super V> map, final K key, final V value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    public static void putIfNotEmpty(final JSONStringer stringer, final String key, final String value)
        throws JSONException {
        // Same rule as the map version, written as a JSON key and value.
        if (!TextUtils.isEmpty(value)) {
            stringer.key(key).value(value);
        }
    }

    public static void putIfNotNull(final JSONStringer stringer, final String key, final Object value)
        throws JSONException {
        if (value != null) {
            stringer.key(key).value(value);
        }
    }

    public static boolean isEmpty(final Map<?, ?> map) {
        // null counts as empty.
        return map == null || map.isEmpty();
    }

    /**
     * Writes the map as a JSON object, nested maps and lists included; null values are left out.
     */
    public static void cleanMapValue(final JSONStringer stringer, final Map<?, ?> map) throws JSONException {
        // Map keys are turned into text with String.valueOf, so a null key is written as "null".
        stringer.object();
        for (Map.Entry<?, ?> e : map.entrySet()) {
            if (e.getValue() != null) {
                stringer.key(String.valueOf(e.getKey()));
                cleanValue(stringer, e.getValue());
            }
        }
        stringer.endObject();
    }

    private static void cleanValue(final JSONStringer stringer, final Object value) throws JSONException {
        // Maps are checked before Iterable, so a value that is both is written as an object. A
        // null inside a list is written as JSON null, while a null map value is dropped in
        // cleanMapValue. Values of any other type are written as their toString text.
        if (value instanceof Map) {
            cleanMapValue(stringer, (Map<?, ?>) value);
        } else if (value instanceof Iterable) {
            stringer.array();
            for (Object o : (Iterable<?>) value) {
                cleanValue(stringer, o);
            }
            stringer.endArray();
        } else if (value == null || value instanceof Boolean || value instanceof Number) {
            stringer.value(value);
        } else {
            stringer.value(value.toString());
        }
    }

    private static Map<String, Object> toMap(final JSONObject o) throws JSONException {
        // Keeps the JSON key order as org.json yields it, nesting through fromJson.
        final Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (Iterator<String> keys = o.keys(); keys.hasNext();) {
            final String key = keys.next();
            map.put(key, fromJson(o.get(key)));
        }
        return map;
    }

    private static Object fromJson(final Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        } else if (value instanceof JSONArray) {
            final JSONArray a = (JSONArray) value;
            final List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < a.length(); i++) {
                list.add(fromJson(a.get(i)));
            }
            return list;
        }
        // Scalars come back as org.json returns them (String, Boolean, Integer, Long, Double);
        // only JSONObject.NULL is turned into Java null.
        return value == JSONObject.NULL ? null : value;
    }
}
