// Stand-in for the contact EMV kernel library behind com.jniexport.UROPElibJni (static calls from
// EmvApi and PayPassApi). It keeps the AIDs, CA public keys, terminal settings, the exception file
// and the data of the running transaction; the card reader is the IccManager / PiccManager
// stand-in, the card's data elements are those of the IccManager card in slot 0. EmvApi drives a
// transaction step by step: candidate list, application selection, reading the card's data,
// offline data authentication (the CA key must be loaded), restrictions, cardholder verification
// by the card's CVM list (8E) and the terminal capabilities (9F33), terminal risk management and
// action analysis (floor limit, TVR against TAC / IAC), field 55, the host's answer (8A, approve
// list), issuer scripts (sent to the card) and abort. Offline PIN is verified by the app
// (CVMContinueOfflinePIN); the kernel's own PIN pad checks (ProcOfflinePlantPin, ProcEncryptPin,
// GetPublicKey) are not in this stand-in. Everything is logged under the tag "UROPElibJni".
package com.jniexport;

import android.device.IccManager;
import android.device.PiccManager;
import android.util.Log;

import com.selderix.i9000s.api.emv.CAPK;
import com.selderix.i9000s.api.emv.EmvAidData;
import com.selderix.i9000s.api.emv.Funs;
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
    /** Data of the running transaction: tag -> hex value. */
    static final Map<String, String> trans = new LinkedHashMap<>();
    /** The candidate list of CreateAppLists: {card AID, label, the application's data as hex TLV}. */
    static final List<String[]> candidates = new ArrayList<>();
    static volatile boolean aborted;
    /** The card the transaction runs on, and the codes the host approves with (SetApproveRespcodeList). */
    static IccManager.Card card;
    static String[] selected;
    static final Set<String> approveCodes = new LinkedHashSet<>(Arrays.asList("00"));
    static boolean forceOnline;
    /** Cardholder verification: the card's CVM list, the next rule, the rule in hand and its outcome. */
    static byte[] cvmList;
    static int cvmNext, cvmRule = -1;
    static boolean cvmOk;
    static int sequence, part, lastError;
    static String partName = "";
    static byte[] apduResponse = new byte[0];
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
            v = store.terminal.get(KernelStore.tagHex(tag));
        }
        return v == null ? -1 : KernelStore.text(v, out);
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
        return v == null ? 0 : KernelStore.value(v, out);
    }

    public static synchronized void SetApproveRespcodeList(int count, byte[] codes) {
        approveCodes.clear();
        for (int i = 0; i < count; i++) {
            approveCodes.add(new String(codes, 2 * i, 2));
        }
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

    /** Opens the contact slot and powers the card up: 0, or -1 without a card. */
    public static int ICCOpen() {
        return icc.open((byte) 0, (byte) 1, (byte) 1) == 0 && icc.activate(new byte[64]) > 0 ? 0 : -1;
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

    /** The part reached (1 selection ... 6 completion), the last error, the AID, TVR and TSI. */
    public static synchronized TransRunStatus NativeGetFlowStatus() {
        String tlv = trans.containsKey("95") ? "9505" + trans.get("95") + "9B02" + trans.get("9B") : "";
        return KernelStore.flowStatus(part, lastError, trans.getOrDefault("84", ""), tlv, partName);
    }

    public static synchronized void setCurrencyCode(byte[] bcd) {
        trans.put("5F2A", KernelStore.hex(bcd, 0, 2));
    }

    /** Starts a transaction: the data of the last one goes, the type, amounts and options are kept. */
    public static synchronized void initTrans(byte a, byte b, byte c, byte d, byte type9C, byte force, long amount,
                                              long cashback, byte[] extra, int extraLen) {
        String currency = trans.get("5F2A");
        trans.clear();
        candidates.clear();
        aborted = false;
        card = null;
        forceOnline = force == 1;
        part = lastError = 0;
        partName = "";
        if (currency != null) {
            trans.put("5F2A", currency);
        }
        trans.put("9C", String.format("%02X", type9C));
        SetAmt(amount, cashback);
        log("initTrans 9C=" + String.format("%02X", type9C) + " amount " + amount + " cashback " + cashback
                + " forceOnline " + force + " extra " + KernelStore.hex(extra, 0, extraLen));
    }

    public static synchronized void SetAmt(long amount, long cashback) {
        trans.put("9F02", KernelStore.amount(amount));
        trans.put("9F03", KernelStore.amount(cashback));
    }

    /** The transaction currency exponent (terminal setting 5F36) in out[0]; 0, or -1 when not set. */
    public static int CCgetTransCurrExp5F36(byte[] out) {
        return store.currencyExponent(out);
    }

    public static synchronized int SetTlv(int tag, byte[] value, int len) {
        trans.put(KernelStore.tagHex(tag), KernelStore.hex(value, 0, len));
        return 0;
    }

    /** The value's length, or -1 when the transaction has no such tag. */
    public static synchronized int GetTlv(int tag, byte[] out) {
        String v = trans.get(KernelStore.tagHex(tag));
        return v == null ? -1 : KernelStore.value(v, out);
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

    /** The card's applications: {AID 4F, label 50, the elements up to the next 4F}; index 0 holds the elements before the first 4F. */
    private static List<String[]> applications(IccManager.Card c) {
        List<String[]> apps = new ArrayList<>();
        String[] app = {"", "", ""};
        apps.add(app);
        List<String[]> data = c == null ? null : KernelStore.parse(KernelStore.bytes(c.emv), c.emv.length() / 2);
        for (String[] t : data == null ? new ArrayList<String[]>() : data) {
            if (t[0].equals("4F")) {
                app = new String[] {t[1], t[1], ""};
                apps.add(app);
            } else if (t[0].equals("50")) {
                app[1] = new String(KernelStore.bytes(t[1]));
            } else {
                app[2] += Funs.New_TLV(t[0], t[1]);
            }
        }
        return apps;
    }

    /**
     * Builds the candidate list: the applications of the card in the contact slot whose AID
     * matches a loaded AID. 0 with candidates, -216 with none, -201 without a card, -202 after
     * AbortEmv.
     */
    public static synchronized int CreateAppLists() {
        candidates.clear();
        step(1, "application selection");
        if (aborted) {
            return error(-202);
        }
        card = IccManager.cardIn(0);
        if (card == null || ICCOpen() != 0) {
            return error(-201);
        }
        List<String[]> apps = applications(card);
        for (String[] app : apps.subList(1, apps.size())) {
            if (store.aidFor(app[0]) != null) {
                candidates.add(app);
            }
        }
        log("candidate list: " + candidates.size());
        return candidates.isEmpty() ? error(-216) : 0;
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

    /** The candidates' AIDs as hex text, each followed by CR LF; their number. */
    public static synchronized int GetManyTag4F(byte[] out) {
        List<String> aids = new ArrayList<>();
        for (String[] c : candidates) {
            aids.add(KernelStore.hex(c[0].getBytes(), 0, c[0].length()));
        }
        return KernelStore.list(aids, out);
    }

    /** The AIDs of all applications in the card's directory, each followed by CR LF; their number. */
    public static synchronized int GetPSEAid(byte[] out) {
        List<String> aids = new ArrayList<>();
        for (String[] app : applications(IccManager.cardIn(0))) {
            if (!app[0].isEmpty()) {
                aids.add(app[0]);
            }
        }
        return KernelStore.list(aids, out);
    }

    private static void step(int n, String name) {
        part = n;
        partName = name;
        log(name);
    }

    private static int error(int code) {
        lastError = code;
        log(partName + ": " + code);
        return code;
    }

    /** 0 while the transaction's card is in the slot and not aborted; else -202 (abort) or -201 (card out). */
    private static int check() {
        return aborted ? error(-202) : card == null || IccManager.cardIn(0) != card ? error(-201) : 0;
    }

    private static byte[] val(String tag) {
        String v = trans.get(tag);
        return v == null ? null : KernelStore.bytes(v);
    }

    private static long num(String hex, long absent) {
        return hex == null || hex.isEmpty() ? absent : Long.parseUnsignedLong(hex, 16);
    }

    /** Sets bits in byte i of a bit string (95 TVR, 9B TSI). */
    private static void bit(String tag, int i, int mask) {
        byte[] b = val(tag);
        b[i] |= mask;
        trans.put(tag, KernelStore.hex(b, 0, b.length));
    }

    /** Selects the candidate: its AID, label and data join the transaction. 0, -230 for no such candidate. */
    public static synchronized int AppSel(int index) {
        if (check() != 0) {
            return lastError;
        }
        if (index < 0 || index >= candidates.size()) {
            return error(-230);
        }
        String[] app = selected = candidates.get(index);
        trans.put("4F", app[0]);
        trans.put("84", app[0]);
        trans.put("50", KernelStore.hex(app[1].getBytes(), 0, app[1].length()));
        log("selected " + app[0]);
        return 0;
    }

    /**
     * Reads the selected application: the terminal settings, the AID's parameters, the card's
     * data and the transaction's own (date, time, unpredictable number, sequence counter, TVR,
     * TSI). -1 when the card lacks its PAN (5A) or expiry date (5F24).
     */
    public static synchronized int ReadApp() {
        step(2, "read application data");
        if (check() != 0) {
            return lastError;
        }
        String[] app = selected;
        Map<String, String> t = new LinkedHashMap<>(store.terminal);
        t.putAll(store.aidFor(app[0]));
        t.putAll(KernelStore.tags(applications(card).get(0)[2]));
        t.putAll(KernelStore.tags(app[2]));
        t.putAll(trans);
        trans.clear();
        trans.putAll(t);
        KernelStore.stamp(trans);
        trans.put("9F41", String.format("%08d", ++sequence));
        trans.put("95", "0000000000");
        trans.put("9B", "0000");
        return trans.containsKey("5A") && trans.containsKey("5F24") ? 0 : error(-1);
    }

    /**
     * Offline data authentication as the AIP (82) offers it (SDA 40, DDA 20, CDA 01): it fails
     * when the CA key of the RID and index (8F) is not loaded; TVR "not performed" when none.
     */
    public static synchronized int CardAuth() {
        step(3, "offline data authentication");
        if (check() != 0) {
            return lastError;
        }
        byte[] aip = val("82");
        int oda = aip == null ? 0 : aip[0] & 0x61;
        if (oda == 0) {
            bit("95", 0, 0x80);
            return 0;
        }
        bit("9B", 0, 0x80);
        if (!store.capks.containsKey(trans.get("84").substring(0, 10) + trans.getOrDefault("8F", ""))) {
            bit("95", 0, (oda & 0x01) != 0 ? 0x04 : (oda & 0x20) != 0 ? 0x08 : 0x40);
        }
        return 0;
    }

    /** Processing restrictions: versions 9F08 / 9F09, expiry 5F24, effective date 5F25, exception file. */
    public static synchronized int ProcRestric() {
        if (check() != 0) {
            return lastError;
        }
        String today = trans.get("9A");
        if (trans.containsKey("9F08") && trans.containsKey("9F09") && !trans.get("9F08").equals(trans.get("9F09"))) {
            bit("95", 1, 0x80);
        }
        if (trans.get("5F24").compareTo(today) < 0) {
            bit("95", 1, 0x40);
        }
        if (trans.getOrDefault("5F25", "").compareTo(today) > 0) {
            bit("95", 1, 0x20);
        }
        for (String entry : exceptFile) {
            Map<String, String> e = KernelStore.tags(entry);
            if (e.get("5A") != null && e.get("5A").equals(trans.get("5A"))
                    && (!e.containsKey("5F34") || e.get("5F34").equals(trans.get("5F34")))) {
                bit("95", 0, 0x10);
            }
        }
        return 0;
    }

    /** Whether the terminal capabilities (9F33 byte 2) allow the CVM; all when 9F33 is not set. */
    private static boolean supported(int code) {
        byte[] caps = val("9F33");
        int c = caps == null || caps.length < 2 ? 0xFF : caps[1] & 0xFF;
        switch (code) {
            case 0x01: return (c & 0x80) != 0;
            case 0x02: return (c & 0x40) != 0;
            case 0x03: return (c & 0xA0) == 0xA0;
            case 0x04: return (c & 0x10) != 0;
            case 0x05: return (c & 0x30) == 0x30;
            case 0x1E: return (c & 0x20) != 0;
            case 0x1F: return (c & 0x08) != 0;
            default: return false;
        }
    }

    /** Whether the rule's condition holds: always, no cashback, supported, cashback, amount under / over X or Y. */
    private static boolean applies(int condition, int code) {
        long amount = Long.parseLong(trans.get("9F02")), cashback = Long.parseLong(trans.get("9F03"));
        long x = num(KernelStore.hex(cvmList, 0, 4), 0), y = num(KernelStore.hex(cvmList, 4, 4), 0);
        boolean appCurrency = trans.getOrDefault("9F42", "").equals(trans.get("5F2A"));
        switch (condition) {
            case 0x00: return true;
            case 0x02: return cashback == 0;
            case 0x03: return supported(code);
            case 0x05: return cashback > 0;
            case 0x06: return appCurrency && amount < x;
            case 0x07: return appCurrency && amount > x;
            case 0x08: return appCurrency && amount < y;
            case 0x09: return appCurrency && amount > y;
            default: return false;
        }
    }

    /** CVM results 9F34: the rule and its outcome (0 unknown, 1 failed, 2 successful). */
    private static void cvmResult(int outcome) {
        String rule = cvmRule < 0 ? "3F00" : KernelStore.hex(cvmList, cvmRule, 2);
        trans.put("9F34", rule + String.format("%02X", outcome));
    }

    /** The next rule that applies: 0x30 signature, 0x32 online PIN, 0x33 / 0x34 offline PIN, 0 done. */
    private static int nextCvm() {
        cvmOk = false;
        while (cvmNext + 1 < cvmList.length) {
            int rule = cvmList[cvmNext] & 0xFF, code = rule & 0x3F;
            cvmRule = cvmNext;
            cvmNext += 2;
            if (!applies(cvmList[cvmRule + 1] & 0xFF, code)) {
                continue;
            }
            if (supported(code)) {
                cvmResult(code == 0x1F ? 2 : 0);
                return code == 0x1F ? 0 : code == 0x1E ? 0x30 : code == 0x02 ? 0x32 : code <= 0x03 ? 0x33 : 0x34;
            }
            if ((rule & 0x40) == 0) {
                break;
            }
        }
        return cvmFailed();
    }

    private static int cvmFailed() {
        bit("95", 2, 0x80);
        cvmResult(1);
        return 0;
    }

    /** Cardholder verification by the card's CVM list (8E); not performed without one or without AIP bit 10. */
    public static synchronized int CVMStart() {
        step(4, "cardholder verification");
        if (check() != 0) {
            return lastError;
        }
        byte[] aip = val("82");
        cvmList = val("8E");
        cvmNext = 8;
        cvmRule = -1;
        if (aip == null || (aip[0] & 0x10) == 0 || cvmList == null || cvmList.length < 10) {
            trans.put("9F34", "3F0000");
            return 0;
        }
        bit("9B", 0, 0x40);
        return nextCvm();
    }

    /** After a PIN (entered or verified): done, or signature as well (rules 03 / 05); after a failure the next rule. */
    public static synchronized int CVMContinue() {
        if (check() != 0) {
            return lastError;
        }
        if (cvmRule < 0 || cvmOk) {
            int code = cvmRule < 0 ? 0 : cvmList[cvmRule] & 0x3F;
            return code == 0x03 || code == 0x05 ? 0x30 : 0;
        }
        return (cvmList[cvmRule] & 0x40) != 0 ? nextCvm() : cvmFailed();
    }

    /** The app's offline PIN verification: 0 verified, anything else failed (-192: PIN blocked). */
    public static synchronized int CVMContinueOfflinePIN(int result) {
        if (result == -192) {
            bit("95", 2, 0x20);
        }
        cvmOk = result == 0;
        if (cvmOk) {
            cvmResult(2);
        }
        return CVMContinue();
    }

    /** 1 the PIN was entered, 2 bypassed (TVR: online PIN entered / PIN not entered). */
    public static synchronized int SetPinCVR(int cvr) {
        cvmOk = cvr == 1;
        if (cvmRule >= 0) {
            bit("95", 2, cvr == 1 ? ((cvmList[cvmRule] & 0x3F) == 0x02 ? 0x04 : 0) : 0x08);
        }
        log("PIN " + (cvr == 1 ? "entered" : "bypassed"));
        return 0;
    }

    /** The card's PIN try counter (9F17), -1 when the card gives none. */
    public static synchronized int CheckPinCnt() {
        return (int) num(trans.get("9F17"), -1);
    }

    private static int unsupported(String step) {
        log(step + ": the kernel's own PIN pad is not in this stand-in");
        return -1;
    }

    public static int ProcOfflinePlantPin(byte[] pin, int len) { return unsupported("ProcOfflinePlantPin"); }
    public static int ProcEncryptPin(byte[] pin, int len) { return unsupported("ProcEncryptPin"); }
    public static int GetPublicKey(byte[] mod, int[] modLen, byte[] exp, int[] expLen) { return unsupported("GetPublicKey"); }

    /** The card's answer to GENERATE AC: cryptogram type 9F27, cryptogram 9F26, authorisation code 8A if given. */
    private static void generateAc(String cid, String code) {
        trans.put("9F27", cid);
        trans.put("9F26", KernelStore.cryptogram(trans, cid));
        if (code != null) {
            trans.put("8A", code);
        }
    }

    /** TVR & (TAC | IAC) != 0; an absent IAC counts as all ones when iacOnes. */
    private static boolean matches(String tac, String iac, boolean iacOnes) {
        long tvr = num(trans.get("95"), 0);
        return (tvr & (num(trans.get(tac), 0) | num(trans.get(iac), iacOnes ? 0xFFFFFFFFFFL : 0))) != 0;
    }

    /**
     * Terminal risk management (floor limit 9F1B against the amount, forced online) and action
     * analysis: 223 go online (ARQC), 203 approved offline (TC, Y1), -229 declined offline (AAC,
     * Z1). A terminal of type 3 or 6 (9F35) is offline only.
     */
    public static synchronized int ProcRiskActAnalyse() {
        step(5, "risk management and action analysis");
        if (check() != 0) {
            return lastError;
        }
        if (Long.parseLong(trans.get("9F02")) >= num(trans.get("9F1B"), 0)) {
            bit("95", 3, 0x80);
        }
        if (forceOnline) {
            bit("95", 3, 0x08);
        }
        bit("9B", 0, 0x08);
        String type = trans.getOrDefault("9F35", "22");
        boolean online = type.charAt(1) != '3' && type.charAt(1) != '6';
        if (matches("DF13", "9F0E", false) || !online && matches("DF11", "9F0D", true)) {
            generateAc("00", "5A31");
            return error(-229);
        }
        if (online && (forceOnline || matches("DF12", "9F0F", true))) {
            generateAc("80", null);
            return 223;
        }
        generateAc("40", "5931");
        return 203;
    }

    private static final String[] F55 = {"9F26", "9F27", "9F10", "9F37", "9F36", "95", "9A", "9C", "9F02", "5F2A",
            "82", "9F1A", "9F03", "9F33", "9F34", "9F35", "9F1E", "84", "9F09", "9F41", "5F34", "8A"};

    /** The tags present in the transaction as hex TLV. */
    private static String tlv(String... tags) {
        StringBuilder sb = new StringBuilder();
        for (String tag : tags) {
            if (trans.containsKey(tag)) {
                sb.append(Funs.New_TLV(tag, trans.get(tag)));
            }
        }
        return sb.toString();
    }

    /** Writes the hex as bytes into out and its length into len[0]: 0, or -1 for nothing to write. */
    private static int out(String hex, byte[] out, int[] len) {
        if (hex.isEmpty()) {
            return -1;
        }
        len[0] = KernelStore.value(hex, out);
        return 0;
    }

    /** Field 55 of the transaction's data; -1 before the card gave a cryptogram. */
    public static synchronized int GetF55ForOnlineTx(byte[] out, int[] len) {
        return trans.containsKey("9F26") ? out(tlv(F55), out, len) : -1;
    }

    public static synchronized int GetF55ForOnlineTxForSAMA(byte[] out, int[] len) {
        return GetF55ForOnlineTx(out, len);
    }

    /** Field 55 as hex text. */
    public static synchronized int GetF55ForOnlineTxForJio(byte[] out, int[] len) {
        String f55 = trans.containsKey("9F26") ? tlv(F55) : "";
        len[0] = KernelStore.text(f55, out);
        return f55.isEmpty() ? -1 : 0;
    }

    /** The issuer script results (9F5B) with the cryptogram and TVR; -1 when no script ran. */
    public static synchronized int GetF55ForScript(byte[] out, int[] len) {
        return trans.containsKey("9F5B") ? out(tlv("9F26", "9F27", "9F36", "95", "9F5B"), out, len) : -1;
    }

    /** The track 2 equivalent data (57). */
    public static synchronized int GetFormatEmvTrack(byte[] out, int[] len) {
        return out(trans.getOrDefault("57", ""), out, len);
    }

    /**
     * Sends the commands (86) of the host's scripts of one template (71 before, 72 after the
     * final GENERATE AC) to the card; 9F5B gets per script its result (20 done, 1n failed at
     * command n) and its id (9F18).
     */
    private static void scripts(List<String[]> host, String template) {
        for (String[] t : host) {
            if (!t[0].equals(template)) {
                continue;
            }
            byte[] b = KernelStore.bytes(t[1]);
            String id = "00000000";
            int result = 0x20, n = 0;
            List<String[]> commands = KernelStore.parse(b, b.length);
            for (String[] c : commands == null ? new ArrayList<String[]>() : commands) {
                if (c[0].equals("9F18")) {
                    id = c[1];
                } else if (c[0].equals("86") && result == 0x20) {
                    byte[] apdu = KernelStore.bytes(c[1]), rsp = new byte[258], sw = new byte[2];
                    n++;
                    if (icc.apduTransmit(apdu, apdu.length, rsp, sw) < 2 || sw[0] != (byte) 0x90 || sw[1] != 0) {
                        result = 0x10 | Math.min(n, 15);
                        bit("95", 4, template.equals("71") ? 0x20 : 0x10);
                    }
                }
            }
            trans.put("9F5B", trans.getOrDefault("9F5B", "") + String.format("%02X", result) + id);
            bit("9B", 0, 0x04);
            log("issuer script " + id + ": " + String.format("%02X", result));
        }
    }

    /**
     * The host's answer (issuer TLV: 8A, 91, scripts 71 / 72). hostFailed 0: the host approved;
     * the card approves when 8A is absent or in the approve list: 0, else -1. A decline or no
     * answer: -1 when the host sent 8A; without an answer the default action codes decide:
     * 0 with 8A Y3, or -223 with Z3.
     */
    public static synchronized int SetProcF55(byte[] tlv, int len, int hostFailed) {
        step(6, "completion");
        if (check() != 0) {
            return lastError;
        }
        List<String[]> host = tlv == null ? new ArrayList<String[]>() : KernelStore.parse(tlv, 0, len, false);
        if (host == null) {
            return error(-1);
        }
        Map<String, String> h = KernelStore.toMap(host);
        scripts(host, "71");
        if (h.containsKey("91")) {
            trans.put("91", h.get("91"));
            bit("9B", 0, 0x10);
        }
        String code = h.get("8A");
        int ret;
        if (hostFailed == 0 || code != null) {
            boolean approved = hostFailed == 0 && (code == null || approveCodes.contains(new String(KernelStore.bytes(code))));
            generateAc(approved ? "40" : "00", code);
            ret = approved ? 0 : -1;
        } else {
            boolean decline = matches("DF11", "9F0D", true);
            generateAc(decline ? "00" : "40", decline ? "5A33" : "5933");
            ret = decline ? -223 : 0;
        }
        scripts(host, "72");
        return ret == 0 ? 0 : error(ret);
    }

    /** Sends the APDU to the powered card in the slot: 0, or -1 without an answer. */
    public static synchronized int sendApdu(byte[] apdu, int len) {
        byte[] rsp = new byte[258], sw = new byte[2];
        int n = icc.apduTransmit(apdu, len, rsp, sw);
        apduResponse = Arrays.copyOf(rsp, Math.max(n, 0));
        log("sendApdu " + len + " bytes: " + n);
        return n > 0 ? 0 : -1;
    }

    /** The card's last answer (data and SW). */
    public static synchronized int responseApdu(byte[] out, int[] len) {
        System.arraycopy(apduResponse, 0, out, 0, Math.min(apduResponse.length, out.length));
        len[0] = apduResponse.length;
        return 0;
    }
}
