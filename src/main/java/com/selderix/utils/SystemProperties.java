/*
 * Delegates to the SDK reader, which returns def, never null, on failure.
 */
package com.selderix.utils;

public class SystemProperties {

    public static String getSystemProperty(String key, String def) {
        return com.selderix.sdk.utils.SystemProperties.getSystemProperty(key, def);
    }
}
