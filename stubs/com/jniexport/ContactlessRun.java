// Part of the EMV kernel stand-ins: the contactless transaction that the NfcApi and MirApi library
// shadows run after a tap, calling back into Java through the static callBack* methods of
// PayPassApiJni or MirApiJni (looked up by name, as the libraries do through JNI). It reads the
// tapped card (through the callBack_PiccReader_* methods when the Java reader is in use, else
// through a PiccManager), asks for the final select (NfcApi only), asks for the PIN when the amount
// is over the CVM limit, asks to go online and reports the result byte from the host's answer
// (1 approved, 2 declined). Each answer of the app is waited for with the kernel's timeout; a
// timeout or an abort ends the transaction with result 3. Logged under the kernel's tag.
package com.jniexport;

import android.device.PiccManager;
import android.util.Log;

import com.selderix.i9000s.api.emv.Funs;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ContactlessRun {
    private static final String PPSE = "325041592E5359532E4444463031";
    private static int sequence;

    private final String tag;
    private final Class<?> jni;
    private final boolean javaPicc, finalSelect;
    private final long timeoutMs;
    private final BlockingQueue<Object[]> answers = new LinkedBlockingQueue<>();
    private volatile boolean aborted;
    /** The transaction's data elements: tag -> hex value. */
    public final Map<String, String> tags = new ConcurrentHashMap<>();
    /** CVM performed (02 online PIN, 1F none), ODA possible (1), mag-stripe mode (1), part reached. */
    public volatile int cvm, oda, mstripe, part;
    public volatile String partName = "";

    public ContactlessRun(String tag, Class<?> jni, boolean javaPicc, boolean finalSelect, int timeoutS) {
        this.tag = tag;
        this.jni = jni;
        this.javaPicc = javaPicc;
        this.finalSelect = finalSelect;
        this.timeoutMs = timeoutS * 1000L;
    }

    /** An answer of the app: {"select", tlv hex}, {"pin", pin hex} or {"online", approved 1/0, 8A hex, issuer tlv hex}. */
    public void answer(Object... a) {
        answers.add(a);
    }

    /** Hands the app's answer a to a kernel's running transaction r (logged under tag): 0, or -1 when none runs. */
    public static int answerTo(ContactlessRun r, String tag, Object... a) {
        Log.i(tag, "answer " + a[0]);
        if (r == null) {
            return -1;
        }
        r.answer(a);
        return 0;
    }

    public void abort() {
        aborted = true;
        answers.add(new Object[] {"abort"});
    }

    private Object call(String name, Object... args) {
        for (Method m : jni.getMethods()) {
            if (m.getName().equals(name)) {
                try {
                    return m.invoke(null, args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException(name);
    }

    private void step(int n, String name) {
        part = n;
        partName = name;
        Log.i(tag, name);
    }

    private void result(int r) {
        step(5, "result " + r);
        call("callBackOnTransResult", r);
    }

    /** The next answer of one of the kinds; null (after result 3) on timeout or abort. */
    private Object[] await(String... kinds) {
        long end = System.currentTimeMillis() + timeoutMs;
        try {
            while (true) {
                Object[] a = aborted ? new Object[] {"abort"}
                        : answers.poll(Math.max(0, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
                if (a == null || a[0].equals("abort")) {
                    Log.i(tag, a == null ? "no answer in time" : "aborted");
                    result(3);
                    return null;
                }
                if (Arrays.asList(kinds).contains(a[0])) {
                    return a;
                }
                Log.i(tag, "answer " + a[0] + " ignored");
            }
        } catch (InterruptedException e) {
            result(3);
            return null;
        }
    }

    /** Activates the card and selects PPSE and the AID: whether the card answered 90 00 to both. */
    private boolean read(String aid) {
        PiccManager picc = new PiccManager();
        boolean ok = javaPicc ? (int) call("callBack_PiccReader_AntiSel") > 0 && (int) call("callBack_PiccReader_Active") == 0
                : picc.antisel(new byte[32], new byte[1]) > 0 && picc.activate() == 0;
        for (String name : new String[] {PPSE, aid}) {
            byte[] select = KernelStore.bytes("00A40400" + String.format("%02X", name.length() / 2) + name + "00");
            byte[] rsp = new byte[258], sw = new byte[2];
            int n = !ok ? -1 : javaPicc ? (int) call("callBack_PiccReader_ApduTransmit", select, select.length, rsp, sw)
                    : picc.apduTransmit(select, select.length, rsp, sw);
            ok = n >= 0 && sw[0] == (byte) 0x90 && sw[1] == 0;
        }
        if (javaPicc) {
            call("callBack_PiccReader_Close");
        } else {
            picc.close();
        }
        return ok;
    }

    /**
     * Runs the transaction on the tapped card with the transaction's data (9F02, 9F03, 9C, 5F2A,
     * optionally 9F1A and a test 9F37). The CVM limit is cvmLimit, or when negative the AID's
     * (9F92810E, DF8126 or DF52, n12).
     */
    public void run(KernelStore store, PiccManager.Card card, Map<String, String> txn, long cvmLimit,
                    boolean forcePin, int exponent) {
        step(1, "read card");
        String aid = card == null ? "" : Funs.TLV_Find("4F", card.emv);
        if (!read(aid)) {
            result(7);
            return;
        }
        Map<String, String> conf = store.aidFor(aid);
        if (conf == null) {
            call("callBackOnErrorInfor", 6, ("no AID for " + aid).getBytes());
            return;
        }
        String update = "";
        if (finalSelect) {
            step(2, "final select");
            call("callBackRequestFinalSelect", KernelStore.bytes(aid));
            Object[] a = await("select");
            if (a == null) {
                return;
            }
            update = (String) a[1];
        }
        synchronized (store) {
            tags.putAll(store.terminal);
        }
        tags.putAll(conf);
        tags.putAll(KernelStore.tags(update));
        tags.putAll(KernelStore.tags(card.emv));
        KernelStore.stamp(tags);
        tags.putAll(txn);
        tags.put("84", aid);
        tags.put("9F41", String.format("%08d", ++sequence));
        String capk = aid.substring(0, Math.min(10, aid.length())) + tags.getOrDefault("8F", "");
        byte[] aip = KernelStore.bytes(tags.getOrDefault("82", "0000"));
        oda = (aip[0] & 0x61) != 0 && store.capks.containsKey(capk) ? 1 : 0;
        tags.put("95", oda == 1 ? "0000000000" : "8000000000");
        mstripe = tags.containsKey("9F6B") ? 1 : 0;
        tags.put("9F27", "80");
        tags.put("9F26", KernelStore.cryptogram(tags, "80"));
        call("callBackRequestTipsConfirm", 6, "CARD READ OK".getBytes());

        step(3, "cardholder verification");
        long amount = Long.parseLong(txn.get("9F02"));
        for (String t : new String[] {"9F92810E", "DF8126", "DF52"}) {
            if (cvmLimit < 0 && tags.containsKey(t)) {
                cvmLimit = Long.parseLong(tags.get(t));
            }
        }
        cvm = forcePin || cvmLimit >= 0 && amount > cvmLimit ? 0x02 : 0x1F;
        tags.put("9F34", cvm == 0x02 ? "020000" : "1F0002");
        if (cvm == 0x02) {
            String text = BigDecimal.valueOf(amount, exponent).toPlainString();
            call("callBackRequestImportPin", 0, 0, text.getBytes());
            Object[] a = await("pin", "online");
            if (a == null) {
                return;
            }
            if (a[0].equals("online")) {
                // PIN bypassed: the app went online straight away
                complete(a);
                return;
            }
        }
        step(4, "online");
        call("callBackOnRequestOnline");
        Object[] a = await("online");
        if (a != null) {
            complete(a);
        }
    }

    /** Applies the host's answer (8A and the issuer data join the tags) and reports 1 approved or 2 declined. */
    private void complete(Object[] a) {
        if (!((String) a[2]).isEmpty()) {
            tags.put("8A", (String) a[2]);
        }
        byte[] issuer = KernelStore.bytes((String) a[3]);
        if (KernelStore.parse(issuer, issuer.length) != null) {
            tags.putAll(KernelStore.toMap(KernelStore.parse(issuer, 0, issuer.length, false)));
        }
        result((int) a[1] == 1 ? 1 : 2);
    }
}
