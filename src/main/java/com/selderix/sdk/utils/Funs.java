package com.selderix.sdk.utils;

/**
 * Byte helpers of the PIN pad and serial classes.
 */
public class Funs {

    public static String bytesToHexString(byte[] data) {
        return BytesUtil.bytes2HexString(data);
    }

    /** Writes ascLen ASCII hex characters ('0'-'9', 'A'-'F'), two for each byte of bcd. */
    public static void BcdToAsc(byte[] asc, byte[] bcd, int ascLen) {
        String hex = BytesUtil.bytes2HexString(bcd, (ascLen + 1) / 2);
        for (int i = 0; i < ascLen && i < hex.length(); i++) {
            asc[i] = (byte) hex.charAt(i);
        }
    }

    /** 0 when the first len bytes of a and b are equal, 1 otherwise (also when either is shorter). */
    public static int comparabytes(byte[] a, byte[] b, int len) {
        if (a == null || b == null || a.length < len || b.length < len) {
            return 1;
        }
        for (int i = 0; i < len; i++) {
            if (a[i] != b[i]) {
                return 1;
            }
        }
        return 0;
    }
}
