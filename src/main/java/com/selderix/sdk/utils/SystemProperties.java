package com.selderix.sdk.utils;

import java.lang.reflect.Method;

public class SystemProperties {

    /**
     * Reads a system property through the platform's hidden android.os.SystemProperties. Returns
     * def when the property is unset or cannot be read; never null.
     */
    public static String getSystemProperty(String key, String def) {
        String fallback = def == null ? "" : def;
        try {
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class, String.class);
            String value = (String) get.invoke(null, key, fallback);
            return value == null ? fallback : value;
        } catch (Throwable e) {
            return fallback;
        }
    }
}
