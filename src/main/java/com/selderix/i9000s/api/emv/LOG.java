/*
 * Sends debug, info and error messages to android.util.Log under the caller's tag, but only while
 * the static switch isLogEnable is true.
 */
package com.selderix.i9000s.api.emv;

import android.util.Log;

/** Log output of the EMV classes; LogOutEnable switches it. */
public class LOG {
    public static boolean isLogEnable = true;

    public static void d(String tag, String msg) {
        if (isLogEnable) {
            // String.valueOf turns a null message into the text "null".
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg) {
        if (isLogEnable) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        if (isLogEnable) {
            Log.e(tag, String.valueOf(msg));
        }
    }
}
