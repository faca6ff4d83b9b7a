// Stand-in for the contact EMV kernel library behind com.jniexport.UROPElibJni (static calls from
// EmvApi and PayPassApi). It keeps the AIDs, CA public keys, terminal settings, the exception file
// and the data of the running transaction; the card reader is the IccManager / PiccManager
// stand-in. Building the candidate list from the inserted card's applications is here; the
// transaction steps after it (AppSel ... SetProcF55) come with the EMV transactions work and
// answer -1 meanwhile. Everything is logged under the tag "UROPElibJni".
package com.jniexport;

import android.device.IccManager;
import android.device.PiccManager;
import android.util.Log;

import com.selderix.i9000s.api.emv.CAPK;
import com.selderix.i9000s.api.emv.EmvAidData;
import com.selderix.i9000s.api.emv.TransRunStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UROPElibJni {
    private static final String TAG = "UROPElibJni";
    private static final String VERSION = "UROPElibJni stand-in 1.0";

    static final KernelStore store = new KernelStore(TAG);
    /** Exception file: the entries (hex TLV, e.g. 5A PAN + 5F34 sequence) loaded with updateExceptFile. */
    static final Set<String> exceptFile = new LinkedHashSet<>();
    /** Data of the running transaction: tag -> value. */
    static final Map<Integer, byte[]> trans = new LinkedHashMap<>();
    /** The candidate list of CreateAppLists: {card AID, label}. */
    static final List<String[]> candidates = new ArrayList<>();
    static volatile boolean aborted;
    static final IccManager icc = new IccManager();
    static final PiccManager picc = new PiccManager();

    private static void log(String msg) {
        Log.i(TAG, msg);
    }

    /* ---------- start-up ---------- */

    public static void SETPath(byte[] cfg, int cfgLen, byte[] logPath, int logLen) {
        log("config path " + new String(cfg, 0, cfgLen) + ", log path " + new String(logPath, 0, logLen));
    }

    public static int GetVers(byte[] out) {
        return KernelStore.text(VERSION, out);
    }

    public static int GetEMVLibVers(int library, byte[] out) {
        return KernelStore.text(VERSION + ", library " + library, out);
    }

    public static void GMax3250Open() {
        log("GMax3250Open");
    }

    public static void PEDatasInit() {
        log("PEDatasInit");
    }

    public static void ShowContactVer() {
        log(VERSION);
    }

    public static void LogOutEnable(int enable) {
        log("log output " + enable);
    }

    public static void setTestServerConfiguration(byte[] address, int port, String config) {
        log("test server " + new String(address) + ":" + port + " " + config);
    }

    /* ---------- configuration ---------- */

    public static int ClearAID() {
        return store.clearAids();
    }

    public static int ClearCAPK() {
        return store.clearCapks();
    }

    /** A contact AID as binary TLV (9F06, 9F09, DF01, DF11 ...). */
    public static int updateAID(byte[] tlv, int len) {
        List<String[]> e = KernelStore.parse(tlv, len);
        if (e == null) {
            return -1;
        }
        Map<String, String> tags = KernelStore.toMap(e);
        return store.putAid(tags.get("9F06"), tags);
    }

    /** A CA key as binary TLV (9F06 RID, 9F22 index, DF02 modulus, DF03 checksum, DF04 exponent ...). */
    public static int updateCAPK(byte[] tlv, int len) {
        List<String[]> e = KernelStore.parse(tlv, len);
        if (e == null) {
            return -1;
        }
        Map<String, String> tags = KernelStore.toMap(e);
        return store.putCapk(tags.get("9F06"), tags.get("9F22"), tags);
    }

    /** Mode 3 empties the exception file, mode 2 takes the entry out, any other mode adds it. */
    public static synchronized int updateExceptFile(int mode, byte[] tlv, int len) {
        if (mode == 3) {
            exceptFile.clear();
        } else {
            if (KernelStore.parse(tlv, len) == null || len == 0) {
                return -1;
            }
            String entry = KernelStore.hex(tlv, 0, len);
            if (mode == 2) {
                exceptFile.remove(entry);
            } else {
                exceptFile.add(entry);
            }
        }
        log("exception file: " + exceptFile.size() + " entries");
        return 0;
    }

    public static void initTermConfig(byte[] a, byte[] b, byte[] ifd, int ifdLen, byte[] c, byte[] termId, byte termType,
                                      byte[] d, byte e, byte f, byte g, byte h, byte i, byte j) {
        synchronized (store) {
            store.terminal.put("9F1E", KernelStore.hex(ifd, 0, ifdLen));
            store.terminal.put("9F1C", KernelStore.hex(termId, 0, termId.length));
            store.terminal.put("9F35", String.format("%02X", termType));
        }
        log("terminal config: 9F1E, 9F1C, 9F35");
    }

    /** The settings as ASCII hex TLV text. */
    public static int EmvUpdateTerminalSetting(byte[] text, int len) {
        List<String[]> e;
        try {
            byte[] b = KernelStore.bytes(new String(text, 0, len));
            e = KernelStore.parse(b, b.length);
        } catch (RuntimeException ex) {
            e = null;
        }
        if (e == null || e.isEmpty()) {
            log("terminal setting refused");
            return -1;
        }
        synchronized (store) {
            store.terminal.putAll(KernelStore.toMap(e));
        }
        log("terminal setting: " + e.size() + " tags");
        return 0;
    }

    /** Writes the value of the setting as ASCII hex text; its length, or -1 when not set. */
    public static int EmvGetTerminalSeting(int tag, byte[] out) {
        String v;
        synchronized (store) {
            v = store.terminal.get(tagHex(tag));
        }
        return v == null ? -1 : KernelStore.text(v, out);
    }

    static String tagHex(int tag) {
        return String.format(tag > 0xFFFF ? "%06X" : tag > 0xFF ? "%04X" : "%02X", tag);
    }

    public static void CCsetIFD(byte[] ifd, int len) {
        synchronized (store) {
            store.terminal.put("9F1E", KernelStore.hex(ifd, 0, len));
        }
    }

    public static int CCgetIFD(byte[] out) {
        String v;
        synchronized (store) {
            v = store.terminal.get("9F1E");
        }
        if (v == null) {
            return 0;
        }
        byte[] b = KernelStore.bytes(v);
        System.arraycopy(b, 0, out, 0, Math.min(b.length, out.length));
        return b.length;
    }

    public static void SetApproveRespcodeList(int count, byte[] codes) {
        log("approve response codes: " + new String(codes, 0, 2 * count));
    }

    /* ---------- lists ---------- */

    public static int getAIDList(byte[] out) {
        return KernelStore.list(store.aidList(), out);
    }

    public static int getCAPKList(byte[] out) {
        return KernelStore.list(store.capkList(), out);
    }

    public static synchronized List<EmvAidData> getAIDDetail() {
        List<EmvAidData> l = new ArrayList<>();
        for (Map<String, String> a : store.aids.values()) {
            EmvAidData d = new EmvAidData();
            d.aid = a.get("9F06");
            d.appVersion = a.get("9F09");
            d.appSelIndicator = a.get("DF01");
            d.floorLimit = a.get("9F1B");
            d.tacDefault = a.get("DF11");
            d.tacOnline = a.get("DF12");
            d.tacDenial = a.get("DF13");
            d.defaultDDOL = a.get("DF14");
            l.add(d);
        }
        return l;
    }

    public static synchronized List<CAPK> getCAPKDetail() {
        return capkDetail(store, "DF02", "DF04");
    }

    /** The CA keys of a store, with the modulus and exponent under the given tags. */
    public static List<CAPK> capkDetail(KernelStore s, String modulusTag, String exponentTag) {
        List<CAPK> l = new ArrayList<>();
        synchronized (s) {
            for (Map.Entry<String, Map<String, String>> e : s.capks.entrySet()) {
                CAPK k = new CAPK();
                k.rid = e.getKey().substring(0, 10);
                k.index = e.getKey().substring(10);
                k.modulus = e.getValue().get(modulusTag);
                k.exponent = e.getValue().get(exponentTag);
                k.checksum = e.getValue().get("DF03");
                l.add(k);
            }
        }
        return l;
    }

    /* ---------- card readers ---------- */

    public static int ICCOpen() {
        return icc.open((byte) 0, (byte) 1, (byte) 1);
    }

    public static int ICCClose() {
        return icc.close();
    }

    /** 0 while a card is in the contact slot. */
    public static int ICCCheck(byte[] buf) {
        return icc.open((byte) 0, (byte) 1, (byte) 1) == 0 && icc.detect() == 0 ? 0 : -1;
    }

    public static int IccReset(byte[] atr, int[] atrLen) {
        int n = icc.open((byte) 0, (byte) 1, (byte) 1) == 0 ? icc.activate(atr) : -1;
        atrLen[0] = Math.max(n, 0);
        return n > 0 ? 0 : -1;
    }

    public static int PIccOpen() {
        return picc.open();
    }

    public static int PIccClose() {
        return picc.close();
    }

    /** 0 for one card in the field, -2 for more than one, -1 for none. */
    public static int PIccCheck() {
        int r = picc.request(new byte[32], new byte[32]);
        return r > 0 ? 0 : r == -10499 ? -2 : -1;
    }

    /* ---------- transaction ---------- */

    public static void AbortEmv() {
        aborted = true;
        log("abort");
    }

    public static TransRunStatus NativeGetFlowStatus() {
        return null;
    }

    public static synchronized void setCurrencyCode(byte[] bcd) {
        trans.put(0x5F2A, Arrays.copyOf(bcd, 2));
    }

    /** Starts a transaction: the data of the last one goes, the type, amounts and options are kept. */
    public static synchronized void initTrans(byte a, byte b, byte c, byte d, byte type9C, byte forceOnline, long amount,
                                              long cashback, byte[] extra, int extraLen) {
        byte[] currency = trans.get(0x5F2A);
        trans.clear();
        candidates.clear();
        aborted = false;
        if (currency != null) {
            trans.put(0x5F2A, currency);
        }
        trans.put(0x9C, new byte[] {type9C});
        SetAmt(amount, cashback);
        log("initTrans 9C=" + String.format("%02X", type9C) + " amount " + amount + " cashback " + cashback
                + " forceOnline " + forceOnline + " extra " + KernelStore.hex(extra, 0, extraLen));
    }

    public static synchronized void SetAmt(long amount, long cashback) {
        trans.put(0x9F02, KernelStore.bytes(String.format("%012d", amount)));
        trans.put(0x9F03, KernelStore.bytes(String.format("%012d", cashback)));
    }

    /** The transaction currency exponent (terminal setting 5F36) in out[0]; 0, or -1 when not set. */
    public static int CCgetTransCurrExp5F36(byte[] out) {
        String v;
        synchronized (store) {
            v = store.terminal.get("5F36");
        }
        if (v == null || v.isEmpty()) {
            return -1;
        }
        out[0] = KernelStore.bytes(v)[0];
        return 0;
    }

    public static synchronized int SetTlv(int tag, byte[] value, int len) {
        trans.put(tag, Arrays.copyOf(value, len));
        return 0;
    }

    /** The value's length, or -1 when the transaction has no such tag. */
    public static synchronized int GetTlv(int tag, byte[] out) {
        byte[] v = trans.get(tag);
        if (v == null) {
            return -1;
        }
        System.arraycopy(v, 0, out, 0, Math.min(v.length, out.length));
        return v.length;
    }

    public static void UpdateTransTLV(byte[] tlv, int len) {
        List<String[]> e = KernelStore.parse(tlv, len);
        if (e != null) {
            for (String[] t : e) {
                byte[] v = KernelStore.bytes(t[1]);
                SetTlv(Integer.parseInt(t[0], 16), v, v.length);
            }
        }
    }

    /**
     * Builds the candidate list: the applications (4F, label 50) of the card in the contact slot
     * whose AID matches a loaded AID. 0 with candidates, -216 with none, -201 without a card,
     * -202 after AbortEmv.
     */
    public static synchronized int CreateAppLists() {
        candidates.clear();
        if (aborted) {
            return -202;
        }
        IccManager.Card card = IccManager.cardIn(0);
        if (card == null) {
            return -201;
        }
        List<String[]> data = KernelStore.parse(KernelStore.bytes(card.emv), card.emv.length() / 2);
        String[] app = null;
        for (String[] t : data == null ? new ArrayList<String[]>() : data) {
            if (t[0].equals("4F")) {
                app = new String[] {t[1], t[1]};
                if (store.aidFor(t[1]) != null) {
                    candidates.add(app);
                }
            } else if (t[0].equals("50") && app != null) {
                app[1] = new String(KernelStore.bytes(t[1]));
            }
        }
        log("candidate list: " + candidates.size());
        return candidates.isEmpty() ? -216 : 0;
    }

    /** The candidates' labels, each followed by CR LF; the number of candidates. */
    public static synchronized int GetManyApps(byte[] out) {
        List<String> labels = new ArrayList<>();
        for (String[] c : candidates) {
            byte[] label = c[1].getBytes();
            labels.add(KernelStore.hex(label, 0, label.length));
        }
        return KernelStore.list(labels, out);
    }

    /* ---------- steps of the EMV transactions work: not in this stand-in yet ---------- */

    private static int notYet(String step) {
        log(step + ": not in this stand-in yet");
        return -1;
    }

    public static int AppSel(int index) { return notYet("AppSel"); }
    public static int ReadApp() { return notYet("ReadApp"); }
    public static int CardAuth() { return notYet("CardAuth"); }
    public static int ProcRestric() { return notYet("ProcRestric"); }
    public static int CVMStart() { return notYet("CVMStart"); }
    public static int CVMContinue() { return notYet("CVMContinue"); }
    public static int CVMContinueOfflinePIN(int result) { return notYet("CVMContinueOfflinePIN"); }
    public static int CheckPinCnt() { return notYet("CheckPinCnt"); }
    public static int SetPinCVR(int cvr) { return notYet("SetPinCVR"); }
    public static int ProcOfflinePlantPin(byte[] pin, int len) { return notYet("ProcOfflinePlantPin"); }
    public static int ProcEncryptPin(byte[] pin, int len) { return notYet("ProcEncryptPin"); }
    public static int GetPublicKey(byte[] mod, int[] modLen, byte[] exp, int[] expLen) { return notYet("GetPublicKey"); }
    public static int ProcRiskActAnalyse() { return notYet("ProcRiskActAnalyse"); }
    public static int GetF55ForOnlineTx(byte[] out, int[] len) { return notYet("GetF55ForOnlineTx"); }
    public static int GetF55ForOnlineTxForSAMA(byte[] out, int[] len) { return notYet("GetF55ForOnlineTxForSAMA"); }
    public static int GetF55ForOnlineTxForJio(byte[] out, int[] len) { return notYet("GetF55ForOnlineTxForJio"); }
    public static int GetF55ForScript(byte[] out, int[] len) { return notYet("GetF55ForScript"); }
    public static int GetFormatEmvTrack(byte[] out, int[] len) { return notYet("GetFormatEmvTrack"); }
    public static int SetProcF55(byte[] tlv, int len, int hostFailed) { return notYet("SetProcF55"); }
    public static int GetPSEAid(byte[] out) { return Math.max(notYet("GetPSEAid"), 0); }
    public static int GetManyTag4F(byte[] out) { return Math.max(notYet("GetManyTag4F"), 0); }
    public static int sendApdu(byte[] apdu, int len) { return notYet("sendApdu"); }
    public static int responseApdu(byte[] out, int[] len) { return notYet("responseApdu"); }
}
