package com.selderix.file;

import android.os.Bundle;
import android.util.Log;

/**
 * SDK log output. Everything goes to logcat under one tag.
 */
public class logfile {
    public static final String TAG = "SelderixSDK";

    public static void printLog(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    /**
     * Shortens APDU or response hex for the log: the first four bytes (the command header) and the
     * last two (the status word) stay, the data between them is replaced by its length.
     */
    public static String blockData(String hex) {
        if (hex == null || hex.length() <= 12) {
            return hex;
        }
        return hex.substring(0, 8) + "..(" + (hex.length() / 2) + " bytes).." + hex.substring(hex.length() - 4);
    }

    /**
     * Logs every key and value of the bundle. Track and PAN values are shortened with blockData.
     */
    public static void getBundleStringLogOut(String prefix, Bundle bundle) {
        if (bundle == null) {
            printLog(prefix + " bundle: null");
            return;
        }
        StringBuilder sb = new StringBuilder(prefix).append(" bundle:");
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            String text = value instanceof byte[] ? com.selderix.sdk.utils.BytesUtil.bytes2HexString((byte[]) value) : String.valueOf(value);
            String upper = key.toUpperCase();
            if (upper.contains("TRACK") || upper.contains("PAN")) {
                text = blockData(text);
            }
            sb.append(' ').append(key).append('=').append(text);
        }
        printLog(sb.toString());
    }
}
