// Stand-in for the contactless kernel library NfcApi behind PayPassApiJni's natives (a Robolectric
// shadow; the library is not loaded). It keeps the AIDs, CA public keys and terminal parameters it
// is given and lists them back. NativeProcessPayPassKernel detects the card on the reader stand-ins
// (IccManager, PiccManager, MagManager) for the interfaces and the time it is given and reports it
// through PayPassApiJni.callBackRequestTipsConfirm. After a tap it runs the contactless
// transaction (com.jniexport.ContactlessRun: final select, PIN over the CVM limit, online, result)
// and answers the transaction's data elements. Everything is logged under the tag "NfcApi".
package com.selderix.paypassApi;

import android.device.IccManager;
import android.device.MagManager;
import android.device.PiccManager;
import android.device.SEManager;
import android.util.Log;

import com.jniexport.ContactlessRun;
import com.jniexport.KernelStore;
import com.jniexport.UROPElibJni;
import com.selderix.i9000s.api.emv.CAPK;
import com.selderix.i9000s.api.emv.ContactlessAidData;
import com.selderix.i9000s.api.emv.TransRunStatus;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Implements(PayPassApiJni.class)
public class ShadowPayPassApiJni {
    private static final String TAG = "NfcApi";
    private static final String VERSION = "NfcApi stand-in 1.0";
    /** Check-card modes and the kernel's detection messages. */
    private static final int INSERT = 1, TAP = 2, SWIPE = 4;
    private static final int MSG_INSERT = 11, MSG_SWIPE = 12, MSG_TIMEOUT = 13, MSG_CANCEL = 14, MSG_NOT_ICC = 15,
            MSG_TAP = 16, MSG_MULTI_CARD = 17;

    static final KernelStore store = new KernelStore(TAG);
    static volatile boolean aborted;
    static volatile boolean javaPicc;
    /** The card of the last tap; its AID decides GetCardType. */
    static volatile PiccManager.Card tapped;
    /** The transaction of the last tap; null before one. */
    static volatile ContactlessRun run;

    private static void log(String msg) {
        Log.i(TAG, msg);
    }

    @Implementation
    protected static void __staticInitializer__() {
    }

    /* ---------- switches ---------- */

    @Implementation
    protected static void NativeSetConfigInfor(int type, byte[] cfg, int cfgLen, byte[] logPath, int logLen) {
        log("config " + type + ": " + new String(cfg, 0, cfgLen) + ", log " + new String(logPath, 0, logLen));
    }

    @Implementation
    protected static void NativeShowContactlessVer() {
        log(VERSION);
    }

    @Implementation
    protected static void NativeLogOutEnable(int enable) {
        log("log output " + enable);
    }

    @Implementation
    protected static int EnableBeeper(int enable) {
        log("beeper " + enable);
        return 0;
    }

    @Implementation
    protected static int IsTransTypeMatchAID(int enable) {
        log("transaction type must match AID " + enable);
        return 0;
    }

    @Implementation
    protected static int IsI9100Mode(int enable) {
        log("tap/swipe collision mode " + enable);
        return 0;
    }

    @Implementation
    protected static int EnableRefundCVMForVisa(int enable) {
        log("refund CVM for Visa " + enable);
        return 0;
    }

    @Implementation
    protected static int IsNeedUseJavaPiccApi(int enable) {
        javaPicc = enable == 1;
        log("reader through PayPassApiJni callbacks " + enable);
        return 0;
    }

    @Implementation
    protected static int NativeClearKernelTransLog(int type, byte[] tags, int len) {
        log("clear transaction log " + type + " " + KernelStore.hex(tags, 0, len));
        return 0;
    }

    @Implementation
    protected static void setTestServerConfiguration(byte[] address, int port, String config) {
        log("test server " + new String(address) + ":" + port + " " + config);
    }

    /* ---------- DUKPT ---------- */

    /** DUKPT key sets by their first argument: {key, KSN}, kept plain as loaded. */
    static final Map<Integer, byte[][]> dukpt = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Loads a key set: the BDK, or the IPEK without one, and the 10-byte KSN. The arguments are read
     * in the order EmvApi.DukptInitial passes them (set, BDK, KSN, IPEK). 0, or -1 without a key or KSN.
     */
    @Implementation
    protected static int NativeDukptInitial(int set, byte[] bdk, int bdkLen, byte[] ksn, int ksnLen, byte[] ipek,
                                            int ipekLen) {
        byte[] key = bdk != null && bdkLen > 0 ? java.util.Arrays.copyOf(bdk, bdkLen)
                : ipek != null && ipekLen > 0 ? java.util.Arrays.copyOf(ipek, ipekLen) : null;
        if (key == null || ksn == null || ksnLen != 10) {
            log("DUKPT " + set + " refused");
            return -1;
        }
        dukpt.put(set, new byte[][] {key, java.util.Arrays.copyOf(ksn, 10)});
        log("DUKPT " + set + " loaded, KSN " + KernelStore.hex(ksn, 0, 10));
        return 0;
    }

    /**
     * Advances the KSN counter (low 21 bits), then encrypts in (TDES ECB with the double- or
     * triple-length key, zero-padded to whole blocks); the KSN goes to ksnOut. The key type is not
     * read. 0, or -1 without that set.
     */
    @Implementation
    protected static int NativeDukptEcryptData(int set, int keyType, byte[] in, int inLen, byte[] out, int[] outLen,
                                               byte[] ksnOut) {
        byte[][] d = dukpt.get(set);
        if (d == null) {
            log("DUKPT " + set + ": no key");
            return -1;
        }
        try {
            byte[] k = java.util.Arrays.copyOf(d[0], 24);
            if (d[0].length == 16) {
                System.arraycopy(d[0], 0, k, 16, 8);
            }
            javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("DESede/ECB/NoPadding");
            c.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(k, "DESede"));
            byte[] r = c.doFinal(java.util.Arrays.copyOf(java.util.Arrays.copyOf(in, inLen), (inLen + 7) / 8 * 8));
            synchronized (d) {
                int counter = ((d[1][7] & 0x1F) << 16 | (d[1][8] & 0xFF) << 8 | d[1][9] & 0xFF) + 1;
                d[1][7] = (byte) (d[1][7] & 0xE0 | counter >> 16 & 0x1F);
                d[1][8] = (byte) (counter >> 8);
                d[1][9] = (byte) counter;
                System.arraycopy(d[1], 0, ksnOut, 0, 10);
            }
            System.arraycopy(r, 0, out, 0, Math.min(r.length, out.length));
            outLen[0] = r.length;
            log("DUKPT " + set + " encrypted " + inLen + " bytes, KSN " + KernelStore.hex(ksnOut, 0, 10));
            return 0;
        } catch (Exception e) {
            log("DUKPT " + set + ": " + e);
            return -1;
        }
    }

    /* ---------- versions ---------- */

    @Implementation
    protected static int GetKernelVersion(int kernelId, int library, byte[] out) {
        return KernelStore.text(VERSION + ", kernel " + String.format("%02X", kernelId) + ", library " + library, out);
    }

    @Implementation
    protected static String NativeGetL1CertVersion(byte[] type) {
        return new String(type) + " " + VERSION;
    }

    /** The kernel id (DF02) of the loaded AID that the last tapped card's AID (4F) matches; 0 without one. */
    @Implementation
    protected static int GetCardType() {
        PiccManager.Card card = tapped;
        String aid = card == null ? "" : com.selderix.i9000s.api.emv.Funs.TLV_Find("4F", card.emv);
        Map<String, String> a = aid.isEmpty() ? null : store.aidFor(aid);
        return a == null || a.get("DF02") == null ? 0 : Integer.parseInt(a.get("DF02"), 16);
    }

    /* ---------- configuration ---------- */

    /** DF36 and 7F30{9F06, 7F00{...}} (9F06 may also sit inside 7F00); kept per transaction type and AID. */
    @Implementation
    protected static int NativeUpdateAID(byte[] tlv, int len) {
        return updateAID(store, tlv, len);
    }

    public static int updateAID(KernelStore s, byte[] tlv, int len) {
        List<String[]> e = KernelStore.parse(tlv, len);
        if (e == null) {
            return -1;
        }
        Map<String, String> tags = KernelStore.toMap(e);
        return s.putAid(tags.get("DF36") + "/" + tags.get("9F06"), tags);
    }

    @Implementation
    protected static int NativeAIDClear() {
        return store.clearAids();
    }

    @Implementation
    protected static int NativeAIDListClear() {
        return store.clearAids();
    }

    @Implementation
    protected static int NativeUpdateAIDList(byte[] tlv, int len) {
        return KernelStore.parse(tlv, len) == null ? -1 : 0;
    }

    /** 7F11{9F06 RID, DF33 index, DF34 modulus, DF35 exponent}. */
    @Implementation
    protected static int NativeUpdateCAPK(byte[] tlv, int len) {
        return updateCAPK(store, tlv, len);
    }

    /** The SM key: 7F11{9F06, DF33, DF34}. */
    @Implementation
    protected static int NativeUpdateCapkSM(byte[] tlv, int len) {
        return updateCAPK(store, tlv, len);
    }

    public static int updateCAPK(KernelStore s, byte[] tlv, int len) {
        List<String[]> e = KernelStore.parse(tlv, len);
        if (e == null) {
            return -1;
        }
        Map<String, String> tags = KernelStore.toMap(e);
        return s.putCapk(tags.get("9F06"), tags.get("DF33"), tags);
    }

    @Implementation
    protected static int NativeCAPKClear() {
        return store.clearCapks();
    }

    /** Removes the key of the RID (first 5 bytes of rid) and index; 0, or -1 when it was not loaded. */
    @Implementation
    protected static int NativeDeleteCAPK(byte[] rid, int index) {
        return deleteCAPK(store, rid, index);
    }

    public static int deleteCAPK(KernelStore s, byte[] rid, int index) {
        String key = KernelStore.hex(rid, 0, Math.min(5, rid.length)) + String.format("%02X", index);
        synchronized (s) {
            if (s.capks.remove(key) == null) {
                return -1;
            }
        }
        log(s.tag + " CA key " + key + " deleted");
        return 0;
    }

    @Implementation
    protected static int getAIDList(byte[] out) {
        return KernelStore.list(store.aidList(), out);
    }

    @Implementation
    protected static int getCAPKList(byte[] out) {
        return KernelStore.list(store.capkList(), out);
    }

    @Implementation
    protected static ArrayList<ContactlessAidData> getAIDDetail() {
        return aidDetail(store);
    }

    public static ArrayList<ContactlessAidData> aidDetail(KernelStore s) {
        ArrayList<ContactlessAidData> l = new ArrayList<>();
        synchronized (s) {
            for (Map<String, String> a : s.aids.values()) {
                ContactlessAidData d = new ContactlessAidData();
                d.aid = a.get("9F06");
                d.kernelId = a.get("DF02");
                d.transType = a.get("DF36");
                d.appSelIndicator = a.get("DF01");
                d.appVersion = a.get("9F09");
                l.add(d);
            }
        }
        return l;
    }

    @Implementation
    protected static ArrayList<CAPK> getCAPKDetail() {
        return new ArrayList<>(UROPElibJni.capkDetail(store, "DF34", "DF35"));
    }

    /** One 7F00 template of terminal parameters, stored tag by tag; -1 when it is not well-formed. */
    @Implementation
    protected static int NativeSetTermPara(byte[] tlv, int len) {
        return setTermPara(store, tlv, len);
    }

    public static int setTermPara(KernelStore s, byte[] tlv, int len) {
        List<String[]> e = KernelStore.parse(tlv, len);
        int header = e == null || e.isEmpty() ? 0 : len - e.get(0)[1].length() / 2;
        if (header < 3 || header > 5 || !e.get(0)[0].equals("7F00")) {
            log(s.tag + " terminal parameters refused");
            return -1;
        }
        synchronized (s) {
            s.terminal.putAll(KernelStore.toMap(e.subList(1, e.size())));
        }
        log(s.tag + " terminal parameters: " + (e.size() - 1) + " tags");
        return 0;
    }

    /** The terminal currency exponent 5F36 in out[0]; 0, or -1 when not set. */
    @Implementation
    protected static int NativeGetTerm5F36(byte[] out) {
        return store.currencyExponent(out);
    }

    /** The value of a data element of the last transaction, else of the terminal parameters; its length, or -1. */
    @Implementation
    protected static int NativeGetTagValue(int tag, byte[] out) {
        return tagValue(store, run, tag, out);
    }

    public static int tagValue(KernelStore s, ContactlessRun r, int tag, byte[] out) {
        String t = KernelStore.tagHex(tag);
        String v = r == null ? null : r.tags.get(t);
        if (v == null) {
            synchronized (s) {
                v = s.terminal.get(t);
            }
        }
        return v == null ? -1 : KernelStore.value(v, out);
    }

    /* ---------- transaction ---------- */

    @Implementation
    protected static int NativeInitialKernel() {
        aborted = false;
        run = null;
        log("kernel initialised");
        return 0;
    }

    @Implementation
    protected static void NativeAbortPayPass() {
        aborted = true;
        ContactlessRun r = run;
        if (r != null) {
            r.abort();
        }
        log("abort");
    }

    /** The part the last transaction reached (1 read ... 5 result), its AID and message; null before one. */
    @Implementation
    protected static TransRunStatus NativeGetFlowStatus() {
        ContactlessRun r = run;
        return r == null ? null : KernelStore.flowStatus(r.part, 0, r.tags.getOrDefault("84", ""), "", r.partName);
    }

    /** The app's final select answer (update TLV, may be null). */
    @Implementation
    protected static void NativeFinalSelect(byte[] tlv, int len) {
        ContactlessRun.answerTo(run, TAG, "select", tlv == null ? "" : KernelStore.hex(tlv, 0, len));
    }

    @Implementation
    protected static int NativeImportPin(byte[] pin, int len) {
        return ContactlessRun.answerTo(run, TAG, "pin", KernelStore.hex(pin, 0, len));
    }

    /** The host's answer: approved 1 / 0, the response code (8A) as ASCII, the issuer data as TLV. */
    @Implementation
    protected static int NativeImportOnlineResp(int approved, byte[] code, int codeLen, byte[] issuer, int issuerLen) {
        return ContactlessRun.answerTo(run, TAG, "online", approved, code == null ? "" : KernelStore.hex(code, 0, codeLen),
                issuer == null ? "" : KernelStore.hex(issuer, 0, issuerLen));
    }

    @Implementation
    protected static int NativeGetCvmCode() {
        ContactlessRun r = run;
        return r == null ? 0 : r.cvm;
    }

    @Implementation
    protected static byte NativeGetODAstatus() {
        ContactlessRun r = run;
        return (byte) (r == null ? 0 : r.oda);
    }

    @Implementation
    protected static int NativeGetMstripFlag() {
        ContactlessRun r = run;
        return r == null ? 0 : r.mstripe;
    }

    /** The card's track 2 equivalent data (57). */
    @Implementation
    protected static int GetFormatEmvTrack(byte[] out, int[] len) {
        ContactlessRun r = run;
        String t = r == null ? "" : r.tags.getOrDefault("57", "");
        len[0] = t.length() / 2;
        System.arraycopy(KernelStore.bytes(t), 0, out, 0, len[0]);
        return t.isEmpty() ? -1 : 0;
    }

    /** The track 2 equivalent data encrypted under the secure element's DUKPT key set 1, with its KSN. */
    @Implementation
    protected static int NativeGetEncryptEmvTrack(byte[] out, int[] len, byte[] ksn) {
        byte[] track = new byte[64];
        int[] n = new int[1];
        if (GetFormatEmvTrack(track, n) != 0) {
            return -1;
        }
        return new SEManager().encryptWithPEK(3, 1, track, n[0], out, len, ksn, new int[1]);
    }

    /**
     * Waits for a card on the interfaces of mode (1 insert, 2 tap, 4 swipe) for timeout seconds and
     * reports it: 11 inserted, 15 inserted card without an ATR, 16 tapped, 17 more than one card in
     * the field, 12 swiped (the tracks as hex of D1 len track1 D2 len track2 D3 len track3), 13 no
     * card in time, 14 aborted.
     */
    @Implementation
    protected static void NativeProcessPayPassKernel(int transType, int currency, long amount, long cashback,
                                                     int forcePin, int drl, int timeout, int mode, int exponent,
                                                     byte[] dynamic, int dynamicLen) {
        log(String.format("process 9C=%02X currency %04X amount %d cashback %d mode %d timeout %d s dynamic %s",
                transType, currency, amount, cashback, mode, timeout, KernelStore.hex(dynamic, 0, dynamicLen)));
        long end = System.currentTimeMillis() + timeout * 1000L;
        IccManager icc = new IccManager();
        PiccManager picc = new PiccManager();
        MagManager mag = new MagManager();
        if ((mode & TAP) != 0 && javaPicc) {
            PayPassApiJni.callBack_PiccReader_Open();
        } else if ((mode & TAP) != 0) {
            picc.open();
        }
        if ((mode & SWIPE) != 0) {
            mag.open();
        }
        if ((mode & INSERT) != 0) {
            icc.open((byte) 0, (byte) 1, (byte) 1);
        }
        while (true) {
            if (aborted) {
                tips(MSG_CANCEL, "");
                return;
            }
            if ((mode & INSERT) != 0 && icc.detect() == 0) {
                byte[] atr = new byte[64];
                int n = icc.activate(atr);
                tips(n > 0 ? MSG_INSERT : MSG_NOT_ICC, KernelStore.hex(atr, 0, Math.max(n, 0)));
                return;
            }
            if ((mode & TAP) != 0) {
                int r = javaPicc ? PayPassApiJni.callBack_PiccReader_Request() : picc.request(new byte[32], new byte[32]);
                if (r > 0) {
                    tapped = PiccManager.present();
                    tips(MSG_TAP, "");
                    Map<String, String> txn = new LinkedHashMap<>();
                    txn.put("9F02", KernelStore.amount(amount));
                    txn.put("9F03", KernelStore.amount(cashback));
                    txn.put("9C", String.format("%02X", transType));
                    txn.put("5F2A", String.format("%04X", currency));
                    String un = com.selderix.i9000s.api.emv.Funs.TLV_Find("DF8273", KernelStore.hex(dynamic, 0, dynamicLen));
                    if (!un.isEmpty()) {
                        txn.put("9F37", un);
                    }
                    ContactlessRun t = new ContactlessRun(TAG, PayPassApiJni.class, javaPicc, true, timeout);
                    run = t;
                    if (aborted) {
                        t.abort();
                    }
                    t.run(store, tapped, txn, -1, forcePin == 1, exponent);
                    return;
                } else if (r == -10499) {
                    tips(MSG_MULTI_CARD, "");
                    return;
                }
            }
            if ((mode & SWIPE) != 0 && mag.checkCard() == 0) {
                byte[] buf = new byte[1024];
                tips(MSG_SWIPE, tracks(buf, mag.getAllStripInfo(buf)));
                return;
            }
            if (System.currentTimeMillis() > end) {
                tips(MSG_TIMEOUT, "");
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                aborted = true;
            }
        }
    }

    /** The reader's [D1-D3][length][text] x 3 as D1/D2/D3 TLV in hex; "" for a failed read. */
    private static String tracks(byte[] buf, int len) {
        StringBuilder sb = new StringBuilder();
        for (int k = 0, p = 0; k < 3 && p + 1 < len; k++) {
            int n = buf[p + 1] & 0xFF;
            sb.append(String.format("D%d%02X", k + 1, n)).append(KernelStore.hex(buf, p + 2, n));
            p += 2 + n;
        }
        return sb.toString();
    }

    private static void tips(int msgId, String msg) {
        log("card detection: " + msgId);
        PayPassApiJni.callBackRequestTipsConfirm(msgId, msg.getBytes());
    }
}
