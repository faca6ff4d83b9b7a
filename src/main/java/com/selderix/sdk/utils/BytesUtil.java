package com.selderix.sdk.utils;

/**
 * Hex helpers. Every method accepts null.
 */
public class BytesUtil {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /** Upper-case hex of the whole array, without separators; "" for null. */
    public static String bytes2HexString(byte[] data) {
        return data == null ? "" : bytes2HexString(data, data.length);
    }

    /** Upper-case hex of the first len bytes (at most the whole array); "" for null. */
    public static String bytes2HexString(byte[] data, int len) {
        if (data == null || len <= 0) {
            return "";
        }
        int n = Math.min(len, data.length);
        char[] out = new char[n * 2];
        for (int i = 0; i < n; i++) {
            out[i * 2] = HEX[(data[i] >> 4) & 0x0F];
            out[i * 2 + 1] = HEX[data[i] & 0x0F];
        }
        return new String(out);
    }

    /**
     * Parses hex text into bytes; null for null.
     * @throws IllegalArgumentException for an odd length or a character that is not hex
     */
    public static byte[] hexString2Bytes(String hex) {
        if (hex == null) {
            return null;
        }
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd hex length: " + hex.length());
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(hex.charAt(i * 2), 16);
            int lo = Character.digit(hex.charAt(i * 2 + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("not hex: " + hex.substring(i * 2, i * 2 + 2));
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    /** An APDU holds at least CLA INS P1 P2 and at most maxLen bytes. */
    public static boolean verifyApdu(byte[] apdu, int maxLen) {
        return apdu != null && apdu.length >= 4 && apdu.length <= maxLen;
    }
}
