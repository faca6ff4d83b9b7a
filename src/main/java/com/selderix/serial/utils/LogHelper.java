/*
 * Wraps android.util.Log so that any call with a null or empty message is dropped instead of
 * logged. The e, w and i overloads taking only a message use the fixed tag in TAG, while the
 * overloads taking a tag pass it through. print lets the caller pick the level at run time with
 * one of the Level constants.
 */
package com.selderix.serial.utils;

import android.text.TextUtils;
import android.util.Log;

public class LogHelper {
    private static final String TAG = "posLog";
    private static final boolean DEBUG = true;
    /**
     * Level codes understood by print; any other number is logged as verbose.
     */
    public static final int Level_I = 1;
    public static final int Level_D = 3;
    public static final int Level_E = 4;
    public static final int Level_V = 5;
    public static final int Level_W = 6;


    private LogHelper() {

    }

    /**
     * Routes the message to the Log method for its level; Level_V and unrecognised levels share
     * the default branch, so print(2, tag, msg) logs at verbose.
     */
    public static void print(int level, String tag, String message) {
        if (!TextUtils.isEmpty(message)) {
            switch (level) {
                case Level_I:
                    Log.i(tag, message);
                    break;
                case Level_D:
                    Log.d(tag, message);
                    break;
                case Level_E:
                    Log.e(tag, message);
                    break;
                case Level_W:
                    Log.w(tag, message);
                    break;
                case Level_V:
                default:
                    Log.v(tag, message);
                    break;
            }
        }
    }

    public static void e(String msg) {
        if (!TextUtils.isEmpty(msg)) {
            Log.e(TAG, msg);
        }
    }

    /**
     * The throwable goes to Log so its stack trace is printed with the message; when msg is empty
     * the throwable is not logged either.
     */
    public static void e(String msg, Throwable e) {
        if (!TextUtils.isEmpty(msg)) {
            Log.e(TAG, msg, e);
        }
    }

    public static void e(String tag, String msg) {
        if (!TextUtils.isEmpty(msg)) {
            Log.e(tag, msg);
        }
    }

    public static void w(String msg) {
        if (!TextUtils.isEmpty(msg)) {
            Log.w(TAG, msg);
        }
    }

    public static void w(String msg, Throwable e) {
        if (!TextUtils.isEmpty(msg)) {
            Log.w(TAG, msg, e);
        }
    }

    public static void w(String tag, String msg) {
        if (!TextUtils.isEmpty(msg)) {
            Log.w(tag, msg);
        }
    }

    public static void i(String msg) {
        if (!TextUtils.isEmpty(msg)) {
            Log.i(TAG, msg);
        }
    }

    public static void i(String msg, Throwable e) {
        if (!TextUtils.isEmpty(msg)) {
            Log.i(TAG, msg, e);
        }
    }

    public static void i(String tag, String msg) {
        if (!TextUtils.isEmpty(msg)) {
            Log.i(tag, msg);
        }
    }

    public static void v(String tag, String msg) {
        if (!TextUtils.isEmpty(msg)) {
            Log.v(tag, msg);
        }
    }

}
