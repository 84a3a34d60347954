/*
 * Copies each entry of a Java map into a new React Native WritableMap, choosing a typed put from
 * the runtime class of the value.
 */
package com.elmevex;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import java.util.Map;

public final class ElmeVexModuleKt {
    static final WritableMap toWritableMap(Map<String, ? extends Object> values) {
        WritableMap map = Arguments.createMap();
        for (Map.Entry<String, ? extends Object> entry : values.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof String) {
                map.putString(key, (String) value);
            } else if (value instanceof Integer) {
                // Integer is tested before the general Number branch, so it stays an int on the JS
                // side instead of becoming a double.
                map.putInt(key, ((Number) value).intValue());
            } else if (value instanceof Double) {
                map.putDouble(key, ((Number) value).doubleValue());
            } else if (value instanceof Boolean) {
                map.putBoolean(key, (Boolean) value);
            } else if (value instanceof Number) {
                // Other numbers, such as Long or Float, become doubles, so a Long of 5 arrives as
                // 5.0.
                map.putDouble(key, ((Number) value).doubleValue());
            } else if (value == null) {
                // The null test comes after the instanceof tests because instanceof is false for
                // null.
                map.putNull(key);
            } else {
                // Any other object is sent as its toString() text.
                map.putString(key, value.toString());
            }
        }
        return map;
    }
}
