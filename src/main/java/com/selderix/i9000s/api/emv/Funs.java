package com.selderix.i9000s.api.emv;

import com.selderix.sdk.utils.BytesUtil;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers of the EMV classes: hex and BCD, amounts, track data, TLV on hex strings (BER tags of
 * any length, BER lengths 81 / 82 / 83) and one process-wide timer.
 */
public class Funs {

    private static volatile long timerEnd;

    /* ---------- hex and bytes ---------- */

    public static String bytes2HexString(byte[] b, int len) {
        return BytesUtil.bytes2HexString(b, len);
    }

    public static String bytesToHexString(byte[] b) {
        return com.selderix.sdk.utils.Funs.bytesToHexString(b);
    }

    /** "" gives an empty array; an odd length or a non-hex character throws IllegalArgumentException. */
    public static byte[] StrToHexByte(String hex) {
        return BytesUtil.hexString2Bytes(hex);
    }

    /** Packs ascLen ASCII hex characters into ascLen / 2 bytes: "0840" gives 08 40. */
    public static void AscToBcd(byte[] bcd, byte[] asc, int ascLen) {
        for (int i = 0; i < ascLen / 2; i++) {
            bcd[i] = (byte) ((nibble(asc[2 * i]) << 4) | nibble(asc[2 * i + 1]));
        }
    }

    private static int nibble(byte c) {
        int d = Character.digit(c, 16);
        return d >= 0 ? d : c & 0x0F;
    }

    /** Writes ascLen ASCII hex characters of bcd. */
    public static void BcdToAsc(byte[] asc, byte[] bcd, int ascLen) {
        com.selderix.sdk.utils.Funs.BcdToAsc(asc, bcd, ascLen);
    }

    /** Big-endian: 08 40 gives 0x0840. */
    public static int BytesToInt(byte[] b) {
        int v = 0;
        for (byte x : b) {
            v = (v << 8) | (x & 0xFF);
        }
        return v;
    }

    /** Index of the first subLen bytes of sub in src[start, end), or -1. */
    public static int findSub(byte[] src, int start, int end, byte[] sub, int subLen) {
        for (int i = Math.max(start, 0); i + subLen <= Math.min(end, src.length); i++) {
            int k = 0;
            while (k < subLen && src[i + k] == sub[k]) {
                k++;
            }
            if (k == subLen) {
                return i;
            }
        }
        return -1;
    }

    /** "3030" gives "00". */
    public static String convertHexToString(String hex) {
        return new String(StrToHexByte(hex), StandardCharsets.ISO_8859_1);
    }

    /* ---------- amounts and text ---------- */

    /** Decimal amount text in minor units of the exponent in 5F36 (hex, "" means 2): "12.34", "02" gives 1234. */
    public static long strAmtToLongWith5F36(String exp5F36, String amount) {
        int exp = (exp5F36 == null || exp5F36.isEmpty()) ? 2 : Integer.parseInt(exp5F36, 16);
        return new BigDecimal(amount.trim()).movePointRight(exp).longValue();
    }

    public static long StrAmtToLong(String amount) {
        return strAmtToLongWith5F36("", amount);
    }

    /** Decimal digits as an 8-digit hex number (4 bytes): "000000010000" gives "00002710". Null gives null. */
    public static String DecNumStrToHexNumStr(String dec) {
        if (dec == null) {
            return null;
        }
        return String.format("%08X", Long.parseLong(dec.trim()));
    }

    /** Left-pads v with '0' up to the length of zeros; a longer v is kept. */
    public static String FormatvalueByLeft(String v, String zeros) {
        return paddingStr(v, "0", Math.max(zeros.length(), v.length()), true);
    }

    /** Pads s with pad on the left or right up to len characters and cuts it to len. */
    public static String paddingStr(String s, String pad, int len, boolean left) {
        StringBuilder sb = new StringBuilder(s == null ? "" : s);
        while (sb.length() < len) {
            if (left) {
                sb.insert(0, pad);
            } else {
                sb.append(pad);
            }
        }
        return left ? sb.substring(sb.length() - len) : sb.substring(0, len);
    }

    /* ---------- track data ---------- */

    /** The card number: the characters before 'D' or '='. */
    public static String GetCardNoFromTrack2(String track2) {
        Matcher m = Pattern.compile("^[^D=d]*").matcher(track2);
        return m.find() ? m.group() : "";
    }

    /** Track 2 as hex digits ('=' written as D), padded with F to 20 bytes. */
    public static String getTrack2Block(String track2) {
        return paddingStr(track2.toUpperCase().replace('=', 'D'), "F", 40, false);
    }

    /** The CVV digits padded with F to 4 bytes. */
    public static String getCvvBlock(String cvv) {
        return paddingStr(cvv == null ? "" : cvv, "F", 8, false);
    }

    /** Mag-stripe track 2 text (hex of ASCII, with or without sentinels) in the 9F6B style: PAN D YYMM... */
    public static String FormatTrack2StripeMode(String hex) {
        if (hex == null || hex.isEmpty()) {
            return hex;
        }
        return convertHexToString(hex).replaceAll("[;?]", "").replace('=', 'D');
    }

    /** Mag-stripe track 1 text (hex of ASCII) without its sentinels. */
    public static String FormatTrack1StripeMode(String hex) {
        if (hex == null || hex.isEmpty()) {
            return hex;
        }
        return convertHexToString(hex).replaceAll("[%?]", "");
    }

    /* ---------- timer and dates ---------- */

    public static void startTimer(long ms) {
        timerEnd = System.currentTimeMillis() + ms;
    }

    /** 0 once the timer of startTimer has expired, else the milliseconds left. */
    public static int checkTimer() {
        long left = timerEnd - System.currentTimeMillis();
        return left <= 0 ? 0 : (int) Math.min(left, Integer.MAX_VALUE);
    }

    public static void SleepMS(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** True when the text holds a run of 8 or 6 digits that is a real date (yyyyMMdd or yyMMdd). */
    public static boolean isValidDate(String text) {
        Matcher m = Pattern.compile("\\d+").matcher(text == null ? "" : text);
        while (m.find()) {
            String run = m.group();
            String fmt = run.length() == 8 ? "yyyyMMdd" : run.length() == 6 ? "yyMMdd" : null;
            if (fmt != null) {
                SimpleDateFormat f = new SimpleDateFormat(fmt);
                f.setLenient(false);
                try {
                    f.parse(run);
                    return true;
                } catch (ParseException ignored) {
                }
            }
        }
        return false;
    }

    /* ---------- TLV on hex strings ---------- */

    /**
     * Walks the top level of tlv from character pos and returns {tag end, value start, value end}
     * of the element there, or null when the data is not well-formed TLV.
     */
    private static int[] element(String tlv, int pos) {
        int n = tlv.length();
        int p = pos;
        if (p + 2 > n) {
            return null;
        }
        int b = Integer.parseInt(tlv.substring(p, p + 2), 16);
        p += 2;
        if ((b & 0x1F) == 0x1F) {
            do {
                if (p + 2 > n) {
                    return null;
                }
                b = Integer.parseInt(tlv.substring(p, p + 2), 16);
                p += 2;
            } while ((b & 0x80) != 0);
        }
        int tagEnd = p;
        if (p + 2 > n) {
            return null;
        }
        int len = Integer.parseInt(tlv.substring(p, p + 2), 16);
        p += 2;
        if (len > 0x80 && len <= 0x83) {
            int k = len & 0x7F;
            if (p + 2 * k > n) {
                return null;
            }
            len = Integer.parseInt(tlv.substring(p, p + 2 * k), 16);
            p += 2 * k;
        } else if (len >= 0x80) {
            return null;
        }
        if (p + 2 * len > n) {
            return null;
        }
        return new int[] {tagEnd, p, p + 2 * len};
    }

    /** The value of tag at the top level of tlv, or "" when absent (tags compare case-insensitively). */
    public static String TLV_Find(String tag, String tlv) {
        if (tag == null || tag.isEmpty() || tlv == null) {
            return "";
        }
        try {
            int pos = 0;
            int[] e;
            while (pos < tlv.length() && (e = element(tlv, pos)) != null) {
                if (tlv.substring(pos, e[0]).equalsIgnoreCase(tag)) {
                    return tlv.substring(e[1], e[2]);
                }
                pos = e[2];
            }
        } catch (NumberFormatException ignored) {
        }
        return "";
    }

    /** tag + BER length + value. */
    public static String New_TLV(String tag, String value) {
        int len = value.length() / 2;
        String l;
        if (len < 0x80) {
            l = String.format("%02X", len);
        } else if (len <= 0xFF) {
            l = String.format("81%02X", len);
        } else if (len <= 0xFFFF) {
            l = String.format("82%04X", len);
        } else {
            l = String.format("83%06X", len);
        }
        return tag + l + value;
    }

    public static String AddChild_TLV(String tlv, String tag, String value) {
        return tlv + New_TLV(tag, value);
    }

    /** tlv without the top-level elements of tag. */
    public static String Remove_TLV(String tag, String tlv) {
        StringBuilder out = new StringBuilder();
        try {
            int pos = 0;
            int[] e;
            while (pos < tlv.length() && (e = element(tlv, pos)) != null) {
                if (!tlv.substring(pos, e[0]).equalsIgnoreCase(tag)) {
                    out.append(tlv, pos, e[2]);
                }
                pos = e[2];
            }
            out.append(tlv.substring(pos));
        } catch (NumberFormatException e) {
            return tlv;
        }
        return out.toString();
    }
}
