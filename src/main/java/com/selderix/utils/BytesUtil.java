/*
 * Forwards to the SDK BytesUtil: upper-case hex, "" for null.
 */
package com.selderix.utils;

public class BytesUtil {

    public static String bytes2HexString(byte[] data) {
        return com.selderix.sdk.utils.BytesUtil.bytes2HexString(data);
    }
}
