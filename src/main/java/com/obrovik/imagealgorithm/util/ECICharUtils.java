package com.obrovik.imagealgorithm.util;

import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/**
 * ECI escapes left in decoded data: a backslash and six digits (the ECI number) that is not
 * itself preceded by a backslash. The data around them is already decoded, so they are dropped.
 */
public class ECICharUtils {
    private static final Pattern ECI = Pattern.compile("(?<!\\\\)\\\\\\d{6}");

    public static boolean isNeedReplace(String data) {
        return data != null && ECI.matcher(data).find();
    }

    public static String stringToReplace(String data) {
        return ECI.matcher(data).replaceAll("");
    }

    /** The same at byte level; each byte maps to one char, so other bytes are kept as they are. */
    public static byte[] byteToReplace(byte[] data) {
        return stringToReplace(new String(data, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1);
    }
}
