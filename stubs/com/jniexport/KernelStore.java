// Part of the EMV kernel stand-ins (UROPElibJni, and the NfcApi and MirApi library shadows): the
// configuration a kernel library keeps (AIDs, CA public keys, terminal parameters), each entry as
// the tags and hex values it was loaded with, and the transaction data the kernels compute alike
// (date, time, unpredictable number, cryptogram, flow status). Each change is logged under the
// kernel's tag.
package com.jniexport;

import android.util.Log;

import com.selderix.i9000s.api.emv.TransRunStatus;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class KernelStore {
    public final String tag;
    /** AIDs by key (AID, or transaction type + AID), CA keys by RID + index: tag -> hex value. */
    public final Map<String, Map<String, String>> aids = new LinkedHashMap<>();
    public final Map<String, Map<String, String>> capks = new LinkedHashMap<>();
    /** Terminal parameters: tag -> hex value. */
    public final Map<String, String> terminal = new LinkedHashMap<>();

    public KernelStore(String tag) {
        this.tag = tag;
    }

    /**
     * The elements of BER-TLV data as {tag, hex value} pairs; the children of a constructed element
     * (tag bit 0x20) that are TLV themselves follow it (only when deep). Null when the data is not
     * exactly a run of well-formed elements.
     */
    public static List<String[]> parse(byte[] d, int off, int end) {
        return parse(d, off, end, true);
    }

    public static List<String[]> parse(byte[] d, int off, int end, boolean deep) {
        List<String[]> out = new ArrayList<>();
        int p = off;
        while (p < end) {
            int t = p++;
            if ((d[t] & 0x1F) == 0x1F) {
                while (p < end && (d[p++] & 0x80) != 0) {
                }
            }
            String tagHex = hex(d, t, p - t);
            if (p >= end) {
                return null;
            }
            int len = d[p++] & 0xFF;
            if (len > 0x80 && len <= 0x83) {
                int n = len & 0x7F;
                len = 0;
                for (int i = 0; i < n && p < end; i++) {
                    len = (len << 8) | (d[p++] & 0xFF);
                }
            } else if (len >= 0x80) {
                return null;
            }
            if (p + len > end) {
                return null;
            }
            out.add(new String[] {tagHex, hex(d, p, len)});
            List<String[]> children = deep && (d[t] & 0x20) != 0 ? parse(d, p, p + len) : null;
            if (children != null) {
                out.addAll(children);
            }
            p += len;
        }
        return out;
    }

    public static List<String[]> parse(byte[] d, int len) {
        return d == null ? null : parse(d, 0, Math.min(len, d.length));
    }

    /** The elements of hex TLV as a map (see parse); empty when the data is not well-formed. */
    public static Map<String, String> tags(String hex) {
        byte[] b = bytes(hex);
        List<String[]> e = parse(b, b.length);
        return toMap(e == null ? new ArrayList<String[]>() : e);
    }

    public static Map<String, String> toMap(List<String[]> elements) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String[] e : elements) {
            m.put(e[0], e[1]);
        }
        return m;
    }

    public static String hex(byte[] b, int off, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = off; i < off + len; i++) {
            sb.append(String.format("%02X", b[i] & 0xFF));
        }
        return sb.toString();
    }

    public static byte[] bytes(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    /** Writes each hex entry as bytes followed by CR LF into out; returns the number written. */
    public static int list(List<String> entries, byte[] out) {
        int p = 0, n = 0;
        for (String e : entries) {
            byte[] b = bytes(e);
            if (p + b.length + 2 > out.length) {
                break;
            }
            System.arraycopy(b, 0, out, p, b.length);
            p += b.length;
            out[p++] = 0x0D;
            out[p++] = 0x0A;
            n++;
        }
        return n;
    }

    /** Writes the hex value as bytes into out (as much as fits); returns the value's length. */
    public static int value(String hex, byte[] out) {
        byte[] b = bytes(hex);
        System.arraycopy(b, 0, out, 0, Math.min(b.length, out.length));
        return b.length;
    }

    /** A tag number as its hex tag: 1, 2 or 3 bytes. */
    public static String tagHex(int tag) {
        return String.format(tag > 0xFFFF ? "%06X" : tag > 0xFF ? "%04X" : "%02X", tag);
    }

    /** Copies text into out as ASCII; returns its length. */
    public static int text(String s, byte[] out) {
        byte[] b = s.getBytes();
        int n = Math.min(b.length, out.length);
        System.arraycopy(b, 0, out, 0, n);
        return n;
    }

    /** The terminal currency exponent (terminal parameter 5F36) in out[0]; 0, or -1 when not set. */
    public int currencyExponent(byte[] out) {
        String v;
        synchronized (this) {
            v = terminal.get("5F36");
        }
        if (v == null || v.isEmpty()) {
            return -1;
        }
        out[0] = bytes(v)[0];
        return 0;
    }

    /** Stores an AID under key; 0, or -1 when it has no 9F06. */
    public synchronized int putAid(String key, Map<String, String> tags) {
        if (!tags.containsKey("9F06")) {
            Log.i(tag, "AID without 9F06 refused");
            return -1;
        }
        aids.put(key, tags);
        Log.i(tag, "AID " + key + " loaded, " + aids.size() + " in all");
        return 0;
    }

    /** Stores a CA key under RID + index; 0, or -1 when either is missing. */
    public synchronized int putCapk(String rid, String index, Map<String, String> tags) {
        if (rid == null || index == null || rid.isEmpty() || index.isEmpty()) {
            Log.i(tag, "CA key without RID or index refused");
            return -1;
        }
        capks.put(rid + index, tags);
        Log.i(tag, "CA key " + rid + "/" + index + " loaded, " + capks.size() + " in all");
        return 0;
    }

    public synchronized int clearAids() {
        aids.clear();
        Log.i(tag, "AIDs cleared");
        return 0;
    }

    public synchronized int clearCapks() {
        capks.clear();
        Log.i(tag, "CA keys cleared");
        return 0;
    }

    public synchronized List<String> aidList() {
        List<String> l = new ArrayList<>();
        for (Map<String, String> a : aids.values()) {
            l.add(a.get("9F06"));
        }
        return l;
    }

    public synchronized List<String> capkList() {
        return new ArrayList<>(capks.keySet());
    }

    /** The loaded AID that the card's AID starts with (whole match when DF01 is 01), or null. */
    public synchronized Map<String, String> aidFor(String cardAid) {
        for (Map<String, String> a : aids.values()) {
            String aid = a.get("9F06");
            if (cardAid.startsWith(aid) && (!"01".equals(a.get("DF01")) || cardAid.equals(aid))) {
                return a;
            }
        }
        return null;
    }

    /* ---------- transaction data ---------- */

    private static final SecureRandom RANDOM = new SecureRandom();

    /** Puts today's date 9A (YYMMDD), the time 9F21 (HHMMSS) and a fresh unpredictable number 9F37. */
    public static void stamp(Map<String, String> t) {
        String now = new SimpleDateFormat("yyMMddHHmmss", Locale.US).format(new Date());
        byte[] un = new byte[4];
        RANDOM.nextBytes(un);
        t.put("9A", now.substring(0, 6));
        t.put("9F21", now.substring(6));
        t.put("9F37", hex(un, 0, 4));
    }

    /** An amount in minor units as n12 (9F02, 9F03). */
    public static String amount(long minor) {
        return String.format("%012d", minor);
    }

    /**
     * The card's application cryptogram 9F26 of type cid (9F27): the first 8 bytes of SHA-256 over
     * the PAN and the data a CDOL asks for (amounts, country, TVR, currency, date, type,
     * unpredictable number, AIP, ATC).
     */
    public static String cryptogram(Map<String, String> t, String cid) {
        StringBuilder sb = new StringBuilder(cid);
        for (String tag : new String[] {"5A", "9F02", "9F03", "9F1A", "95", "5F2A", "9A", "9C", "9F37", "82", "9F36"}) {
            sb.append(tag).append(t.getOrDefault(tag, ""));
        }
        try {
            byte[] h = MessageDigest.getInstance("SHA-256").digest(sb.toString().getBytes());
            return hex(h, 0, 8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The flow status record as the kernel libraries fill it through JNI (past the record's
     * package-private constructor): the part reached, the last error, the AID as hex text, TLV and
     * a message.
     */
    public static TransRunStatus flowStatus(int part, int cause, String aid, String tlv, String msg) {
        try {
            Constructor<TransRunStatus> c = TransRunStatus.class.getDeclaredConstructor();
            c.setAccessible(true);
            TransRunStatus s = c.newInstance();
            set(s, "whichPart", part);
            set(s, "errCause", cause);
            set(s, "TLVlen", tlv.length() / 2);
            System.arraycopy(aid.getBytes(), 0, get(s, "AID"), 0, Math.min(aid.length(), 32));
            System.arraycopy(bytes(tlv), 0, s.getTLV(), 0, Math.min(tlv.length() / 2, 200));
            System.arraycopy(msg.getBytes(), 0, s.getMsgout(), 0, Math.min(msg.length(), 99));
            return s;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Object o, String name, int v) throws ReflectiveOperationException {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(o, v);
    }

    private static byte[] get(Object o, String name) throws ReflectiveOperationException {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (byte[]) f.get(o);
    }
}
